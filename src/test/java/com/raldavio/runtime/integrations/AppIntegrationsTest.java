package com.raldavio.runtime.integrations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.finsky.externalreferrer.GetInstallReferrerServiceStandIn;
import com.raldavio.api.AppInfo;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.RuntimeTestSupport;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.network.EventTransmissionStrategy;
import com.raldavio.runtime.network.LogEntry;
import com.raldavio.runtime.probes.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/** Notifications, billing, install referrer, other apps and crashes, driven through RT. */
@RunWith(RobolectricTestRunner.class)
public class AppIntegrationsTest {
    static final List<Object[]> FIRED = new CopyOnWriteArrayList<>();
    static final List<Object> SENT = new CopyOnWriteArrayList<>();
    static RuntimeException closureError;
    static final Signature MINE = new Signature("0a0b0c"), THEIRS = new Signature("0d0e0f");
    static final long INSTALL_TIME = 1_700_000_000_000L;
    static final String STORE = "com.android.vending";

    static EventData record(Event event, Object[] args) {
        FIRED.add(new Object[] {event.getName(), args});
        return new EventData();
    }

    static Hook hook(String name) {
        return new Hook(new Event(name));
    }

    public static class Probes {
        public static Hook shown() { return hook("shown").setOnNotificationShown(AppIntegrationsTest::record); }
        public static Hook action() { return hook("action").setOnNotificationAction(AppIntegrationsTest::record); }
        public static Hook product() { return hook("product").setOnInAppProductImpression(AppIntegrationsTest::record); }
        public static Hook purchase() { return hook("purchase").setOnInAppProductPurchase(AppIntegrationsTest::record); }
        public static Hook referrer() { return hook("referrer").setOnMarketImpression(AppIntegrationsTest::record); }
        public static Hook click() { return hook("click").setOnMarketClick(AppIntegrationsTest::record); }
        public static Hook install() { return hook("install").setOnOtherAppInstall(AppIntegrationsTest::record); }
        public static Hook uninstall() { return hook("uninstall").setOnOtherAppUninstall(AppIntegrationsTest::record); }
        public static Hook seen() { return hook("seen").setOnOtherAppImpression(AppIntegrationsTest::record); }
        public static Hook crash() {
            return hook("crash").setOnCrash((event, args) -> {
                if (closureError != null) throw closureError;
                return record(event, args);
            });
        }
    }

    /** Keeps what would be sent, and each flush, in order. */
    static class Capture implements EventTransmissionStrategy {
        public void init(String endpoint) { }
        public void add(LogEntry event) { SENT.add(event); }
        public boolean flush(long maxMillis) { SENT.add(maxMillis); return true; }
    }

    ShadowPackageManager pm;
    String me;
    Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        FIRED.clear();
        SENT.clear();
        closureError = null;
        original = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeTestSupport.setStatic(EventTransmission.class, "eventTransmissionStrategy", new Capture());
        me = RuntimeTestSupport.app().getPackageName();
        pm = shadowOf(RuntimeTestSupport.app().getPackageManager());
        PackageInfo mine = pm.getInternalMutablePackageInfo(me);
        mine.signatures = new Signature[] {MINE};
        mine.firstInstallTime = INSTALL_TIME;
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void start() {
        RuntimeTestSupport.start(Probes.class, RuntimeTestSupport.NO_SERVER);
        idle();
    }

    static List<Object[]> fired(String name) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] f : FIRED) if (f[0].equals(name)) result.add((Object[]) f[1]);
        return result;
    }

    static <T> T arg(Object[] args, Class<T> type) {
        for (Object a : args) if (type.isInstance(a)) return type.cast(a);
        throw new AssertionError("no " + type.getSimpleName() + " in " + Arrays.toString(args));
    }

    static <T> T only(String name, Class<T> type) {
        assertEquals(name, 1, fired(name).size());
        return arg(fired(name).get(0), type);
    }

    void install(String packageName, Signature signature, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        info.firstInstallTime = 1000;
        pm.installPackage(info);
        RuntimeTestSupport.app().getPackageManager().setInstallerPackageName(packageName, installer);
    }

    @Test
    public void notificationShownThenOpened() {
        start();
        android.app.Application app = RuntimeTestSupport.app();
        Intent content = new Intent(app, Activity.class), delete = new Intent(app, Activity.class), reply = new Intent(app, Activity.class);
        PendingIntent contentPending = RT.do_getActivity(app, 1, content, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent replyPending = RT.do_getActivity(app, 3, reply, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, "news").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle("Pressure falling").setContentIntent(contentPending)
                .setDeleteIntent(RT.do_getActivity(app, 2, delete, PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, "Reply", replyPending).build()).build();

        RT.on_notify(app.getSystemService(NotificationManager.class), 7, notification);
        UserNotification shown = only("shown", UserNotification.class);
        assertEquals(7, shown.getId());
        assertEquals("Pressure falling", shown.getStringExtra(Notification.EXTRA_TITLE));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RT.onNewIntent(activity, shadowOf(contentPending).getSavedIntent());
        RT.onNewIntent(activity, shadowOf(replyPending).getSavedIntent());
        RT.onNewIntent(activity, new Intent(app, Activity.class));
        List<Object[]> actions = fired("action");
        assertEquals(2, actions.size());
        assertEquals(UserNotificationAction.CONTENT_ACTION_NAME, arg(actions.get(0), UserNotificationAction.class).getName());
        assertEquals("Reply", arg(actions.get(1), UserNotificationAction.class).getName());
        assertEquals(7, arg(actions.get(1), UserNotificationAction.class).getNotification().getId());
    }

    @Test
    public void billingGivesProductImpressionAndOnePurchase() throws Exception {
        shadowOf(RuntimeTestSupport.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE),
                new ComponentName(STORE, "InAppBillingService"), new InAppBillingStandIn());
        start();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) RuntimeTestSupport.getStatic(InAppBilling.class, "executor");
        for (long deadline = System.currentTimeMillis() + 5000; executor.getCompletedTaskCount() < 1 && System.currentTimeMillis() < deadline; ) Thread.sleep(10);
        assertEquals("the purchases query ran", 1, executor.getCompletedTaskCount());
        assertNotNull(RuntimeTestSupport.getStatic(InAppBilling.class, "inAppBillingService"));
        assertTrue("the stand-in holds no purchase", fired("purchase").isEmpty());

        Bundle details = new Bundle();
        details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList("{\"type\":\"inapp\",\"productId\":\"pro\",\"title\":\"Pro\","
                + "\"description\":\"All\",\"price\":\"1,99 €\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}")));
        RT.on_getSkuDetails(details, null, 3, me, "inapp", new Bundle());
        PendingIntent buy = PendingIntent.getActivity(RuntimeTestSupport.app(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
        Bundle buyIntent = new Bundle();
        buyIntent.putParcelable("BUY_INTENT", buy);
        RT.on_getBuyIntent(buyIntent, null, 3, me, "pro", "inapp", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RT.on_startIntentSenderForResult(activity, buy.getIntentSender(), 1001, null, 0, 0, 0);
        InAppProduct product = only("product", InAppProduct.class);
        assertEquals("pro", product.getProductId());
        assertEquals(1990000, product.getPriceInMicros());
        assertEquals("EUR", product.getCurrencyCode());

        long time = System.currentTimeMillis();
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2ln")
                .putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":0,\"productId\":\"pro\",\"packageName\":\"" + me
                        + "\",\"purchaseTime\":" + time + ",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\"}");
        RT.onActivityResult(activity, 1001, Activity.RESULT_OK, result);
        RT.onActivityResult(activity, 1001, Activity.RESULT_OK, result);
        InAppProduct bought = only("purchase", InAppProduct.class);
        assertEquals(1990000, bought.getPriceInMicros());
        assertEquals("EUR", bought.getCurrencyCode());
        assertTrue(Arrays.asList(fired("purchase").get(0)).contains(time));
    }

    @Test
    public void installReferrerFromStoreGivesImpressionAndClick() {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300;
        store.signatures = new Signature[] {THEIRS};
        pm.installPackage(store);
        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        long click = INSTALL_TIME / 1000 - 300, begin = INSTALL_TIME / 1000 - 60;
        shadowOf(RuntimeTestSupport.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new GetInstallReferrerServiceStandIn(me, "utm_source=watchblog&utm_medium=banner", click, begin));
        RuntimeTestSupport.app().getPackageManager().setInstallerPackageName(me, STORE);
        start();

        MarketReferrer referrer = only("referrer", MarketReferrer.class);
        assertEquals("watchblog", referrer.getSource());
        assertEquals("banner", referrer.getMedium());
        assertTrue(Arrays.asList(fired("referrer").get(0)).contains(click * 1000));
        assertEquals(STORE, only("click", Market.class).getPackageName());
        assertTrue(Arrays.asList(fired("click").get(0)).contains(begin * 1000));
    }

    @Test
    public void installedOtherwiseGivesMarketClickForInstaller() {
        RuntimeTestSupport.app().getPackageManager().setInstallerPackageName(me, "org.fdroid.fdroid");
        start();
        assertEquals("org.fdroid.fdroid", only("click", Market.class).getPackageName());
        assertTrue(Arrays.asList(fired("click").get(0)).contains(INSTALL_TIME - 1));
        assertTrue(fired("referrer").isEmpty());
    }

    @Test
    public void otherAppsInstalledRemovedAndShown() {
        install("com.jalnetra.sibling", MINE, STORE);
        install("org.example.foreign", THEIRS, "org.fdroid.fdroid");
        start();
        List<Object[]> installs = fired("install");
        assertEquals(2, installs.size());
        for (Object[] args : installs) {
            AppInfo app = arg(args, AppInfo.class);
            boolean sibling = app.getApplicationId().equals("com.jalnetra.sibling");
            assertEquals(sibling, app.hasSameSignature());
            assertEquals(sibling ? STORE : "org.fdroid.fdroid", app.getMarket().getPackageName());
        }

        install("com.jalnetra.newcomer", MINE, STORE);
        RuntimeTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.jalnetra.newcomer")));
        pm.removePackage("com.jalnetra.sibling");
        RuntimeTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.jalnetra.sibling")));
        idle();
        AppInfo added = arg(fired("install").get(2), AppInfo.class);
        assertEquals("com.jalnetra.newcomer", added.getApplicationId());
        assertTrue(added.hasSameSignature());
        AppInfo removed = only("uninstall", AppInfo.class);
        assertEquals("com.jalnetra.sibling", removed.getApplicationId());
        assertTrue("remembered from the scan", removed.hasSameSignature());

        RT.on_startActivity(RuntimeTestSupport.app(), new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.foreign")));
        RT.on_startActivity(RuntimeTestSupport.app(), new Intent().setClassName("com.jalnetra.newcomer", "com.jalnetra.newcomer.Main"));
        List<Object[]> seen = fired("seen");
        assertEquals(2, seen.size());
        AppInfo link = arg(seen.get(0), AppInfo.class), activity = arg(seen.get(1), AppInfo.class);
        assertEquals("org.example.foreign", link.getApplicationId());
        assertEquals(STORE, link.getMarket().getPackageName());
        assertFalse(link.hasSameSignature());
        assertEquals("com.jalnetra.newcomer", activity.getApplicationId());
        assertEquals(STORE, activity.getMarket().getPackageName());
        assertTrue(activity.hasSameSignature());
    }

    @Test
    public void startActivityReportsOnlyActivitiesOfOtherApps() {
        install("com.jalnetra.sibling", MINE, STORE);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new android.content.pm.ActivityInfo();
        resolved.activityInfo.packageName = "com.jalnetra.sibling";
        resolved.activityInfo.name = "com.jalnetra.sibling.Share";
        pm.addResolveInfoForIntent(share, resolved);
        start();
        android.app.Application app = RuntimeTestSupport.app();
        RT.on_startActivity(app, new Intent(app, Activity.class));
        RT.on_startActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + me)));
        RT.on_startActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barometer")));
        RT.on_startActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.web")));
        RT.on_startActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.other")).setPackage("com.amazon.venezia"));
        RT.on_startActivity(app, share);
        List<Object[]> seen = fired("seen");
        assertEquals(3, seen.size());
        assertEquals("com.example.web", arg(seen.get(0), AppInfo.class).getApplicationId());
        assertEquals(STORE, arg(seen.get(0), AppInfo.class).getMarket().getPackageName());
        assertEquals("com.amazon.venezia", arg(seen.get(1), AppInfo.class).getMarket().getPackageName());
        assertEquals("com.jalnetra.sibling", arg(seen.get(2), AppInfo.class).getApplicationId());
        assertTrue(arg(seen.get(2), AppInfo.class).hasSameSignature());
    }

    static void failDeep() {
        throw new IllegalStateException("sensor gone");
    }

    @Test
    public void crashFiresHookFlushesAndReachesPreviousHandler() {
        List<Object> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { previous.add(e); SENT.add("previous"); });
        start();
        RuntimeException error;
        try {
            failDeep();
            throw new AssertionError();
        } catch (IllegalStateException e) {
            error = new RuntimeException("wrapped", e);
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        assertSame(error, only("crash", Throwable.class));
        assertEquals(Arrays.asList(error), previous);
        assertEquals(3, SENT.size());
        LogEntry entry = (LogEntry) SENT.get(0);
        assertSame(error, entry.params.exception);
        assertSame(error.getCause(), entry.params.exceptionRootLocation.first);
        assertEquals("failDeep", entry.params.exceptionRootLocation.second.getMethodName());
        long flushMillis = (Long) SENT.get(1);
        assertTrue(flushMillis > 0 && flushMillis <= 5000);
        assertEquals("previous", SENT.get(2));
    }

    @Test
    public void crashHandlerChainsOnceAndSurvivesFailingHook() {
        List<Object> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        start();
        UncaughtExceptions.init();
        closureError = new IllegalArgumentException("probe bug");
        Error error = new OutOfMemoryError();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertEquals(Arrays.asList(error), previous);
        assertTrue("events still flushed", SENT.get(SENT.size() - 1) instanceof Long);
    }
}

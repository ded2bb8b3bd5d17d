/*
 * Tests that RT turns platform callbacks into hook calls: notifications shown and opened, billing
 * replies, install referrer data, package broadcasts, activity starts of other apps, and uncaught
 * exceptions. Every hook that Probes declares uses RECORD, which appends {event name, first
 * argument} to FIRED. Capture takes the transmission strategy's place and appends each LogEntry
 * and flush limit to SENT, so tests read results through fired, only and millis. setUp resets the
 * runtime and both lists and gives the app's own package a signature and install time. Each test
 * arranges packages and bound services before it calls start, which also idles the main looper.
 */
package com.raldavio.runtime.integrations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import com.raldavio.runtime.hooks.HookClosure;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.network.EventTransmissionStrategy;
import com.raldavio.runtime.network.LogEntry;
import com.raldavio.runtime.probes.Event;

import org.json.JSONObject;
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
import java.util.concurrent.TimeUnit;

/** Notifications, billing, install referrer, other apps and crashes, driven through RT. */
@RunWith(RobolectricTestRunner.class)
public class AppIntegrationsTest {
    /** {event name, first closure arg} of each hook that fired; SENT: events sent, flush times, "previous". */
    static final List<Object[]> FIRED = new CopyOnWriteArrayList<>();
    /**
     * Holds LogEntry objects, Long flush limits and the "previous" marker in arrival order, so
     * readers filter by type. Copy-on-write lists let any thread append while a test iterates.
     */
    static final List<Object> SENT = new CopyOnWriteArrayList<>();
    /**
     * Packages signed with MINE match the app's own signature and report hasSameSignature true;
     * packages signed with THEIRS report false.
     */
    static final Signature MINE = new Signature("0a0b0c"), THEIRS = new Signature("0d0e0f");
    /**
     * The app's firstInstallTime in milliseconds; the referrer test divides it by 1000 to get
     * 1_700_000_000 seconds.
     */
    static final long INSTALL_TIME = 1_700_000_000_000L;
    /**
     * Used both as an installer name and as the package that hosts the billing and referrer
     * services.
     */
    static final String STORE = "com.android.vending";
    /**
     * Returns a fresh EventData so the runtime still has data to send; args[0] is the reported
     * object, such as a UserNotification, InAppProduct, MarketReferrer, Market or AppInfo.
     */
    static final HookClosure RECORD = (event, args) -> {
        FIRED.add(new Object[] {event.getName(), args[0]});
        return new EventData();
    };

    /**
     * The Event name is the key that fired and only look up.
     */
    static Hook hook(String name) {
        return new Hook(new Event(name));
    }

    /**
     * Passed to RuntimeTestSupport.start as the probes class; hooks() declares one recording hook
     * per integration.
     */
    public static class Probes {
        public static Hook[] hooks() {
            return new Hook[] {hook("shown").setOnNotificationShown(RECORD), hook("action").setOnNotificationAction(RECORD),
                    hook("product").setOnInAppProductImpression(RECORD), hook("purchase").setOnInAppProductPurchase(RECORD),
                    hook("referrer").setOnMarketImpression(RECORD), hook("click").setOnMarketClick(RECORD),
                    hook("install").setOnOtherAppInstall(RECORD), hook("uninstall").setOnOtherAppUninstall(RECORD),
                    hook("seen").setOnOtherAppImpression(RECORD), hook("crash").setOnCrash(RECORD)};
        }
    }

    /**
     * init ignores the endpoint and flush always reports success. The crash test relies on this to
     * see entry, flush and previous handler in that order in SENT.
     */
    static class Capture implements EventTransmissionStrategy {
        public void init(String endpoint) { }
        public void add(LogEntry event) { SENT.add(event); }
        public boolean flush(long maxMillis) { SENT.add(maxMillis); return true; }
    }

    /**
     * Shadow of the app's package manager, used to add, remove and resolve fake packages.
     */
    ShadowPackageManager pm;
    String me;
    Application app;
    Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        FIRED.clear();
        SENT.clear();
        // Saved so restoreDefaultHandler can put it back, keeping a handler set in one test out of
        // the next.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Nothing reaches a network; every entry and flush lands in SENT.
        RuntimeTestSupport.setStatic(EventTransmission.class, "eventTransmissionStrategy", new Capture());
        app = RuntimeTestSupport.app();
        me = app.getPackageName();
        pm = shadowOf(app.getPackageManager());
        // The live PackageInfo, so the signature and install time set here are what later package
        // manager queries return.
        PackageInfo mine = pm.getInternalMutablePackageInfo(me);
        mine.signatures = new Signature[] {MINE};
        mine.firstInstallTime = INSTALL_TIME;
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    static void idle() {
        // Runs everything posted to the main looper, including broadcasts sent with
        // app.sendBroadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void start() {
        RuntimeTestSupport.start(Probes.class, RuntimeTestSupport.NO_SERVER);
        // Idling after start lets work that start posted finish before the assertions.
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> fired(String name) {
        List<T> result = new ArrayList<>();
        for (Object[] f : FIRED) if (f[0].equals(name)) result.add((T) f[1]);
        return result;
    }

    static <T> T only(String name) {
        // Exactly one firing is required, so a duplicate report, such as a purchase seen twice,
        // fails here.
        assertEquals(name, 1, fired(name).size());
        return AppIntegrationsTest.<T>fired(name).get(0);
    }

    static String product(InAppProduct product) {
        // One comparable string, e.g. "pro 1990000 EUR".
        return product.getProductId() + " " + product.getPriceInMicros() + " " + product.getCurrencyCode();
    }

    /** The time of the event sent under that name. */
    static long millis(String eventName) {
        // Takes the first entry with that name and converts microseconds to milliseconds, e.g.
        // 1_699_999_700_000_000 µs becomes 1_699_999_700_000 ms.
        for (Object sent : SENT) {
            if (sent instanceof LogEntry && ((LogEntry) sent).eventName.equals(eventName)) return ((LogEntry) sent).timestampMicros / 1000;
        }
        throw new AssertionError("not sent: " + eventName);
    }

    /**
     * Adds a package with a single signature; installer may be null, as it is for STORE itself.
     */
    void install(String packageName, Signature signature, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        info.versionCode = 80837300;
        pm.installPackage(info);
        app.getPackageManager().setInstallerPackageName(packageName, installer);
    }

    @Test
    public void notificationShownThenOpened() {
        // The three PendingIntents go through RT.do_getActivity with request codes 1, 2 and 3, as
        // the app's own calls would.
        start();
        PendingIntent content = RT.do_getActivity(app, 1, new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent reply = RT.do_getActivity(app, 3, new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, "news").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle("Pressure falling").setContentIntent(content)
                .setDeleteIntent(RT.do_getActivity(app, 2, new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, "Reply", reply).build()).build();

        // Notification id 7 must come back on the shown hook's UserNotification and on each
        // action's notification.
        RT.on_notify(app.getSystemService(NotificationManager.class), 7, notification);
        UserNotification shown = only("shown");
        assertEquals(7, shown.getId());
        assertEquals("Pressure falling", shown.getStringExtra(Notification.EXTRA_TITLE));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // getSavedIntent yields the intent the PendingIntent wraps, which is what the activity
        // gets when the entry is tapped.
        RT.onNewIntent(activity, shadowOf(content).getSavedIntent());
        RT.onNewIntent(activity, shadowOf(reply).getSavedIntent());
        // This intent was never wrapped by a notification's PendingIntent, so it adds no action;
        // only two are expected.
        RT.onNewIntent(activity, new Intent(app, Activity.class));
        List<UserNotificationAction> actions = fired("action");
        assertEquals(2, actions.size());
        assertEquals(UserNotificationAction.CONTENT_ACTION_NAME, actions.get(0).getName());
        assertEquals("Reply", actions.get(1).getName());
        assertEquals(7, actions.get(1).getNotification().getId());
    }

    @Test
    public void billingGivesProductImpressionAndOnePurchase() throws Exception {
        InAppBillingStandIn store = new InAppBillingStandIn();
        // One product priced at 1990000 micros in EUR.
        store.addProduct("pro", "inapp", "Pro", "1,99 €", 1990000, "EUR");
        // Binding to the store's billing action reaches this object instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE),
                new ComponentName(STORE, "InAppBillingService"), store);
        start();
        // Shutdown followed by awaitTermination waits for queued billing work. A completed count
        // of 1 shows that exactly one purchases query ran, and since the store holds no purchase
        // yet, no purchase hook fired.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) RuntimeTestSupport.getStatic(InAppBilling.class, "executor");
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("the purchases query ran", 1, executor.getCompletedTaskCount());
        assertNotNull(RuntimeTestSupport.getStatic(InAppBilling.class, "inAppBillingService"));
        assertTrue("the stand-in holds no purchase", fired("purchase").isEmpty());

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("pro")));
        // The real reply is passed together with the same arguments the app used, as a wrapped
        // call would see them.
        RT.on_getSkuDetails(store.getSkuDetails(3, me, "inapp", query), store, 3, me, "inapp", query);
        Bundle buyIntent = store.getBuyIntent(3, me, "pro", "inapp", null);
        RT.on_getBuyIntent(buyIntent, store, 3, me, "pro", "inapp", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PendingIntent buy = buyIntent.getParcelable("BUY_INTENT");
        // Starting the buy intent with request code 1001 is what fires the single product
        // impression checked below.
        RT.on_startIntentSenderForResult(activity, buy.getIntentSender(), 1001, null, 0, 0, 0);
        assertEquals("pro 1990000 EUR", product(only("product")));

        Intent result = store.addPurchase(me, "pro", "inapp");
        RT.onActivityResult(activity, 1001, Activity.RESULT_OK, result);
        // The same result delivered twice still gives one purchase.
        RT.onActivityResult(activity, 1001, Activity.RESULT_OK, result);
        assertEquals("pro 1990000 EUR", product(only("purchase")));
        // The purchase event is timed by purchaseTime from the purchase data JSON, in
        // milliseconds.
        assertEquals(new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getLong("purchaseTime"), millis("purchase"));
    }

    @Test
    public void installReferrerFromStoreGivesImpressionAndClick() {
        // The store package must be installed so that its referrer service can be resolved.
        install(STORE, THEIRS, null);
        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(action));
        // Seconds: click is 1_699_999_700 and begin is 1_699_999_940, 300 and 60 seconds before
        // install.
        long click = INSTALL_TIME / 1000 - 300, begin = INSTALL_TIME / 1000 - 60;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service), service,
                new GetInstallReferrerServiceStandIn(me, "utm_source=watchblog&utm_medium=banner", click, begin));
        // The app counts as installed from STORE, which is the case where the referrer is read.
        app.getPackageManager().setInstallerPackageName(me, STORE);
        start();

        MarketReferrer referrer = only("referrer");
        assertEquals("watchblog", referrer.getSource());
        assertEquals("banner", referrer.getMedium());
        // The referrer is timed at the click, 1_699_999_700_000 ms; the click event is timed at
        // the install begin, 1_699_999_940_000 ms.
        assertEquals(click * 1000, millis("referrer"));
        assertEquals(STORE, AppIntegrationsTest.<Market>only("click").getPackageName());
        assertEquals(begin * 1000, millis("click"));
    }

    @Test
    public void installedOtherwiseGivesMarketClickForInstaller() {
        app.getPackageManager().setInstallerPackageName(me, "org.example.store");
        start();
        assertEquals("org.example.store", AppIntegrationsTest.<Market>only("click").getPackageName());
        // With no referrer, the click is timed one millisecond before install: 1_699_999_999_999.
        assertEquals(INSTALL_TIME - 1, millis("click"));
        assertTrue(fired("referrer").isEmpty());
    }

    /** id@market:sameSignature of each AppInfo the hook got. */
    static List<String> apps(String name) {
        // A removed app's market has a null package name, which concatenation prints as "null".
        List<String> result = new ArrayList<>();
        for (AppInfo info : AppIntegrationsTest.<AppInfo>fired(name)) {
            result.add(info.getApplicationId() + "@" + info.getMarket().getPackageName() + ":" + info.hasSameSignature());
        }
        return result;
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void otherAppsInstalledRemovedAndShown() {
        // These two are present before start, so the scan at start reports them. The app's own
        // package is also installed but must not appear in the list.
        install("com.jalnetra.sibling", MINE, STORE);
        install("org.example.foreign", THEIRS, "org.example.store");
        start();
        List<String> installs = apps("install");
        // Sorted because the scan order is not fixed.
        installs.sort(null);
        assertEquals(Arrays.asList("com.jalnetra.sibling@" + STORE + ":true", "org.example.foreign@org.example.store:false"), installs);

        install("com.jalnetra.newcomer", MINE, "org.example.store");
        // Only the newcomer's plain ADDED broadcast adds an install. The REPLACING pair below adds
        // neither an install nor an uninstall, so the total is 2 from the scan plus 1.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.jalnetra.newcomer")));
        pm.removePackage("com.jalnetra.sibling");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.jalnetra.sibling")));
        // An update: the platform removes and adds the app again, both times as replacing.
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            app.sendBroadcast(new Intent(action, Uri.parse("package:com.jalnetra.newcomer")).putExtra(Intent.EXTRA_REPLACING, true));
        }
        // Delivers the broadcasts sent above.
        idle();
        assertEquals(3, apps("install").size());
        assertEquals("com.jalnetra.newcomer@org.example.store:true", apps("install").get(2));
        // The installer of a removed app is unknown; its signature flag is remembered from the scan.
        assertEquals(Arrays.asList("com.jalnetra.sibling@null:true"), apps("uninstall"));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Resolves the implicit share intent to the newcomer, so that starting it counts as seeing
        // that app.
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = "com.jalnetra.newcomer";
        pm.addResolveInfoForIntent(share, resolved);
        // Own activities, the app's own store page and a chooser show no other app; a link names its store.
        for (Intent intent : new Intent[] {view("market://details?id=org.example.foreign"), Intent.createChooser(share, null).setPackage("com.example.chooser"),
                new Intent().setClassName("com.jalnetra.newcomer", "com.jalnetra.newcomer.Main"), new Intent(app, Activity.class),
                view("market://details?id=" + me), view("https://play.google.com/store/apps/details?id=com.example.web"),
                view("market://details?id=com.example.other").setPackage("com.example.otherstore"), share}) {
            RT.on_startActivity(app, intent);
        }
        // The expected order is: the market link without a package (STORE), the explicit newcomer
        // class (its installer), the web store link (STORE), the market link aimed at another
        // store (that store), and the resolved share intent (newcomer again).
        assertEquals(Arrays.asList("org.example.foreign@" + STORE + ":false", "com.jalnetra.newcomer@org.example.store:true",
                "com.example.web@" + STORE + ":false", "com.example.other@com.example.otherstore:false",
                "com.jalnetra.newcomer@org.example.store:true"), apps("seen"));
    }

    static void failDeep() {
        // Thrown from a named method so the root location's frame can be checked by method name.
        throw new IllegalStateException("sensor gone");
    }

    @Test
    public void crashFiresHookFlushesAndReachesPreviousHandler() {
        List<Throwable> previous = new ArrayList<>();
        // Appends "previous" to SENT so its order relative to the runtime's send and flush is
        // visible.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { previous.add(e); SENT.add("previous"); });
        start();
        // Drops anything sent during start, so indices 0 to 2 belong to the crash.
        SENT.clear();
        RuntimeException error = null;
        try {
            failDeep();
        } catch (IllegalStateException e) {
            // Wrapping makes the root cause differ from the reported exception.
            error = new RuntimeException("wrapped", e);
        }
        // Calls the installed default handler directly instead of letting the thread die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        assertEquals(3, SENT.size());
        LogEntry entry = (LogEntry) SENT.get(0);
        assertSame(error, entry.params.exception);
        assertTrue(entry.params.isFatalCrash);
        // The root location pairs the deepest cause with the frame that threw it.
        assertSame(error.getCause(), entry.params.exceptionRootLocation.first);
        assertEquals("failDeep", entry.params.exceptionRootLocation.second.getMethodName());
        long flushMillis = (Long) SENT.get(1);
        // The flush limit must be positive and at most 5000 ms.
        assertTrue(flushMillis > 0 && flushMillis <= 5000);
        assertEquals("previous", SENT.get(2));
        assertEquals(Arrays.asList(error), previous);
    }
}

/*
 * Robolectric tests of InAppShop. The Shop subclass records the hooks InAppShop calls into calls,
 * and InAppBillingStandIn is registered as the service that answers the billing bind intent. The
 * tests check offer alarms, offer notifications, broadcasts to other apps and the recorded calls.
 * The shop's scheduling runs on the main looper, which the helpers drain after each step. Billing
 * answers arrive asynchronously, so await polls while draining the looper. fullVersion must be
 * static: the superclass constructor calls isFullVersion before any field of the subclass instance
 * is initialised.
 */
package com.jalnetra.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.jalnetra.googleapis.R;
import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService.SkuDetails;
import com.raldavio.runtime.RuntimeTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** InAppShop's offers and purchases, with Play billing played by the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppShopTest {
    /**
     * Offered through the billing object and also the id the shop gives as its full-version
     * product.
     */
    private static final String FULL = "full_unlock_key_special_50_percent_off";
    private static final String BUNDLE = "app_bundle_flat";
    private static final String COMPASS = "com.jalnetra.wearcompass";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY = 86400000L;

    /** The app's part: read by InAppShop's constructor, so it is set before a shop is made. */
    private static boolean fullVersion;

    static class Shop extends InAppShop {
        final List<String> calls = new ArrayList<>();

        Shop(Context context, PendingIntent showShopIntent) {
            super(context, android.R.drawable.ic_dialog_info, R.string.app_name, showShopIntent);
            // Binds billing as soon as the shop is made, so every shop() has a service connection
            // before a test queries it.
            initGooglePlayInAppBillingService();
        }

        protected boolean isFlatBundle() { return false; }
        protected boolean isFullVersion() { return fullVersion; }
        protected boolean isFullVersionNoBundle() { return fullVersion; }
        protected boolean postNotifications() { return true; }
        protected void showShopPopup(Activity activity, String from) { calls.add("popup " + from); }
        protected void updateLicenseState(boolean full) { calls.add("licence " + full); }
        protected void logConversion(String id, String category, String name, String shortName, String sku,
                                     double price, String currency, String adwordsId, long label) {
            calls.add("conversion " + sku + " " + price + " " + currency);
        }
    }

    private Application app;
    private PendingIntent showShopIntent;
    private InAppBillingStandIn play;

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        fullVersion = false;
        app = RuntimeTestSupport.app();
        showShopIntent = PendingIntent.getActivity(app, 0, new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        play = new InAppBillingStandIn();
        // Lets the shop's bindService reach play; the last test instead declares the action
        // unbindable.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    /**
     * Drains the looper so that alarms the constructor scheduled exist before the test asserts on
     * them.
     */
    private Shop shop() {
        Shop shop = new Shop(app, showShopIntent);
        idle();
        return shop;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
    }

    private void firstStartDaysAgo(long days) {
        // Clearing also removes SecondOfferTime, so each stage starts from a fresh offer state;
        // for days = 8 the first start is 8 × 86,400,000 = 691,200,000 ms before now.
        prefs().edit().clear().putLong("FirstStartTime", System.currentTimeMillis() - days * DAY).commit();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next alarm and returns the notification it posted. */
    private Notification fireNextAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm, so a later peek sees only newer ones; send
        // delivers its PendingIntent and idle runs the receiver that posts the offer.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(InAppShopNotification.NOTIFICATION_ID);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10,000 ms, draining the main looper each time so that
        // callbacks posted by background billing work run; it fails with "timed out" after the
        // deadline.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    /** The shop's billing requests run in order: when this one answers, those before it are done. */
    private static Map<String, SkuDetails> skuDetails(InAppShop shop, String... skus) throws InterruptedException {
        // An AtomicReference, because the callback may run on another thread; calling with no SKUs
        // serves only as a barrier.
        AtomicReference<Map<String, SkuDetails>> details = new AtomicReference<>();
        shop.getSkuDetails(Arrays.asList(skus), details::set);
        await(() -> details.get() != null);
        return details.get();
    }

    /** The other apps told of a purchase change. */
    private List<String> broadcastPackages() {
        // The shop's own package is filtered out, so only broadcasts to other apps remain, in the
        // order they were sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> InAppPurchasesChangedReceiver.ACTION_IN_APP_PURCHASES_CHANGED.equals(i.getAction()))
                .map(Intent::getPackage).filter(p -> !p.equals(app.getPackageName())).collect(Collectors.toList());
    }

    @Test
    public void offersAreScheduledOnceInTheirPeriods() throws Exception {
        shop();
        // The first offer is due 3,600,000 ms, one hour, after the stored first start.
        assertEquals(prefs().getLong("FirstStartTime", 0) + 3600000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        Notification offer = fireNextAlarm();
        assertEquals(app.getString(R.string.fifty_percent_off_notification_message), offer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.fifty_percent_off_notification_text), offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(showShopIntent, offer.contentIntent);

        // after week one: the second offer starts once
        firstStartDaysAgo(8);
        shop();
        // The second offer's alarm is due at the time the shop stored under SecondOfferTime.
        assertEquals(prefs().getLong("SecondOfferTime", 0), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(app.getString(R.string.fifty_percent_off_second_notification_text),
                fireNextAlarm().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With that time already stored, a new shop schedules nothing more.
        shop();
        assertNull(alarms().peekNextScheduledAlarm());

        // between day one and week one: opening the shop starts it, once
        firstStartDaysAgo(3);
        Shop shop = shop();
        // Between day one and week one, making a shop schedules nothing by itself.
        assertNull(alarms().peekNextScheduledAlarm());
        shop.showShop(null, "menu");
        // Taking this alarm off the queue lets the next peek show that the second showShop added
        // none.
        assertEquals(prefs().getLong("SecondOfferTime", 0), alarms().getNextScheduledAlarm().triggerAtTime);
        shop.showShop(null, "menu");
        assertNull(alarms().peekNextScheduledAlarm());
        // showShop calls showShopPopup every time, with a null activity too, recording "popup "
        // plus its from argument.
        assertEquals(Arrays.asList("popup menu", "popup menu"), shop.calls);

        // a full version: no offer at a first start, after week one or from the shop
        fullVersion = true;
        prefs().edit().clear().commit();
        shop();
        firstStartDaysAgo(8);
        shop();
        firstStartDaysAgo(3);
        shop().showShop(null, "menu");
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void onlyAPurchaseTheBillingServiceReportsUnlocks() throws Exception {
        // The price is in micros: 1,990,000 is 1.99, which the conversion call records as "1.99
        // EUR".
        play.addProduct(FULL, "inapp", "Full version", "€1.99", 1990000L, "EUR");
        Shop shop = shop();
        assertEquals(FULL, shop.getFullVersionProductId());
        assertEquals("app_bundle_flat_special_33_percent_off", shop.getFlatBundleProductId());
        assertEquals("Outdoor", shop.getFlatBundleCollection(app));
        assertEquals(JalnetraWearApps.getAllAppIds().size(), shop.getFlatBundleApps(app).size());

        // Only FULL was added to the billing object, so the bundle product has no details and no
        // key.
        Map<String, SkuDetails> details = skuDetails(shop, FULL, "app_bundle_flat_special_33_percent_off");
        assertEquals(Collections.singleton(FULL), details.keySet());
        assertEquals("€1.99", details.get(FULL).price);

        // unpaid: neither a check nor a result that only claims a purchase unlocks
        shop.checkAlreadyPurchasedAsync(true, false);
        // Purchase data the billing service never issued must not unlock anything.
        shop.onShopActivityResult(2343, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + FULL + "\",\"purchaseState\":0,\"packageName\":\"" + app.getPackageName() + "\"}"));
        // This empty request answers only after the check and the result above have been handled,
        // so the empty lists that follow are final.
        skuDetails(shop);
        assertEquals(Collections.emptyList(), shop.calls);
        assertEquals(Collections.emptyList(), broadcastPackages());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shop.showGooglePlayShop(activity, "payload", FULL);
        // Waits until the activity was asked to start an IntentSender, meaning the purchase flow
        // reached the billing service.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Records the purchase in the billing object and returns the result intent the purchase
        // flow would deliver.
        Intent paid = play.addPurchase(app.getPackageName(), FULL, "inapp");
        shop.onShopActivityResult(2343, Activity.RESULT_OK, paid);
        // The conversion is logged asynchronously after the purchase is verified; by then "licence
        // true" has been recorded as well.
        await(() -> shop.calls.contains("conversion " + FULL + " 1.99 EUR"));
        assertTrue(shop.calls.contains("licence true"));
        List<String> others = new ArrayList<>(JalnetraWearApps.getAllAppIds());
        others.remove(app.getPackageName());
        // A purchase made here is announced to every other app id, in the order getAllAppIds gives
        // them.
        assertEquals(others, broadcastPackages());
    }

    @Test
    public void anotherAppsBundleUnlocksButNotItsOwnKey() throws Exception {
        Shop shop = shop();
        // An offer is pending first, so the check at the end shows that the unlock cancelled it.
        assertNotNull(alarms().peekNextScheduledAlarm());
        // Addressed to this package alone, so only this app's receiver handles it.
        Intent changed = new Intent(InAppPurchasesChangedReceiver.ACTION_IN_APP_PURCHASES_CHANGED).setPackage(app.getPackageName());

        // Another app's own full-version key must not unlock this app.
        play.addPurchase(COMPASS, FULL, "inapp");
        app.sendBroadcast(changed);
        idle();
        skuDetails(shop);
        assertEquals(Collections.emptyList(), shop.calls);

        // A bundle bought in another app does unlock this one.
        play.addPurchase(COMPASS, BUNDLE, "inapp");
        app.sendBroadcast(changed);
        await(() -> !shop.calls.isEmpty());
        // InAppShop hands on only the single-version flag as the full-version state
        assertEquals(Arrays.asList("licence false"), shop.calls);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.in_app_purchase_unlocked), ShadowToast.getTextOfLatestToast());
        // An unlock that came from another app's purchase is not announced again.
        assertEquals(Collections.emptyList(), broadcastPackages());
    }

    @Test
    public void withoutPlayBillingNothingIsAnsweredOrUnlocked() throws Exception {
        // Binding fails, yet getSkuDetails still answers with an empty map; otherwise skuDetails
        // would time out.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Shop shop = shop();
        shop.checkAlreadyPurchasedAsync(true, true);
        assertEquals(Collections.emptyMap(), skuDetails(shop, FULL));
        assertEquals(Collections.emptyList(), shop.calls);
    }
}

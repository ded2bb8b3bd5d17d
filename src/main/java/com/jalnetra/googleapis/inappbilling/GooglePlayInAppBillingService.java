/*
 * Wraps the store's billing service behind a queue. Each public call becomes a Request, which
 * request() parks in waiting while the binding is CONNECTING or otherwise hands to the single
 * worker thread. The worker gets the service, or null once billing is UNAVAILABLE. The
 * ServiceConnection changes the state and drains waiting under the same lock, so requests run
 * strictly in the order made. checkPurchases is the only place owned products are read; it stores
 * their keys in preferences and posts updateLicenseState and onInAppPurchasesChanged to the main
 * thread.
 */
package com.jalnetra.googleapis.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalnetra.googleapis.R;
import com.raldavio.runtime.RT;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Play billing for the app's purchases: binds the store's billing service (API version 3,
 * {@link IInAppBillingService}) and runs each request on one worker thread, in the order asked,
 * once the service is connected. Results reach the app on the main thread.
 *
 * The licence comes only from the purchases the billing service reports: a flat bundle bought in
 * this app or in any app of getInAppPurchaseExposingPackageNames, and this app's own full version
 * key. A purchase screen's result only makes the service be asked again. The owned products of the
 * last check are kept to tell a change (which is then announced with onInAppPurchasesChanged)
 * and are never read as a licence.
 *
 * As instrumented app code, each store call is followed by the runtime's call for it
 * (RT.on_getSkuDetails, RT.on_getBuyIntent, RT.on_startIntentSenderForResult).
 */
public abstract class GooglePlayInAppBillingService {
    private static final String TAG = "InAppBilling";

    public static final int API_VERSION = 3;
    public static final String TYPE_IN_APP = "inapp";
    public static final String TYPE_SUBSCRIPTION = "subs";
    /** Product id prefix of a single app's full version key (sale variants carry a suffix). */
    public static final String FULL_VERSION_PRODUCT_PREFIX = "full_unlock_key";
    /** Product id prefix of the flat bundle of all apps of a collection. */
    public static final String FLAT_BUNDLE_PRODUCT_PREFIX = "app_bundle_flat";

    /**
     * Response codes of the version 3 billing service, compared against what responseCode()
     * returns.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int PURCHASE_STATE_PURCHASED = 0;
    /**
     * Caps the continuation loop in checkPurchases at 100 getPurchases calls per package.
     */
    private static final int MAX_PURCHASE_PAGES = 100;

    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_PACKAGE = "com.android.vending";
    private static final String PREFS = "GooglePlayInAppBillingService";
    /**
     * Holds the package/productId keys owned at the last cached check; every later check compares
     * against this set.
     */
    private static final String PREF_OWNED = "OwnedProducts";

    /** Receives the details asked with getSkuDetails, on the main thread. */
    public interface GetSkuDetailsCallback {
        /**
         * The store's details of the asked products it knows, by product id in the asked order;
         * empty when billing is unavailable.
         */
        void onSkuDetails(Map<String, SkuDetails> skuDetails);
    }

    /** A product as the store offers it. */
    public static class SkuDetails {
        public final String productId;
        public final String title;
        /** The price as the store shows it, currency included. */
        public final String price;
        public final long priceMicros;
        public final String currencyCode;

        /**
         * productId, price, price_amount_micros and price_currency_code are required and throw
         * JSONException when absent, while title may be missing. In querySkuDetails one such throw
         * ends the whole query.
         */
        SkuDetails(JSONObject json) throws JSONException {
            productId = json.getString("productId");
            title = json.optString("title");
            price = json.getString("price");
            priceMicros = json.getLong("price_amount_micros");
            currencyCode = json.getString("price_currency_code");
        }
    }

    /** A request, run on the worker with the connected service (null: billing unavailable). */
    private interface Request {
        void run(IInAppBillingService service) throws Exception;
    }

    /**
     * CONNECTING queues requests, CONNECTED runs them with service, and UNAVAILABLE runs them at
     * once with null. state is only read or written while holding lock.
     */
    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int UNAVAILABLE = 2;

    protected final Context context;
    /**
     * Results and subclass callbacks are posted through it, so they run on the main thread in the
     * order posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs requests one at a time in submission order and never keeps the
     * process from exiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GooglePlayInAppBilling");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Object lock = new Object();
    /**
     * Requests made while CONNECTING, in arrival order; guarded by lock.
     */
    private final List<Request> waiting = new ArrayList<Request>();
    private int state = CONNECTING;
    /**
     * Set and cleared only by the connection callbacks, under lock.
     */
    private IInAppBillingService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns null for a null binder, which makes the state UNAVAILABLE;
            // queued requests still run, with null.
            IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
            synchronized (lock) {
                service = connected;
                state = connected != null ? CONNECTED : UNAVAILABLE;
                // Draining while holding lock means no new request can be submitted ahead of the
                // queued ones.
                for (Request request : waiting) {
                    submit(request, connected);
                }
                waiting.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system binds again when the store's service restarts; requests wait for it.
            synchronized (lock) {
                service = null;
                state = CONNECTING;
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // A service that answers the bind with no binder is treated as unavailable billing.
            onServiceConnected(name, null);
        }
    };

    public GooglePlayInAppBillingService(Context context) {
        this.context = context;
        boolean bound;
        try {
            // Binds through the application context when there is one, so the binding is not tied
            // to a short-lived context such as an activity.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Restricting the intent to the store's package means only that package's service can
            // answer it.
            bound = appContext.bindService(new Intent(BILLING_ACTION).setPackage(BILLING_PACKAGE), connection,
                    Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot bind the billing service", e);
            bound = false;
        }
        // A refused or failed bind never calls the connection back, so without this every request
        // would wait forever. With it, requests run at once with null.
        if (!bound) {
            synchronized (lock) {
                state = UNAVAILABLE;
            }
        }
    }

    /**
     * Packages whose purchases are fetched as well; a flat bundle bought in any of them counts for
     * the licence.
     */
    protected abstract Set<String> getInAppPurchaseExposingPackageNames();

    /** Called on the main thread when a check finds the owned products changed. */
    protected abstract void onInAppPurchasesChanged();

    /** Called on the main thread after each check with what the billing service reported. */
    protected abstract void updateLicenseState(Context context, boolean flatBundle, boolean singleVersion);

    /** Called on the main thread once for each purchase made from this app's purchase screen. */
    protected abstract void logConversion(Context context, String transactionId, String transactionAffiliation, String skuName, String skuCategory, String skuSku, double skuPrice, String currencyCodeSymbol, String googleAdwordsIdentifier, long googleAdwordsConversionLabel);

    /**
     * Asks the billing service for the owned products and updates the licence state.
     * updateCache: keep the result as the known purchases and announce a change with
     * onInAppPurchasesChanged (off when the change came from another app, which has announced it).
     * showUnlockedMessage: show a message when a licence product not known before is found.
     */
    public void checkAlreadyPurchasedAsync(final boolean updateCache, final boolean showUnlockedMessage) {
        request(new Request() {
            @Override
            public void run(IInAppBillingService service) throws Exception {
                // With no service the check does nothing, so neither updateLicenseState nor
                // onInAppPurchasesChanged is called.
                if (service != null) {
                    checkPurchases(service, updateCache, showUnlockedMessage);
                }
            }
        });
    }

    /** Gets the store's details of the in-app products. */
    public void getSkuDetails(Collection<String> skus, final GetSkuDetailsCallback callback) {
        // Copied when called, so later changes to the caller's collection do not alter the query.
        final ArrayList<String> ids = new ArrayList<String>(skus);
        request(new Request() {
            @Override
            public void run(IInAppBillingService service) {
                final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
                try {
                    if (service != null && !ids.isEmpty()) {
                        Map<String, SkuDetails> found = querySkuDetails(service, ids, TYPE_IN_APP);
                        // Rebuilt in the asked order from the store's unordered map, leaving out
                        // ids the store did not return: asking for a and b when the store knows
                        // only b gives {b}.
                        for (String id : ids) {
                            if (found.containsKey(id)) {
                                details.put(id, found.get(id));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getSkuDetails failed", e);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSkuDetails(details);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the purchase screen's result data: when it tells of a purchase (or of a product
     * already owned), the billing service is asked again, and only what it reports counts.
     */
    public void onInAppPurchaseResult(Intent data) {
        if (data == null) {
            return;
        }
        // A missing RESPONSE_CODE counts as RESULT_OK. RESULT_ITEM_ALREADY_OWNED is accepted too,
        // because the product is owned in that case as well.
        int response = responseCode(data.getExtras());
        if (response != RESULT_OK && response != RESULT_ITEM_ALREADY_OWNED) {
            Log.i(TAG, "Purchase not completed: " + response);
            return;
        }
        String productId = null;
        try {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (purchaseData != null) {
                // Only the product id is taken from the screen's data; the purchase itself comes
                // from checkPurchases.
                productId = new JSONObject(purchaseData).optString("productId", null);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable purchase data", e);
        }
        final String purchasedProductId = productId;
        request(new Request() {
            @Override
            public void run(IInAppBillingService service) throws Exception {
                if (service == null) {
                    return;
                }
                // updateCache is true, so this check stores the purchase as known. A second result
                // for the same purchase finds nothing new and logs no second conversion.
                Map<String, JSONObject> newlyOwned = checkPurchases(service, true, false);
                // Only a purchase of this package that this check found for the first time is
                // logged.
                final JSONObject purchase = newlyOwned.get(key(context.getPackageName(), purchasedProductId));
                if (purchase != null) {
                    // A second store call for the bought product's title, price and currency.
                    // Without details, the conversion is still logged with the product id as name,
                    // a price of 0 and no currency.
                    Map<String, SkuDetails> details = querySkuDetails(service,
                            new ArrayList<String>(Collections.singletonList(purchasedProductId)), TYPE_IN_APP);
                    final SkuDetails sku = details.get(purchasedProductId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The price comes from micros: 1990000 becomes 1.99.
                            logConversion(context, purchase.optString("orderId"), "Google Play",
                                    sku != null ? sku.title : purchasedProductId, TYPE_IN_APP, purchasedProductId,
                                    sku != null ? sku.priceMicros / 1000000.0 : 0.0,
                                    sku != null ? sku.currencyCode : null, null, 0L);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the store for a buy intent for the product and starts its purchase screen from the
     * activity with the request code; the activity's result goes to onInAppPurchaseResult. A
     * product already owned makes the purchases be checked instead.
     */
    public void startPurchaseProcessAsync(final Activity activity, final int requestCode, final String productId,
                                          boolean subscription, final String developerPayload) {
        // The store call and the handling of its answer run on the worker; only starting the
        // screen is posted back to the main thread.
        final String type = subscription ? TYPE_SUBSCRIPTION : TYPE_IN_APP;
        request(new Request() {
            @Override
            public void run(IInAppBillingService service) throws Exception {
                if (service == null) {
                    Log.w(TAG, "Billing unavailable: cannot buy " + productId);
                    return;
                }
                String packageName = context.getPackageName();
                Bundle buyIntent = service.getBuyIntent(API_VERSION, packageName, productId, type, developerPayload);
                RT.on_getBuyIntent(buyIntent, service, API_VERSION, packageName, productId, type, developerPayload);
                int response = responseCode(buyIntent);
                if (response == RESULT_OK) {
                    final PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPurchaseScreen(activity, pendingIntent.getIntentSender(), requestCode);
                        }
                    });
                } else if (response == RESULT_ITEM_ALREADY_OWNED) {
                    // The product is already owned, so the purchases are checked and cached
                    // instead and the licence catches up without a purchase screen.
                    checkPurchases(service, true, false);
                } else {
                    Log.w(TAG, "No buy intent for " + productId + ": " + response);
                }
            }
        });
    }

    private void startPurchaseScreen(Activity activity, IntentSender intentSender, int requestCode) {
        // The post can run after the activity began finishing; then no screen is started and the
        // RT call is skipped too.
        if (activity.isFinishing()) {
            return;
        }
        Intent fillInIntent = new Intent();
        try {
            // The RT call follows only a successful start and gets the same arguments. The empty
            // fill-in intent and zero flags leave the sent intent unchanged.
            activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0);
            RT.on_startIntentSenderForResult(activity, intentSender, requestCode, fillInIntent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.w(TAG, "Cannot start the purchase screen", e);
        }
    }

    private void request(Request request) {
        synchronized (lock) {
            // Checked and acted on under the lock that onServiceConnected holds while draining, so
            // a request is never queued after the drain has passed.
            if (state == CONNECTING) {
                waiting.add(request);
            } else {
                // Outside CONNECTING the service field is passed only when CONNECTED; UNAVAILABLE
                // always passes null.
                submit(request, state == CONNECTED ? service : null);
            }
        }
    }

    /**
     * The service is captured when the request is submitted, so a later disconnect does not change
     * what this request receives.
     */
    private void submit(final Request request, final IInAppBillingService service) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An exception ends only its own request and is logged here; later requests still
                // run.
                try {
                    request.run(service);
                } catch (Exception e) {
                    Log.w(TAG, "Billing request failed", e);
                }
            }
        });
    }

    /**
     * Returns details keyed by product id. The result is empty when the store answers anything but
     * RESULT_OK or gives no DETAILS_LIST; one malformed entry throws out of here.
     */
    private Map<String, SkuDetails> querySkuDetails(IInAppBillingService service, ArrayList<String> ids, String type)
            throws Exception {
        Map<String, SkuDetails> found = new HashMap<String, SkuDetails>();
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", ids);
        String packageName = context.getPackageName();
        Bundle result = service.getSkuDetails(API_VERSION, packageName, type, query);
        RT.on_getSkuDetails(result, service, API_VERSION, packageName, type, query);
        ArrayList<String> list = result == null ? null : result.getStringArrayList("DETAILS_LIST");
        if (responseCode(result) == RESULT_OK && list != null) {
            for (String json : list) {
                SkuDetails details = new SkuDetails(new JSONObject(json));
                found.put(details.productId, details);
            }
        }
        return found;
    }

    /**
     * The check behind every licence update: the in-app products that the billing service reports
     * as purchased for this app and each exposing app. Returns the purchases not known before.
     */
    private Map<String, JSONObject> checkPurchases(IInAppBillingService service, boolean updateCache,
                                                   boolean showUnlockedMessage) throws Exception {
        // This app's package comes first, and the LinkedHashSet drops it if it is listed again as
        // an exposing package.
        Set<String> packageNames = new LinkedHashSet<String>();
        packageNames.add(context.getPackageName());
        packageNames.addAll(getInAppPurchaseExposingPackageNames());

        Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
        for (String packageName : packageNames) {
            String continuationToken = null;
            int page = 0;
            // Pages through continuation tokens. page counts the calls made, so paging stops after
            // 100 calls per package even if tokens keep coming.
            do {
                Bundle result = service.getPurchases(API_VERSION, packageName, TYPE_IN_APP, continuationToken);
                ArrayList<String> dataList = result == null ? null : result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // A failed or listless answer ends paging for this package but keeps purchases
                // already read from earlier pages and other packages.
                if (responseCode(result) != RESULT_OK || dataList == null) {
                    break;
                }
                for (String data : dataList) {
                    try {
                        JSONObject purchase = new JSONObject(data);
                        // Only entries in the purchased state whose own packageName equals the
                        // package asked are kept; others, and unparsable entries, are skipped.
                        if (purchase.optInt("purchaseState", -1) == PURCHASE_STATE_PURCHASED
                                && packageName.equals(purchase.optString("packageName"))) {
                            // Keyed package/productId, so the same product id owned in two
                            // packages gives two entries.
                            owned.put(key(packageName, purchase.getString("productId")), purchase);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Unreadable purchase of " + packageName, e);
                    }
                }
                // Reached only when dataList was non-null, so result is non-null here.
                continuationToken = result.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && ++page < MAX_PURCHASE_PAGES);
        }

        boolean flatBundle = false;
        boolean singleVersion = false;
        boolean newLicence = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied so the preferences' own set is never modified. An unset preference reads as
        // empty, so on the first check every owned product is new.
        Set<String> known = new HashSet<String>(prefs.getStringSet(PREF_OWNED, Collections.<String>emptySet()));
        Map<String, JSONObject> newlyOwned = new LinkedHashMap<String, JSONObject>();
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            String productId = entry.getValue().getString("productId");
            boolean licence = false;
            // A flat bundle counts from any checked package, a full version key only from this
            // one. Other products set no licence flag but still count as owned when looking for a
            // change.
            if (productId.startsWith(FLAT_BUNDLE_PRODUCT_PREFIX)) {
                flatBundle = licence = true;
            } else if (productId.startsWith(FULL_VERSION_PRODUCT_PREFIX)
                    && entry.getValue().getString("packageName").equals(context.getPackageName())) {
                // A full version key unlocks only the app it was bought in.
                singleVersion = licence = true;
            }
            if (!known.contains(entry.getKey())) {
                newlyOwned.put(entry.getKey(), entry.getValue());
                // newLicence is set only by a licence product that was not known before, and it
                // alone decides whether the unlocked message is shown.
                newLicence |= licence;
            }
        }

        // Compares whole key sets, so a product that disappears is a change too: known {a/x} with
        // owned {} gives changed true.
        final boolean changed = !known.equals(owned.keySet());
        if (updateCache && changed) {
            // commit returns only after the write, and it happens before the change notice is
            // posted.
            prefs.edit().putStringSet(PREF_OWNED, new HashSet<String>(owned.keySet())).commit();
        }
        final boolean isFlatBundle = flatBundle;
        final boolean isSingleVersion = singleVersion;
        final boolean showMessage = showUnlockedMessage && newLicence;
        // Posted after every check, changed or not, so the subclass always gets the latest flags;
        // the main looper runs it before the change notice posted below.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLicenseState(context, isFlatBundle, isSingleVersion);
                if (showMessage) {
                    Toast.makeText(context, R.string.in_app_purchase_unlocked, Toast.LENGTH_LONG).show();
                }
            }
        });
        // With updateCache false nothing is stored and no change is announced, though the licence
        // update above is still posted.
        if (updateCache && changed) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onInAppPurchasesChanged();
                }
            });
        }
        // Purchases missing from the stored set, returned whether or not this check stored them.
        return newlyOwned;
    }

    private static String key(String packageName, String productId) {
        // Joins package and product id with a slash: com.example and full_unlock_key give
        // com.example/full_unlock_key.
        return packageName + "/" + productId;
    }

    /** The store's response code; the store leaves it out when the answer is RESULT_OK. */
    private static int responseCode(Bundle bundle) {
        // A null bundle gives -1 and a missing code gives RESULT_OK. A Number gives its int value,
        // so an Integer 7 is RESULT_ITEM_ALREADY_OWNED, and any other type gives -1.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return bundle == null ? -1 : RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : -1;
    }
}

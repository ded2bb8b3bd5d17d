/*
 * Reports Google Play in-app purchases and purchase-flow impressions to HookController. It does
 * this by watching billing calls the host app makes and by querying the billing service itself.
 * The on_ hooks cache product details from getSkuDetails results and remember the last buy intent,
 * so that launching that intent counts as an impression. Both onActivityResult and a background
 * query of owned items pass purchase JSON through processPurchase. onApplicationCreate must run
 * first in the main process: it creates the single-thread executor and binds the service, and the
 * connection callback starts the first owned-purchase query. The service, cached details and buy
 * intent are static state shared by all these paths.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    /**
     * Constants are declared in the order of the billing service's numeric response codes, because
     * valueOf maps a code to the constant at that ordinal. Reordering or inserting constants
     * changes every mapping.
     */
    private enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a RESPONSE_CODE int by position, so 0 gives RESULT_OK and 7 gives
         * RESULT_ITEM_ALREADY_OWNED. Negative or too-large codes such as -1 or 9 fall back to
         * RESULT_ERROR, so callers never get null.
         */
        private static ResponseCode valueOf(int code) {
            ResponseCode[] values = ResponseCode.values();
            if (code >= 0 && code < values.length) {
                return values[code];
            } else {
                return RESULT_ERROR;
            }
        }
    }

    /**
     * Holds the fields getPurchase parses from one purchase JSON entry; processPurchase reads its
     * productId and purchaseTime.
     */
    private static class Purchase {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public String developerPayload;
        public String purchaseToken;

        public Purchase(String orderId, String packageName, String productId, long purchaseTime, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }
    }

    /**
     * The service connection callbacks set and clear this under inAppBillingServiceLock. It is
     * null before binding and after a disconnect, and purchase queries then return without doing
     * anything.
     */
    private static IInAppBillingService inAppBillingService;

    private static ServiceConnection serviceConnection;

    private static Object inAppBillingServiceLock = new Object();

    /**
     * Created once in onApplicationCreate with one thread and an unbounded queue, so purchase
     * queries run one at a time in submission order. It stays null outside the main process, which
     * makes startGettingPurchases do nothing.
     */
    private static ThreadPoolExecutor executor;

    /**
     * The last successful buy intent seen by on_getBuyIntent, paired with buyIntentProductId. Each
     * new one replaces the previous, and onStartIntentSender compares against it to recognise a
     * purchase-flow launch.
     */
    private static IntentSender buyIntent;

    private static String buyIntentProductId;

    private static class SkuDetails {
        public final String type;
        public final String id;
        public final String title;
        public final String description;
        public final String price;
        public final long priceInMicros;
        public final String currencyCode;

        public SkuDetails(String type, String id, String title, String description, String price, long priceInMicros, String currencyCode) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.description = description;
            this.price = price;
            this.priceInMicros = priceInMicros;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Maps product id to details from every getSkuDetails response seen. A later response for the
     * same id replaces the entry.
     */
    private static Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    /**
     * Ignores the bundle unless its code is RESULT_OK. Every DETAILS_LIST entry must have all
     * seven fields; the first entry missing one stops parsing, and entries already stored are
     * kept.
     */
    private static void addSkuDetails(Bundle skuDetailsBundle) {
        try {
            if (ResponseCode.valueOf(skuDetailsBundle.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK) {
                ArrayList<String> detailsList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");
                if (detailsList != null) {
                    for (String details : detailsList) {
                        JSONObject json = new JSONObject(details);

                        String type = json.getString("type");
                        String productId = json.getString("productId");
                        String title = json.getString("title");
                        String description = json.getString("description");
                        String price = json.getString("price");
                        long priceInMicros = json.getLong("price_amount_micros");
                        String currencyCode = json.getString("price_currency_code");

                        skuDetails.put(productId, new SkuDetails(type, productId, title, description, price, priceInMicros, currencyCode));
                    }
                }
            }
        } catch (JSONException e) {
            // IGNORED
        }
    }

    /**
     * Verifies a fixed string against a fixed signature using the public key of the app's first
     * signing certificate. Callers skip purchase processing whenever this returns true. Any
     * failure while loading the key or verifying is logged and returns false, so processing goes
     * ahead.
     */
    private static boolean checkFakeVerifies() {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            InputStream in = new ByteArrayInputStream(RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
            PublicKey key = ((X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(in)).getPublicKey();
            sig.initVerify(key);
            sig.update("xxx".getBytes());
            return sig.verify(Base64.decode("xxx", Base64.DEFAULT));
        } catch (Throwable e) {
            RuntimeLog.wtf("Verify check error", e);

            return false;
        }
    }

    /**
     * Uses cached details only when they exist and the timestamp falls within the last day. A
     * purchase from two hours ago gets the cached price and currency, and its subscription flag
     * comes from type "subs". A purchase from two days ago, or a product never seen in
     * getSkuDetails, gets price 0, a null currency and the caller's auto flag.
     */
    private static InAppProduct getInAppProduct(long timestamp, String productId, boolean auto) {
        SkuDetails det = skuDetails.get(productId);
        if (det != null && timestamp > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
            return new InAppProduct(new Market("com.android.vending"), productId, "subs".equals(det.type), det.priceInMicros, det.currencyCode);
        } else
            return new InAppProduct(new Market("com.android.vending"), productId, auto, 0L, null);
    }

    /**
     * Returns null for null input, or for JSON missing purchaseState, productId, packageName,
     * purchaseTime or purchaseToken. A missing orderId becomes an empty string and a missing
     * developerPayload becomes null.
     */
    private static Purchase getPurchase(String signedData) {
        if (signedData == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(signedData);

            // purchaseState must be present
            json.getInt("purchaseState");
            String productId = json.getString("productId");
            String packageName = json.getString("packageName");
            long purchaseTime = json.getLong("purchaseTime");
            String orderId = json.optString("orderId");
            String purchaseToken = json.getString("purchaseToken");
            String developerPayload = json.optString("developerPayload", null);

            return new Purchase(orderId, packageName, productId, purchaseTime, developerPayload, purchaseToken);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Acts only on results delivered to an Activity that carry all three billing extras and a
     * RESULT_OK code, so cancelled or failed purchase flows report nothing.
     */
    public static void onActivityResult(Object object, int requestCode, int resultCode, Intent data) {
        if (object instanceof Activity) {
            if (data != null && data.hasExtra("RESPONSE_CODE") && data.hasExtra("INAPP_PURCHASE_DATA") && data.hasExtra("INAPP_DATA_SIGNATURE")) {
                ResponseCode response = ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", 0));
                RuntimeLog.d("InAppBilling", "onActivityResult " + response);
                if (response == ResponseCode.RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // Passes subscription as false here. The flag only matters when there are no
                    // fresh cached details for the product.
                    if (!checkFakeVerifies()) {
                        processPurchase(purchaseData, dataSignature, false);
                    }
                }
            }
        }
    }

    /**
     * Runs only in the main process. Binding with BIND_AUTO_CREATE is asynchronous, so the first
     * owned-purchase query starts from onServiceConnected rather than here.
     */
    public static void onApplicationCreate() {
        if (RuntimeHolder.get().isMainProcess()) {
            try {
                executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        synchronized (inAppBillingServiceLock) {
                            try {
                                inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                            } catch (Throwable e) {
                                RuntimeLog.d("InAppBilling", "Failed to initialize");
                            }
                        }

                        // Runs on each connection, so every reconnect queues another query of
                        // owned items.
                        startGettingPurchases();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (inAppBillingServiceLock) {
                            inAppBillingService = null;
                        }
                    }
                };

                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Restricting the intent to the Play Store package makes it explicit, which
                // service binding requires on newer Android versions.
                serviceIntent.setPackage("com.android.vending");
                RT.getApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                RuntimeLog.d("InAppBilling", "Failed to initialize");
            }
        }
    }

    private static void onStartIntentSender(Activity activity, IntentSender intentSender, int requestCode) {
        // Launching the remembered buy intent reports an impression stamped with the current time.
        // The day check in getInAppProduct therefore always passes, and the product uses cached
        // details if a getSkuDetails response for it was seen.
        if (intentSender != null && intentSender.equals(buyIntent)) {
            HookController.onInAppProductImpression(getInAppProduct(System.currentTimeMillis(), buyIntentProductId, false));
        }
    }

    /**
     * Only RESULT_OK responses replace the remembered buy intent and product id; the other
     * arguments are not used.
     */
    public static void on_getBuyIntent(Bundle buyIntentBundle, Object service, int apiVersion, String packageName, String productId, String type, String developerPayload) {
        if (ResponseCode.valueOf(buyIntentBundle.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            buyIntent = pendingIntent.getIntentSender();
            buyIntentProductId = productId;
        }
    }

    /**
     * Caches details from the host's own getSkuDetails result. The query arguments are not needed,
     * because each detail entry carries its own product id.
     */
    public static void on_getSkuDetails(Bundle skuDetailsBundle, Object service, int apiVersion, String packageName, String type, Bundle querySkus) {
        addSkuDetails(skuDetailsBundle);
    }

    public static void on_startIntentSenderForResult(Object object, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) {
        if (object instanceof Activity) {
            onStartIntentSender((Activity) object, intentSender, requestCode);
        }
    }

    /**
     * Synchronized on the class because it is reached both from the activity-result path and from
     * the executor thread. It reports the purchase time together with a product built from cached
     * details.
     */
    private static synchronized void processPurchase(String purchaseData, String dataSignature, boolean subscription) {
        Purchase purchase = getPurchase(purchaseData);

        if (purchase != null) {
            InAppProduct product = getInAppProduct(purchase.purchaseTime, purchase.productId, subscription);
            HookController.onInAppProductPurchase(purchase.purchaseTime, product);
        }
    }

    public static void reload() {
        startGettingPurchases();
    }

    /**
     * Queues one task that queries in-app items and then subscriptions. reload and each service
     * connection add another task, and the tasks run one after another on the single executor
     * thread.
     */
    private static void startGettingPurchases() {
        try {
            if (executor != null) {
                executor.execute(new Runnable() {
                    private void getPurchases(Bundle purchases, boolean subscription) {
                        if (ResponseCode.valueOf(purchases.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK) {
                            if (!checkFakeVerifies()) {
                                ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                ArrayList<String> dataSignatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                                // The data and signature lists are paired by index.
                                for (int i = 0; i < purchaseDataList.size(); ++i) {
                                    processPurchase(purchaseDataList.get(i), dataSignatureList.get(i), subscription);
                                }
                            }
                        }
                    }

                    private void getPurchases(String type) {
                        try {
                            synchronized (inAppBillingServiceLock) {
                                if (inAppBillingService == null) {
                                    return;
                                }
                            }
                            // Calls with API version 3 and a null continuation token. The flag
                            // passed on is true only for the subs query.
                            getPurchases(inAppBillingService.getPurchases(3, RT.getApplication().getPackageName(), type, null), "subs".equals(type));
                        } catch (Exception ex) {
                            // A DeadObjectException means the service process went away and is
                            // logged at debug level; anything else is logged as unexpected. Either
                            // way, run still goes on to the next type's query.
                            if (ex instanceof DeadObjectException) {
                                RuntimeLog.d("InAppBilling", "Dead object", ex);
                            } else {
                                RuntimeLog.wtf("InAppBilling", ex);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        getPurchases("inapp");
                        getPurchases("subs");
                    }
                });
            }
        } catch (Throwable e) {
            RuntimeLog.wtf("InAppBilling", e);
        }
    }
}

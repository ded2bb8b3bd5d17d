package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for Play billing (the store's billing service), which these machines lack. A host or a
 * test binds it in place of the store's service (intent
 * "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending").
 *
 * It answers unpaid: no package owns anything until the host's own call {@link #addPurchase}
 * records a purchase. Its catalogue holds the products the host adds with {@link #addProduct}; a
 * buy intent is given for those only. Purchases carry an empty signature: the stand-in has no
 * store key to sign with.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The action of the purchase screen that a buy intent starts. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** package name -> product id -> {type, purchase data (JSON)} */
    private final Map<String, Map<String, String[]>> purchases = new HashMap<String, Map<String, String[]>>();
    private int serial;

    public InAppBillingStandIn() {
    }

    /** Adds a product to the store's catalogue; type is "inapp" or "subs". */
    public synchronized void addProduct(String sku, String type, String title, String price, long priceMicros, String currency) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", type);
            json.put("title", title);
            json.put("description", title);
            json.put("price", price);
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currency);
            catalogue.put(sku, json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Records that the package bought the product (the host's own call: the user paid), and
     * returns the result data the store's purchase screen hands back to the app.
     */
    public synchronized Intent addPurchase(String packageName, String sku, String type) {
        Map<String, String[]> owned = purchases.get(packageName);
        if (owned == null) {
            owned = new LinkedHashMap<String, String[]>();
            purchases.put(packageName, owned);
        }
        String data = owned.containsKey(sku) ? owned.get(sku)[1] : null;
        if (data == null) {
            try {
                int n = ++serial;
                // This purchase data has no developerPayload field, unlike the store, which copies
                // the payload given to getBuyIntent into it. Here the payload only rides on the
                // purchase-screen intent.
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA.0000-0000-0000-" + (10000 + n));
                json.put("packageName", packageName);
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", "standin-token-" + n + "-" + sku);
                data = json.toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            owned.put(sku, new String[] {type, data});
        }
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                JSONObject json = catalogue.get(sku);
                if (json != null && json.optString("type").equals(type)) {
                    details.add(json.toString());
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
        }
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        JSONObject product = catalogue.get(sku);
        Map<String, String[]> owned = purchases.get(packageName);
        if (product == null || !product.optString("type").equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owned != null && owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Context context = ActivityThread.currentApplication();
            Intent purchase = new Intent(ACTION_PURCHASE)
                    .setPackage("com.android.vending")
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++serial, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        Map<String, String[]> owned = purchases.get(packageName);
        if (owned != null) {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                if (purchase.getValue()[0].equals(type)) {
                    items.add(purchase.getKey());
                    data.add(purchase.getValue()[1]);
                    signatures.add("");
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}

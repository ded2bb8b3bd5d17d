/*
 * Spreads a purchase change across the listed apps. The changing app calls sendBroadcast, which
 * sends one package-limited intent to each other listed app. In each receiving app, onReceive asks
 * that process's InAppShop, if one exists, to check its purchases again.
 */
package com.jalnetra.marketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the other Jalnetra apps that this app's purchases changed, and, as the receiver declared in
 * each app's manifest, makes the app's shop check its purchases again. The broadcast carries no
 * purchase: the receiving shop asks the billing service itself.
 */
public class InAppPurchasesChangedReceiver extends BroadcastReceiver {
    public static final String ACTION_IN_APP_PURCHASES_CHANGED = "com.jalnetra.marketing.IN_APP_PURCHASES_CHANGED";

    /** Sends the change to every other listed app (each broadcast is limited to that app's package). */
    public static void sendBroadcast(Context context) {
        for (String appId : JalnetraWearApps.getAllAppIds()) {
            // The sender's own package is skipped, so the broadcast never comes back to the app
            // that sent it.
            if (!appId.equals(context.getPackageName())) {
                // setPackage limits each intent to a single package, so only that app can receive
                // this copy.
                context.sendBroadcast(new Intent(ACTION_IN_APP_PURCHASES_CHANGED).setPackage(appId));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a shop (nothing in this process has created one yet) there is no licence state
        // to update here.
        InAppShop shop = InAppShop.getInstance();
        // Any other action, or a process that has not yet created a shop, leaves the receiver
        // doing nothing.
        if (ACTION_IN_APP_PURCHASES_CHANGED.equals(intent.getAction()) && shop != null) {
            shop.inAppPurchasesChangedInOtherApp();
        }
    }
}

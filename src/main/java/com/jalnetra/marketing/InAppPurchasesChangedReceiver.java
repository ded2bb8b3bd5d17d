package com.jalnetra.marketing;

import android.content.Context;

/**
 * Tells the other Jalnetra apps that purchases changed. SKELETON: to be written.
 */
public class InAppPurchasesChangedReceiver {
    public static void sendBroadcast(Context context) {
    }
}

/*
 * Adapts the shop base class to this app. The licence is a single boolean "full" in the private
 * "licence" preferences, written by updateLicenseState and read by isFullVersion. The constructor
 * starts Play billing and an immediate purchase check, so the stored flag follows the billing
 * service's reports. With no flat bundle, isFullVersionNoBundle answers the same as isFullVersion,
 * and the shop popup opens the full version's purchase screen directly.
 */
package com.jalnetra.weartracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalnetra.marketing.InAppShop;

/**
 * The example app's part of the shop: its licence state is what the billing service last
 * reported, and the shop popup goes straight to the store's purchase screen.
 */
public class WearTrackerShop extends InAppShop {
    public WearTrackerShop(Context context) {
        // The immutable PendingIntent reopens MainActivity; FLAG_IMMUTABLE means whoever sends it
        // cannot change the intent.
        super(context, android.R.drawable.ic_dialog_info, R.string.app_name,
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        initGooglePlayInAppBillingService();
        // Runs right after billing is initialised, so the licence flag is refreshed at every
        // construction.
        checkAlreadyPurchasedAsync(true, false);
    }

    private SharedPreferences licence() {
        return context.getSharedPreferences("licence", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isFlatBundle() {
        return false;
    }

    @Override
    protected boolean isFullVersion() {
        // False until the first licence update writes the flag.
        return licence().getBoolean("full", false);
    }

    @Override
    protected boolean isFullVersionNoBundle() {
        return isFullVersion();
    }

    @Override
    protected void logConversion(String transactionId, String skuCategory, String skuName, String skuShortName, String skuSku, double skuPrice, String currencyCode, String googleAdwordsIdentifier, long googleAdwordsConversionLabel) {
        Log.i("WearTrackerShop", "bought " + skuSku + " for " + skuPrice + " " + currencyCode);
    }

    @Override
    protected boolean postNotifications() {
        return true;
    }

    @Override
    protected void showShopPopup(Activity activity, String from) {
        showGooglePlayShop(activity, from, getFullVersionProductId());
    }

    @Override
    protected void updateLicenseState(boolean fullVersion) {
        // apply updates the in-memory value at once, so isFullVersion sees it right away, and
        // writes to disk in the background.
        licence().edit().putBoolean("full", fullVersion).apply();
    }
}

package com.jalnetra.googleapis.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.Set;

/**
 * Play billing for the app's purchases. SKELETON: to be written.
 */
public abstract class GooglePlayInAppBillingService {

    public interface GetSkuDetailsCallback {
    }

    protected final Context context;

    public GooglePlayInAppBillingService(Context context) {
        this.context = context;
    }

    protected abstract Set<String> getInAppPurchaseExposingPackageNames();

    protected abstract void onInAppPurchasesChanged();

    protected abstract void updateLicenseState(Context context, boolean flatBundle, boolean singleVersion);

    protected abstract void logConversion(Context context, String transactionId, String transactionAffiliation, String skuName, String skuCategory, String skuSku, double skuPrice, String currencyCodeSymbol, String googleAdwordsIdentifier, long googleAdwordsConversionLabel);

    public void checkAlreadyPurchasedAsync(boolean updateCache, boolean showUnlockedMessage) {
    }

    public void getSkuDetails(Collection<String> skus, GetSkuDetailsCallback callback) {
    }

    public void onInAppPurchaseResult(Intent data) {
    }

    public void startPurchaseProcessAsync(Activity activity, int requestCode, String productId, boolean subscription, String developerPayload) {
    }
}

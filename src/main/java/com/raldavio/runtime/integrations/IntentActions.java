/*
 * Watches each activity start the app makes and reports to HookController any start that shows
 * another app. on_startActivity first reads a store details link from the intent's data with
 * getStoreDetailsId. Failing that, it finds the package the intent names or resolves to with
 * getTargetPackage, and takes that package's installer from getInstaller as the Market. Choosers,
 * intents that resolve to no app, and the app's own package end without a report. The options
 * bundle is never read.
 */
package com.raldavio.runtime.integrations;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.raldavio.api.AppInfo;
import com.raldavio.api.Market;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.state.ProcessState;

/**
 * Activities the app starts. One that shows another app - a store details link
 * (market://details?id=X or the store's web details page) or an intent that resolves to another
 * package - is reported as an other-app impression.
 */
public class IntentActions {
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * The application id of a store details link, else null.
     */
    private static String getStoreDetailsId(Uri uri) {
        // Opaque URIs such as mailto:x are not hierarchical, and Uri.getQueryParameter throws
        // UnsupportedOperationException on them, so they are turned away first.
        if (uri == null || !uri.isHierarchical()) {
            return null;
        }

        String scheme = uri.getScheme();
        boolean details = "market".equals(scheme) && "details".equals(uri.getHost())
                || ("https".equals(scheme) || "http".equals(scheme)) && "play.google.com".equals(uri.getHost())
                        && "/store/apps/details".equals(uri.getPath());

        String id = details ? uri.getQueryParameter("id") : null;
        return id == null || id.isEmpty() ? null : id;
    }

    /**
     * The package the intent names or resolves to. A chooser (the platform's own package) names
     * no app.
     */
    private static String getTargetPackage(PackageManager packageManager, Intent intent) {
        // An explicit component wins over an explicit package, and only an intent with neither is
        // resolved.
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        if (intent.getPackage() != null) {
            return intent.getPackage();
        }

        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which is what
        // startActivity matches for implicit intents. When several apps match with no default, the
        // resolver activity of the "android" package comes back, and that is reported as no app.
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /**
     * The installer of an installed package; null when unknown or not installed.
     */
    private static String getInstaller(PackageManager packageManager, String packageName) {
        try {
            // getInstallerPackageName throws IllegalArgumentException for a package that is not
            // installed.
            return packageManager.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Receives the arguments of a startActivity call. The intent is only read, never changed.
     */
    public static void on_startActivity(Context context, Intent intent, Bundle options) {
        // A chooser shows no other app, though on newer Android it is an activity of another package.
        if (intent == null || Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        String myPackage = context.getPackageName();

        Market market;
        String applicationId = getStoreDetailsId(intent.getData());

        if (applicationId != null) {
            // The store that shows the link: the one the intent names, else the platform store.
            String store = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            market = new Market(store != null ? store : STORE_PACKAGE);
        } else {
            applicationId = getTargetPackage(packageManager, intent);

            // Example: an ACTION_VIEW web link that resolves to a browser gives the browser's
            // package, with the browser's installer as the market. An intent that resolves to
            // nothing gives a Market of null and is dropped just below.
            market = new Market(applicationId == null ? null : getInstaller(packageManager, applicationId));
        }

        // The app's own activities, and its own store page, show no other app.
        if (applicationId == null || applicationId.equals(myPackage)) {
            return;
        }

        // Also records whether the shown app is signed with the same key as this one.
        HookController.onOtherAppImpression(new AppInfo(market, applicationId,
                ProcessState.isAppWithMySignature(applicationId)));
    }
}

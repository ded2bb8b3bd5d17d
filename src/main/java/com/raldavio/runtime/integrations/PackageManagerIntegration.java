/*
 * At application start in the main process, reads every installed package with its signatures,
 * reports each other app to HookController as installed, and records which ones share a signing
 * certificate with this app. Packages remembered in ProcessState but no longer present are
 * reported as uninstalled, and then the stored sets are replaced by the fresh scan. Two broadcast
 * receivers then keep reporting later installs and removals the same way and keep ProcessState in
 * step. onInstall and onUninstall build the AppInfo for those reports; onUninstall takes the
 * signature flag from ProcessState because the removed package can no longer be queried.
 */
package com.raldavio.runtime.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.raldavio.api.AppInfo;
import com.raldavio.api.Market;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.state.ProcessState;
import com.raldavio.runtime.util.RuntimeLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageManagerIntegration {

    /**
     * Returns true as soon as any signature of one package equals any signature of the other, so a
     * single shared certificate is enough; for example, me {A} and other {B, A} gives true.
     */
    private static boolean haveSameSignature(PackageInfo me, PackageInfo other) {
        for (Signature mySignature : me.signatures) {
            for (Signature otherSignature : other.signatures) {
                if (mySignature.equals(otherSignature)) return true;
            }
        }
        return false;
    }

    /**
     * Runs only in the main process, so the scan and both receivers exist once per app rather than
     * once per process. Any failure during the scan is logged and skips the receiver registration
     * below.
     */
    public static void onApplicationCreate() {
        if (RuntimeHolder.get().isMainProcess()) {
            try {
                PackageManager packageManager = RT.getApplication().getPackageManager();
                List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
                PackageInfo me = null;
                // Finds this app's own PackageInfo, which is the reference every other package's
                // signatures are compared against.
                for (PackageInfo pack : packages) {
                    if (pack.packageName.equals(RT.getApplication().getPackageName())) {
                        me = pack;
                    }
                }
                Set<String> appsWithMySignature = new HashSet<String>();
                Set<String> installedApps = new HashSet<String>();
                for (PackageInfo pack : packages) {
                    // This app is skipped, so it is never reported as installed alongside the
                    // other apps.
                    if (!pack.packageName.equals(RT.getApplication().getPackageName())) {
                        long firstInstallTime = pack.firstInstallTime;
                        installedApps.add(pack.packageName);

                        // The installer package name can be null when the installer is unknown; it
                        // is passed to Market as it is.
                        Market market = new Market(packageManager.getInstallerPackageName(pack.packageName));
                        boolean haveSameSignature = haveSameSignature(me, pack);
                        if (haveSameSignature) appsWithMySignature.add(pack.packageName);
                        HookController.onOtherAppInstalled(firstInstallTime,
                            new AppInfo(market, pack.packageName, haveSameSignature));
                    }
                }
                // Diffs the previously stored set against the fresh scan: a package remembered
                // earlier but now missing was removed while this code was not listening. This must
                // run before setInstalledApps below overwrites the stored set.
                for (String packageName : ProcessState.getInstalledApps()) {
                    if (!installedApps.contains(packageName)) {
                        onUninstall(packageName);
                    }
                }
                // Signature matches are stored before any later removal, so onUninstall can still
                // look up the flag once the package is gone.
                ProcessState.addAppsWithMySignature(appsWithMySignature);
                ProcessState.setInstalledApps(installedApps);

                IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                // Package broadcasts carry a "package:" data URI, and an IntentFilter with a data
                // URI only matches if it declares that scheme.
                packageAdded.addDataScheme("package");
                RT.getApplication().registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        try {
                            Uri data = intent.getData();
                            // For a URI such as "package:com.example.app" the scheme-specific part
                            // is the package name itself.
                            String packageName = data.getEncodedSchemeSpecificPart();
                            // If the package cannot be looked up, onInstall throws, the exception
                            // is logged, and the package is not added to ProcessState.
                            onInstall(packageName);
                            ProcessState.addInstalledApp(packageName);
                        } catch (Throwable t) {
                            RuntimeLog.wtf("PackageManagerIntegration", t);
                        }
                    }
                }, packageAdded);

                IntentFilter packageRemoved = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
                packageRemoved.addDataScheme("package");
                RT.getApplication().registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        try {
                            // An update removes and adds the app again, both flagged as replacing.
                            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                            Uri data = intent.getData();
                            String packageName = data.getEncodedSchemeSpecificPart();
                            onUninstall(packageName);
                            ProcessState.removeInstalledApp(packageName);
                        } catch (Throwable t) {
                            RuntimeLog.wtf("PackageManagerIntegration", t);
                        }
                    }
                }, packageRemoved);
            } catch (Throwable t) {
                RuntimeLog.wtf("PackageManagerIntegration", t);
            }
        }
    }

    /**
     * Queries the new package and this app again with signatures and reports it exactly as the
     * startup scan does, also recording a signature match in ProcessState.
     */
    private static void onInstall(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = RT.getApplication().getPackageManager();
        PackageInfo installedPackage = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        PackageInfo me = packageManager.getPackageInfo(RT.getApplication().getPackageName(), PackageManager.GET_SIGNATURES);

        long firstInstallTime = installedPackage.firstInstallTime;
        Market market = new Market(packageManager.getInstallerPackageName(packageName));
        boolean haveSameSignature = haveSameSignature(me, installedPackage);
        if (haveSameSignature) ProcessState.addAppsWithMySignature(Collections.singleton(packageName));

        HookController.onOtherAppInstalled(firstInstallTime,
            new AppInfo(market, installedPackage.packageName, haveSameSignature));
    }

    /**
     * The removed package's installer cannot be queried any more, so the Market is built from null
     * and the signature flag comes from what ProcessState stored earlier.
     */
    private static void onUninstall(String packageName) {
        HookController.onOtherAppUninstalled(new AppInfo(new Market(null),
                packageName, ProcessState.isAppWithMySignature(packageName)));
    }

}

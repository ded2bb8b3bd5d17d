/*
 * Facts about the app, device, process and time, read through the instance RuntimeHolder holds.
 * HookController reads the install and update times, version code, app id and process name from
 * it. AppInfo, Market and UserLaunchAction use getIdentifier as their toString.
 */
package com.raldavio.api.runtime;

import com.raldavio.api.RuntimeDiagnostics;

/**
 * What Api asks of the runtime; RuntimeHolder holds the one in use.
 */
public interface Runtime {
    String getAnonymizedText(CharSequence text);

    String getAppId();

    String getAppName();

    int getAppVersionCode();

    String getAppVersionName();

    String getBuildVariantName();

    String getDeviceFeatureText();

    long getDeviceTotalMemory();

    String getDisplayMetricsText();

    int getIMEHeight();

    String getIdentifier(Object object);

    long getInstallTime();

    long getLastUpdateTime();

    String getProcessName();

    String getResourceEntryName(int resId);

    RuntimeDiagnostics getRuntimeDiagnostics();

    long getTimeSinceInstall();

    String getViewText(Object object);

    <T> T getThis(Class<T> type);

    boolean hasBeenUpdated();

    boolean hasChanged(String key);

    boolean isMainProcess();

    boolean isMainThread();

    boolean isWatchDevice();
}

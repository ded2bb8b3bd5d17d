/*
 * Static facade over the runtime: each method fetches the current instance from
 * RuntimeHolder.get() and forwards the call, so results depend on that runtime being available. A
 * few methods add logic of their own. isFirstEvent and the typed hasChanged overloads turn their
 * argument into a String before forwarding, and hasBeenUpdated compares two runtime timestamps.
 */
package com.raldavio.api;

import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class Api {

    public static String getAppId() {
        return RuntimeHolder.get().getAppId();
    }

    /**
     * Passes null, which only the String overload of hasChanged can accept, so the runtime
     * receives a null value.
     */
    public static boolean isFirstEvent() {
        return hasChanged(null);
    }

    public static <T> T this_(Class<T> t) {
        return RuntimeHolder.get().getThis(t);
    }

    public static String getAppName() {
        return RuntimeHolder.get().getAppName();
    }

    /**
     * True whenever the last update time differs from the install time; equal timestamps, such as
     * both 1000, give false.
     */
    public static boolean hasBeenUpdated() {
        return getInstallTime() != getLastUpdateTime();
    }

    /**
     * The value is sent as its decimal text, e.g. 42 becomes "42", so hasChanged(42L) and
     * hasChanged("42") hand the runtime the same string.
     */
    public static boolean hasChanged(long value) {
        return hasChanged(Long.toString(value));
    }

    public static boolean hasChanged(String value) {
        return RuntimeHolder.get().hasChanged(value);
    }

    /**
     * Sent as "true" or "false", so it matches hasChanged with those strings.
     */
    public static boolean hasChanged(boolean value) {
        return hasChanged(Boolean.toString(value));
    }

    public static String getAppVersionName() {
        return RuntimeHolder.get().getAppVersionName();
    }

    public static String getBuildVariantName() {
        return RuntimeHolder.get().getBuildVariantName();
    }

    public static String getAnonymizedText(CharSequence s) {
        return RuntimeHolder.get().getAnonymizedText(s);
    }

    public static boolean isMainProcess() {
        return RuntimeHolder.get().isMainProcess();
    }

    public static RuntimeDiagnostics getRuntimeDiagnostics() {
        return RuntimeHolder.get().getRuntimeDiagnostics();
    }

    public static String getProcessName() {
        return RuntimeHolder.get().getProcessName();
    }

    public static boolean isMainThread() {
        return RuntimeHolder.get().isMainThread();
    }

    public static long getInstallTime() {
        return RuntimeHolder.get().getInstallTime();
    }

    public static long getTimeSinceInstall() {
        return RuntimeHolder.get().getTimeSinceInstall();
    }

    public static long getLastUpdateTime() {
        return RuntimeHolder.get().getLastUpdateTime();
    }

    public static String getIdentifier(Object object) {
        return RuntimeHolder.get().getIdentifier(object);
    }

    public static int getAppVersionCode() {
        return RuntimeHolder.get().getAppVersionCode();
    }

    public static boolean isWatchDevice() {
        return RuntimeHolder.get().isWatchDevice();
    }

    public static String getResourceEntryName(int resourceId) {
        return RuntimeHolder.get().getResourceEntryName(resourceId);
    }

    public static long getDeviceTotalMemory() {
        return RuntimeHolder.get().getDeviceTotalMemory();
    }

    public static String getDeviceFeaturesText() {
        return RuntimeHolder.get().getDeviceFeatureText();
    }

    public static String getDisplayMetricsText() {
        return RuntimeHolder.get().getDisplayMetricsText();
    }

}

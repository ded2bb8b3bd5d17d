/*
 * Stores a process's persistent flags and sets in the app's SharedPreferences from Storage,
 * through private typed getters and setters that commit each write at once. Built on these are the
 * first-run flag, per-event definitions, the developer flag, the sets of installed packages and
 * packages with the app's signature, and the once-only hook triggers. Most fire... methods read a
 * flag that defaults to true and then clear it, so they return true once per distinct key.
 * fireOnUpdateHookForEvent instead compares a stored time with the runtime's last update time. Set
 * changes copy the stored set, change the copy and write it back.
 */
package com.raldavio.runtime.state;

import android.content.SharedPreferences;

import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.probes.Event;
import com.raldavio.runtime.util.Storage;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * This single class includes the global state of a process
 * kept in the shared preferences.
 * <p>
 * Since various methods do load-change-write operations,
 * callers have to take care when calling them concurrently.
 *
 */
public class ProcessState {
	
	private static SharedPreferences getPrefs() {
		return Storage.getSharedPreferences();
	}
	
	/**
	 * The folder name includes the process name, so each process gets its own probes directory.
	 */
	public static File getProcessProbesDir() {
		return Storage.getNoBackupFilesSubDirectory(RT.getApplication(), "probes_" + RuntimeHolder.get().getProcessName());
	}
	
	private static boolean getBoolean(String key,boolean def) {
		return getPrefs().getBoolean(key, def);
	}
	
	private static long getLong(String key,long def) {
		return getPrefs().getLong(key, def);
	}
	
	private static Set<String> getStringSet(String key) {
		// A missing key yields a new empty set.
		return getPrefs().getStringSet(key, new HashSet<String>());
	}
	
	private static void putBoolean(String key,boolean val) {
		// commit() writes synchronously before returning; its success result is ignored.
		getPrefs().edit().putBoolean(key, val).commit();
	}
	
	private static void putLong(String key,long val) {
		getPrefs().edit().putLong(key, val).commit();
	}
	
	private static void putStringSet(String key,Set<String> set) {
		getPrefs().edit().putStringSet(key, set).commit();
	}

	public static boolean checkIsFirstRun() {
		// Defaults to true, so only the first call on fresh preferences returns true, and it
		// stores false for every later call.
		boolean ret = getBoolean("is_first_run", true);
		if(ret) {
			putBoolean("is_first_run", false);
		}
		return ret;
	}

	public static void addAppsWithMySignature(Set<String> packageNames) {
		// Copies before changing, because the set returned by SharedPreferences must not be
		// modified in place.
		Set<String> set = new HashSet<String>(getStringSet("apps_with_my_signature"));
		set.addAll(packageNames);
		putStringSet("apps_with_my_signature", set);
	}

	public static void addInstalledApp(String packageName) {
		Set<String> set = new HashSet<String>(getInstalledApps());
		set.add(packageName);
		setInstalledApps(set);
	}

	public static void defineEvent(Event event) {
		putBoolean("is_event_defined_" + event.getName(), true);
	}

	public static boolean fireOnInAppPurchaseHookForEvent(String sku,long priceMicros,String currencyCode) {
		// Sku, price and currency form the key, e.g. "gold", 990000, "EUR" gives
		// "onInAppPurchase_gold_990000_EUR"; each distinct combination fires once.
		final boolean ret = getBoolean("onInAppPurchase_" + sku + "_" + priceMicros + "_" + currencyCode, true);
		if(ret) {
			putBoolean("onInAppPurchase_" + sku + "_" + priceMicros + "_" + currencyCode, false);
		}
		return ret;
	}

	public static boolean fireOnInstallHookForEvent(String eventName) {
		final boolean ret = getBoolean("onInstall_" + eventName, true);
		if(ret) {
			putBoolean("onInstall_" + eventName, false);
		}
		return ret;
	}

	public static boolean fireOnMarketClickHookForEvent(String eventName) {
		final boolean ret = getBoolean("onMarketClick_" + eventName, true);
		if(ret) {
			putBoolean("onMarketClick_" + eventName, false);
		}
		return ret;
	}
	
	public static boolean fireOnMarketImpressionHookForEvent(String eventName) {
		final boolean ret = getBoolean("onMarketImpression_" + eventName, true);
		if(ret) {
			putBoolean("onMarketImpression_" + eventName, false);
		}
		return ret;
	}

	public static boolean fireOnOtherAppInstallHookForEvent(String otherPackage,long versionCode,String signatureHash) {
		// A new version code or signature hash forms a new key, so the same package fires again.
		final boolean ret = getBoolean("onOtherAppInstall_" + otherPackage + "_" + versionCode + "_" + signatureHash, true);
		if(ret) {
			putBoolean("onOtherAppInstall_" + otherPackage + "_" + versionCode + "_" + signatureHash, false);
		}
		return ret;
	}
	
	public static boolean fireOnUpdateHookForEvent(String eventName) {
		// The default of -1 makes the first call fire; after that it fires once for each new last
		// update time, which is then stored.
		if(getLong("onUpdate_" + eventName,-1)
				 != RuntimeHolder.get().getLastUpdateTime()) {
			putLong("onUpdate_" + eventName,RuntimeHolder.get().getLastUpdateTime());
			return true;
		} else return false;
	}

	public static Set<String> getInstalledApps() {
		// Returns the preferences' own set; addInstalledApp and removeInstalledApp copy it before
		// changing it.
		return getStringSet("installed_apps");
	}

	public static boolean isAppWithMySignature(String packageName) {
		return getStringSet("apps_with_my_signature").contains(packageName);
	}

	public static boolean isDefined(Event event) {
		// Events never passed to defineEvent count as undefined.
		return getBoolean("is_event_defined_" + event.getName(),false);
	}
	
	public static void removeInstalledApp(String packageName) {
		Set<String> set = new HashSet<String>(getInstalledApps());
		set.remove(packageName);
		setInstalledApps(set);
	}

	public static void setInstalledApps(Set<String> installedApps) {
		// Replaces the whole stored set instead of merging into it.
		putStringSet("installed_apps", installedApps);
	}

	public static void setIsDeveloper(boolean isDeveloper) {
		putBoolean("is_developer", isDeveloper);
	}

	public static boolean isDeveloper() {
		return getBoolean("is_developer", false);
	}

}

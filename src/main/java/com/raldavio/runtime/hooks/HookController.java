package com.raldavio.runtime.hooks;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.raldavio.api.AppInfo;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserInputAction;
import com.raldavio.api.UserLaunchAction;
import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.api.UserTouchAction;

/**
 * Holds the registered hooks and fires them on their triggers. SKELETON: bodies to be written.
 */
public class HookController {

    public static void init(boolean isFirstRun) {
    }

    /** Registers a hook (ProbesController calls this). */
    public static void addHook(Hook hook) {
    }

    public static void onApplicationCreate() {
    }

    /** args[0] is the receiver (null for static methods and constructors), then the arguments. */
    public static void onEnter(long methodId, Object... args) {
    }

    /** args[0] is the receiver (null for static methods and constructors), then the arguments. */
    public static void onThrow(long methodId, Throwable error, Object... args) {
    }

    public static void onTouch(UserTouchAction action) {
    }

    public static void onClick(UserTouchAction action, View view) {
    }

    public static void onLongPress(UserTouchAction action, View view) {
    }

    public static void onMenuItemSelected(UserTouchAction action, MenuItem item) {
    }

    public static void onItemClick(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
    }

    public static void onItemLongPress(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
    }

    public static void onInput(UserInputAction action) {
    }

    public static void onIMEShown(UserActionWindow window) {
    }

    public static void onIMEHidden(UserActionWindow window) {
    }

    public static void onWindowShown(UserActionWindow window) {
    }

    public static void onWindowHidden(UserActionWindow window) {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onLaunch(UserLaunchAction action) {
    }

    /** An uncaught exception on thread; fatal when it ends the process. */
    public static void onCrash(Thread thread, Throwable error, boolean fatal) {
    }

    public static void onNotification(UserNotification notification) {
    }

    public static void onNotificationClick(UserNotificationAction action) {
    }

    public static void onMarketImpression(long time, MarketReferrer referrer) {
    }

    public static void onMarketClick(long time, Market market) {
    }

    public static void onOtherAppInstalled(long time, AppInfo appInfo) {
    }

    public static void onOtherAppUninstalled(AppInfo appInfo) {
    }

    public static void onOtherAppImpression(AppInfo appInfo) {
    }

    public static void onInAppProductImpression(InAppProduct product) {
    }

    public static void onInAppProductPurchase(long time, InAppProduct product) {
    }
}

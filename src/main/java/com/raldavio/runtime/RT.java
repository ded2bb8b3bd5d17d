/*
 * Static entry points that instrumented app code calls into, each forwarding to the runtime's
 * integration classes. onContext must run first: it resolves the Application and sets up logging,
 * storage, notifications and RuntimeImpl. Only if the app holds INTERNET permission and no gone
 * file exists does it set runningApplication and start app state, hooks, probes, window tracking,
 * crash handling and event transmission. Many entry points check runningApplication and do
 * nothing, or fall back to the plain platform call, until then; onEnter and onThrow instead gate
 * on CodeController's active method-hash sets. Most entry points catch every Throwable and log it,
 * so a runtime failure does not reach the calling app code.
 */
package com.raldavio.runtime;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.integrations.CodeController;
import com.raldavio.runtime.integrations.GlobalWindowManager;
import com.raldavio.runtime.integrations.InAppBilling;
import com.raldavio.runtime.integrations.InstallReferrer;
import com.raldavio.runtime.integrations.IntentActions;
import com.raldavio.runtime.integrations.NotificationActions;
import com.raldavio.runtime.integrations.PackageManagerIntegration;
import com.raldavio.runtime.integrations.RuntimeImpl;
import com.raldavio.runtime.integrations.UncaughtExceptions;
import com.raldavio.runtime.integrations.WindowUserInteractionIntercept;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.probes.ProbesController;
import com.raldavio.runtime.state.AppState;
import com.raldavio.runtime.state.AtomicIdentifiers;
import com.raldavio.runtime.state.ProcessState;
import com.raldavio.runtime.util.AudienceUtil;
import com.raldavio.runtime.util.NetworkUtil;
import com.raldavio.runtime.util.NotificationUtil;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;

import java.io.File;

public class RT {
  /**
   * Set by the first onContext call that resolves an Application, even if startup later stops for
   * a missing permission or a gone file; once non-null it blocks any further initialization.
   */
  private static Application currentApplication;
  /**
   * Non-null only after every startup precondition in onContext passed, and used by the entry
   * points as the flag that the runtime is active.
   */
  private static Application runningApplication;
  private static String variantName;

  /**
   * Serializes onContext so two threads cannot both see currentApplication as null and initialize
   * twice.
   */
  private static Object lock = new Object();

  /**
   * Only a WindowManager, and only while the runtime is active, goes through the interaction
   * intercept. Since WindowManager extends ViewManager, an inactive runtime falls through to the
   * plain addView, and an object that is neither type is silently ignored.
   */
  public static void do_addView(Object object, View view, ViewGroup.LayoutParams params) {
    if (object instanceof WindowManager && runningApplication != null) {
      WindowUserInteractionIntercept.addWindowManagerView((WindowManager) object, view, params);
    } else if (object instanceof ViewManager) {
      ((ViewManager) object).addView(view, params);
    }
  }

  /**
   * While the runtime is active the PendingIntent comes from NotificationActions, with null as the
   * extra argument; otherwise the standard platform factory builds it unchanged.
   */
  public static PendingIntent do_getActivity(Context context, int requestCode, Intent intent, int flags) {
    if (runningApplication != null)
      return NotificationActions.getActivity(context, requestCode, intent, flags, null);
    else
      return PendingIntent.getActivity(context, requestCode, intent, flags);
  }

  /**
   * Mirrors do_addView, so a view added through the intercept is also removed through it as long
   * as the runtime stays active.
   */
  public static void do_removeView(Object object, View view) {
    if (object instanceof WindowManager && runningApplication != null) {
      WindowUserInteractionIntercept.removeWindowManagerView((WindowManager) object, view);
    } else if (object instanceof ViewManager) {
      ((ViewManager) object).removeView(view);
    }
  }

  public static Application getApplication() {
    return currentApplication;
  }

  /**
   * An Application is returned as is, and any other Context yields its application context if that
   * is an Application. Null or a non-Context object fails both instanceof checks and yields null,
   * which leaves onContext free to retry on a later call.
   */
  private static Application getApplication(Object object) {
    if (object instanceof Application) {
      return (Application) object;
    } else if (object instanceof Context) {
      Context context = (Context) object;

      if (context.getApplicationContext() instanceof Application)
        return ((Application) context.getApplicationContext());
    }

    return null;
  }

  public static String getBuildVariantName() {
    return variantName;
  }

  /**
   * Forwarded to billing only while the runtime is active, since its state is set up in onContext.
   */
  public static void onActivityResult(Object activity, int requestCode, int resultCode, Intent data) {
    try {
      if (runningApplication != null) {
        InAppBilling.onActivityResult(activity, requestCode, resultCode, data);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Not gated on runningApplication, so it reaches CodeController even before onContext or when
   * startup stopped early.
   */
  public static void onClassInit(Class<?> clazz) {
    try {
      CodeController.onClassInit(clazz);
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Startup runs at most once per process: the first call that resolves an Application wins, and
   * later calls do nothing while currentApplication is set. The configuration strings go to probes
   * and event transmission, and projectHash goes to storage.
   */
  public static void onContext(Object object, long gravityId, String variantName, String projectHash, boolean reportAppState, boolean isProduction, String gravityConfiguration, String gravityMethodFilter, String transmissionEndpoint) {
    try {
      synchronized (lock) {
        // Runs only on API level 14 or newer; on older devices currentApplication stays null and
        // nothing is initialized.
        if (currentApplication == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          Application application = getApplication(object);

          if (application != null) {
            currentApplication = application;

            RT.variantName = variantName;

            // Logging is set up before the other components so that later steps log according to
            // the production flag.
            RuntimeLog.init(isProduction);

            // Storage is initialized here because the gone-file lookup below depends on it.
            Storage.init(projectHash);
            NotificationUtil.init();
            RuntimeImpl.init();

            // Without INTERNET permission the runtime stops here with only the basic components
            // set up, and a warning notification appears only for the developer audience. Because
            // currentApplication is already set, later onContext calls will not retry.
            if (!NetworkUtil.hasInternetPermission()) {
              if (AudienceUtil.isDeveloper()) {
                NotificationUtil.showNotification(1278935723, android.R.drawable.stat_sys_warning, "raldavio requires INTERNET permission");
              }

              // This return also releases the lock, and runningApplication stays null, so the
              // gated entry points keep doing nothing.
              return;
            }

            // If a gone file exists for this endpoint, startup is abandoned before anything is
            // marked active.
            File goneFile = Storage.getGoneFilePath(application, transmissionEndpoint);

            if (goneFile != null && goneFile.exists()) {
              return;
            }

            // Set before the remaining init calls, so if one of them throws, the runtime still
            // counts as active with only part of its components started.
            runningApplication = application;

            // Computed once here and passed on, so HookController and ProbesController both see
            // the same first-run answer.
            boolean isFirstRun = ProcessState.checkIsFirstRun();

            AppState.init(reportAppState);
            AtomicIdentifiers.init();
            HookController.init(isFirstRun);
            ProbesController.init(isFirstRun, gravityId, gravityConfiguration, gravityMethodFilter);
            GlobalWindowManager.init();
            UncaughtExceptions.init();
            EventTransmission.init(transmissionEndpoint);

            // These onApplicationCreate callbacks come after every init above, so each integration
            // can rely on hooks, probes, windows and transmission being set up.
            PackageManagerIntegration.onApplicationCreate();
            HookController.onApplicationCreate();
            InstallReferrer.onApplicationCreate();
            InAppBilling.onApplicationCreate();
          }
        }
      }
    } catch (Throwable t) {
      // Any failure is logged rather than thrown, and whatever was assigned before it stays in
      // place.
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Each onEnter overload autoboxes methodId and forwards only if it is in
   * activeOnEnterMethodHashes; for example, with 42 in the set, onEnter(42, ref) reaches
   * HookController and any other id returns at once. These overloads do not check
   * runningApplication.
   */
  public static void onEnter(long methodId, Object reference) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The primitive int overload keeps an int argument distinct from the Object overloads.
   */
  public static void onEnter(long methodId, Object reference, int p0) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onEnter(long methodId, Object reference, Object p0) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onEnter(long methodId, Object reference, Object p0, Object p1) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0, p1);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onEnter(long methodId, Object reference, Object p0, Object p1, Object p2) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0, p1, p2);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onEnter(long methodId, Object reference, Object p0, Object p1, Object p2, Object p3) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0, p1, p2, p3);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onEnter(long methodId, Object reference, Object p0, Object p1, Object p2, Object p3, Object p4) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0, p1, p2, p3, p4);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The boolean overload keeps a boolean argument distinct from the Object overloads.
   */
  public static void onEnter(long methodId, Object reference, boolean p0) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The array overload passes the array through as a single argument.
   */
  public static void onEnter(long methodId, Object reference, Object[] p0) {
    try {
      if (CodeController.activeOnEnterMethodHashes.contains(methodId)) {
        HookController.onEnter(methodId, reference, p0);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The window is cast to PopupWindow; any other type throws a ClassCastException, which is caught
   * and logged below.
   */
  public static void onInitPopupWindow(Object window, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    try {
      if (runningApplication != null) {
        GlobalWindowManager.onInitPopupWindow((PopupWindow) window);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Forwarded only for a real Activity while the runtime is active.
   */
  public static void onNewIntent(Object activity, Intent intent) {
    try {
      if (runningApplication != null && activity instanceof Activity) {
        NotificationActions.onIntent((Activity) activity, intent);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Each onThrow overload takes the Throwable first but passes it to HookController after
   * methodId, and forwards only if methodId is in activeOnThrowMethodHashes.
   */
  public static void onThrow(Throwable error, long methodId, Object p0) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onThrow(Throwable error, long methodId, Object p0, Object p1) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onThrow(Throwable error, long methodId, Object p0, Object p1, Object p2) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1, p2);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onThrow(Throwable error, long methodId, Object p0, Object p1, Object p2, Object p3) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1, p2, p3);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onThrow(Throwable error, long methodId, Object p0, Object p1, Object p2, Object p3, Object p4) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1, p2, p3, p4);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  public static void onThrow(Throwable error, long methodId, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1, p2, p3, p4, p5);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The array overload forwards p1 to HookController as a single array argument.
   */
  public static void onThrow(Throwable error, long methodId, Object p0, Object[] p1) {
    try {
      if (CodeController.activeOnThrowMethodHashes.contains(methodId)) {
        HookController.onThrow(methodId, error, p0, p1);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The purchase intent request is passed to billing only while the runtime is active.
   */
  public static void on_getBuyIntent(Bundle skuDetails, Object service, int apiVersion, String packageName, String sku, String type, String developerPayload) {
    try {
      if (runningApplication != null) {
        InAppBilling.on_getBuyIntent(skuDetails, service, apiVersion, packageName, sku, type, developerPayload);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * The SKU details request is passed to billing only while the runtime is active.
   */
  public static void on_getSkuDetails(Bundle skuDetails, Object service, int apiVersion, String packageName, String type, Bundle skusBundle) {
    try {
      if (runningApplication != null) {
        InAppBilling.on_getSkuDetails(skuDetails, service, apiVersion, packageName, type, skusBundle);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Requires a real NotificationManager instance, but passes null in place of it, so
   * NotificationActions receives only the id and the notification.
   */
  public static void on_notify(Object notificationManager, int id, Notification notification) {
    try {
      if (runningApplication != null && notificationManager instanceof NotificationManager) {
        NotificationActions.onNotification(null, id, notification);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * Delegates with null options, so IntentActions always receives the three-argument form.
   */
  public static void on_startActivity(Object context, Intent intent) {
    on_startActivity(context, intent, null);
  }

  /**
   * Only a real Context is forwarded, and only while the runtime is active.
   */
  private static void on_startActivity(Object context, Intent intent, Bundle options) {
    try {
      if (runningApplication != null && context instanceof Context) {
        IntentActions.on_startActivity((Context) context, intent, options);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }

  /**
   * All request codes and flags are passed to billing untouched while the runtime is active.
   */
  public static void on_startIntentSenderForResult(Object activity, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) {
    try {
      if (runningApplication != null) {
        InAppBilling.on_startIntentSenderForResult(activity, intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
      }
    } catch (Throwable t) {
      RuntimeLog.wtf("Runtime Error", t);
    }
  }
}

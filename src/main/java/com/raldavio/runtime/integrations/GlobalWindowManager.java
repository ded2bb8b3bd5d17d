/*
 * Keeps a stack of the app's shown windows and fires the window, activity and launch hooks as
 * windows come and go. Activity windows follow the lifecycle callbacks, while windows added
 * through instrumented code and popups arrive as add and remove events. Each window is pushed onto
 * the top of shownWindows when shown and removed from it when hidden. Hooks are fired from show
 * and hide. Every entry point catches Throwable and logs it, so runtime errors never reach the
 * app's code. The collections are plain and unsynchronized.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserInputAction;
import com.raldavio.api.UserLaunchAction;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks the app's windows and fires the window, activity and launch hooks.
 * <p>
 * Activities come through the application's lifecycle callbacks: each gets an activity window on
 * its decor view, shown while the activity is started. Dialogs, toasts and overlays come from
 * instrumented code through {@link RT#do_addView} / {@link RT#do_removeView}, and their type comes
 * from the window's layout params. A popup is seen when it is built ({@link RT#onInitPopupWindow});
 * its view is made anew each time it shows, so the popup's window manager is wrapped to see that
 * view come and go. Every window gets the touch listener of {@link WindowUserInteractionIntercept},
 * and text typed into an EditText of a shown window (soft keyboard included) is reported to
 * {@link WindowUserInteractionIntercept#onIMEInput}.
 */
public class GlobalWindowManager {
    /** The shown windows in the order they were shown; the last one is on top. */
    private static List<UserActionWindow> shownWindows = new ArrayList<>();
    /**
     * Holds each activity strongly until onActivityDestroyed removes it.
     */
    private static Map<Activity, UserActionWindow> activityWindows = new HashMap<>();
    /**
     * Holds activities that are started and not yet stopped; when it is empty, none of the app's
     * activities is visible.
     */
    private static Set<Activity> startedActivities = new HashSet<>();
    /** Set when the last started activity stopped to be made again for a configuration change. */
    private static boolean relaunching;
    /**
     * The touch interceptor given to each popup, so that a new showing replaces only our own. Held
     * weakly: through its window's view it holds the popup.
     */
    private static Map<PopupWindow, WeakReference<Object>> popupInterceptors = new WeakHashMap<>();
    /**
     * Used as a weak set: an EditText is watched once, and watching it does not keep it alive.
     */
    private static Map<View, Boolean> watchedEditTexts = new WeakHashMap<>();

    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                // Each callback catches Throwable so that a runtime fault cannot break the app's
                // lifecycle.
                HookController.onActivityCreate(activity);
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }
        }

        /**
         * The window is made here rather than at creation: the decor view is made by the first
         * call for it, and the activity may still ask for window features until onCreate ends.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            try {
                // A launch: the first activity started while none of the app's was, unless the
                // last one only stopped to be made again for a configuration change.
                boolean launch = startedActivities.isEmpty() && !relaunching;
                startedActivities.add(activity);
                // Cleared on every start, so only the start right after such a stop is affected.
                relaunching = false;
                UserActionWindow window = activityWindows.get(activity);
                // One window is made per activity and reused across stop and start, so its hooks
                // see the same object each time.
                if (window == null) {
                    window = new UserActionWindow(activity, UserActionWindow.ACTIVITY_TYPE, activity.getWindow().getDecorView());
                    activityWindows.put(activity, window);
                    watchTextInput(window.getWindowView());
                }
                WindowUserInteractionIntercept.setListener(activity.getWindow(), window);
                if (launch) {
                    HookController.onLaunch(new UserLaunchAction(activity));
                }
                // Order of events: the launch hook first, then the activity start, then the window
                // shown.
                HookController.onActivityStart(activity);
                show(window);
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // remove returns false for an activity that was never recorded as started, and
                // then relaunching is left as it was.
                if (startedActivities.remove(activity)) {
                    relaunching = startedActivities.isEmpty() && activity.isChangingConfigurations();
                }
                HookController.onActivityStop(activity);
                UserActionWindow window = activityWindows.get(activity);
                if (window != null) {
                    // hide fires the hidden hook only if the window is still in shownWindows.
                    hide(window);
                }
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityWindows.remove(activity);
            try {
                // The platform removes the dialogs and popups still shown on it without telling us.
                for (UserActionWindow window : new ArrayList<>(shownWindows)) {
                    if (window.getActivity() == activity) {
                        hide(window);
                    }
                }
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    public static void init() {
        // Needs a non-null application; registering twice would deliver every callback twice.
        RT.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * The topmost shown window, or null when none is shown.
     */
    public static UserActionWindow getCurrentWindow() {
        // For example, after an activity window and then a dialog are shown, this returns the
        // dialog until the dialog is hidden.
        return shownWindows.isEmpty() ? null : shownWindows.get(shownWindows.size() - 1);
    }

    /**
     * Called as a popup is built, before it has a view: its window manager is wrapped so that each
     * showing (addView of its decor view) and dismissal (removeView) reaches this class.
     */
    public static void onInitPopupWindow(final PopupWindow popup) {
        try {
            // Private platform field read by reflection; if that fails, the error is logged and
            // this popup is not tracked.
            Field field = PopupWindow.class.getDeclaredField("mWindowManager");
            field.setAccessible(true);
            final WindowManager manager = (WindowManager) field.get(popup);
            // Any proxy is skipped, so calling this twice for one popup does not wrap its manager
            // twice.
            if (manager == null || Proxy.isProxyClass(manager.getClass())) {
                return;
            }
            field.set(popup, Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[]{WindowManager.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object result;
                    try {
                        // The real manager is called first, so the hooks follow only a call that
                        // succeeded. Its exception is rethrown unwrapped and no event is reported.
                        result = method.invoke(manager, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // removeView and removeViewImmediate both start with "removeView", so both are
                    // treated as a dismissal.
                    if (method.getName().equals("addView")) {
                        onPopupShown(popup, (View) args[0]);
                    } else if (method.getName().startsWith("removeView")) {
                        onWindowViewRemoved((View) args[0]);
                    }
                    return result;
                }
            }));
        } catch (Throwable t) {
            RuntimeLog.wtf("Runtime Error", t);
        }
    }

    /**
     * A popup's decor view was added. Its touch interceptor is set unless the app set one of its
     * own, which stays in force; ours from an earlier showing is replaced, since it was made for
     * the earlier decor view.
     */
    private static void onPopupShown(PopupWindow popup, View decorView) {
        try {
            // A new window object is made on each showing, because the popup's decor view is new
            // each time.
            UserActionWindow window = new UserActionWindow(getActivity(decorView.getContext()), UserActionWindow.POPUP_TYPE, decorView);
            Field field = PopupWindow.class.getDeclaredField("mTouchInterceptor");
            field.setAccessible(true);
            Object interceptor = field.get(popup);
            WeakReference<Object> ours = popupInterceptors.get(popup);
            // Installs ours when the popup has no interceptor, or when the one it has is the one
            // we stored last time.
            if (interceptor == null || (ours != null && interceptor == ours.get())) {
                popup.setTouchInterceptor(null);
                WindowUserInteractionIntercept.setListener(popup, window);
                // The field is read again after setListener, to store what that call installed.
                popupInterceptors.put(popup, new WeakReference<>(field.get(popup)));
            }
            watchTextInput(decorView);
            show(window);
        } catch (Throwable t) {
            RuntimeLog.wtf("Runtime Error", t);
        }
    }

    /**
     * A view was added to a window manager through RT.do_addView; windowView is the view that
     * WindowUserInteractionIntercept added in its place. Application windows of an activity are
     * dialogs and its sub-windows popups; a toast is a toast, and any other window an overlay.
     */
    static void onWindowViewAdded(View windowView, ViewGroup.LayoutParams params) {
        try {
            Activity activity = getActivity(windowView.getContext());
            // The cast assumes WindowManager.LayoutParams; other params throw, the error is
            // logged, and the window is not tracked.
            int layoutType = ((WindowManager.LayoutParams) params).type;
            int type;
            // The toast check comes first because TYPE_TOAST is above LAST_SUB_WINDOW and would
            // otherwise count as an overlay. For example, TYPE_APPLICATION with an activity is a
            // dialog, TYPE_APPLICATION_PANEL (FIRST_SUB_WINDOW) is a popup, and any type with no
            // activity is an overlay.
            if (layoutType == WindowManager.LayoutParams.TYPE_TOAST) {
                type = UserActionWindow.TOAST_TYPE;
            } else if (activity == null || layoutType > WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                type = UserActionWindow.OVERLAY_TYPE;
            } else if (layoutType >= WindowManager.LayoutParams.FIRST_SUB_WINDOW) {
                type = UserActionWindow.POPUP_TYPE;
            } else {
                type = UserActionWindow.DIALOG_TYPE;
            }
            UserActionWindow window = new UserActionWindow(activity, type, windowView);
            WindowUserInteractionIntercept.setListener(windowView, window);
            watchTextInput(windowView);
            show(window);
        } catch (Throwable t) {
            RuntimeLog.wtf("Runtime Error", t);
        }
    }

    /**
     * A window's view was removed from its window manager.
     */
    static void onWindowViewRemoved(View windowView) {
        try {
            // A view that does not belong to a shown window is ignored.
            UserActionWindow window = getShownWindow(windowView);
            if (window != null) {
                hide(window);
            }
        } catch (Throwable t) {
            RuntimeLog.wtf("Runtime Error", t);
        }
    }

    private static void show(UserActionWindow window) {
        // Removing before adding moves a window that is already shown to the top and keeps it in
        // the list once.
        shownWindows.remove(window);
        shownWindows.add(window);
        HookController.onWindowShown(window);
    }

    private static void hide(UserActionWindow window) {
        // The hidden hook fires once, even if the same window is removed twice.
        if (shownWindows.remove(window)) {
            HookController.onWindowHidden(window);
        }
    }

    private static UserActionWindow getShownWindow(View windowView) {
        // Views are matched by identity.
        for (UserActionWindow window : shownWindows) {
            if (window.getWindowView() == windowView) {
                return window;
            }
        }
        return null;
    }

    private static Activity getActivity(Context context) {
        // Unwraps ContextWrappers until it reaches an Activity. Activity is itself a
        // ContextWrapper, so it is tested first. A chain with no Activity, such as the application
        // context, gives null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Text input reaches an app through the InputConnection of the focused EditText, which the app
     * makes and the runtime cannot wrap; every change it makes goes through the EditText's
     * TextWatchers. So each EditText that gains focus in the window gets a watcher (once), and a
     * change to a focused one, in a shown window, is reported as input in that window. Hardware
     * keys change the text too; WindowUserInteractionIntercept counts a run of input once.
     */
    private static void watchTextInput(View windowView) {
        // An EditText that already has focus when the window is registered gets no focus-change
        // event, so it is watched here.
        View focused = windowView.findFocus();
        if (focused instanceof EditText) {
            watchEditText((EditText) focused);
        }
        // A new listener is added on each call, that is, once per activity window and once per
        // added view or popup showing.
        windowView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (newFocus instanceof EditText) {
                    watchEditText((EditText) newFocus);
                }
            }
        });
    }

    private static void watchEditText(final EditText editText) {
        // put returns the previous value, so a non-null result means the EditText is already
        // watched.
        if (watchedEditTexts.put(editText, Boolean.TRUE) != null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The root view is the top view of the EditText's window, which is matched
                    // against the views of the shown windows.
                    UserActionWindow window = getShownWindow(editText.getRootView());
                    // Changes to an EditText that has no focus, or whose window is not shown, are
                    // not reported.
                    if (window != null && editText.isFocused()) {
                        WindowUserInteractionIntercept.onIMEInput(new UserInputAction(window, false));
                    }
                } catch (Throwable t) {
                    RuntimeLog.wtf("Runtime Error", t);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}

/*
 * Turns Android UI objects, user actions, notifications, errors and app or device facts into short
 * identifier and text strings, and registers one shared instance with RuntimeHolder through
 * init(). getIdentifier and getViewText dispatch on the argument's type to private overloads.
 * Those overloads prefer string resource names found through stringResources over raw text, then
 * fall back to view id entry names, item positions or anonymized text. Window names are cached by
 * the window view's identity hash in fixedIdentifiers, so a window keeps its first name. Touches
 * are described by screen thirds and swipe direction built from Gravity bits, and the remaining
 * methods read package, process, memory, display and feature data from the application returned by
 * RT.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.MenuPopupWindow;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.raldavio.api.AppInfo;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.UserActionWidget;
import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserInputAction;
import com.raldavio.api.UserLaunchAction;
import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.api.UserTouchAction;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookContextApiImpl;
import com.raldavio.runtime.network.AnonymizedText;
import com.raldavio.runtime.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for {@link com.raldavio.api.runtime.Runtime}.
 * Also responsible for dynamic integration of host code with runtime by setting itself to {@link com.raldavio.api.runtime.RuntimeHolder}.
 */
public class RuntimeImpl extends HookContextApiImpl implements com.raldavio.api.runtime.Runtime {
    /**
     * Single shared instance; it stays null until init() runs, so get() returns null before then.
     */
    private static RuntimeImpl runtime;

    /**
     * Resolves texts to resource names and produces anonymized text; a non-null getResourceName
     * result is what lets a text be used inside an identifier.
     */
    private AppStringResources stringResources = new AppStringResources();
    /**
     * Maps System.identityHashCode of a window's root view to the identifier first computed for
     * it; keys are Integers, so the map holds no reference to the views themselves. Entries are
     * only ever added in this class.
     */
    private Map<Integer, String> fixedIdentifiers = new HashMap<>();
    /**
     * Returned by getRuntimeDiagnostics; the field is never reassigned.
     */
    private RuntimeDiagnosticsImpl runtimeDiagnostics = new RuntimeDiagnosticsImpl();

    /**
     * Private so that init() is the only place an instance is created.
     */
    private RuntimeImpl() {
    }

    /**
     * Simple class name only, e.g. "MainActivity"; a null activity gives null, which string
     * concatenation in callers turns into the text "null".
     */
    private String asAnonymizedIdentifier(Activity activity) {
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /**
     * Prefers the item's resource id entry name; an item whose id is NO_ID or has no entry name
     * falls back to its title, resolved as a resource name or anonymized text.
     */
    private String asAnonymizedIdentifier(MenuItem menuItem) {
        return hasResourceName(menuItem.getItemId()) ? getResourceEntryName(menuItem.getItemId()) :
                asAnonymizedIdentifier(menuItem.getTitle());
    }

    /**
     * Order of preference: visible, non-editable descendant text matching a string resource, then
     * a meaningful view id, then a content description matching a string resource, and last
     * getResourceEntryName, which gives the entry name even of a generic id, or "unknown".
     */
    private String asAnonymizedIdentifier(View view) {
        int viewId = view.getId();

        // Text wins over id, so a button with a named id that shows a resource text is identified
        // by the text's resource name.
        TextView textView = findTextViewWithResourceText(view);
        if (textView != null) {
            return asAnonymizedIdentifier(textView.getText());
        }
        if (!isMeaningLessViewId(viewId)) {
            return getResourceEntryName(viewId);
        }
        String identifier = stringResources.getResourceName(view.getContentDescription());
        return identifier != null ? identifier : getResourceEntryName(viewId);
    }

    /**
     * Identifies an item inside a list-like view as parent id plus item text, item id or position;
     * the parent prefix is dropped when the parent id is meaningless. Example: parent id
     * "menu_list" and item text matching resource "settings" give "menu_list:settings".
     */
    private String asAnonymizedIdentifier(View view, int itemPosition, View itemView) {
        int viewId = view.getId();
        int itemViewId = itemView.getId();

        TextView itemTextView = findTextViewWithResourceText(itemView);
        if (itemTextView != null) {
            return isMeaningLessViewId(viewId)
                    ? asAnonymizedIdentifier(itemTextView.getText())
                    : getResourceEntryName(viewId) + ":" + asAnonymizedIdentifier(itemTextView.getText());
        } else if (!isMeaningLessViewId(itemViewId)) {
            return isMeaningLessViewId(viewId)
                    ? getResourceEntryName(itemViewId)
                    : getResourceEntryName(viewId) + ":" + getResourceEntryName(itemViewId);
        }
        // Neither text nor id identifies the item, so its position is used; a parent with no id
        // gives, for example, "unknown:3".
        return getResourceEntryName(viewId) + ":" + itemPosition;
    }

    private String asAnonymizedIdentifier(AppInfo appInfo) {
        return appInfo.getApplicationId();
    }

    private String asAnonymizedIdentifier(InAppProduct inAppProduct) {
        return inAppProduct.getProductId();
    }

    private String asAnonymizedIdentifier(Market market) {
        return market.getPackageName();
    }

    /**
     * The pcampaignid flag takes precedence over source and medium. Example: source "newsletter"
     * with medium "email" gives "newsletter/email", without a medium just "newsletter"; a null
     * source yields null even when a medium is set.
     */
    private String asAnonymizedIdentifier(MarketReferrer marketReferrer) {
        if (marketReferrer.isPcampaignid()) {
            return "pcampaignid";
        }
        return marketReferrer.getSource() == null ? null : marketReferrer.getSource() + (marketReferrer.getMedium() != null ? "/" + marketReferrer.getMedium() : "");
    }

    /**
     * Widgets carrying an item view are treated as list items and get the parent-plus-item form;
     * all others are named as a single view.
     */
    private String asAnonymizedIdentifier(UserActionWidget widget) {
        return widget.getItemView() != null
                ? asAnonymizedIdentifier(widget.getView(), widget.getItemPosition(), widget.getItemView())
                : asAnonymizedIdentifier(widget.getView());
    }

    /**
     * Only the first identifier computed for a window view is kept, so later changes to its text
     * do not rename it; a different window view object has its name computed separately.
     */
    private String asAnonymizedIdentifier(UserActionWindow window) {
        String windowId = fixedIdentifiers.get(System.identityHashCode(window.getWindowView()));
        if (windowId != null) {
            return windowId;
        }
        windowId = asUncachedAnonymizedIdentifier(window);
        fixedIdentifiers.put(System.identityHashCode(window.getWindowView()), windowId);
        return windowId;
    }

    /**
     * Back key and other input share the same window naming, e.g. "onBack in MainActivity".
     */
    private String asAnonymizedIdentifier(UserInputAction inputAction) {
        return inputAction.isBackKey()
                ? "onBack in " + asAnonymizedIdentifier(inputAction.getWindow())
                : "onInput in " + asAnonymizedIdentifier(inputAction.getWindow());
    }

    private String asAnonymizedIdentifier(UserLaunchAction launchAction) {
        return "onLaunch " + asAnonymizedIdentifier(launchAction.getActivity());
    }

    /**
     * The text extra is tried before the title, and each counts only when it matches a string
     * resource, so raw notification text never appears in this identifier.
     */
    private String asAnonymizedIdentifier(UserNotification userNotification) {
        String text = stringResources.getResourceName(userNotification.getStringExtra("android.text"));
        if (text != null) {
            return "notification:" + text;
        }
        String title = stringResources.getResourceName(userNotification.getStringExtra("android.title"));
        if (title != null) {
            return "notification:" + title;
        }
        return "notification";
    }

    private String asAnonymizedIdentifier(UserNotificationAction userNotificationAction) {
        // The content and delete action names are reserved for opening and dismissing the
        // notification. Any other name is looked up as a string resource.
        if (UserNotificationAction.CONTENT_ACTION_NAME.equals(userNotificationAction.getName())) {
            return "onOpen " + asAnonymizedIdentifier(userNotificationAction.getNotification());
        } else if (UserNotificationAction.DELETE_ACTION_NAME.equals(userNotificationAction.getName())) {
            return "onDelete " + asAnonymizedIdentifier(userNotificationAction.getNotification());
        }
        // Example: an action whose name matches resource "reply" on a notification without
        // resource text gives "onClick reply in notification".
        String actionName = stringResources.getResourceName(userNotificationAction.getName());
        return actionName != null
                ? "onClick " + actionName + " in " + asAnonymizedIdentifier(userNotificationAction.getNotification())
                : "onClick unknown in " + asAnonymizedIdentifier(userNotificationAction.getNotification());
    }

    private String asAnonymizedIdentifier(UserTouchAction touchAction) {
        // Click, item click, menu item, long press and item long press name the widget; tap, swipe
        // and long tap name only the touch position in the window. An unknown kind yields null.
        // Example: "onSwipe top|center_right in MainActivity".
        switch (touchAction.getKind()) {
            case UserTouchAction.CLICK_KIND:
                return "onClick " + asAnonymizedIdentifier(touchAction.getWidget()) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.ITEM_CLICK_KIND:
                return "onItemClick " + asAnonymizedIdentifier(touchAction.getWidget()) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.MENU_ITEM_SELECT_KIND:
                return "onMenuItemSelected " + asAnonymizedIdentifier(touchAction.getWidget()) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.LONG_PRESS_KIND:
                return "onLongPress " + asAnonymizedIdentifier(touchAction.getWidget()) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.ITEM_LONG_PRESS_KIND:
                return "onItemLongPress " + asAnonymizedIdentifier(touchAction.getWidget()) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.TAP_KIND:
                // Example: window 1080 by 1920 and a touch starting at (900, 100) give "onTap
                // top|right in ..." followed by the window name.
                return "onTap " + gravityToString(getLocationGravity(touchAction)) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.SWIPE_KIND:
                // The location part comes from the start point and the direction part from start
                // to end; a move of zero length leaves an empty suffix after the "_".
                return "onSwipe " + gravityToString(getLocationGravity(touchAction)) + "_" + moveGravityToString(getMoveGravity(touchAction)) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
            case UserTouchAction.LONG_TAP_KIND:
                return "onLongTap " + gravityToString(getLocationGravity(touchAction)) + " in " + asAnonymizedIdentifier(touchAction.getWindow());
        }
        return null;
    }

    /**
     * Known resource texts give their resource name; any other text goes through
     * AnonymizedText.anonymize instead of being returned as is.
     */
    private String asAnonymizedIdentifier(CharSequence str) {
        String resourceIdentifier = stringResources.getResourceName(str);
        if (resourceIdentifier != null) {
            return resourceIdentifier;
        }
        return AnonymizedText.anonymize(str);
    }

    /**
     * Follows getCause to the deepest cause and names only that one. The first stack frame from a
     * class accepted by CodeController.isUserClass is preferred, else the top frame, giving the
     * exception class name, " in ", the frame's full class name and method; with no stack trace
     * only the exception class name remains.
     */
    private static String asAnonymizedIdentifier(Throwable error) {
        if (error.getCause() != null) {
            return asAnonymizedIdentifier(error.getCause());
        }
        String name = error.getClass().getName();
        if (error.getStackTrace() != null && error.getStackTrace().length > 0) {
            for (StackTraceElement element : error.getStackTrace()) {
                if (CodeController.isUserClass(element.getClassName())) {
                    return name + " in " + element.getClassName() + "." + element.getMethodName();
                }
            }
            StackTraceElement element = error.getStackTrace()[0];
            return name + " in " + element.getClassName() + "." + element.getMethodName();
        }
        return name;
    }

    /**
     * Builds a window name from the window type without consulting the cache; only the cached
     * overload calls it.
     */
    private String asUncachedAnonymizedIdentifier(UserActionWindow actionWindow) {
        switch (actionWindow.getType()) {
            default:
                // overlay and any other window type
                if (actionWindow.getContext() instanceof Service) {
                    // Overlays opened from a service are prefixed with the service's simple class
                    // name, e.g. "ChatHeadService:overlay_window".
                    return actionWindow.getContext().getClass().getSimpleName() + ":" + "overlay_window";
                } else {
                    return "overlay_window";
                }
            case UserActionWindow.ACTIVITY_TYPE:
                // The default branch is written first but still only runs when no case below
                // matches. Activities, toasts, dialogs and popups are handled below; everything
                // else, overlays included, lands here.
                return asAnonymizedIdentifier(actionWindow.getActivity());
            case UserActionWindow.TOAST_TYPE:
                // A toast is named by its text only when that text matches a string resource and
                // is not clickable; otherwise it is plain "toast".
                TextView toastText = findTextViewWithResourceText(actionWindow.getWindowView());
                if (toastText != null && !toastText.isClickable()) {
                    String identifier = stringResources.getResourceName(toastText.getText());
                    return identifier != null ? "toast:" + identifier : "toast";
                }
                return "toast";
            case UserActionWindow.DIALOG_TYPE:
                // Dialogs are prefixed with the owning activity's name, e.g.
                // "MainActivity:dialog", or carry the matched resource name in place of "dialog".
                TextView dialogText = findTextViewWithResourceText(actionWindow.getWindowView());
                if (dialogText != null && !dialogText.isClickable()) {
                    String identifier = stringResources.getResourceName(dialogText.getText());
                    return identifier != null ? asAnonymizedIdentifier(actionWindow.getActivity()) + ":" + identifier : asAnonymizedIdentifier(actionWindow.getActivity()) + ":dialog";
                }
                return asAnonymizedIdentifier(actionWindow.getActivity()) + ":dialog";
            case UserActionWindow.POPUP_TYPE:
                // The checks below run in order and the first hit wins, so a popup holding both a
                // menu list and editor handles is named a menu; anything unrecognised ends as
                // ":popup".
                @SuppressWarnings("UnnecessaryLocalVariable") View popupView = actionWindow.getWindowView();

                // standard popup
                try {
                    // Class.forName throws for classes the platform version lacks, and the support
                    // and androidx class references fail to link when that library is not
                    // packaged; each probe has its own catch so one failure does not skip the
                    // rest.
                    if (findViewByClass(popupView, Class.forName("android.widget.ListPopupWindow$DropDownListView")) != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":menu";
                    }
                } catch (Throwable ignore) {
                }

                // popup action menu
                try {
                    if (findViewByClass(popupView, Class.forName("android.widget.MenuPopupWindow$MenuDropDownListView")) != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":menu";
                    }
                } catch (Throwable ignore) {
                }
                try {
                    //noinspection deprecation
                    if (findViewByClass(popupView, MenuPopupWindow.MenuDropDownListView.class) != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":menu";
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (findViewByClass(popupView, androidx.appcompat.widget.MenuPopupWindow.MenuDropDownListView.class) != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":menu";
                    }
                } catch (Throwable ignore) {
                }

                // popup action mode
                try {
                    // Matched by equality of the view tag rather than by class.
                    if (findViewByTag(popupView, "floating_toolbar") != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":" + "floating_toolbar";
                    }
                } catch (Throwable ignore) {
                }

                // popup edit text (handles)
                try {
                    // Insertion or selection handle views of a text editor.
                    if (findViewByClass(popupView, Class.forName("android.widget.Editor$InsertionHandleView")) != null ||
                            findViewByClass(popupView, Class.forName("android.widget.Editor$SelectionHandleView")) != null) {
                        return asAnonymizedIdentifier(actionWindow.getActivity()) + ":" + "editor_handle";
                    }
                } catch (Throwable ignore) {
                }

                // default popup
                return asAnonymizedIdentifier(actionWindow.getActivity()) + ":popup";
        }
    }

    /**
     * Simple class name used as the visible text of an activity.
     */
    private String asAnonymizedText(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * The item view is searched when present, otherwise the view itself; text is returned only
     * when it matches a string resource, and then in anonymized form.
     */
    private String asAnonymizedText(UserActionWidget widget) {
        TextView widgetTextView = widget.getItemView() != null ? findTextViewWithResourceText(widget.getItemView()) : findTextViewWithResourceText(widget.getView());
        if (widgetTextView != null) {
            return getAnonymizedText(widgetTextView.getText());
        }
        return null;
    }

    /**
     * Only dialogs yield text; other window types return null.
     */
    private String asAnonymizedText(UserActionWindow actionWindow) {
        if (actionWindow.getType() == UserActionWindow.DIALOG_TYPE) {
            TextView textView = findTextViewWithResourceText(actionWindow.getWindowView());
            // Clickable text, such as a button, is ignored so that only message or title text
            // counts.
            if (textView != null && !textView.isClickable()) {
                return getAnonymizedText(textView.getText());
            }
        }
        return null;
    }

    /**
     * Text extra beats title; the action name is prepended only when it also matches a resource.
     * When neither text nor title matches a resource the result is null regardless of the action
     * name.
     */
    private String asAnonymizedText(UserNotificationAction userNotificationAction) {
        String actionName = userNotificationAction.getName();
        String actionNameResource = stringResources.getResourceName(actionName);

        String text = userNotificationAction.getNotification().getStringExtra("android.text");
        String textResource = stringResources.getResourceName(text);
        String title = userNotificationAction.getNotification().getStringExtra("android.title");
        String titleResource = stringResources.getResourceName(title);

        if (textResource != null) {
            return actionNameResource != null
                    ? getAnonymizedText(actionName) + " " + getAnonymizedText(text)
                    : getAnonymizedText(text);
        } else if (titleResource != null) {
            return actionNameResource != null
                    ? getAnonymizedText(actionName) + " " + getAnonymizedText(title)
                    : getAnonymizedText(title);
        }
        return null;
    }

    /**
     * Depth-first and pre-order, so a matching text view is returned before later siblings'
     * subtrees are searched. Container views are not descended into, so text inside list items,
     * pages or drawers never names the surrounding view.
     */
    private TextView findTextViewWithResourceText(View view) {
        if (isTextView(view)) {
            TextView textView = (TextView) view;
            if (stringResources.getResourceName(textView.getText()) != null) {
                return textView;
            }
        }
        if (view instanceof ViewGroup && !isContainerView(view)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                TextView textView = findTextViewWithResourceText(viewGroup.getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first view that is an instance of the class, the start view
     * included; the cast to V is unchecked, so the caller's expected type must match.
     */
    private <V extends View> V findViewByClass(View view, Class<?> viewClass) {
        if (viewClass.isInstance(view)) {
            //noinspection unchecked
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewFound = findViewByClass(viewGroup.getChildAt(i), viewClass);
                if (viewFound != null) {
                    //noinspection unchecked
                    return (V) viewFound;
                }
            }
        }
        return null;
    }

    /**
     * Same traversal as findViewByClass but matching by tag; equals is called on the tag, so it
     * must be non-null.
     */
    private <V extends View> V findViewByTag(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            //noinspection unchecked
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewFound = findViewByTag(viewGroup.getChildAt(i), tag);
                if (viewFound != null) {
                    //noinspection unchecked
                    return (V) viewFound;
                }
            }
        }
        return null;
    }

    /**
     * Returns null until init() has run.
     */
    public static RuntimeImpl get() {
        return runtime;
    }

    /**
     * Searches the deepest cause first and returns its match if any; only when deeper throwables
     * give no match is this throwable's own trace searched. Method names containing "$" are
     * skipped, and with userPriority only user classes count.
     */
    private Pair<Throwable, StackTraceElement> getExceptionRootLocation(Throwable error, boolean userPriority) {
        if (error.getCause() != null) {
            Pair<Throwable, StackTraceElement> rootPair = getExceptionRootLocation(error.getCause(), userPriority);
            if (rootPair != null) {
                return rootPair;
            }
        }

        if (error.getStackTrace() != null && error.getStackTrace().length > 0) {
            for (StackTraceElement element : error.getStackTrace()) {
                // exclude synthetic lambdas from stack trace
                if (!element.getMethodName().contains("$")) {
                    if (!userPriority || CodeController.isUserClass(element.getClassName())) {
                        return Pair.create(error, element);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Places the start point in a third of the window on each axis, using integer division.
     * Example: width 1080, height 1920, start (900, 100): 900 is at least 720, giving RIGHT, and
     * 100 is under 640, giving TOP. A start point outside the window returns 0.
     */
    private static int getLocationGravity(UserTouchAction touchAction) {
        int gravity = 0;
        // The three ranges per axis cover the whole width and height, so inside the window each
        // axis gets exactly one value.
        if (touchAction.getX1() >= 0 && touchAction.getY1() >= 0 && touchAction.getX1() < touchAction.getWindow().getWidth() && touchAction.getY1() < touchAction.getWindow().getHeight()) {

            if (touchAction.getX1() >= 0 && touchAction.getX1() < touchAction.getWindow().getWidth() / 3) {
                gravity = Gravity.LEFT;
            } else if (touchAction.getX1() >= touchAction.getWindow().getWidth() / 3 && touchAction.getX1() < touchAction.getWindow().getWidth() * 2 / 3) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (touchAction.getX1() >= touchAction.getWindow().getWidth() * 2 / 3 && touchAction.getX1() < touchAction.getWindow().getWidth()) {
                gravity = Gravity.RIGHT;
            }

            if (touchAction.getY1() >= 0 && touchAction.getY1() < touchAction.getWindow().getHeight() / 3) {
                gravity |= Gravity.TOP;
            } else if (touchAction.getY1() >= touchAction.getWindow().getHeight() / 3 && touchAction.getY1() < touchAction.getWindow().getHeight() * 2 / 3) {
                gravity |= Gravity.CENTER_VERTICAL;
            } else if (touchAction.getY1() >= touchAction.getWindow().getHeight() * 2 / 3 && touchAction.getY1() < touchAction.getWindow().getHeight()) {
                gravity |= Gravity.BOTTOM;
            }
        }
        return gravity;
    }

    /**
     * An axis counts as unmoved when its distance is under half the other's, giving its CENTER
     * value. Example: start (100, 500), end (300, 300): dx and dy are both 200, neither is under
     * 100, so RIGHT and TOP, rendered "up|right". No movement at all returns 0.
     */
    private static int getMoveGravity(UserTouchAction touchAction) {
        int gravity = 0;
        int dx = Math.abs(touchAction.getX1() - touchAction.getX2());
        int dy = Math.abs(touchAction.getY1() - touchAction.getY2());
        if (dx != 0 || dy != 0) {
            if (dx < dy / 2) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (touchAction.getX1() > touchAction.getX2()) {
                gravity = Gravity.LEFT;
            } else {
                gravity = Gravity.RIGHT;
            }

            if (dy < dx / 2) {
                gravity |= Gravity.CENTER_VERTICAL;
            } else if (touchAction.getY1() > touchAction.getY2()) {
                gravity |= Gravity.TOP;
            } else {
                gravity |= Gravity.BOTTOM;
            }
        }
        return gravity;
    }

    private String gravityToString(int gravity) {
        // Gravity.CENTER is both center bits together. LEFT/RIGHT carry the horizontal pull bits,
        // and TOP/BOTTOM the vertical ones. Example: LEFT|TOP becomes "top|left".
        if (gravity == Gravity.CENTER) {
            return "center";
        } else if (gravity == 0) {
            // Zero comes from getLocationGravity when the start point lies outside the window.
            return "outside";
        }
        String gravityString = "";
        // Only the pull bit decides; CENTER_VERTICAL carries no pull bit and falls through to
        // "center|", so CENTER_HORIZONTAL with TOP gives "top|center".
        if ((gravity & (Gravity.AXIS_PULL_BEFORE << Gravity.AXIS_Y_SHIFT)) != 0) {
            gravityString += "top|";
        } else if ((gravity & (Gravity.AXIS_PULL_AFTER << Gravity.AXIS_Y_SHIFT)) != 0) {
            gravityString += "bottom|";
        } else {
            gravityString += "center|";
        }

        if ((gravity & (Gravity.AXIS_PULL_BEFORE << Gravity.AXIS_X_SHIFT)) != 0) {
            gravityString += "left";
        } else if ((gravity & (Gravity.AXIS_PULL_AFTER << Gravity.AXIS_X_SHIFT)) != 0) {
            gravityString += "right";
        } else {
            gravityString += "center";
        }
        return gravityString;
    }

    /**
     * An id counts as named only if the lookup does not throw NotFoundException.
     */
    private boolean hasResourceName(int resId) {
        // View.NO_ID is rejected without a lookup.
        if (resId != View.NO_ID) {
            try {
                RT.getApplication().getResources().getResourceEntryName(resId);
                return true;
            } catch (Resources.NotFoundException ignore) {
            }
        }
        return false;
    }

    /**
     * Only the first call creates the instance and registers it with RuntimeHolder; later calls
     * keep the existing one.
     */
    public static void init() {
        if (runtime == null) {
            runtime = new RuntimeImpl();
            RuntimeHolder.set(runtime);
        }
    }

    /**
     * Each check is wrapped separately because an instanceof against a support or androidx class
     * that is not packaged fails to link; a missing library then skips only its own check.
     * AdapterView covers the platform list, grid and spinner views.
     */
    private boolean isContainerView(View view) {
        try {
            if (view instanceof android.support.v7.widget.RecyclerView) return true;
        } catch (Throwable ignore) {
        }
        try {
            //noinspection deprecation
            if (view instanceof android.support.v4.view.ViewPager) return true;
        } catch (Throwable ignore) {
        }
        try {
            //noinspection deprecation
            if (view instanceof android.support.v4.widget.DrawerLayout) return true;
        } catch (Throwable ignore) {
        }

        try {
            if (view instanceof androidx.recyclerview.widget.RecyclerView) return true;
        } catch (Throwable ignore) {
        }
        try {
            if (view instanceof androidx.viewpager.widget.ViewPager) return true;
        } catch (Throwable ignore) {
        }
        try {
            if (view instanceof androidx.drawerlayout.widget.DrawerLayout) return true;
        } catch (Throwable ignore) {
        }

        return view instanceof AdapterView;
    }

    /**
     * Generic framework ids and any id without a resource entry name count as meaningless, so
     * callers fall back to text, content description or position. hasResourceName comes last, so
     * its lookup runs only when no listed id matched.
     */
    private boolean isMeaningLessViewId(int viewId) {
        return viewId == View.NO_ID
                || viewId == android.R.id.list
                || viewId == 16909275
                || viewId == android.R.id.title
                || viewId == android.R.id.text1
                || viewId == android.R.id.text2
                || viewId == android.R.id.button1
                || viewId == android.R.id.button2
                || viewId == android.R.id.button3
                || !hasResourceName(viewId);
    }

    /**
     * Editable fields are excluded so typed input is never used as a name, and views not currently
     * shown are skipped.
     */
    private boolean isTextView(View view) {
        return view instanceof TextView && !(view instanceof EditText) && view.isShown();
    }

    /**
     * Unlike gravityToString, a centered axis adds nothing, so a straight upward swipe gives "up"
     * and no movement gives "". The vertical part comes first, joined to the horizontal one with
     * "|".
     */
    private String moveGravityToString(int gravity) {
        if (gravity == Gravity.CENTER || gravity == 0) {
            return "";
        }
        String gravityString = "";
        if ((gravity & (Gravity.AXIS_PULL_BEFORE << Gravity.AXIS_Y_SHIFT)) != 0) {
            gravityString += "up";
        } else if ((gravity & (Gravity.AXIS_PULL_AFTER << Gravity.AXIS_Y_SHIFT)) != 0) {
            gravityString += "down";
        }

        if ((gravity & (Gravity.AXIS_PULL_BEFORE << Gravity.AXIS_X_SHIFT)) != 0) {
            if (gravityString.length() > 0) gravityString += "|";
            gravityString += "left";
        } else if ((gravity & (Gravity.AXIS_PULL_AFTER << Gravity.AXIS_X_SHIFT)) != 0) {
            if (gravityString.length() > 0) gravityString += "|";
            gravityString += "right";
        }
        return gravityString;
    }

    /**
     * Delegates to the shared string resources, which decide the output form.
     */
    @Override
    public String getAnonymizedText(CharSequence str) {
        return stringResources.getAnonymousText(str);
    }

    @Override
    public String getAppId() {
        return RT.getApplication().getPackageName();
    }

    /**
     * A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel is used;
     * otherwise the label resource is resolved.
     */
    @Override
    public String getAppName() {
        ApplicationInfo applicationInfo = RT.getApplication().getApplicationInfo();
        return applicationInfo.labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : RT.getApplication().getString(applicationInfo.labelRes);
    }

    /**
     * Returns 0 when the package manager cannot find the app's own package.
     */
    @Override
    public int getAppVersionCode() {
        int versionCode = 0;
        try {
            versionCode = RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return versionCode;
    }

    /**
     * Returns null on the same lookup failure.
     */
    @Override
    public String getAppVersionName() {
        try {
            return RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }

    @Override
    public String getBuildVariantName() {
        return RT.getBuildVariantName();
    }

    /**
     * Only "android.hardware." features are kept, with that prefix or the longer sensor prefix
     * removed: "android.hardware.sensor.gyroscope" becomes "gyroscope" and
     * "android.hardware.camera" becomes "camera". Names are sorted and each is followed by a
     * space, so a non-empty result ends with a space; no features gives "".
     */
    @Override
    public String getDeviceFeatureText() {
        FeatureInfo[] featureInfos = RT.getApplication().getPackageManager().getSystemAvailableFeatures();
        String deviceFeatureText = "";
        if (featureInfos != null) {
            List<String> features = new ArrayList<>();
            for (FeatureInfo featureInfo : featureInfos) {
                String featureName = featureInfo.name;
                if (featureName != null && featureName.startsWith("android.hardware.")) {
                    if (featureName.startsWith("android.hardware.sensor.")) {
                        features.add(featureName.substring("android.hardware.sensor.".length()));
                    } else {
                        features.add(featureName.substring("android.hardware.".length()));
                    }
                }
            }
            Collections.sort(features);
            for (String feature : features) {
                deviceFeatureText += feature + " ";
            }
        }
        return deviceFeatureText;
    }

    /**
     * totalMem is read only from Jelly Bean on; older devices report 0.
     */
    @Override
    public long getDeviceTotalMemory() {
        long totalMemory = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) RT.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            totalMemory = memoryInfo.totalMem;
        }
        return totalMemory;
    }

    /**
     * The longer side is always written first whatever the orientation, e.g. a 1080 by 2340
     * portrait screen at density 2.75 gives "2340x1080/2.75".
     */
    @Override
    public String getDisplayMetricsText() {
        Rect screenBounds = ScreenUtil.getScreenRect();
        int screenWidth = screenBounds.width();
        int screenHeight = screenBounds.height();
        int realWidth = screenHeight > screenWidth ? screenHeight : screenWidth;
        int realHeight = screenHeight > screenWidth ? screenWidth : screenHeight;
        float density = RT.getApplication().getResources().getDisplayMetrics().density;
        return realWidth + "x" + realHeight + "/" + density;
    }

    /**
     * Two passes: first any user-class frame anywhere in the cause chain, then any frame whose
     * method name has no "$". Example: a wrapper whose cause has only framework frames yields that
     * cause with its first non-lambda frame. Null comes back only when no throwable in the chain
     * has such a frame.
     */
    public Pair<Throwable, StackTraceElement> getExceptionRootLocation(Throwable error) {
        Pair<Throwable, StackTraceElement> rootPair = getExceptionRootLocation(error, true);
        if (rootPair != null) {
            return rootPair;
        }
        return getExceptionRootLocation(error, false);
    }

    /**
     * Reads a static field kept by WindowUserInteractionIntercept; nothing is measured here.
     */
    @Override
    public int getIMEHeight() {
        return WindowUserInteractionIntercept.IMEHeight;
    }

    /**
     * The first matching instanceof wins, so the order decides for objects of more than one listed
     * type; null gives null, and an unlisted type gives "Object of class " plus its name as
     * formatted by CodeController.
     */
    @Override
    public String getIdentifier(Object object) {
        if (object == null) {
            return null;
        } else if (object instanceof InAppProduct) {
            return asAnonymizedIdentifier((InAppProduct) object);
        } else if (object instanceof Market) {
            return asAnonymizedIdentifier((Market) object);
        } else if (object instanceof MarketReferrer) {
            return asAnonymizedIdentifier((MarketReferrer) object);
        } else if (object instanceof UserNotification) {
            return asAnonymizedIdentifier((UserNotification) object);
        } else if (object instanceof UserNotificationAction) {
            return asAnonymizedIdentifier((UserNotificationAction) object);
        } else if (object instanceof View) {
            return asAnonymizedIdentifier((View) object);
        } else if (object instanceof MenuItem) {
            return asAnonymizedIdentifier((MenuItem) object);
        } else if (object instanceof Activity) {
            return asAnonymizedIdentifier((Activity) object);
        } else if (object instanceof UserLaunchAction) {
            return asAnonymizedIdentifier((UserLaunchAction) object);
        } else if (object instanceof UserActionWidget) {
            return asAnonymizedIdentifier((UserActionWidget) object);
        } else if (object instanceof UserActionWindow) {
            return asAnonymizedIdentifier((UserActionWindow) object);
        } else if (object instanceof UserTouchAction) {
            return asAnonymizedIdentifier((UserTouchAction) object);
        } else if (object instanceof UserInputAction) {
            return asAnonymizedIdentifier((UserInputAction) object);
        } else if (object instanceof CharSequence) {
            return asAnonymizedIdentifier((CharSequence) object);
        } else if (object instanceof Thread) {
            // Thread names are returned unchanged, without resource lookup or anonymization.
            return ((Thread) object).getName();
        } else if (object instanceof Throwable) {
            return asAnonymizedIdentifier((Throwable) object);
        } else if (object instanceof AppInfo) {
            return asAnonymizedIdentifier((AppInfo) object);
        } else if (object instanceof Class) {
            return "class " + CodeController.getClassName((Class) object);
        }
        return "Object of class " + CodeController.getClassName(object.getClass());
    }

    /**
     * Returns 0 when the package lookup fails; getTimeSinceInstall then returns the current epoch
     * time itself.
     */
    @Override
    public long getInstallTime() {
        try {
            return RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignore) {
            return 0;
        }
    }

    @Override
    public long getLastUpdateTime() {
        try {
            return RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignore) {
            return 0;
        }
    }

    /**
     * Returns the process name after the last ':', e.g. "com.app:remote" gives "remote"; a main
     * process, whose name has no colon, and an unlisted pid both give "".
     */
    @Override
    public String getProcessName() {
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) RT.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == pid) {
                    if (processInfo.processName.lastIndexOf(':') == -1) {
                        return "";
                    }
                    return processInfo.processName.substring(processInfo.processName.lastIndexOf(':') + 1);
                }
            }
        }
        return "";
    }

    /**
     * Fallback used by the identifier builders, so its "unknown" appears inside identifiers such
     * as "unknown:3".
     */
    @Override
    public String getResourceEntryName(int resId) {
        try {
            // Unknown ids give "unknown" rather than an exception.
            return resId == View.NO_ID ? "unknown" : RT.getApplication().getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException ignore) {
            return "unknown";
        }
    }

    @Override
    public RuntimeDiagnosticsImpl getRuntimeDiagnostics() {
        return runtimeDiagnostics;
    }

    /**
     * Milliseconds, since both operands are epoch milliseconds.
     */
    @Override
    public long getTimeSinceInstall() {
        return System.currentTimeMillis() - getInstallTime();
    }

    /**
     * Only four argument types yield text; any other, null included, gives null.
     */
    @Override
    public String getViewText(Object object) {
        if (object instanceof UserActionWindow) {
            return asAnonymizedText((UserActionWindow) object);
        } else if (object instanceof UserActionWidget) {
            return asAnonymizedText((UserActionWidget) object);
        } else if (object instanceof UserNotificationAction) {
            return asAnonymizedText((UserNotificationAction) object);
        } else if (object instanceof Activity) {
            return asAnonymizedText((Activity) object);
        }
        return null;
    }

    /**
     * Equal first-install and last-update times mean no update; if both lookups fail both are 0
     * and the result is false.
     */
    @Override
    public boolean hasBeenUpdated() {
        return getInstallTime() != getLastUpdateTime();
    }

    /**
     * A process name containing ':' marks a secondary process; when the running process list is
     * null or lacks this pid the answer defaults to true.
     */
    @Override
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) RT.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                return !processInfo.processName.contains(":");
            }
        }
        return true;
    }

    @Override
    public boolean isMainThread() {
        // Compares the calling thread with the thread of the main looper.
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    @Override
    public boolean isWatchDevice() {
        // Looks only for the "android.hardware.type.watch" system feature; a null feature list
        // gives false.
        FeatureInfo[] featureInfos = RT.getApplication().getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null) {
            for (FeatureInfo featureInfo : featureInfos) {
                if ("android.hardware.type.watch".equals(featureInfo.name)) return true;
            }
        }
        return false;
    }

    /**
     * Forwards the list to stringResources, the object that every text lookup in this class
     * consults.
     */
    public void setProbesStrings(List<String> stringsList) {
        stringResources.setProbesStrings(stringsList);
    }
}

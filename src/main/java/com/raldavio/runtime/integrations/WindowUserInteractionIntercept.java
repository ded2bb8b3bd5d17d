/*
 * Captures user gestures in application windows and reports them as touch and input actions to
 * HookController. Interception is installed in one of three ways: a Window.Callback wrapper, a
 * FrameLayout wrapper around views added through a WindowManager, or a touch interceptor on a
 * PopupWindow. Each of these feeds MotionEvents to an InterceptGestureDetector, which classifies a
 * down/up sequence as a click, long press or swipe. WidgetLookup then searches the view tree under
 * the point and picks a menu item, list item, RecyclerView item or plain view, and calls the
 * matching static handler. All handlers share the static onGoingInput flag, and keyboard
 * visibility is kept in the static IMEIsOpen and IMEHeight fields.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldavio.api.UserActionWidget;
import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserInputAction;
import com.raldavio.api.UserTouchAction;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowUserInteractionIntercept {

    /**
     * Static helpers that turn a point in window-view coordinates into a widget and dispatch the
     * result. Every public method here sends exactly one UserTouchAction.
     */
    private static class WidgetLookup {
        /**
         * Returns the adapter of an AdapterView or of either RecyclerView flavour, and null for
         * any other view. Each library check is wrapped in its own try because the class may be
         * missing at runtime. When it is missing, the instanceof throws and the error is
         * swallowed, so the next check still runs.
         */
        private static Object getAdapter(View view) {
            if (view instanceof AdapterView<?>) return ((AdapterView<?>) view).getAdapter();
            try { if (view instanceof android.support.v7.widget.RecyclerView) return ((android.support.v7.widget.RecyclerView) view).getAdapter(); } catch (Throwable e) { /* Not a support library */ }
            try { if (view instanceof androidx.recyclerview.widget.RecyclerView) return ((androidx.recyclerview.widget.RecyclerView) view).getAdapter(); } catch (Throwable e) { /* Not an AndroidX */ }
            return null;
        }

        /**
         * Returns the first direct child whose bounds contain (x, y) in the group's own
         * coordinates, with every edge inclusive. A point exactly on a border shared by two
         * children therefore returns the earlier child. Returns null for non-groups or when no
         * child matches.
         */
        private static View getChildAt(View view, float x, float y) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getX() <= x && child.getX() + child.getWidth() >= x &&
                            child.getY() <= y && child.getY() + child.getHeight() >= y) {
                        return child;
                    }
                }
            }
            return null;
        }

        /**
         * Depth-first search for the clickable view under the point. Before each recursion the
         * point is moved into the child's space by subtracting the child's position and adding its
         * scroll. For example, (100, 50) with a child at (20, 10) and scrollY 30 becomes (80, 70).
         */
        private static View getClickableViewAt(View view, float x, float y) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                View child = null;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View c = group.getChildAt(i);
                    View testChild = getClickableViewAt(c, x - c.getX() + c.getScrollX(), y - c.getY() + c.getScrollY());
                    if (testChild != null) {
                        // Of all the hits among the children, the one isAbove prefers wins. A
                        // matching descendant always beats the group itself.
                        if (child == null || isAbove(testChild, child)) {
                            child = testChild;
                        }
                    }
                }
                if (child != null) {
                    return child;
                }
            }
            // The coordinates are already local here, so this tests the view's own 0..width by
            // 0..height box, edges included. The view must also be shown.
            if (view.isClickable() && x >= 0 && y >= 0 && x <= view.getWidth() && y <= view.getHeight() && view.isShown()) {
                return view;
            }
            return null;
        }

        /**
         * Acts only when the chosen view is itself a ListView. It subtracts the ListView's summed
         * offsets from the window point and asks pointToPosition for the adapter position. It then
         * finds the row view at the same local point. The row can be null if getChildAt finds no
         * child there.
         */
        private static Pair<Integer, View> getListItem(View window, float x, float y, View touched) {
            if (touched instanceof ListView) {
                float dx = x - getRelativeX(window, touched);
                float dy = y - getRelativeY(window, touched);
                // Scrolling is not accounted for.
                int position = ((ListView) touched).pointToPosition((int) dx, (int) dy);
                if (position != ListView.INVALID_POSITION) {
                    View itemView = getChildAt(touched, dx, dy);
                    return new Pair<>(position, itemView);
                }
            }
            return null;
        }

        // TODO: merge with getClickableViewAt
        private static View getLongClickableViewAt(View view, float x, float y) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                View child = null;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View c = group.getChildAt(i);
                    View testChild = getLongClickableViewAt(c, x - c.getX() + c.getScrollX(), y - c.getY() + c.getScrollY());
                    if (testChild != null) {
                        if (child == null || isAbove(testChild, child)) {
                            child = testChild;
                        }
                    }
                }
                if (child != null) {
                    return child;
                }
            }
            if (view.isLongClickable() && x >= 0 && y >= 0 && x <= view.getWidth() && y <= view.getHeight() && view.isShown()) {
                return view;
            }
            return null;
        }

        /**
         * Tries three menu item view types in order: the support v7 type, the AndroidX appcompat
         * type, and the platform's internal type loaded by reflection. The first match returns its
         * getItemData. A missing class or a failed call falls through to the next try, and null is
         * returned when none matches.
         */
        private static MenuItem getMenuItem(View view) {
            try {
                if (view instanceof android.support.v7.view.menu.MenuView.ItemView) {
                    return ((android.support.v7.view.menu.MenuView.ItemView) view).getItemData();
                }
            } catch (Throwable e) { /* not using support */ }
            try {
                if (view instanceof androidx.appcompat.view.menu.MenuView.ItemView) {
                    return ((androidx.appcompat.view.menu.MenuView.ItemView) view).getItemData();
                }
            } catch (Throwable e) { /* not using appcompat */ }
            try {
                Class<?> type = Class.forName("com.android.internal.view.menu.MenuView$ItemView");
                if (type.isInstance(view)) {
                    Method method = type.getDeclaredMethod("getItemData");
                    return (MenuItem) method.invoke(view);
                }
            } catch (Throwable e) { /* not using internal */ }
            return null;
        }

        /**
         * Walks up from the view's parent until an ancestor is an instance of the given type. It
         * returns that ancestor paired with its direct child on the path, which is the item view.
         * The starting view itself is never tested. Returns null once the chain reaches a parent
         * that is not a View.
         */
        private static <V extends View> Pair<V, View> getParentAndChild(View view, Class<V> type) {
            ViewParent parent = view.getParent();
            if (type.isInstance(parent)) {
                return new Pair<>((V)parent, view);
            }
            if (parent instanceof View) {
                return getParentAndChild((View)parent, type);
            }
            return null;
        }

        /**
         * Looks for an enclosing RecyclerView, support library first and then AndroidX. Returns it
         * with the adapter position of the item child. getChildAdapterPosition may give
         * RecyclerView.NO_POSITION, and that value is passed on unchanged.
         */
        private static Pair<? extends View, Integer> getRecyclerViewItem(View view) {
            try {
                Pair<android.support.v7.widget.RecyclerView, android.view.View> pair =
                        getParentAndChild(view, android.support.v7.widget.RecyclerView.class);
                if (pair != null) {
                    int viewPosition = pair.first.getChildAdapterPosition(pair.second);
                    return new Pair<>(pair.first, viewPosition);
                }
            } catch (Throwable e) {
                // not using support library
            }
            try {
                Pair<androidx.recyclerview.widget.RecyclerView, android.view.View> pair =
                        getParentAndChild(view, androidx.recyclerview.widget.RecyclerView.class);
                if (pair != null) {
                    int viewPosition = pair.first.getChildAdapterPosition(pair.second);
                    return new Pair<>(pair.first, viewPosition);
                }
            } catch (Throwable e) {
                // not using AndroidX library
            }

            return null;
        }

        // Does not account for grandparents scroll position
        private static float getRelativeX(View ancestor, View view) {
            if (view == ancestor)
                return 0.0f;
            return view.getX() + getRelativeX(ancestor, (View)view.getParent());
        }
        private static float getRelativeY(View ancestor, View view) {
            if (view == ancestor)
                return 0.0f;
            return view.getY() + getRelativeY(ancestor, (View)view.getParent());
        }

        /**
         * On Lollipop and above, the higher elevation wins. When elevations are equal, or on older
         * releases, the smaller area wins. For example, 100x100 (10000) beats 50x300 (15000). If
         * both tie, the result is false and the caller keeps its earlier candidate.
         */
        private static boolean isAbove(View v1, View v2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (v1.getElevation() != v2.getElevation())
                    return v1.getElevation() > v2.getElevation();
            }
            return (v1.getWidth() * v1.getHeight() < v2.getWidth() * v2.getHeight());
        }

        /**
         * Classification order: no clickable view means a bare tap; a menu item view means a menu
         * selection; a ListView hit means a row menu item or an item click; an enclosing
         * RecyclerView means an item click; anything else is a plain click. Start and end are both
         * the click point, truncated to int.
         */
        public static void onClick(UserActionWindow window, float clickX, float clickY) {
            View clicked = getClickableViewAt(window.getWindowView(), clickX, clickY);
            if (clicked == null) {
                WindowUserInteractionIntercept.onTap(new UserTouchAction(window, null, UserTouchAction.TAP_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY));
                return;
            }

            MenuItem item = getMenuItem(clicked);
            if (item != null) {
                WindowUserInteractionIntercept.onMenuItemSelected(new UserTouchAction(window, new UserActionWidget(clicked, 0, null), UserTouchAction.MENU_ITEM_SELECT_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), item);
                return;
            }

            // This only matches when the search returned the ListView itself, that is, when no
            // clickable descendant lay under the point.
            Pair<Integer, View> listItemPair = getListItem(window.getWindowView(), clickX, clickY, clicked);
            if (listItemPair != null) {
                // A row that is itself a menu item view is reported as a menu selection, together
                // with its list position and row view.
                item = getMenuItem(listItemPair.second);
                if (item != null) {
                    WindowUserInteractionIntercept.onMenuItemSelected(new UserTouchAction(window, new UserActionWidget(clicked, listItemPair.first, listItemPair.second), UserTouchAction.MENU_ITEM_SELECT_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), item);
                    return;
                }
                WindowUserInteractionIntercept.onItemClick(new UserTouchAction(window, new UserActionWidget(clicked, listItemPair.first, listItemPair.second), UserTouchAction.ITEM_CLICK_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), clicked, getAdapter(clicked), listItemPair.first, listItemPair.second);
                return;
            }

            // Here the RecyclerView is passed as the parent view and the clicked view as the item
            // view. The clicked view can be a descendant inside the row rather than the row
            // itself.
            Pair<? extends View, Integer> recyclerViewItemPair = getRecyclerViewItem(clicked);
            if (recyclerViewItemPair != null) {
                WindowUserInteractionIntercept.onItemClick(new UserTouchAction(window, new UserActionWidget(clicked, recyclerViewItemPair.second, recyclerViewItemPair.first), UserTouchAction.ITEM_CLICK_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), recyclerViewItemPair.first, getAdapter(recyclerViewItemPair.first), recyclerViewItemPair.second, clicked);
                return;
            }

            WindowUserInteractionIntercept.onClick(new UserTouchAction(window, new UserActionWidget(clicked, 0, null), UserTouchAction.CLICK_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), clicked);
        }

        /**
         * Same cascade as onClick, but it searches for long-clickable views and has no menu-item
         * step.
         */
        public static void onLongPress(UserActionWindow window, float clickX, float clickY) {
            View clicked = getLongClickableViewAt(window.getWindowView(), clickX, clickY);
            if (clicked == null) {
                WindowUserInteractionIntercept.onLongTap(new UserTouchAction(window, null, UserTouchAction.LONG_TAP_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY));
                return;
            }
            // TODO: menu item selection
            Pair<Integer, View> listItemPair = getListItem(window.getWindowView(), clickX, clickY, clicked);
            if (listItemPair != null) {
                WindowUserInteractionIntercept.onItemLongPress(new UserTouchAction(window, new UserActionWidget(clicked, listItemPair.first, listItemPair.second), UserTouchAction.ITEM_LONG_PRESS_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), clicked, getAdapter(clicked), listItemPair.first, listItemPair.second);
                return;
            }

            Pair<? extends View, Integer> recyclerViewItemPair = getRecyclerViewItem(clicked);
            if (recyclerViewItemPair != null) {
                WindowUserInteractionIntercept.onItemLongPress(new UserTouchAction(window, new UserActionWidget(clicked, recyclerViewItemPair.second, recyclerViewItemPair.first), UserTouchAction.ITEM_LONG_PRESS_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), recyclerViewItemPair.first, getAdapter(recyclerViewItemPair.first), recyclerViewItemPair.second, clicked);
                return;
            }

            WindowUserInteractionIntercept.onLongPress(new UserTouchAction(window, new UserActionWidget(clicked, 0, null), UserTouchAction.LONG_PRESS_KIND, (int)clickX, (int)clickY, (int)clickX, (int)clickY), clicked);
        }

        /**
         * No widget lookup is done for swipes; both end points are truncated to int and reported
         * with a null widget.
         */
        public static void onSwipe(UserActionWindow window, float startX, float startY, float endX, float endY) {
            WindowUserInteractionIntercept.onSwipe(new UserTouchAction(window, null, UserTouchAction.SWIPE_KIND, (int) startX, (int) startY, (int) endX, (int) endY));
        }
    }

    /**
     * Touch interceptor installed on a PopupWindow. It only observes events through its own
     * detector, and returning false leaves the popup's normal touch handling in place.
     */
    private static class InterceptPopupTouchListener implements View.OnTouchListener {
        private final InterceptGestureDetector gestureDetector;
        public InterceptPopupTouchListener(PopupWindow window, UserActionWindow interactionWindow) {
            gestureDetector = new InterceptGestureDetector(interactionWindow);
        }

        /**
         * Reads PopupWindow's private mTouchInterceptor field by reflection. On failure it logs
         * and returns null, which setListener treats as "not ours", so it installs a new
         * interceptor.
         */
        public static View.OnTouchListener getTouchInterceptor(PopupWindow thisWindow) {
            try {
                Field field = PopupWindow.class.getDeclaredField("mTouchInterceptor");
                field.setAccessible(true);
                return (View.OnTouchListener) field.get(thisWindow);
            } catch (Throwable e) {
                RuntimeLog.wtf("Runtime Error", e);
                return null;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Errors from the detector are logged and swallowed, so gesture capture cannot stop
            // the event from reaching the popup.
            try {
                gestureDetector.onTouchEvent(event);
            } catch (Throwable e) {
                RuntimeLog.wtf("Runtime Error", e);
            }
            return false;
        }
    }

    /**
     * Full-size FrameLayout that wraps a view added through a WindowManager, so the wrapper sees
     * touches first. Its detector stays null until setInteractionWindow is called. Until then,
     * events are only forwarded.
     */
    private static class InterceptTouchWindowView extends FrameLayout {
        private InterceptGestureDetector gestureDetector;
        public InterceptTouchWindowView(View view) {
            super(view.getContext());
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The detector sees each event before the wrapped child. The event is then handed
            // straight to the child at index 0, which is the view added in the constructor, and
            // the child's result becomes the wrapper's result. FrameLayout's own dispatch is
            // skipped.
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(ev);
            }
            View view = getChildAt(0);
            return view.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The cast requires the wrapped view to be a ViewGroup. The dispatchTouchEvent above
            // does not call super, so that path does not invoke this method.
            ViewGroup wrapped = (ViewGroup)getChildAt(0);
            wrapped.onInterceptTouchEvent(ev);
            return true;
        }

        public void setInteractionWindow(UserActionWindow interactionWindow) {
            // Builds a fresh detector each time, so the down position and isDown of an earlier
            // detector are not carried over.
            gestureDetector = new InterceptGestureDetector(interactionWindow);
        }
    }

    /**
     * Written only by updateIME and shared across all windows. IMEHeight is the height the
     * InputMethodManager reports, and the keyboard counts as open when it is above zero.
     */
    public static boolean IMEIsOpen = false;
    public static int IMEHeight = 0;

    /**
     * Each touch handler reports to HookController.onTouch first and then to the widget-specific
     * callback, if there is one. It then clears onGoingInput so the next non-back key is reported
     * again.
     */
    private static void onTap(UserTouchAction action) {
        HookController.onTouch(action);
        onGoingInput = false;
    }
    private static void onLongTap(UserTouchAction action) {
        HookController.onTouch(action);
        onGoingInput = false;
    }
    private static void onSwipe(UserTouchAction action) {
        HookController.onTouch(action);
        onGoingInput = false;
    }
    private static void onClick(UserTouchAction action, View view) {
        HookController.onTouch(action);
        HookController.onClick(action, view);
        onGoingInput = false;
    }
    private static void onLongPress(UserTouchAction action, View view) {
        HookController.onTouch(action);
        HookController.onLongPress(action, view);
        onGoingInput = false;
    }
    private static void onMenuItemSelected(UserTouchAction action, MenuItem item) {
        HookController.onTouch(action);
        HookController.onMenuItemSelected(action, item);
        onGoingInput = false;
    }
    private static void onItemClick(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
        HookController.onTouch(action);
        HookController.onItemClick(action, parentView, adapter, position, itemView);
        onGoingInput = false;
    }
    private static void onItemLongPress(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
        HookController.onTouch(action);
        HookController.onItemLongPress(action, parentView, adapter, position, itemView);
        onGoingInput = false;
    }
    /**
     * Set after a non-back key has been reported, which suppresses further key reports until a
     * touch or the back key clears it. For example, keys A, B, C, then a tap, then D are reported
     * as A, the tap, and D. The back key is always reported.
     */
    private static boolean onGoingInput = false;
    private static void onKeyInput(UserInputAction action) {
        if (action.isBackKey()) {
            HookController.onInput(action);
            onGoingInput = false;
        }
        else {
            if (!onGoingInput) {
                HookController.onInput(action);
                onGoingInput = true;
            }
        }
    }
    /**
     * Public entry for keyboard input. It goes through the same once-per-burst filter as hardware
     * keys.
     */
    public static void onIMEInput(UserInputAction action) {
        onKeyInput(action);
    }
    private static void onIMEHidden(UserActionWindow window) {
        HookController.onIMEHidden(window);
    }
    private static void onIMEShown(UserActionWindow window) {
        HookController.onIMEShown(window);
    }

    /**
     * Minimal gesture detector. A down event starts a long-press timer, and a move beyond the slop
     * cancels it. An up within the slop is a click and an up beyond it is a swipe. new Handler()
     * binds to the constructing thread's Looper, so the timer runs on that thread.
     */
    private static class InterceptGestureDetector {
        private final Handler handler;
        private final Runnable longPressed;
        private final UserActionWindow interactionWindow;

        /**
         * The down position is in the coordinates of whatever view delivers the events. isDown is
         * true from ACTION_DOWN until the up event or the long-press timer, whichever comes first.
         */
        private float downX, downY;
        private boolean isDown;
        private final int touchSlopSquare;
        private final int longPressTime;

        public InterceptGestureDetector(final UserActionWindow interactionWindow) {
            this.interactionWindow = interactionWindow;
            this.handler = new Handler();
            this.longPressed = new Runnable() {
                @Override
                public void run() {
                    // Clearing isDown stops the following ACTION_UP from also reporting a click.
                    // If the window view, or its activity's decor view, is no longer shown when
                    // the timer fires, the press is reported as a click at the down point instead.
                    if (isDown) {
                        isDown = false;
                        if (isWindowShown(interactionWindow.getWindowView())) {
                            WidgetLookup.onLongPress(interactionWindow, downX, downY);
                        } else {
                            WidgetLookup.onClick(interactionWindow, downX, downY);
                        }
                    }
                }
            };
            // The slop is 12 dp converted to pixels and squared, so it can be compared with the
            // squared distance without a square root. For example, at density 2.0 it is 24 px,
            // giving 576. A move of (15, 20) gives 625 >= 576.
            int touchSlop = (int)(12 * interactionWindow.getContext().getResources().getDisplayMetrics().density);
            touchSlopSquare = touchSlop * touchSlop;
            longPressTime = ViewConfiguration.getLongPressTimeout();
        }

        /**
         * Unwraps ContextWrapper base contexts until it finds an Activity. Returns null when the
         * chain ends in a context that is neither an Activity nor a wrapper.
         */
        private static Activity getActivity(Context context) {
            if (context instanceof Activity) return (Activity)context;
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
                return getActivity(context);
            }
            return null;
        }

        /**
         * The view must be shown. If its context leads to an Activity, that activity's decor view
         * must also be shown. Without an activity, the view's own state decides.
         */
        private static boolean isWindowShown(View windowView) {
            if (windowView.isShown()) {
                Activity activity = getActivity(windowView.getContext());
                if (activity != null) {
                    if (activity.getWindow().getDecorView().isShown())
                        return true;
                } else return true;
            }
            return false;
        }

        public void onGenericMotionEvent(MotionEvent ev) {
            onTouchEvent(ev);
        }

        /**
         * Only the masked DOWN, UP, CANCEL and MOVE actions are handled, using the first pointer's
         * coordinates. Pointer-down and pointer-up events for extra fingers are ignored.
         */
        public void onTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX(); downY = ev.getY();
                isDown = true;
                handler.postDelayed(longPressed, longPressTime);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // The timer is removed before the check, so a long press cannot fire after the
                // finger lifts. If the timer already fired, isDown is false and nothing more is
                // reported.
                handler.removeCallbacks(longPressed);
                if (isDown) {
                    isDown = false;
                    // Movement beyond the touch slop counts as a swipe, otherwise as a click
                    if ((ev.getX() - downX) * (ev.getX() - downX) + (ev.getY() - downY) * (ev.getY() - downY) >= touchSlopSquare) {
                        WidgetLookup.onSwipe(interactionWindow, downX, downY, ev.getX(), ev.getY());
                    } else {
                        WidgetLookup.onClick(interactionWindow, downX, downY);
                    }
                }
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Only the timer is dropped here; no gesture is reported for a cancelled sequence.
                handler.removeCallbacks(longPressed);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Moving past the slop cancels the long press but leaves isDown set, so the
                // eventual ACTION_UP is measured again and normally reported as a swipe.
                if ((ev.getX() - downX) * (ev.getX() - downX) + (ev.getY() - downY) * (ev.getY() - downY) >= touchSlopSquare) {
                    handler.removeCallbacks(longPressed);
                }
            }
        }
    }

    /**
     * Wraps a window's existing callback. Touch, generic motion and key dispatch are observed for
     * capture, and every call is forwarded to the previous callback with its result returned
     * unchanged.
     */
    private static class InterceptWindowCallback implements Window.Callback {
        private final InterceptGestureDetector gestureDetector;
        private final Window.Callback baseCallback;
        private final UserActionWindow interactionWindow;

        public InterceptWindowCallback(Window window, UserActionWindow interactionWindow) {
            // Read before setListener installs this wrapper, so it holds the callback that was in
            // place before. Every forwarded call goes to it.
            this.baseCallback = window.getCallback();
            this.gestureDetector = new InterceptGestureDetector(interactionWindow);
            this.interactionWindow = interactionWindow;
            // IME tracking is set up only for activity windows. The global layout listener
            // re-checks the keyboard height on every layout pass, and the direct call records the
            // state at install time.
            if (interactionWindow.getType() == UserActionWindow.ACTIVITY_TYPE) {
                window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateIME();
                    }
                });
                updateIME();
            }
        }

        /**
         * Calls the InputMethodManager method getInputMethodWindowVisibleHeight by reflection. Any
         * exception leaves both static fields unchanged and is ignored. IMEHeight is refreshed on
         * every successful call, but onIMEShown and onIMEHidden fire only when the open state
         * flips. Repeated layouts in the same state therefore report nothing.
         */
        private void updateIME() {
            try {
                InputMethodManager imm = (InputMethodManager)interactionWindow.getWindowView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                Method method = imm.getClass().getDeclaredMethod("getInputMethodWindowVisibleHeight");
                method.setAccessible(true);
                IMEHeight = (Integer) method.invoke(imm);
                boolean newIMEIsOpen = IMEHeight > 0;
                if (IMEIsOpen != newIMEIsOpen) {
                    IMEIsOpen = newIMEIsOpen;
                    if (IMEIsOpen)
                        onIMEShown(interactionWindow);
                    else
                        onIMEHidden(interactionWindow);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent ev) {
            // Generic motion events go through the same detector as touches, and failures are
            // logged rather than blocking the base callback.
            try {
                gestureDetector.onGenericMotionEvent(ev);
            } catch (Throwable e) {
                RuntimeLog.wtf("Runtime Error", e);
            }
            return baseCallback.dispatchGenericMotionEvent(ev);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Reports once per key, on ACTION_UP, and only for windows tied to an activity. The
            // action is attributed to GlobalWindowManager's current window, which may differ from
            // this one, and carries only whether the key was back. The event is always forwarded
            // afterwards.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (interactionWindow.getActivity() != null) {
                    UserActionWindow activityWindow = GlobalWindowManager.getCurrentWindow();
                    if (activityWindow != null) {
                        WindowUserInteractionIntercept.onKeyInput(new UserInputAction(activityWindow, event.getKeyCode() == KeyEvent.KEYCODE_BACK));
                    }
                }
            }

            return baseCallback.dispatchKeyEvent(event);
        }

        /**
         * This and every remaining method forward to the wrapped callback unchanged and return its
         * result.
         */
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return baseCallback.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return baseCallback.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            try {
                gestureDetector.onTouchEvent(ev);
            } catch (Throwable e) {
                RuntimeLog.wtf("Runtime Error", e);
            }
            return baseCallback.dispatchTouchEvent(ev);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return baseCallback.dispatchTrackballEvent(event);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            baseCallback.onActionModeFinished(mode);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            baseCallback.onActionModeStarted(mode);
        }

        @Override
        public void onAttachedToWindow() {
            baseCallback.onAttachedToWindow();
        }

        @Override
        public void onContentChanged() {
            baseCallback.onContentChanged();
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return baseCallback.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return baseCallback.onCreatePanelView(featureId);
        }

        @Override
        public void onDetachedFromWindow() {
            baseCallback.onDetachedFromWindow();
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return baseCallback.onMenuItemSelected(featureId, item);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return baseCallback.onMenuOpened(featureId, menu);
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            baseCallback.onPanelClosed(featureId, menu);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            baseCallback.onPointerCaptureChanged(hasCapture);
        }

        @Override
        public boolean onPreparePanel(int featureId, View v, Menu menu) {
            return baseCallback.onPreparePanel(featureId, v, menu);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            baseCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public boolean onSearchRequested() {
            return baseCallback.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return baseCallback.onSearchRequested(searchEvent);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            baseCallback.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            baseCallback.onWindowFocusChanged(hasFocus);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return baseCallback.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return baseCallback.onWindowStartingActionMode(callback, type);
        }
    }

    /**
     * Keyed by System.identityHashCode of the original view, so adding the same view again reuses
     * its wrapper instead of building a new one.
     */
    private static Map<Integer, InterceptTouchWindowView> wrappers = new HashMap<>();
    /**
     * The wrapper is added in place of the view with the caller's params and then registered with
     * GlobalWindowManager. On the first add, the wrapper's constructor makes the view its child.
     */
    public static void addWindowManagerView(WindowManager manager, View view, ViewGroup.LayoutParams params) {
        InterceptTouchWindowView wrapper = wrappers.get(System.identityHashCode(view));
        if (wrapper == null) {
            wrapper = new InterceptTouchWindowView(view);
            wrappers.put(System.identityHashCode(view), wrapper);
        }
        manager.addView(wrapper, params);
        GlobalWindowManager.onWindowViewAdded(wrapper, params);
    }

    /**
     * Removes the wrapper and its map entry and unregisters it. A view that was never wrapped is
     * removed directly.
     */
    public static void removeWindowManagerView(WindowManager manager, View view) {
        InterceptTouchWindowView wrapper = wrappers.get(System.identityHashCode(view));
        if (wrapper != null) {
            manager.removeView(wrapper);
            wrappers.remove(System.identityHashCode(view));
            GlobalWindowManager.onWindowViewRemoved(wrapper);
        }
        else manager.removeView(view);
    }

    /**
     * Only affects wrappers made by addWindowManagerView; setting the interaction window is what
     * enables gesture detection on them. Other views are ignored.
     */
    public static void setListener(View view, UserActionWindow interactionWindow) {
        if (view instanceof InterceptTouchWindowView) {
            ((InterceptTouchWindowView)view).setInteractionWindow(interactionWindow);
        }
    }

    /**
     * Installs the wrapper once per window. Later calls only re-read the IME state and keep the
     * interaction window given the first time.
     */
    public static void setListener(Window window, UserActionWindow interactionWindow) {
        // Already wrapped: only refresh the IME state
        if (window.getCallback() instanceof WindowUserInteractionIntercept.InterceptWindowCallback) {
            InterceptWindowCallback callback = (WindowUserInteractionIntercept.InterceptWindowCallback) window.getCallback();
            callback.updateIME();
            return;
        }

        window.setCallback(new InterceptWindowCallback(window, interactionWindow));
    }

    /**
     * getTouchInterceptor returning null, including on a reflection failure, also leads to a new
     * interceptor being installed.
     */
    public static void setListener(PopupWindow window, UserActionWindow interactionWindow) {
        // Only install the interceptor if the popup doesn't already have one of ours
        if (!(InterceptPopupTouchListener.getTouchInterceptor(window) instanceof InterceptPopupTouchListener)) {
            window.setTouchInterceptor(new InterceptPopupTouchListener(window, interactionWindow));
        }
    }
}

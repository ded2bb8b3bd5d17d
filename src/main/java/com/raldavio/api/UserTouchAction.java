/*
 * Captures one touch action: its window, the widget hit, a kind from the constants below and two
 * coordinate pairs. Activity access goes through the window, and toString uses the runtime
 * identifier.
 */
package com.raldavio.api;

import android.app.Activity;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class UserTouchAction {

    /**
     * Values for kind. The constructor stores any int without checking.
     */
    public static final int TAP_KIND               = 0;
    public static final int SWIPE_KIND             = 1;
    public static final int LONG_TAP_KIND          = 2;
    public static final int ITEM_LONG_PRESS_KIND   = 3;
    public static final int LONG_PRESS_KIND        = 4;
    public static final int MENU_ITEM_SELECT_KIND  = 5;
    public static final int ITEM_CLICK_KIND        = 6;
    public static final int CLICK_KIND             = 7;

    private final UserActionWindow window;

    private final int         kind;
    /**
     * Two points kept as passed, with no ordering or range check.
     */
    private final int         x1;
    private final int         y1;
    private final int         x2;
    private final int         y2;
    private final UserActionWidget widget;

    public UserTouchAction(UserActionWindow window, UserActionWidget widget, int kind, int x1, int y1, int x2, int y2) {
        super();
        this.window = window;
        this.kind = kind;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.widget = widget;
    }

    /**
     * window must be non-null; the activity it returns may be null.
     */
    public Activity getActivity() {
        return this.window.getActivity();
    }

    /**
     * Returns null instead of throwing when the window has no activity.
     */
    public Class<?> getActivityClass() {
        return getActivity() != null ? getActivity().getClass() : null;
    }

    public int getKind() {
        return kind;
    }

    public UserActionWidget getWidget() {
        return widget;
    }

    public UserActionWindow getWindow(){
        return window;
    }

    public int getX1() {
        return x1;
    }

    public int getX2() {
        return x2;
    }

    public int getY1() {
        return y1;
    }

    public int getY2() {
        return y2;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}

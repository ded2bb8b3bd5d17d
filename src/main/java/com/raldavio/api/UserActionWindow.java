/*
 * Describes the window a user action happened in: the activity, one of the type constants, and the
 * window's root view. The view's current size and context are read on demand.
 */
package com.raldavio.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.view.View;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class UserActionWindow {

    /**
     * Values for type. The constructor stores any int without checking it against these.
     */
    public static final int      ACTIVITY_TYPE = 0;
    public static final int      DIALOG_TYPE   = 1;
    public static final int      POPUP_TYPE   = 2;
    public static final int      OVERLAY_TYPE   = 3;
    public static final int      TOAST_TYPE   = 4;

    private final Activity activity;
    private final View windowView;
    private final int  type;

    public UserActionWindow(Activity activity, int type, View windowView) {
        this.activity = activity;
        this.type = type;
        this.windowView = windowView;
        RuntimeHolder.get().getIdentifier(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext(){
        return windowView.getContext();
    }

    /**
     * Read from the view on each call, so the value follows layout changes and is 0 before the
     * view is laid out.
     */
    public int getHeight() {
        return windowView.getHeight();
    }

    /**
     * Comes from the runtime, not from this window's view.
     */
    public int getIMEHeight(){
        return RuntimeHolder.get().getIMEHeight();
    }
    public int getType() {
        return type;
    }

    public int getWidth() {
        return windowView.getWidth();
    }

    public View getWindowView() {
        return windowView;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}

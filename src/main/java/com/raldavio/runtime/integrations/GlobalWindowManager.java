package com.raldavio.runtime.integrations;

import android.widget.PopupWindow;

import com.raldavio.api.UserActionWindow;

/**
 * Tracks the app's windows. SKELETON: bodies to be written.
 */
public class GlobalWindowManager {
    public static void init() {
    }

    public static UserActionWindow getCurrentWindow() {
        return null;
    }

    public static void onInitPopupWindow(PopupWindow window) {
    }
}

/*
 * Records an input action in a window and whether it came from the back key; the activity is taken
 * from the window.
 */
package com.raldavio.api;

import android.app.Activity;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class UserInputAction {

    private final UserActionWindow window;

    private final boolean         isBackKey;

    public UserInputAction(UserActionWindow window, boolean isBackKey) {
        super();
        this.window = window;
        this.isBackKey = isBackKey;
    }

    /**
     * Delegates to window, so a null window fails here.
     */
    public Activity getActivity() {
        return window.getActivity();
    }

    public UserActionWindow getWindow() {
        return window;
    }

    public boolean isBackKey() {
        return isBackKey;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}

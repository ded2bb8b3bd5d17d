package com.raldavio.runtime.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.raldavio.api.UserActionWidget;
import com.raldavio.api.UserActionWindow;
import com.raldavio.runtime.RT;

/**
 * Computes on-screen rectangles in pixels. The full screen comes from the real display size on API
 * 17 and up, or from the display metrics before that. Views, windows and widgets get their bounds
 * clipped to that screen. A null activity or widget, or a view lying fully off screen, gives an
 * empty Rect.
 */
public class ScreenUtil {
    public static Rect getScreenRect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize() requires API level 17 (JELLY_BEAN_MR1).
            return getRealScreenRect();
        }
        // Older platforms: fall back to the display metrics.
        int screenWidth = RT.getApplication().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = RT.getApplication().getResources().getDisplayMetrics().heightPixels;
        return new Rect(0, 0, screenWidth, screenHeight);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Rect getRealScreenRect() {
        {
            Point point = new Point();
            WindowManager windowManager = (WindowManager) RT.getApplication().getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            // getRealSize includes the areas taken by system decorations, which the display
            // metrics can leave out.
            defaultDisplay.getRealSize(point);
            return new Rect(0, 0, point.x, point.y);
        }
    }

    public static Rect getScreenRect(Activity activity) {
        if (activity == null) return new Rect();
        return getScreenRect(activity.getWindow().getDecorView());
    }

    public static Rect getScreenRect(View view) {
        int[] location = new int[2];
        // The coordinates are absolute on the screen, so they line up with the screen rect from
        // getScreenRect().
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        Rect rect = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        // intersect() clips rect in place: a 200x100 view at (-50, 100) on a 1080x1920 screen
        // becomes (0, 100, 150, 200). With no overlap it returns false, and an empty Rect goes
        // back.
        if (!rect.intersect(getScreenRect())) return new Rect();
        return rect;
    }

    public static Rect getScreenRect(UserActionWidget userActionWidget) {
        if (userActionWidget == null) return new Rect();
        // When the widget has an item view, that view is measured in place of the widget's own
        // view.
        if (userActionWidget.getItemView() != null)
            return getScreenRect(userActionWidget.getItemView());
        return getScreenRect(userActionWidget.getView());
    }

    public static Rect getScreenRect(UserActionWindow userActionWindow) {
        return getScreenRect(userActionWindow.getWindowView());
    }
}

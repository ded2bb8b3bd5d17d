/*
 * Plain mutable snapshot built by HookController.getScene. A touch coordinate of -1 means no touch
 * point, and the second pair stays -1 unless the gesture moved. Widgets are listed with the window
 * first, then the touched widget.
 */
package com.raldavio.runtime.eventdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen at the moment of a user action: its size, the keyboard, the touch and the widgets
 * drawn as plain boxes.
 */
public class UIScene {
    public int deviceWidth;
    public int deviceHeight;
    public int imeHeight;
    public boolean isWatch;
    public boolean pressedBackKey;
    public boolean pressedKey;
    public int touchX = -1;
    public int touchY = -1;
    public int touchX2 = -1;
    public int touchY2 = -1;
    public List<UISceneWidget> widgets = new ArrayList<UISceneWidget>();
}

/*
 * Plain box with text, built by HookController.getWidget. fill is set for the touched widget, and
 * textAlignTop for the window.
 */
package com.raldavio.runtime.eventdata;

/**
 * One box of a UIScene, in screen pixels, with its anonymized text.
 */
public class UISceneWidget {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean fill;
    public String text;
    public boolean textAlignTop;
}

package com.raldavio.runtime.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuView;

import com.raldavio.api.Api;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.RuntimeTestSupport;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.hooks.HookClosure;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.probes.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlobalWindowManagerTest.KeyboardShadow.class)
public class GlobalWindowManagerTest {
    /** The keyboard's height, which the platform gives apps only through a hidden call. */
    @Implements(InputMethodManager.class)
    public static class KeyboardShadow extends ShadowInputMethodManager {
        static int height;

        @Implementation
        public int getInputMethodWindowVisibleHeight() {
            return height;
        }
    }

    /** A menu entry view, as the app's menus draw them. */
    public static class MenuEntryView extends TextView implements MenuView.ItemView {
        private MenuItemImpl item;

        public MenuEntryView(Context context) {
            super(context);
        }

        @Override public void initialize(MenuItemImpl item, int type) { this.item = item; }
        @Override public MenuItemImpl getItemData() { return item; }
        @Override public void setTitle(CharSequence title) { setText(title); }
        @Override public void setCheckable(boolean checkable) { }
        @Override public void setChecked(boolean checked) { }
        @Override public void setShortcut(boolean show, char key) { }
        @Override public void setIcon(android.graphics.drawable.Drawable icon) { }
        @Override public boolean prefersCondensedTitle() { return false; }
        @Override public boolean showsIcon() { return false; }
    }

    public static class MainActivity extends Activity {
        Button button;
        ListView list;
        MenuEntryView menuEntry;
        EditText edit;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            button = new Button(this);
            button.setId(android.R.id.primary);
            button.setText("Go");
            button.setOnClickListener(v -> { });
            list = new ListView(this);
            list.setId(android.R.id.list);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Alpha", "Beta", "Gamma"}));
            menuEntry = new MenuEntryView(this);
            menuEntry.setId(android.R.id.home);
            menuEntry.setClickable(true);
            menuEntry.initialize((MenuItemImpl) new MenuBuilder(this).add(0, 7, 0, "Settings"), 0);
            edit = new EditText(this);
            edit.setId(android.R.id.edit);
            // The right third of the window stays empty, for taps and swipes on nothing.
            layout.addView(button, 200, 40);
            layout.addView(list, 200, 150);
            layout.addView(menuEntry, 200, 30);
            layout.addView(edit, 200, 40);
            setContentView(layout);
        }
    }

    private final List<String> log = new ArrayList<>();
    private final List<EventData> touchData = new ArrayList<>();

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        KeyboardShadow.height = 0;
        RuntimeTestSupport.start(null, RuntimeTestSupport.NO_SERVER);
    }

    private HookClosure record(final String name, final boolean touch) {
        return (event, args) -> {
            log.add(name + " " + Api.getIdentifier(args[0]));
            EventData data = new EventData();
            if (touch) touchData.add(data);
            return data;
        };
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** A point inside the view (or the given row of a list), in window coordinates. */
    private static float[] at(View view, int row) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int top = row < 0 ? view.getHeight() / 2 : ((ListView) view).getChildAt(row).getTop() + 5;
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + top};
    }

    private static void key(Activity activity, int keyCode) {
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void windowsGiveShownHiddenActivityAndLaunchHooks() {
        HookController.addHook(new Hook(new Event("shown")).setOnWindowShown(record("shown", false)));
        HookController.addHook(new Hook(new Event("hidden")).setOnWindowHidden(record("hidden", false)));
        HookController.addHook(new Hook(new Event("start")).setOnActivityStart(record("start", false)));
        HookController.addHook(new Hook(new Event("stop")).setOnActivityStop(record("stop", false)));
        HookController.addHook(new Hook(new Event("launch")).setOnLaunch(record("launch", false)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();

        // Instrumented code adds a dialog's view through RT.do_addView.
        LinearLayout dialog = new LinearLayout(activity);
        dialog.addView(new TextView(activity));
        RT.do_addView(activity.getWindowManager(), dialog, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION));
        assertEquals("MainActivity:dialog", String.valueOf(GlobalWindowManager.getCurrentWindow()));
        RT.do_removeView(activity.getWindowManager(), dialog);

        PopupWindow popup = new PopupWindow(activity);
        RT.onInitPopupWindow(popup, activity, null, 0, 0);
        popup.setContentView(new TextView(activity));
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle();
        popup.dismiss();

        TextView toast = new TextView(activity.getApplicationContext());
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        RT.do_addView(windowManager, toast, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST));
        RT.do_removeView(windowManager, toast);

        controller.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("launch onLaunch MainActivity", "start MainActivity", "shown MainActivity",
                "shown MainActivity:dialog", "hidden MainActivity:dialog",
                "shown MainActivity:popup", "hidden MainActivity:popup",
                "shown toast", "hidden toast",
                "stop MainActivity", "hidden MainActivity"), log);
    }

    @Test
    public void touchesFireTheirHooksWithAScene() {
        HookController.addHook(new Hook(new Event("touch")).setOnTouch(record("touch", true)));
        HookController.addHook(new Hook(new Event("click")).setOnClick(MainActivity.class, -1, record("click", true)));
        HookController.addHook(new Hook(new Event("long")).setOnLongPress(MainActivity.class, -1, record("long", true)));
        HookController.addHook(new Hook(new Event("item")).setOnItemClick(MainActivity.class, -1, record("item", true)));
        HookController.addHook(new Hook(new Event("itemLong")).setOnItemLongPress(MainActivity.class, -1, record("itemLong", true)));
        HookController.addHook(new Hook(new Event("menu")).setOnMenuItemSelected(MainActivity.class, 7, record("menu", true)));
        MainActivity activity = startActivity();
        View window = activity.getWindow().getDecorView();
        float right = window.getWidth() * 5 / 6f, top = window.getHeight() / 6f, bottom = window.getHeight() * 5 / 6f;

        tap(activity, right, window.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_DOWN, right, top);
        touch(activity, MotionEvent.ACTION_MOVE, right, window.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_UP, right, bottom);
        float[] button = at(activity.button, -1);
        tap(activity, button[0], button[1]);
        touch(activity, MotionEvent.ACTION_DOWN, button[0], button[1]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(activity, MotionEvent.ACTION_UP, button[0], button[1]);
        float[] row = at(activity.list, 1);
        tap(activity, row[0], row[1]);
        row = at(activity.list, 2);
        touch(activity, MotionEvent.ACTION_DOWN, row[0], row[1]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(activity, MotionEvent.ACTION_UP, row[0], row[1]);
        float[] menu = at(activity.menuEntry, -1);
        tap(activity, menu[0], menu[1]);

        assertEquals(Arrays.asList("touch onTap center|right in MainActivity",
                "touch onSwipe top|right_down in MainActivity",
                "touch onClick primary in MainActivity", "click onClick primary in MainActivity",
                "touch onLongPress primary in MainActivity", "long onLongPress primary in MainActivity",
                "touch onItemClick list:1 in MainActivity", "item onItemClick list:1 in MainActivity",
                "touch onItemLongPress list:2 in MainActivity", "itemLong onItemLongPress list:2 in MainActivity",
                "touch onMenuItemSelected home in MainActivity", "menu onMenuItemSelected home in MainActivity"), log);
        for (EventData data : touchData) {
            assertNotNull(data.uiScene);
        }
    }

    @Test
    public void keysAndTheSoftKeyboardFireInputHooks() {
        HookController.addHook(new Hook(new Event("input")).setOnInput(record("input", false)));
        MainActivity activity = startActivity();
        activity.edit.requestFocus();

        key(activity, KeyEvent.KEYCODE_A);
        key(activity, KeyEvent.KEYCODE_B);
        key(activity, KeyEvent.KEYCODE_C);
        assertEquals("abc", activity.edit.getText().toString());
        // A touch ends the run; the soft keyboard then commits text through the input connection.
        tap(activity, activity.getWindow().getDecorView().getWidth() - 1, 1);
        activity.edit.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        activity.edit.onCreateInputConnection(new EditorInfo()).commitText(" you", 1);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("input onInput in MainActivity", "input onInput in MainActivity", "input onBack in MainActivity"), log);

        KeyboardShadow.height = 300;
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(300, WindowUserInteractionIntercept.IMEHeight);
        KeyboardShadow.height = 0;
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void launchesOnlyIntoTheForegroundAndPopupsKeepTheAppsInterceptor() {
        HookController.addHook(new Hook(new Event("launch")).setOnLaunch(record("launch", false)));
        HookController.addHook(new Hook(new Event("touch")).setOnTouch(record("touch", false)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        second.pause().stop();
        controller.pause().stop();
        assertEquals(null, GlobalWindowManager.getCurrentWindow());
        controller.restart().resume();
        idle();
        MainActivity activity = controller.get();

        // Ours is given again on a second showing, for the new view: a long press there is one.
        PopupWindow popup = new PopupWindow(activity);
        RT.onInitPopupWindow(popup, activity, null, 0, 0);
        popup.setContentView(new TextView(activity));
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popup.dismiss();
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle();
        View popupView = popup.getContentView().getRootView();
        popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        popup.dismiss();

        // An interceptor the app set stays in force.
        final List<MotionEvent> appTouches = new ArrayList<>();
        popup.setTouchInterceptor((v, event) -> appTouches.add(event) && false);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle();
        popupView = popup.getContentView().getRootView();
        popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(2, appTouches.size());
        assertEquals("MainActivity:popup", String.valueOf(GlobalWindowManager.getCurrentWindow()));
        popup.dismiss();

        // A window with no activity is an overlay; touches in an added view reach its window.
        TextView overlay = new TextView(activity.getApplicationContext());
        RT.do_addView(activity.getSystemService(WindowManager.class), overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        idle();
        overlay.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        overlay.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Arrays.asList("launch onLaunch MainActivity", "launch onLaunch MainActivity",
                "touch onLongTap top|left in MainActivity:popup", "touch onTap top|left in overlay_window"), log);
    }
}

/*
 * Tests GlobalWindowManager and RT's window, activity and input hooks. It covers activity, dialog,
 * popup, toast, overlay and keyboard windows, touches sorted into taps, swipes, clicks and long
 * presses, and key and committed-text input. Each test adds hooks straight to HookController.
 * Their closures from record() log "event identifier [keyboard flag]" lines in order and keep
 * every EventData in sent for checks. setUp resets the runtime and the keyboard height and starts
 * with no probes class, so only the test's own hooks exist. Touches go through the window
 * callback, and the main looper's clock is advanced between down and up, so the hold time decides
 * between a tap and a long press.
 */
package com.raldavio.runtime.integrations;

import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_TOAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import java.util.function.Predicate;

/**
 * Config swaps in KeyboardShadow so tests can set the height the runtime reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlobalWindowManagerTest.KeyboardShadow.class)
public class GlobalWindowManagerTest {
    /** The keyboard's height, which the platform gives apps only through a hidden call. */
    @Implements(InputMethodManager.class)
    public static class KeyboardShadow extends ShadowInputMethodManager {
        /**
         * Static, so it outlives a test; setUp sets it back to 0.
         */
        static int height;

        @Implementation
        public int getInputMethodWindowVisibleHeight() {
            return height;
        }
    }

    /** A menu entry view, as the app's menus draw them. */
    public static class MenuEntryView extends TextView implements MenuView.ItemView {
        /**
         * initialize stores the item and getItemData returns it; the menu hook registered for id 7
         * matches this entry.
         */
        private MenuItemImpl item;

        public MenuEntryView(Context context) {
            super(context);
        }

        @Override public void initialize(MenuItemImpl item, int type) { this.item = item; }
        @Override public MenuItemImpl getItemData() { return item; }
        @Override public void setTitle(CharSequence title) { setText(title); }
        /**
         * The remaining MenuView.ItemView calls are no-ops; the test needs only the title and
         * item.
         */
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
            // Platform ids give the identifiers in the log: primary, list, home and edit.
            button.setId(android.R.id.primary);
            // An empty click listener makes the button clickable; the long-click listener returns
            // true to consume long presses.
            button.setOnClickListener(v -> { });
            button.setOnLongClickListener(v -> true);
            list = new ListView(this);
            list.setId(android.R.id.list);
            list.setOnItemLongClickListener((parent, view, position, id) -> true);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Alpha", "Beta", "Gamma"}));
            menuEntry = new MenuEntryView(this);
            menuEntry.setId(android.R.id.home);
            menuEntry.setClickable(true);
            // Item id 7 with title "Settings", the id the menu hook is registered for.
            menuEntry.initialize((MenuItemImpl) new MenuBuilder(this).add(0, 7, 0, "Settings"), 0);
            edit = new EditText(this);
            edit.setId(android.R.id.edit);
            // The right third of the window stays empty, for taps and swipes on nothing.
            layout.addView(button, 200, 40);
            // Heights are 40, 150, 30 and 40 px, all 200 px wide.
            layout.addView(list, 200, 150);
            layout.addView(menuEntry, 200, 30);
            layout.addView(edit, 200, 40);
            setContentView(layout);
        }
    }

    /**
     * Hook lines in firing order; sent keeps each EventData returned, for uiScene checks.
     */
    private final List<String> log = new ArrayList<>();
    private final List<EventData> sent = new ArrayList<>();

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        KeyboardShadow.height = 0;
        // A null probes class means no declared hooks; tests add theirs through hook().
        RuntimeTestSupport.start(null, RuntimeTestSupport.NO_SERVER);
    }

    private static Hook hook(String event) {
        // Added to HookController directly, so a hook added mid-test, as in the keyboard check,
        // takes effect at once.
        Hook hook = new Hook(new Event(event));
        HookController.addHook(hook);
        return hook;
    }

    /** Logs the hook's event with the identifier of what fired it (and a keyboard flag if given). */
    private HookClosure record() {
        return (event, args) -> {
            // A Boolean second argument, the keyboard flag that window hooks pass, is appended;
            // other second arguments are ignored.
            log.add(event.getName() + " " + Api.getIdentifier(args[0]) + (args.length > 1 && args[1] instanceof Boolean ? " " + args[1] : ""));
            EventData data = new EventData();
            sent.add(data);
            return data;
        };
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startActivity() {
        // setup() runs create, start and resume; idling runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** A touch down and up at (x, y), held for holdMillis, through the window's own dispatch. */
    private static void press(Predicate<MotionEvent> window, float x, float y, long holdMillis) {
        // Down and up both carry time 0. idleFor advances the looper clock and runs callbacks due
        // by then, so a 1000 ms hold lets a posted long-press check fire and a 0 ms hold does not.
        window.test(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        window.test(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void press(Activity activity, View view, int row, long holdMillis) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A negative row means the view's centre; otherwise the point is 5 px below the top of
        // that list row, with x at the view's horizontal centre.
        int y = row < 0 ? view.getHeight() / 2 : ((ListView) view).getChildAt(row).getTop() + 5;
        press(activity.getWindow().getCallback()::dispatchTouchEvent, location[0] + view.getWidth() / 2f, location[1] + y, holdMillis);
    }

    private static void key(Activity activity, int keyCode) {
        // Down and up both go through the window callback, as real key input would.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static PopupWindow showPopup(Activity activity, PopupWindow popup) {
        // A null popup is built here and reported through RT.onInitPopupWindow; otherwise the
        // existing popup is shown again.
        if (popup == null) {
            popup = new PopupWindow(activity);
            // Instrumented code calls this as the popup is built.
            RT.onInitPopupWindow(popup, activity, null, 0, 0);
            popup.setContentView(new TextView(activity));
        }
        // Idling lets the showing's posted work reach the runtime before the caller continues.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle();
        return popup;
    }

    @Test
    public void windowsGiveShownHiddenActivityAndLaunchHooks() {
        hook("shown").setOnWindowShown(record());
        hook("hidden").setOnWindowHidden(record());
        hook("start").setOnActivityStart(record());
        hook("stop").setOnActivityStop(record());
        hook("launch").setOnLaunch(record());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();

        // Instrumented code adds a dialog's, a toast's or an overlay's view through RT.do_addView.
        LinearLayout dialog = new LinearLayout(activity);
        dialog.addView(new TextView(activity));
        // The dialog is named after its activity, "MainActivity:dialog", and becomes the current
        // window.
        RT.do_addView(activity.getWindowManager(), dialog, new LayoutParams(TYPE_APPLICATION));
        assertEquals("MainActivity:dialog", String.valueOf(GlobalWindowManager.getCurrentWindow()));
        RT.do_removeView(activity.getWindowManager(), dialog);
        showPopup(activity, null).dismiss();
        TextView toast = new TextView(activity.getApplicationContext());
        WindowManager windowManager = activity.getApplicationContext().getSystemService(WindowManager.class);
        // Views added through the application context's WindowManager count as a toast window,
        // with no activity part.
        RT.do_addView(windowManager, toast, new LayoutParams(TYPE_TOAST));
        RT.do_removeView(windowManager, toast);
        // A dialog still shown when its activity is destroyed goes with it.
        RT.do_addView(activity.getWindowManager(), new TextView(activity), new LayoutParams(TYPE_APPLICATION));
        // The dialog added just above is never removed; destroy hides it after the activity's own
        // hidden line, the last line expected.
        controller.pause().stop().destroy();
        idle();
        assertNull(GlobalWindowManager.getCurrentWindow());

        assertEquals(Arrays.asList("launch onLaunch MainActivity", "start MainActivity", "shown MainActivity false",
                "shown MainActivity:dialog false", "hidden MainActivity:dialog false",
                "shown MainActivity:popup false", "hidden MainActivity:popup false",
                "shown toast false", "hidden toast false", "shown MainActivity:dialog false",
                "stop MainActivity", "hidden MainActivity false", "hidden MainActivity:dialog false"), log);
    }

    @Test
    public void touchesFireTheirHooksWithAScene() {
        hook("touch").setOnTouch(record());
        hook("click").setOnClick(MainActivity.class, -1, record());
        hook("long").setOnLongPress(MainActivity.class, -1, record());
        hook("item").setOnItemClick(MainActivity.class, -1, record());
        hook("itemLong").setOnItemLongPress(MainActivity.class, -1, record());
        hook("menu").setOnMenuItemSelected(MainActivity.class, 7, record());
        MainActivity activity = startActivity();
        View window = activity.getWindow().getDecorView();
        Predicate<MotionEvent> dispatch = activity.getWindow().getCallback()::dispatchTouchEvent;
        // Five sixths of the width lies in the empty right third.
        float right = window.getWidth() * 5 / 6f;

        press(dispatch, right, window.getHeight() / 2f, 0);
        // Down at one sixth and up at five sixths of the height, with no time passing, is logged
        // as a swipe "top|right_down".
        dispatch.test(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, window.getHeight() / 6f, 0));
        dispatch.test(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, window.getHeight() * 5 / 6f, 0));
        // Every touch on a view gives the generic touch line first and then the specific hook's
        // line.
        press(activity, activity.button, -1, 0);
        press(activity, activity.button, -1, 1000);
        press(activity, activity.list, 1, 0);
        press(activity, activity.list, 2, 1000);
        press(activity, activity.menuEntry, -1, 0);
        // A view that takes long presses and no clicks.
        activity.menuEntry.setClickable(false);
        activity.menuEntry.setLongClickable(true);
        // Now only long-clickable, the menu entry reports a long press instead of a menu
        // selection.
        press(activity, activity.menuEntry, -1, 1000);

        assertEquals(Arrays.asList("touch onTap center|right in MainActivity",
                "touch onSwipe top|right_down in MainActivity",
                "touch onClick primary in MainActivity", "click onClick primary in MainActivity",
                "touch onLongPress primary in MainActivity", "long onLongPress primary in MainActivity",
                "touch onItemClick list:1 in MainActivity", "item onItemClick list:1 in MainActivity",
                "touch onItemLongPress list:2 in MainActivity", "itemLong onItemLongPress list:2 in MainActivity",
                "touch onMenuItemSelected home in MainActivity", "menu onMenuItemSelected home in MainActivity",
                "touch onLongPress home in MainActivity", "long onLongPress home in MainActivity"), log);
        // Every sent EventData, including the generic touch ones, must carry a UI scene.
        for (EventData data : sent) {
            assertNotNull(data.uiScene);
        }
    }

    @Test
    public void keysAndTheSoftKeyboardFireInputHooks() {
        hook("input").setOnInput(record());
        MainActivity activity = startActivity();
        activity.edit.requestFocus();

        // The three keys form one run, logged as a single onInput when the touch below ends it.
        key(activity, KeyEvent.KEYCODE_A);
        key(activity, KeyEvent.KEYCODE_B);
        key(activity, KeyEvent.KEYCODE_C);
        // A touch ends the run; the soft keyboard then commits text through the input connection.
        press(activity.getWindow().getCallback()::dispatchTouchEvent, 1, 1, 0);
        // The two commits form a second run, ended by the back key, which is then logged as
        // onBack.
        activity.edit.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        activity.edit.onCreateInputConnection(new EditorInfo()).commitText(" you", 1);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("input onInput in MainActivity", "input onInput in MainActivity", "input onBack in MainActivity"), log);
        // Index 1 is the second onInput, from the committed text.
        assertNotNull(sent.get(1).uiScene);

        // The keyboard is a window over the current one: window hooks get {window, true}, once.
        log.clear();
        hook("shown").setOnWindowShown(record());
        hook("hidden").setOnWindowHidden(record());
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // A height of 300 reported on two layouts gives one shown line; going back to 0 gives one
        // hidden line.
        KeyboardShadow.height = 300;
        observer.dispatchOnGlobalLayout();
        observer.dispatchOnGlobalLayout();
        KeyboardShadow.height = 0;
        observer.dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("shown MainActivity true", "hidden MainActivity true"), log);
    }

    @Test
    public void launchesOnlyIntoTheForegroundAndPopupsKeepTheAppsInterceptor() {
        hook("launch").setOnLaunch(record());
        hook("touch").setOnTouch(record());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        controller.pause().stop();
        // With both activities stopped, no window is current.
        assertNull(GlobalWindowManager.getCurrentWindow());
        controller.restart().resume();
        idle();
        MainActivity activity = controller.get();

        // A popup's view is new at each showing, and so is its window: a long press there is one.
        PopupWindow popup = showPopup(activity, null);
        popup.dismiss();
        showPopup(activity, popup);
        // The reshown popup's root view gets a 1000 ms press at (1, 1), logged as onLongTap
        // "top|left" in the popup window.
        press(popup.getContentView().getRootView()::dispatchTouchEvent, 1, 1, 1000);
        popup.dismiss();
        // An interceptor that the app set stays in force.
        List<MotionEvent> appTouches = new ArrayList<>();
        // The interceptor records the event and returns false, leaving the event unconsumed. Both
        // down and up must reach it, so there are 2 calls.
        popup.setTouchInterceptor((v, event) -> !appTouches.add(event));
        showPopup(activity, popup);
        press(popup.getContentView().getRootView()::dispatchTouchEvent, 1, 1, 0);
        assertEquals(2, appTouches.size());
        // While the popup shows, it stays the current window.
        assertEquals("MainActivity:popup", String.valueOf(GlobalWindowManager.getCurrentWindow()));
        popup.dismiss();

        // A window with no activity is an overlay; touches in an added view reach its window.
        TextView overlay = new TextView(activity.getApplicationContext());
        // With only an application context there is no activity, so the window is logged as
        // "overlay_window".
        RT.do_addView(activity.getSystemService(WindowManager.class), overlay, new LayoutParams(TYPE_APPLICATION_OVERLAY));
        idle();
        // A 0 ms press at (1, 1) on the overlay's root is logged as a tap "top|left".
        press(overlay.getRootView()::dispatchTouchEvent, 1, 1, 0);
        assertEquals(Arrays.asList("launch onLaunch MainActivity", "launch onLaunch MainActivity",
                "touch onLongTap top|left in MainActivity:popup", "touch onTap top|left in overlay_window"), log);
    }
}

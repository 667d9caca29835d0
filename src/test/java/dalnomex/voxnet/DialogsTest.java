/*
 * Exercises the dialogs and menus of MainActivity: sound, timer, group and popup dialogs, what's
 * new, the options menu and back-key handling. Each is driven by a menu click, a view click or
 * reflection into static fields. Shown dialogs are found through ShadowDialog, and every action is
 * confirmed in the master's received lines.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import com.android.internal.view.menu.MenuBuilder;
import android.widget.ListView;
import android.widget.SeekBar;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DialogsTest extends AppTestBase {

    /**
     * Every dialog list checked here uses the voxnet_list_view id.
     */
    private static ListView list(Dialog dialog) {
        return dialog.findViewById(R.id.voxnet_list_view);
    }

    /** The options menu as the framework builds it before showing it. */
    private Menu preparedMenu() {
        // Building and preparing a MenuBuilder directly lets the test read item visibility after
        // onPrepareOptionsMenu without showing any menu.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void soundTimerAndGroupDialogsShowTheirWindowsAndSend() throws Exception {
        startApp("Anna - Kitchen");
        shadowOf(activity).clickMenuItem(R.id.menu_action_sound);
        Dialog sound = ShadowDialog.getLatestDialog();
        assertTrue(sound.isShowing());
        assertEquals(List.of("Kitchen", "Volume", "Bass", "Treble"), captions(list(sound)));
        sound.dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_action_timer);
        ListView timers = list(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Alarm 1", "Alarm 2"), captions(timers));
        // The second day toggle on the first alarm sends timer:1:day:2, so both the alarm number
        // and the day number count from 1 here.
        timers.getAdapter().getView(0, null, timers).findViewById(R.id.toggle_button_2).performClick();
        sent("timer:1:day:2");
        ShadowDialog.getLatestDialog().dismiss();

        Menu menu = preparedMenu();
        assertTrue("group entry after the first window 7 list", menu.findItem(R.id.menu_action_group).isVisible());
        // A long click on the now-playing view opens the group dialog.
        view(R.id.now_playing).performLongClick();
        Dialog group = ShadowDialog.getLatestDialog();
        assertTrue(group.isShowing());
        assertEquals(List.of("Kitchen", "Living room", "Office"), captions(list(group)));
        SeekBar rocker = group.findViewById(R.id.volumeView).findViewById(R.id.item_position);
        // With progress set to 190, starting a touch makes the group rocker send a plus step
        // rather than a level.
        rocker.setProgress(190);
        shadowOf(rocker).getOnSeekBarChangeListener().onStartTrackingTouch(rocker);
        idle();
        sent("menu:group:volume:plus");
        shadowOf(rocker).getOnSeekBarChangeListener().onStopTrackingTouch(rocker);
    }

    @Test
    public void popupCodesOpenCloseAndShowBrieflyAndPopupActionsShowAndHide() throws Exception {
        startApp("Anna - Kitchen");
        // The popup dialog already exists in a static field of MainActivity before any popup is
        // opened.
        Dialog popup = ReflectionHelpers.getStaticField(MainActivity.class, "popupDialog");
        assertFalse("publish popup 0 leaves it closed", popup.isShowing());
        AbsListView grid = view(R.id.grid_view);
        tap(grid, "Open popup", false);
        idleUntil(popup::isShowing);
        // Row 3 of the popup has a button whose click closes the popup.
        list(popup).getAdapter().getView(3, null, list(popup)).findViewById(R.id.item_button).performClick();
        idleUntil(() -> !popup.isShowing());
        tap(grid, "Brief popup", false);
        idleUntil(popup::isShowing);
        // The brief popup closes by itself within 2 s of looper time.
        idleFor(2000);
        assertFalse(popup.isShowing());
        tap(grid, "Popup opened by the app", false);
        idleFor(300);
        assertTrue(popup.isShowing());
        // Tapping the Hide row closes the popup at once, without any idle.
        tap(list(popup), "Hide", false);
        assertFalse(popup.isShowing());
    }

    @Test
    public void optionsMenuSendsHomeAndPowerOffShowsSystemSettingsOnlyWhenInstalledAndExits() throws Exception {
        startApp("Anna - Kitchen");
        Menu menu = preparedMenu();
        assertFalse(menu.findItem(R.id.menu_action_system_settings).isVisible());
        ComponentName settings = new ComponentName("com.dalnomex.systemsettings", "com.dalnomex.systemsettings.Main");
        install(settings);
        // The menu is prepared again after install, because visibility is decided in
        // onPrepareOptionsMenu.
        menu = preparedMenu();
        assertTrue(menu.findItem(R.id.menu_action_system_settings).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_action_home);
        shadowOf(activity).clickMenuItem(R.id.menu_action_power_off_user);
        shadowOf(activity).clickMenuItem(R.id.menu_action_power_off_room);
        shadowOf(activity).clickMenuItem(R.id.menu_action_power_off_system);
        // Each power-off level sends its own line, and home sends menu:home.
        for (String action : List.of("menu:home", "menu:off:user", "menu:off:room", "menu:off:system")) sent(action);
        shadowOf(activity).clickMenuItem(R.id.menu_action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenLeavesNowPlayingThenSendsBackAndLongPressGoesHome() throws Exception {
        startApp("Anna - Kitchen");
        DrawerLayout drawerLayout = view(R.id.drawer_layout);
        View nav = view(R.id.navigation_drawer);
        drawerLayout.openDrawer(nav, false);
        // While the drawer is open, the prepared options menu has no items.
        assertEquals("no main menu while the drawer is open", 0, preparedMenu().size());
        activity.onBackPressed();
        // The drawer closes with an animation, and Robolectric draws no frames, so each step
        // advances 25 ms and calls computeScroll by hand; the loop stops after 40 steps.
        for (int i = 0; i < 40 && drawerLayout.isDrawerOpen(nav); i++) {
            idleFor(25);
            drawerLayout.computeScroll(); // what each drawn frame does while the drawer slides
        }
        assertFalse(drawerLayout.isDrawerOpen(nav));
        view(R.id.now_playing).performClick();
        idle();
        // The first back press from now playing only returns to the browser and sends nothing.
        activity.onBackPressed();
        idle();
        assertTrue(view(R.id.grid_view).isShown());
        settle();
        assertEquals(0, count("menu:back"));
        // With the browser shown, the next back press sends menu:back.
        activity.onBackPressed();
        sent("menu:back");
        view(R.id.now_playing).performClick();
        idle();
        // onKeyLongPress returns true when it consumes the long press on back, which also shows
        // the browser and sends menu:home.
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertTrue(view(R.id.grid_view).isShown());
        sent("menu:home");
    }

    @Test
    public void whatsNewShowsOnceForEachVersionCode() throws Exception {
        startApp("Anna - Kitchen");
        // What's new appears within a second of start.
        idleFor(1000);
        AlertDialog whatsNew = latestAlert();
        assertEquals("What's new", shadowOf(whatsNew).getTitle());
        assertTrue(whatsNew.isShowing());
        whatsNew.dismiss();
        controller.pause().stop().destroy();
        startApp("Anna - Kitchen");
        idleFor(1000);
        // After a restart the latest alert is still the same object, so no new dialog was shown
        // for the same version code.
        assertSame("no second what's-new for the same versionCode", whatsNew, latestAlert());
    }
}

/*
 * Checks the navigation drawer and the action-bar tabs. Drawer taps send user and room selections,
 * which then set the title and the saved room. The setup dialog's radio group switches users into
 * tabs, where only a tab picked by the user sends a line.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;

import android.app.ActionBar;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawerAndTabsTest extends AppTestBase {

    @Test
    public void drawerTapSendsActionSelectionMakesTitleAndIsSaved() throws Exception {
        startApp("Anna - Kitchen");
        // Each drawer tap sends the row's id with its prefix, and the title follows afterwards, so
        // the test idles until it matches.
        tap(drawer(), "Ben", false);
        sent("menu:user:#U2:Ben");
        tap(drawer(), "Office", false);
        sent("menu:room:#R3:Office");
        idleUntil(() -> "Ben - Office".equals(String.valueOf(activity.getActionBar().getTitle())));
        assertEquals("#R3:Office", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("selected_room", ""));
    }

    @Test
    public void userTabsSendOnlyTheTabThatIsPicked() throws Exception {
        // After start, checking the users radio button in the static setup dialog switches the bar
        // into tab mode, with two tabs and the room alone as the title.
        startApp("Anna - Kitchen");
        ((RadioGroup) MainActivity.setupDialog.findViewById(R.id.radio_navigation_tabs))
                .check(R.id.radio_nav_tabs_show_users);
        ActionBar bar = activity.getActionBar();
        idleUntil(() -> bar.getTabCount() == 2 && "Kitchen".equals(String.valueOf(bar.getTitle())));
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Anna", bar.getSelectedTab().getText());
        // The tab that the code selects while building sends nothing, while selecting the second
        // tab sends that user.
        settle();
        assertEquals("tabs the code selects send nothing", 0, count("menu:user:#U1:Anna"));
        bar.getTabAt(1).select();
        sent("menu:user:#U2:Ben");
    }
}

/*
 * Tests the setup dialog with the app running against the test's master, while
 * VoxnetDiscover.doDiscover is replaced by a shadow. The shadow returns an empty result and counts
 * its calls. The tests check three things: hiding the user list removes it from the drawer and
 * sends a refresh; clearing cover art closes the dialog and refreshes again; and the manual IP
 * prompt's OK connects without discovery while Cancel switches manual IP off and lets discovery
 * run.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Discovery is replaced by a shadow that finds nothing, so that no broadcast leaves this machine. */
@Config(instrumentedPackages = "dalnomex.voxnet", shadows = SetupDialogTest.ShadowVoxnetDiscover.class)
public class SetupDialogTest extends AppTestBase {

    @Implements(VoxnetDiscover.class)
    public static class ShadowVoxnetDiscover {
        /**
         * Counts doDiscover calls so that tests can check whether discovery ran at all; it is
         * never reset here.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @Implementation
        protected String doDiscover(int port) {
            calls.incrementAndGet();
            return "";
        }
    }

    @Test
    public void setupShowsListSectionsAndClearingCoverArtRefreshes() throws Exception {
        startApp("Anna - Kitchen");
        SetupDialog setup = MainActivity.setupDialog;
        shadowOf(activity).clickMenuItem(R.id.menu_action_setup);
        assertTrue(setup.isShowing());
        ((CheckBox) setup.findViewById(R.id.check_box_user)).performClick();
        assertEquals(List.of("Room", "Kitchen", "Living room", "Office"), captions(drawer()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("show_user_list", true));
        // The toggle is expected to cause a second menu:refresh after the one sent at start.
        idleUntil(() -> count("menu:refresh") == 2);
        // The button is expected to close the dialog and send a third refresh.
        setup.findViewById(R.id.clear_coverart_button).performClick();
        assertFalse(setup.isShowing());
        idleUntil(() -> count("menu:refresh") == 3);
    }

    @Test
    public void manualIpPromptOkConnectsThereAndCancelGoesBackToDiscovery() throws Exception {
        startApp("Anna - Kitchen");
        SetupDialog setup = MainActivity.setupDialog;
        // Switching manual IP on opens a prompt for the address; latestAlert picks it up.
        setup.enableManualIP(true);
        AlertDialog prompt = latestAlert();
        ((EditText) prompt.findViewById(R.id.edit_ip_address)).setText("127.0.0.1");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK is expected to connect a second time, to the typed address, without any doDiscover
        // call.
        idleUntil(() -> master.connections() == 2);
        assertEquals(0, ShadowVoxnetDiscover.calls.get());

        setup.enableManualIP(true);
        // Cancel is expected to undo the switch: it unchecks the switch, hides the address field,
        // empties the stored IP, stores false under use_manual_ip, and lets discovery start.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((Switch) setup.findViewById(R.id.check_box_ip)).isChecked());
        assertEquals(View.GONE, setup.findViewById(R.id.text_ip).getVisibility());
        assertEquals("", setup.getManualIp());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("use_manual_ip", true));
        idleUntil(() -> ShadowVoxnetDiscover.calls.get() > 0);
    }
}

/*
 * Tests app start against the test's master: the first lines sent, the drawer contents, the bottom
 * bar and the browser grid. It also covers the connecting dialog: its Cancel button stops the task
 * and leaves the app open, while cancelling the dialog closes the app.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void startsConnectsAndFillsDrawerBottomBarAndBrowser() throws Exception {
        startApp("Anna - Kitchen");
        // The app is expected to send echo_alive and then menu:refresh to the master.
        sent("echo_alive");
        sent("menu:refresh");
        assertEquals(java.util.List.of("User", "Anna", "Ben", "Room", "Kitchen", "Living room", "Office"),
                captions(drawer()));
        assertEquals(View.VISIBLE, view(R.id.volumeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.now_playing).getVisibility());
        AbsListView grid = view(R.id.grid_view);
        assertTrue(grid.isShown());
        assertTrue(captions(grid).contains("Music"));
        assertEquals("Home", text(view(R.id.text_path)));
    }

    @Test
    public void connectingDialogCancelStopsTaskAndBackClosesApp() throws Exception {
        startApp("Anna - Kitchen");
        // The connecting dialog is among the dialogs shown, but is expected to be hidden once
        // connected.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
        progress.show();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
        // If the task still ran, more lines would reach the master within the next 1.5 s.
        int lines = master.received().size();
        Thread.sleep(1500);
        assertEquals("no echo_alive after Cancel", lines, master.received().size());
        progress.show();
        // cancel(), as from the back key, is expected to finish the activity, unlike the Cancel
        // button.
        progress.cancel();
        idle();
        assertTrue(activity.isFinishing());
    }
}

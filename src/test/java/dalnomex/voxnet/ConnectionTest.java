/*
 * Checks how the app's VoxnetTask handles a link that fails, is refused, goes silent or closes,
 * using the master's connection count and received lines as evidence. Failures are forced either
 * by calling the task's callbacks directly or by stopping the master. idleFor advances the main
 * looper, so countdowns can run without real waiting.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import voxnet.VoxnetMaster;

public class ConnectionTest extends AppTestBase {

    /** The error after a failed discovery, through the task's own callback (no broadcast here). */
    @Test
    public void failedDiscoveryShowsErrorWithCountdownRetryEnterIpAndConnectButton() throws Exception {
        startApp("Anna - Kitchen");
        // The task the activity runs is a static field of MainActivity, read here by reflection.
        VoxnetTask task = ReflectionHelpers.getStaticField(MainActivity.class, "voxnetTask");
        task.onConnectionFailed();
        AlertDialog error = latestAlert();
        assertEquals("Connection error", shadowOf(error).getTitle());
        assertEquals(View.VISIBLE, view(R.id.btn_connect).getVisibility());
        // After 500 ms the button reads 60, and after 59 s more it reads 1. So the countdown ticks
        // once a second, and one more second closes the dialog and makes the second connection.
        idleFor(500);
        assertEquals("Try again (60)", text(error.getButton(DialogInterface.BUTTON_NEGATIVE)));
        idleFor(59_000);
        assertEquals("Try again (1)", text(error.getButton(DialogInterface.BUTTON_NEGATIVE)));
        idleFor(1000);
        assertFalse(error.isShowing());
        idleUntil(() -> master.connections() == 2);

        task.onConnectionFailed();
        // The positive button opens the manual IP prompt, which is filled from the ip_address
        // preference set in AppTestBase.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog prompt = latestAlert();
        assertEquals("127.0.0.1", text(prompt.findViewById(R.id.edit_ip_address)));
        prompt.dismiss();
        view(R.id.btn_connect).performClick();
        // Connecting by hand makes the third connection and hides the button again. A further
        // minute of looper time with no fourth connection shows that the countdown from the
        // failure was stopped.
        idleUntil(() -> master.connections() == 3 && view(R.id.btn_connect).getVisibility() == View.GONE);
        idleFor(60_000);
        settle();
        assertEquals("no retry after the user's choice", 3, master.connections());
    }

    @Test
    public void refusedConnectionIsTriedAgainOnceASecond() throws Exception {
        // With the master stopped, every connection attempt is refused. The overridden callback
        // counts the attempts, and at most 3 in 1.5 s shows that retries are paced at about one a
        // second.
        master.stop();
        AtomicInteger tries = new AtomicInteger();
        VoxnetTask task = new VoxnetTask(new VoxnetDiscover()) {
            @Override public void onConnectionChanged(boolean connected) { tries.incrementAndGet(); }
        };
        task.setManualIp("127.0.0.1");
        Thread.sleep(1500);
        task.cancel();
        idle();
        assertTrue(tries.get() + " tries in 1.5 s", tries.get() <= 3);
    }

    @Test
    public void keepAliveIsAnsweredEchoEverySecondPausedWithActivityAndReconnectAfterSilence() throws Exception {
        startApp("Anna - Kitchen");
        // A keep_alive for window 0 is answered with a keep_alive line, after which echo_alive
        // lines follow: at least two more within 2.6 s.
        master.send("{\"window\":\"0\",\"opcode\":\"keep_alive\"}");
        sent("keep_alive");
        int echoes = count("echo_alive");
        Thread.sleep(2600);
        assertTrue(count("echo_alive") >= echoes + 2);

        // While the activity is paused, the echo count does not grow for 1.5 s; after resume it
        // grows again.
        controller.pause();
        settle();
        int paused = count("echo_alive");
        Thread.sleep(1500);
        assertEquals(paused, count("echo_alive"));
        controller.resume();
        idleUntil(() -> count("echo_alive") > paused);

        master.stop(); // the old link is closed; a new stand-in takes the port
        long closed = System.nanoTime();
        // The new master counts its connections from zero, so 1 means the app reconnected to it.
        master = new VoxnetMaster("127.0.0.1");
        master.start();
        idleUntil(() -> master.connections() == 1);
        // A reconnect within 3 s of the close shows that the app acts on the closed socket itself.
        assertTrue("a closed link is left at once, not after 4 s of silence", System.nanoTime() - closed < 3_000_000_000L);
        sent("menu:refresh");
    }

    @Test
    public void savedUserAndRoomAreCutMatchedAndSentAgainAfterReconnect() throws Exception {
        // The user and room are saved before start, and the expected title differs from the saved
        // user text, so the title comes from the master's lists rather than from the stored
        // string.
        prefs().putString("selected_user", "#U2:Benjamin").putString("selected_room", "#R3:Office").commit();
        startApp("Ben - Office");
        sent("menu:user:#U2:Benjamin");
        sent("menu:room:#R3:Office");
        // A second connection sends the room again but not the user, and the saved user preference
        // stays as it was.
        view(R.id.btn_connect).performClick();
        idleUntil(() -> master.connections() == 2 && count("menu:room:#R3:Office") == 2);
        settle();
        assertEquals("a selected user is not sent again", 1, count("menu:user:#U2:Benjamin"));
        assertEquals("#U2:Benjamin", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("selected_user", ""));
    }
}

package dalnomex.voxnet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import voxnet.VoxnetMaster;

/** Starts the Voxnet stand-in on 127.0.0.1 and the phone app against it (manual IP set first). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected VoxnetMaster master;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startMaster() throws Exception {
        master = new VoxnetMaster("127.0.0.1");
        master.start();
        prefs().putBoolean("use_manual_ip", true).putString("ip_address", "127.0.0.1").commit();
    }

    @After
    public void stopAll() {
        if (controller != null) controller.pause().stop().destroy();
        master.stop();
    }

    protected static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Starts MainActivity and idles until the server's lists have made the given title. */
    protected MainActivity startApp(String title) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(() -> title.equals(String.valueOf(activity.getActionBar().getTitle())));
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper, so that server lines reach the screen, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fails unless the stand-in has received exactly this line. */
    protected void sent(String action) throws InterruptedException {
        assertTrue("not sent: " + action + " in " + master.received(), master.awaitReceived(action, 5000));
    }

    protected int count(String action) {
        return (int) master.received().stream().filter(action::equals).count();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The captions the adapter of a list or grid holds. */
    protected static List<String> captions(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((VoxnetMenu.Item) list.getAdapter().getItem(i)).caption);
        return out;
    }

    /** Taps the row whose caption is given, as the list's own click listener takes it. */
    protected static void tap(AbsListView list, String caption, boolean longTap) {
        int i = captions(list).indexOf(caption);
        assertTrue(caption + " not in " + captions(list), i >= 0);
        View row = list.getAdapter().getView(i, null, list);
        if (longTap) list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
        else list.performItemClick(row, i, i);
    }

    /** The drawer's list (the now-playing queue uses the same id). */
    protected ListView drawer() {
        return view(R.id.navigation_drawer).findViewById(R.id.drawer_list_view);
    }

    /** Makes the package manager know a launchable activity, as an installed app has. */
    protected void install(ComponentName component) {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    /** Gives the task's sender thread time, before a check that something was not sent. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    /** The newest alert dialog shown, leaving out the "connecting" progress dialog. */
    protected static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
                return (AlertDialog) shown.get(i);
        return null;
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}

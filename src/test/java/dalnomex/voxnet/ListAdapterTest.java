/*
 * Tests VoxnetListAdapter one row at a time without a server. The adapter gets a VoxnetTask whose
 * sendAction only records each action in a list. Each test binds a single item, works its widgets
 * and compares the recorded actions. Rows are set as the content view of a plain Activity, so
 * their clicks and listeners run as they do on screen.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {
    private final List<String> sent = new ArrayList<>();
    private Activity activity;
    private VoxnetListAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // sendAction is overridden so no line leaves the test; the last two constructor arguments
        // are passed as null and false.
        adapter = new VoxnetListAdapter(activity, new VoxnetTask(new VoxnetDiscover()) {
            @Override public void sendAction(String a) { sent.add(a); }
        }, null, false);
    }

    private static VoxnetMenu.Item item(int type, String action) {
        VoxnetMenu.Item it = new VoxnetMenu.Item();
        it.type = type;
        it.action = action;
        return it;
    }

    /** Binds the item as the only row and puts the row on screen. */
    private View show(VoxnetMenu.Item it) {
        adapter.changeDataSet(new ArrayList<>(List.of(it)));
        View v = adapter.getView(0, null, new FrameLayout(activity));
        // Setting the row as the content view attaches it to a window, and the idle runs any work
        // the binding posted.
        activity.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    @Test
    public void eventRowSendsDayModeVolumeAndTime() {
        VoxnetMenu.Item it = item(VoxnetMenu.Type.event, "ev:");
        // With days 1000001, toggle 1 is unchecked while toggles 6 and 7 are checked, so the
        // buttons do not match the string's character positions one to one.
        it.days = "1000001";
        it.mode = "on";
        it.time = "07:45";
        it.volume = 30;
        View v = show(it);
        ToggleButton first = v.findViewById(R.id.toggle_button_1), seventh = v.findViewById(R.id.toggle_button_7);
        assertFalse(first.isChecked());
        assertTrue(((ToggleButton) v.findViewById(R.id.toggle_button_6)).isChecked());
        assertTrue(seventh.isChecked());
        // Toggle 7 sends day:0 and toggle 1 sends day:1, the first two recorded actions.
        seventh.performClick();
        first.performClick();
        Switch mode = v.findViewById(R.id.switch_mode);
        assertTrue(mode.isChecked());
        // The switch starts checked for mode on, and clicking it sends mode:off.
        mode.performClick();
        SeekBar volume = v.findViewById(R.id.seekbar_volume);
        assertEquals(30, volume.getProgress());
        volume.setProgress(40);
        // The volume is sent when tracking stops, as volume:40.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The time text opens a dialog, and dismissing it sends the unchanged time, time:07:45.
        v.findViewById(R.id.text_view_time).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ev:day:0", "ev:day:1", "ev:mode:off", "ev:volume:40", "ev:time:07:45"), sent);
    }

    @Test
    public void editPasswordAndLoginEscapeBackslashesThenColons() {
        // Backslashes are doubled before colons are escaped; in the other order, the backslash
        // added before each colon would be doubled too. So the text a:b\c is sent as a\:b\\c.
        View edit = show(item(VoxnetMenu.Type.edit, "ed:"));
        ((EditText) edit.findViewById(R.id.edit_text)).setText("a:b\\c");
        edit.findViewById(R.id.edit_button).performClick();
        View password = show(item(VoxnetMenu.Type.password, "pw:"));
        EditText field = password.findViewById(R.id.edit_password);
        field.setText("typed before a refresh");
        // Rebinding the password row as its own convertView clears what was typed, so a refresh of
        // the list drops a typed password.
        adapter.getView(0, password, null);
        assertEquals("", field.getText().toString());
        field.setText("p:w\\");
        password.findViewById(R.id.password_button).performClick();
        VoxnetMenu.Item login = item(VoxnetMenu.Type.login, "lg:");
        login.username = "u:1";
        login.password = "x\\y";
        // Login escapes the user name and the password separately and joins them with a plain
        // colon.
        show(login).findViewById(R.id.password_button).performClick();
        assertEquals(List.of("ed:a\\:b\\\\c", "pw:p\\:w\\\\", "lg:u\\:1:x\\\\y"), sent);
    }

    @Test
    public void choiceSendsAPickedIndexButNotTheOneFromTheMenu() {
        VoxnetMenu.Item it = item(VoxnetMenu.Type.choice, "ch:");
        it.choice = "a;b;c";
        it.selected = 1;
        // The property makes the spinner report a selection only once, and clearing it in finally
        // leaves other tests with the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // else the shadow reports a pick twice
        try {
            Spinner spinner = show(it).findViewById(R.id.spinner_action);
            assertEquals(3, spinner.getCount());
            assertEquals("b", spinner.getSelectedItem());
            spinner.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Index 1, which came from the item, is shown but not sent; only the user's pick, index 2,
        // is recorded.
        assertEquals(List.of("ch:2"), sent);
    }
}

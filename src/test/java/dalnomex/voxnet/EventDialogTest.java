/*
 * Checks EventDialog's time text. Text in HH:MM form sets a 24-hour TimePicker, text that does not
 * parse gives 00:00, and getTimeString reads the picker back zero-padded.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TimePicker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDialogTest {
    @Test
    public void timeTextIsReadAsHHMMAndWrittenZeroPadded() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("07:45", new EventDialog("07:45", a).getTimeString());
        assertEquals("00:00", new EventDialog("ab:cd", a).getTimeString());
        EventDialog dialog = new EventDialog("23:59", a);
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        assertTrue(picker.is24HourView());
        assertEquals("23:59", dialog.getTimeString());
        // Hour 7 and minute 5 come back as 07:05, with each part padded to two digits.
        picker.setHour(7);
        picker.setMinute(5);
        assertEquals("07:05", dialog.getTimeString());
    }
}

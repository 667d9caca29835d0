/*
 * Shows a titleless 24-hour time picker dialog, pre-filled from text in "HH:MM" form, and returns
 * the chosen time as a zero-padded "HH:MM" string.
 */
package dalnomex.voxnet;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TimePicker;

public class EventDialog extends Dialog {
	/**
	 * Static, so every EventDialog shares one picker, and getTimeString reads the picker of the
	 * most recently constructed dialog.
	 */
	static TimePicker time_picker;
	
	public EventDialog(String edit_text, Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_dialog);
	    getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    
	    time_picker = ((TimePicker)findViewById(R.id.time_picker));
	    time_picker.setIs24HourView(true);
	    // Text shorter than five characters leaves the picker at its default; for "07:45", hour 7
	    // comes from characters 0-1 and minute 45 from characters 3-4, and the separator is
	    // skipped.
	    if (edit_text.length() >= 5) {
		    try {
		    	int time_h = Integer.parseInt(edit_text.substring(0, 2));
		    	int time_m = Integer.parseInt(edit_text.substring(3, 5));
		    	time_picker.setCurrentHour(time_h);
		    	time_picker.setCurrentMinute(time_m);
		    } catch (NumberFormatException e) {
		    	time_picker.setCurrentHour(0);
		    	time_picker.setCurrentMinute(0);
		    }	    	
	    }
	}

	public String getTimeString() {
 	    int time_h = time_picker.getCurrentHour();
 	    int time_m = time_picker.getCurrentMinute();
 	    // Both fields are padded to two digits, so hour 9 and minute 5 give "09:05".
 	    return String.format("%1$02d:%2$02d", time_h, time_m);
	}
	
}

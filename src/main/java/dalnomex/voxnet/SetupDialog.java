/*
 * Shows the app's settings and keeps them in the default SharedPreferences: the constructor
 * restores each control from its key, and the listeners save changes and call the empty public
 * hooks onSetupChanged or onDiscoveryModeChanged, which a subclass can override. Turning the
 * manual IP switch on opens a non-cancelable address prompt whose OK button saves the switch and
 * address; enableManualIP drives the same path from code. A button clears the shared image caches
 * and refreshes the VoxnetTask menu.
 */
package dalnomex.voxnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/***
 * A dialog to hold the setup of the app
 */
public class SetupDialog extends Dialog
{
	private final static String STATE_USE_MANUAL_IP  = "use_manual_ip";
	private final static String STATE_MANUAL_IP      = "ip_address";
	private final static String STATE_SHOW_ROOM_LIST = "show_room_list";
	private final static String STATE_SHOW_USER_LIST = "show_user_list";
	private final static String STATE_NAVIGATION_TABS = "navigation_tabs";

	/**
	 * Static, so each new SetupDialog replaces these references for every instance; the getters
	 * and listeners read whichever views were found last.
	 */
	private static TextView  textViewIp;
	private static Switch    switchIp;
	private static CheckBox checkBoxUser;
	private static CheckBox checkBoxRoom;
	private static RadioGroup radioNavigationTabs;

	/***
	 * Initializes the dialog
	 * @param context          The context to draw on
	 * @param voxnetTask       The task handler that processes all the communication.
	 *                         Its menu is refreshed when the cover art cache is cleared
	 */
	public SetupDialog(Context context, final VoxnetTask voxnetTask)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup_dialog);
		getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		checkBoxUser = (CheckBox) findViewById(R.id.check_box_user);
		// Defaults to true when nothing is stored; setChecked here does not fire the click
		// listener set below, so restoring writes nothing.
		checkBoxUser.setChecked(prefs.getBoolean(STATE_SHOW_USER_LIST, true));
		checkBoxUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				roomUserCheckboxClick();
			}
		});

		checkBoxRoom = (CheckBox) findViewById(R.id.check_box_room);
		checkBoxRoom.setChecked(prefs.getBoolean(STATE_SHOW_ROOM_LIST, true));
		checkBoxRoom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				roomUserCheckboxClick();
			}
		});

		radioNavigationTabs = (RadioGroup) findViewById(R.id.radio_navigation_tabs);
		// The saved value is a view id, defaulting to the show-none button; the group is checked
		// before its listener is attached, so restoring does not notify.
		radioNavigationTabs.check(prefs.getInt(STATE_NAVIGATION_TABS, R.id.radio_nav_tabs_show_none));
		radioNavigationTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				roomUserCheckboxClick();
			}
		});

		textViewIp = (TextView)findViewById(R.id.text_ip);
		textViewIp.setText(prefs.getString(STATE_MANUAL_IP, ""));

		switchIp = (Switch)findViewById(R.id.check_box_ip);
		switchIp.setChecked(prefs.getBoolean(STATE_USE_MANUAL_IP, false));
		switchIp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (b)
					textViewIp.setVisibility(View.VISIBLE);
				else
					textViewIp.setVisibility(View.GONE);
				manualIpSwitchChanged(b);
			}
		});

		// Needed because the switch was restored before its listener was attached, so the listener
		// did not run; e.g. a saved true shows the IP text right away without reopening the
		// prompt.
		textViewIp.setVisibility(switchIp.isChecked() ? View.VISIBLE : View.GONE);

		Button clear_coverArt = (Button)findViewById(R.id.clear_coverart_button);
		clear_coverArt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clears both the disk and memory caches of the shared loader, then asks the task
				// to refresh its menu and closes this dialog.
				ImageLoader.getInstance().clearDiskCache();
				ImageLoader.getInstance().clearMemoryCache();
				voxnetTask.refreshMenu();
				SetupDialog.this.dismiss();
			}
		});
	}

	//Some other settings have changed, notify the observer
	private void roomUserCheckboxClick()
	{
		// The hook runs before the writes, so it should read the controls rather than the
		// preferences; all three values are saved on every change, whichever control fired.
		onSetupChanged();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putBoolean(STATE_SHOW_USER_LIST, checkBoxUser.isChecked()).apply();
		prefs.edit().putBoolean(STATE_SHOW_ROOM_LIST, checkBoxRoom.isChecked()).apply();
		prefs.edit().putInt(STATE_NAVIGATION_TABS, radioNavigationTabs.getCheckedRadioButtonId()).apply();
	}

	//The manual IP switch button changed
	private void manualIpSwitchChanged(boolean b)
	{
		// While the prompt is open the switch stays on, but the stored switch state is unchanged
		// until OK is pressed.
		if (b)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			View promptView = layoutInflater.inflate(R.layout.dialog_ip_address, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			alertDialogBuilder.setView(promptView);

			final EditText editText = (EditText) promptView.findViewById(R.id.edit_ip_address);
			editText.setText(textViewIp.getText());
			editText.selectAll();

			// setup a dialog window
			alertDialogBuilder.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Context context = ((Dialog) dialog).getContext();

						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// The typed text is stored and passed to the hook exactly as entered, so
						// an empty entry gives an empty address.
						prefs.edit().putBoolean(STATE_USE_MANUAL_IP, switchIp.isChecked()).apply();
						String newIpString = editText.getText().toString();
						prefs.edit().putString(STATE_MANUAL_IP, newIpString).apply();
						textViewIp.setText(newIpString);
						onDiscoveryModeChanged(switchIp.isChecked(), newIpString);
					}
				})
				.setNegativeButton(getContext().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						dialog.cancel();
						// Unchecking fires the switch listener with false, which hides the IP text
						// and runs the else branch below, saving false and calling the hook with
						// an empty address.
						switchIp.setChecked(false);
					}
				});

			// create an alert dialog
			AlertDialog alertD = alertDialogBuilder.create();
			alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertD.show();
			// getButton is used only after show(), since the alert dialog creates its buttons when
			// it is shown.
			alertD.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
			alertD.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);

			alertD.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
			alertD.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
		} else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// Turning manual IP off stores the switch state but keeps the saved address, which is
			// offered again the next time the prompt opens.
			prefs.edit().putBoolean(STATE_USE_MANUAL_IP, switchIp.isChecked()).apply();
			onDiscoveryModeChanged(switchIp.isChecked(), "");
		}
	}

	//Sets the manual IP switch from code instead of a click
	public void enableManualIP(boolean b)
	{
		// setChecked fires the listener only when the state changes, so when it already matches b
		// the handler is called directly; e.g. enableManualIP(true) with the switch on still opens
		// the prompt.
		if (b != switchIp.isChecked())
			switchIp.setChecked(b);
		else
			manualIpSwitchChanged(b);
	}

	public boolean getShowRoom()
	{
		return checkBoxRoom.isChecked();
	}

	public boolean getShowUser()
	{
		return checkBoxUser.isChecked();
	}

	public int getNavTabsMode()
	{
		return radioNavigationTabs.getCheckedRadioButtonId();
	}

	public String getManualIp()
	{
		// Returns an empty string whenever the switch is off, even if an address is still shown or
		// saved.
		if (!switchIp.isChecked())
			return "";
		return textViewIp.getText().toString();
	}

	//Something in the dialog has changed, notify the package through the observer
	public void onSetupChanged()
	{

	}

	//The discovery mode or the manual IP address has changed
	public void onDiscoveryModeChanged(boolean useManualIp, String ipString)
	{

	}
}

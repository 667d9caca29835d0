/*
 * Runs the app's single screen as a remote control for a server reached through one VoxnetTask,
 * which is created here and shared with the drawer, the two content fragments, the dialogs and a
 * wear server. The task delivers lists and events per numbered window, and handlers registered
 * here turn them into the action bar title and tabs, the power and now-playing buttons, the volume
 * control and toasts. Clicks, menu items, tabs and hardware keys go back out as action strings
 * sent through the task. Connection state drives a progress dialog and, on failure, a retry dialog
 * with a countdown. The last chosen user and room are kept in default shared preferences and
 * replayed once per connection when matching items reappear.
 */
package dalnomex.voxnet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dalnomex.voxnet.VoxnetMenu.Item;

public class MainActivity extends Activity implements ActionBar.TabListener {

    /**
     * Chooses grid or list layout for the browser; loaded from and saved under STATE_SHOW_AS_GRID,
     * and changed only by the two view menu items.
     */
    public static boolean showAsGrid = true;

    /**
     * Views and dialogs are static and get reassigned on every onCreate, so the window handlers
     * always reach the instances of the latest activity.
     */
    private static SquareImageView nowPlayingButton;
    private static SquareImageView powerButton;
    private static Button connectButton;

    private static VoxnetDialog soundDialog;
    private static VoxnetDialog timerDialog;
    private static VoxnetDialog popupDialog;
    private static GroupDialog groupDialog;
    /**
     * One image cache shared by the drawer, both fragments, the dialogs and the power and artwork
     * buttons.
     */
    private static ImageChache imageLoader;

    /**
     * Public so other classes can reach the setup state; the navigation tab mode and the manual
     * address are read from it throughout this class.
     */
    public static SetupDialog setupDialog;

    /**
     * Shown while the connection is down; its Cancel button only stops the task, while cancelling
     * by back or touch ends the activity.
     */
    private static ProgressDialog progressDialog;
    /**
     * Last volume item seen in window "2"; null until one arrives, and the volume keys fall back
     * to default handling while it is null.
     */
    private static Item volumeItem;

    /**
     * Last path message shown; compared so a repeat of the same path shows no toast, and shown
     * again when returning to the browser.
     */
    private static String path = "";
    /**
     * One reused Toast, so a new message replaces the visible text instead of queueing behind the
     * previous one.
     */
    private static Toast toast;
    private static android.app.ActionBar actionBar;
    private static FragmentMainBrowser fragmentMainBrowser;
    private static FragmentNowPlaying fragmentNowPlaying;

    private FragmentLeftDrawer fragmentLeftDrawer;

    /**
     * Static so the connection callbacks, which are created before the field is assigned, can
     * still check it for null and cancel it.
     */
    private static VoxnetTask voxnetTask;

    /**
     * Current user and room captions, kept so the title can be rebuilt when only one of them
     * changes and used as the prefix of power and volume toasts.
     */
    private String userName = null;
    private String roomName = null;

    /**
     * True once the stored user or room has been matched, or chosen by the user, for this
     * connection; reset on every connection change, failure or disconnect so the saved choice is
     * applied again after reconnecting.
     */
    private boolean defaultUserSelected = false;
    private boolean defaultRoomSelected = false;

    /**
     * Set while the code itself changes tabs or navigation mode, so the tab callbacks it triggers
     * do not send actions back to the server.
     */
    private boolean ignoreTabs = false;

    /**
     * Keys in the default shared preferences; the user and room keys hold the tail of the last
     * user or room action, starting at "#U" or "#R".
     */
    private static final String STATE_SELECTED_USER = "selected_user";
    private static final String STATE_SELECTED_ROOM = "selected_room";
    private static final String STATE_SHOW_AS_GRID = "show_as_grid";
    /**
     * Version code of the last run, used to show the what's-new dialog once after each upgrade.
     */
    private static final String VERSION_CODE = "version_code";

    /**
     * Changing the navigation mode can select a tab and call onTabSelected, so the change is
     * wrapped in ignoreTabs; nothing is done when the mode already matches.
     */
    private void setNavigationMode(int navigationMode) {
        if (actionBar.getNavigationMode() != navigationMode) {
            ignoreTabs = true;
            actionBar.setNavigationMode(navigationMode);
            ignoreTabs = false;
        }
    }

    /**
     * Stores both captions and builds the title from them according to the tab mode chosen in
     * setup, since whichever of user or room is shown as tabs is left out of the title.
     */
    private void setUserRoomName(String caption, String subcaption) {

        userName = caption;
        roomName = subcaption;

        // When both are null the fields are updated but the title is left as it was.
        if (userName != null || roomName != null) {
            switch (setupDialog.getNavTabsMode()) {
                case R.id.radio_nav_tabs_show_none:
                    setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.removeAllTabs();
                    // With no tabs both parts go in the title, for example "Living" and "Kitchen"
                    // give "Living - Kitchen".
                    caption = caption + " - " + subcaption;
                    break;
                case R.id.radio_nav_tabs_show_users:
                    setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
                    // Users appear as tabs, so only the room is shown; in the rooms case the title
                    // keeps the user caption unchanged.
                    caption = subcaption;
                    break;
                case R.id.radio_nav_tabs_show_rooms:
                    setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
                    break;
                default:
                    // Any other mode id clears the title.
                    caption = "";
                    break;
            }

            getActionBar().setTitle(caption);
        }
    }

    /**
     * Rebuilds all tabs from a window list; each tab carries its item as tag so onTabSelected can
     * send that item's action.
     */
    private void updateActionTabs(List<Item> list) {

        actionBar.removeAllTabs();

        for (Item item : list) {
            ActionBar.Tab t = actionBar.newTab();
            t.setText(item.caption);
            t.setTabListener(this);
            t.setTag(item);
            ignoreTabs = true;
            // The tab whose item state equals "1" is added as selected; ignoreTabs keeps that
            // selection from echoing the action back to the server.
            actionBar.addTab(t, item.state.equals("1"));
            ignoreTabs = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The progress feature must be requested before setContentView, otherwise the window
        // cannot show the busy indicator used by window "4".
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

        actionBar = getActionBar();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        imageLoader = new ImageChache(this);

        // Connection callbacks of the task; they touch progressDialog and connectButton, which are
        // assigned further down, so they rely on arriving after onCreate has finished.
        voxnetTask = new VoxnetTask(new VoxnetDiscover()) {

            @Override
            public void onConnectionChanged(boolean connected) {

                // On connect the default flags are cleared so the saved user and room are matched
                // again in the next lists from windows "0" and "1".
                if (connected) {
                    if (connectButton != null) connectButton.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    defaultUserSelected = false;
                    defaultRoomSelected = false;
                }
                else {
                    // The dialog buttons exist only once the dialog is shown, so styling has to
                    // follow show().
                    progressDialog.show();
                    progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                            setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                    progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                    if (connectButton != null) connectButton.setVisibility(View.VISIBLE);
                }
            }

            // Stops the task and offers two choices: try again with automatic discovery, or enter
            // an address; setupDialog.enableManualIP receives false or true accordingly.
            @Override
            public void onConnectionFailed() {

                if (voxnetTask != null) voxnetTask.cancel();
                if (connectButton != null) connectButton.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                defaultUserSelected = false;
                defaultRoomSelected = false;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                dialogBuilder.setTitle(R.string.connectionError);
                dialogBuilder.setMessage(R.string.connectionErrorMessage);
                dialogBuilder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setupDialog.enableManualIP(false);
                    }
                });

                dialogBuilder.setPositiveButton(R.string.enterIp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setupDialog.enableManualIP(true);
                    }
                });

                // The dialog is created before the timer so the timer can relabel and dismiss it.
                final AlertDialog alertDialog = dialogBuilder.create();

                // retries automatically after the countdown shown on the negative button
                final CountDownTimer countDownTimer = new CountDownTimer(60000, 100) {

                    // Runs about every 100 ms and shows the seconds left rounded up, for example
                    // 59950 ms gives 59 plus 1 = 60, and 900 ms gives 0 plus 1 = 1.
                    public void onTick(long millisUntilFinished) {
                        String message = getString(R.string.tryAgain);
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                                setText(String.format(Locale.getDefault(), "%s (%d)", message,
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }

                    // After 60 s the dialog closes and the stored manual address is handed back to
                    // the task.
                    public void onFinish() {
                        alertDialog.dismiss();
                        voxnetTask.setManualIp(setupDialog.getManualIp());
                    }
                };

                // The countdown starts only when the dialog is visible, so its first tick already
                // finds the negative button.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        countDownTimer.start();
                    }
                });

                // Leaving the dialog (either button, back or outside touch) stops the countdown, so
                // no retry fires after the user has made a choice.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        countDownTimer.cancel();
                    }
                });

                // Button colours and bold type are applied after show(), when getButton no longer
                // returns null.
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                        setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).
                        setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            }

            // Same reset as a failure, without the retry dialog.
            @Override
            public void onDisconnect() {

                if (voxnetTask != null) voxnetTask.cancel();
                if (connectButton != null) connectButton.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                defaultUserSelected = false;
                defaultRoomSelected = false;
            }

            // Watches every action sent and reacts to the substrings found in it; one action can
            // trigger several branches.
            @Override
            public void onActionSent(final String action) {
                // The popup is shown 300 ms later and only if it is not already showing; a hide
                // request dismisses it at once.
                if (action.contains("popup:show"))
                    if (!popupDialog.isShowing())
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                popupDialog.show();
                            }
                        }, 300);
                if (action.contains("popup:hide"))
                    popupDialog.dismiss();
                // Saves the user choice as the part of the action from "#U" to its end, for
                // example "menu:user:#U2" stores "#U2", and marks the user as chosen so window "0"
                // does not replay an older choice.
                if (action.contains("menu:user:")) {
                    int i = action.indexOf("#U");
                    if (i > -1 && i < action.length()) {
                        String s = action.substring(i);
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                .
                                        putString(STATE_SELECTED_USER, s)
                                .
                                        apply();
                        defaultUserSelected = true;
                    }
                }
                // Saves the room choice the same way, from "#R" to the end of the action.
                if (action.contains("menu:room:")) {
                    String s = action.substring(action.indexOf("#R"));
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .
                                    putString(STATE_SELECTED_ROOM, s)
                            .
                                    apply();
                    defaultRoomSelected = true;
                }
                // Three branches open outside apps: one by package launch intent, skipped when it
                // is not installed, and two by opening a web address in a viewer.
                if (action.contains("intent:spotify")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.spotify.music");
                    if (intent != null) startActivity(intent);
                }
                if (action.contains("deezer:register")) {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dzr.fm/airable"));
                    startActivity(defaultIntent);
                }
                if (action.contains("tidal:register")) {
                    Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tidal.com/try-now"));
                    startActivity(defaultIntent);
                }
            }
        };

        // Gives the wear server the same task so it sends through the same connection.
        new VoxnetWearServer(voxnetTask);

        fragmentLeftDrawer = (FragmentLeftDrawer) getFragmentManager().
                findFragmentById(R.id.navigation_drawer);

        // The drawer gets the shared task and image cache and works on its own menu.
        fragmentLeftDrawer.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), voxnetTask, imageLoader);

        // Window "0" holds the user list; items whose action contains ":#U" are users.
        voxnetTask.addWindow("0", new VoxnetParser.Window() {

            @Override
            public void onListChanged(List<Item> list) {

                for (Item item : list) {

                    if (item.action.contains(":#U")) {

                        // An item with "1" in its state is the current user and sets the title's
                        // user part.
                        if (item.state.contains("1")) setUserRoomName(item.caption, roomName);

                        // Restores the saved user once per connection. The stored value is cut at
                        // its first ':' after index 0, so "#U2:x" is matched as "#U2" and "#U2"
                        // stays whole.
                        if (!defaultUserSelected) {
                            String s = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(STATE_SELECTED_USER, "");
                            int i = s.indexOf(":", 1);
                            s = i == -1 ? s : s.substring(0, i);
                            // When that key is in this item's action the choice counts as applied;
                            // the action is sent only when the item is not yet selected, using the
                            // full stored value.
                            if (!s.isEmpty() && item.action.contains(s)) {
                                defaultUserSelected = true;
                                if (!item.state.contains("1"))
                                    voxnetTask.sendAction("menu:user:" + PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(STATE_SELECTED_USER, ""));
                            }
                        }
                    }
                }

                // Users become tabs only when setup asks for user tabs.
                if (setupDialog.getNavTabsMode() == R.id.radio_nav_tabs_show_users)
                    updateActionTabs(list);
            }
        });

        // Window "1" holds the room list; items with "menu:room:" in their action are rooms.
        voxnetTask.addWindow("1", new VoxnetParser.Window() {

            @Override
            public void onListChanged(List<Item> list) {

                for (Item item : list) {

                    if (item.action.contains("menu:room:")) {

                        // For the selected room, a power icon named power_red hides volume and
                        // now-playing, and any other icon shows them.
                        if (item.state.contains("1")) setUserRoomName(userName, item.caption);

                        if (item.state.contains("1")) {
                            if (item.iconURL.contains("power_red")) {
                                volumeView.setVisibility(View.INVISIBLE);
                                nowPlayingButton.setVisibility(View.INVISIBLE);
                            } else {
                                volumeView.setVisibility(View.VISIBLE);
                                nowPlayingButton.setVisibility(View.VISIBLE);
                            }

                            // The power button's click handler reads this tag, and does nothing
                            // until a selected room has arrived in this window.
                            powerButton.setTag(item);
                            imageLoader.loadDrawable(powerButton, item.iconURL);
                        }

                        // Restores the saved room once per connection by sending the first
                        // matching room's action; unlike the user case this is sent even when that
                        // room is already selected.
                        if (!defaultRoomSelected) {
                            String s = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(STATE_SELECTED_ROOM, "");
                            if (item.action.contains(s)) {
                                defaultRoomSelected = true;
                                voxnetTask.sendAction(item.action);
                            }
                        }
                    }
                }

                // Rooms become tabs only when setup asks for room tabs.
                if (setupDialog.getNavTabsMode() == R.id.radio_nav_tabs_show_rooms)
                    updateActionTabs(list);
            }
        });

        // Window "2" carries the room volume; the matching item decides which control volumeView
        // shows.
        voxnetTask.addWindow("2", new VoxnetParser.Window() {

            @Override
            public void onListChanged(List<Item> list) {

                for (Item item : list) {

                    if (item.action.contains("room:volume:")) {

                        // slider item
                        if (item.type == VoxnetMenu.Type.slider) {
                            // The view is swapped only when the control type changes, so an update
                            // to the same type just refreshes the item.
                            if (volumeView.getChildAt(0) != volumeSlider) {
                                volumeView.removeAllViews();
                                volumeView.addView(volumeSlider);
                            }
                            volumeSlider.setItem(item, false);
                        }

                        // rocker item
                        if (item.type == VoxnetMenu.Type.rocker) {
                            if (volumeView.getChildAt(0) != volumeRocker) {
                                volumeView.removeAllViews();
                                volumeView.addView(volumeRocker);
                            }
                            volumeRocker.setItem(item, false);
                        }

                        // Remembered for the hardware volume keys in onKeyDown.
                        volumeItem = item;
                    }
                }

            }
        });

        // Window "4" reports the browse path and the server's busy state.
        voxnetTask.addWindow("4", new VoxnetParser.Window() {

            @Override
            public void onPathInformation(String msg) {

                // A toast appears only when the path text differs from the last one.
                if (!msg.contentEquals(path)) {
                    path = msg;
                    toast.setText(msg);
                    toast.show();
                }
            }

            // Uses the indeterminate progress feature requested at the top of onCreate.
            @Override
            public void onBusyIndicator(boolean busy) {
                setProgressBarIndeterminateVisibility(busy);
            }
        });

        // Setup changes redraw the drawer and ask the server to resend its menus; a change of
        // discovery mode passes the typed address, or an empty string when manual mode is off.
        setupDialog = new SetupDialog(this, voxnetTask) {

            public void onSetupChanged() {

                fragmentLeftDrawer.invalidate();
                voxnetTask.sendAction("menu:refresh");
            }

            public void onDiscoveryModeChanged(boolean manual, String address) {

                if (manual) voxnetTask.setManualIp(address);
                else voxnetTask.setManualIp("");
            }
        };

        // Each dialog shows one window; the sound dialog shares window "2" with the volume handler
        // above.
        soundDialog = new VoxnetDialog(voxnetTask, imageLoader, "2", this);
        timerDialog = new VoxnetDialog(voxnetTask, imageLoader, "5", this);
        popupDialog = new VoxnetDialog(voxnetTask, imageLoader, "6", this);
        groupDialog = new GroupDialog(voxnetTask, imageLoader, "7", this);

        // Any list arriving in window "7" makes the group menu item visible; nothing in this class
        // sets it back to false.
        voxnetTask.addWindow("7", new VoxnetParser.Window() {

            @Override
            public void onListChanged(List<Item> list) {
                groupDialogVisibleFlag = true;
            }
        });

        // Window "3" sends cover art, loaded into the same now_playing view that serves as
        // nowPlayingButton.
        voxnetTask.addWindow("3", new VoxnetParser.Window() {

            @Override
            public void onArtworkChanged(String iconURL) {
                SquareImageView imageButton = (SquareImageView) findViewById(R.id.now_playing);
                imageLoader.loadDrawable(imageButton, iconURL);
            }
        });

        connectButton = (Button) findViewById(R.id.btn_connect);
        powerButton = (SquareImageView) findViewById(R.id.power_button);
        // Sends the selected room's icon action and names the room in a toast when that action
        // joins or leaves.
        powerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Item item = (Item) v.getTag();
                if (item == null)
                    return;
                voxnetTask.sendAction(item.icon_action);
                if (item.icon_action.contains(":menu:leave:")) {
                    toast.setText(roomName + " " + getString(R.string.off));
                    toast.show();
                }
                if (item.icon_action.contains(":menu:join:")) {
                    toast.setText(roomName + " " + getString(R.string.on));
                    toast.show();
                }
            }
        });

        // Tap switches between browser and now playing; long press opens the group dialog.
        nowPlayingButton = (SquareImageView) findViewById(R.id.now_playing);
        nowPlayingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (fragmentMainBrowser.isVisible())
                    showNowPlaying();
                else
                    showMainBrowser();
            }
        });
        nowPlayingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                groupDialog.show();
                return true;
            }
        });

        // The window handlers registered above dereference these views, so they have to be
        // assigned before the first list is delivered.
        volumeView = (LinearLayout) findViewById(R.id.volumeView);
        volumeRocker = new VoxnetRocker(this, voxnetTask);
        // The slider reports position changes as a toast naming the room and the value.
        volumeSlider = new VoxnetSlider(this, voxnetTask) {
            @Override
            public void onPositionChanged(int position) {
                toast.setText(roomName + " " + getString(R.string.volume) + " " + position);
                toast.show();
            }
        };

        // Cancelling by back or outside touch closes the activity; dismissing through the Cancel
        // button does not fire the cancel listener, so it only stops the task.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (voxnetTask != null) voxnetTask.cancel();
            }
        });

        // Read before the browser fragment is set up, so its first layout follows the saved
        // choice.
        showAsGrid = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(STATE_SHOW_AS_GRID, true);

        fragmentMainBrowser = new FragmentMainBrowser();
        fragmentMainBrowser.setUp(voxnetTask, imageLoader);
        fragmentNowPlaying = new FragmentNowPlaying();
        fragmentNowPlaying.setUp(voxnetTask, imageLoader, new FragementNowPlayingEventHandler() {

            @Override
            public void OnCoverClicked() {
                showMainBrowser();
            }
        });

        // Both fragments share one container and stay added; switching only hides one and shows
        // the other, each in its own committed transaction, so their state survives a switch.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.container, fragmentNowPlaying).commit();
        fm.beginTransaction().add(R.id.container, fragmentMainBrowser).commit();
        fm.beginTransaction().hide(fragmentNowPlaying).commit();
        fm.beginTransaction().show(fragmentMainBrowser).commit();

        // Hands the task the stored manual address before the window handlers expect data.
        voxnetTask.setManualIp(setupDialog.getManualIp());

        init();
    }

    /**
     * Click target for the connect button shown while disconnected; hands the stored manual
     * address to the task again.
     */
    public void connectToServer(View v){

        voxnetTask.setManualIp(setupDialog.getManualIp());
    }

    /**
     * Shows the what's-new dialog once after an install or upgrade. A first run stores nothing
     * yet, so lastCode 0 is below any positive code.
     */
    private void init() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int lastCode = prefs.getInt(VERSION_CODE, 0);
        int thisCode = 0;

        // If the package lookup fails thisCode stays 0, which is never above lastCode, so no
        // dialog is shown and nothing is stored.
        try {
            thisCode = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignore) {
        }

        if (thisCode > lastCode) {
            // The dialog waits 1 s, while the new code is saved at once, so a second start during
            // that second does not show it again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showWhatsNewDialog();
                }
            }, 1000);

            prefs.edit().
                    putInt(VERSION_CODE, thisCode).
                    apply();
        }
    }

    private void showWhatsNewDialog() {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder
                .setView(dialogView)
                .setTitle(R.string.whatsNewTitle)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        TextView whatsNewText = (TextView) dialogView.findViewById(R.id.item_whats_new);
        // The text is an HTML resource; LinkMovementMethod makes its links clickable.
        whatsNewText.setText(Html.fromHtml(getResources().getString(R.string.whatsNewText)));
        whatsNewText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The main menu is left out while the drawer is open, so the drawer can use the action
        // bar.
        if (!fragmentLeftDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides now playing and shows the browser, toasting the last path; nothing happens when the
     * browser is already visible.
     */
    private void showMainBrowser() {

        if (!fragmentMainBrowser.isVisible()) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().hide(fragmentNowPlaying).commit();
            fm.beginTransaction().show(fragmentMainBrowser).commit();
            toast.setText(path);
            toast.show();
        }
    }

    /**
     * Counterpart of showMainBrowser with no toast.
     */
    private void showNowPlaying() {

        if (!fragmentNowPlaying.isVisible()) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().hide(fragmentMainBrowser).commit();
            fm.beginTransaction().show(fragmentNowPlaying).commit();
        }
    }

    /**
     * Set by window "7" and read when the options menu is prepared.
     */
    private boolean groupDialogVisibleFlag = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The main menu is not there when it was created with the drawer open.
        if (menu.findItem(R.id.menu_action_group) == null)
            return super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.menu_action_group).setVisible(groupDialogVisibleFlag);
        // The grid or list choice is offered only when the browser is visible.
        menu.findItem(R.id.menu_action_view).setVisible(fragmentMainBrowser.isVisible());

        if (showAsGrid)
            menu.findItem(R.id.menu_action_view_grid).setChecked(true);
        else
            menu.findItem(R.id.menu_action_view_list).setChecked(true);

        // The system settings entry is hidden when no launch intent exists for that package.
        if (getPackageManager().getLaunchIntentForPackage("com.dalnomex.systemsettings") == null)
            menu.findItem(R.id.menu_action_system_settings).setVisible(false);

        return true;
    }

    /**
     * Most items open a dialog or send a fixed action string; each handled item returns true so
     * the default handling does not run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_action_setup:
                setupDialog.show();
                return true;

            case R.id.menu_action_sound:
                soundDialog.show();
                return true;

            case R.id.menu_action_group:
                groupDialog.show();
                return true;

            case R.id.menu_action_timer:
                timerDialog.show();
                return true;

            case R.id.menu_action_home:
                voxnetTask.sendAction("menu:home");
                showMainBrowser();
                return true;

            case R.id.menu_action_exit:
                // finishAndRemoveTask exists from API 21, and older versions just finish.
                if (Build.VERSION.SDK_INT >= 21)
                    finishAndRemoveTask();
                else finish();
                return true;

            case R.id.menu_action_power_off_user:
                voxnetTask.sendAction("menu:off:user");
                return true;

            case R.id.menu_action_power_off_room:
                voxnetTask.sendAction("menu:off:room");
                return true;

            case R.id.menu_action_power_off_system:
                voxnetTask.sendAction("menu:off:system");
                return true;

            // Both view items set the flag, let the browser update its layout, ask the server to
            // resend the menu so it is drawn again, and save the choice.
            case R.id.menu_action_view_grid:
                showAsGrid = true;
                fragmentMainBrowser.updateConfiguration();
                voxnetTask.sendAction("menu:refresh");
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .
                                putBoolean(STATE_SHOW_AS_GRID, showAsGrid)
                        .
                                apply();
                return true;

            case R.id.menu_action_view_list:
                showAsGrid = false;
                fragmentMainBrowser.updateConfiguration();
                voxnetTask.sendAction("menu:refresh");
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .
                                putBoolean(STATE_SHOW_AS_GRID, showAsGrid)
                        .
                                apply();

                return true;

            case R.id.menu_action_system_settings:
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.dalnomex.systemsettings");
                if (intent != null) {
                    // Extras and flags are added only when the launch intent exists, and
                    // fullscreen is set again before leaving.
                    intent.putExtra("SAVE_HISTORY", false);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
                // Request code 1; without the app only a debug log is written.
                if (intent != null) startActivityForResult(intent, 1);
                else Log.d("LAUNCH", "SystemSettings not found");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back closes the drawer first, then leaves now playing, and only then sends "menu:back" to
     * the server.
     */
    @Override
    public void onBackPressed() {

        if (fragmentLeftDrawer.isDrawerOpen())
            fragmentLeftDrawer.closeDrawer();

        else if (fragmentNowPlaying.isVisible())
            showMainBrowser();

        else
            voxnetTask.sendAction("menu:back");
    }

    /**
     * A long back press goes to the browser and sends "menu:home".
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMainBrowser();
            voxnetTask.sendAction("menu:home");
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Now playing adapts its layout to the new orientation.
        fragmentNowPlaying.setOrientation(newConfig);
    }

    /**
     * The task is paused and resumed with the activity so it does not run in the background;
     * onDestroy cancels it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        voxnetTask.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        voxnetTask.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voxnetTask != null) voxnetTask.cancel();
    }

    /**
     * Tabs added or changed by code are skipped through ignoreTabs; a tab chosen by the user sends
     * its item's action, which selects that user or room.
     */
    @Override
    public void onTabSelected(android.app.ActionBar.Tab tab, FragmentTransaction fm) {
        if (!ignoreTabs) {
            Item item = (Item) tab.getTag();
            voxnetTask.sendAction(item.action);
        }
    }

    @Override
    public void onTabUnselected(android.app.ActionBar.Tab tab, FragmentTransaction fm) {
    }

    @Override
    public void onTabReselected(android.app.ActionBar.Tab tab, FragmentTransaction fm) {
    }

    /**
     * Volume keys adjust the room volume once a volume item is known, for example an action
     * "room:volume:" is sent as "room:volume:plus"; without one, the keys go to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volumeItem != null) {
                voxnetTask.sendAction(volumeItem.action + "minus");
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volumeItem != null) {
                voxnetTask.sendAction(volumeItem.action + "plus");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key releases are always consumed, even when no volume item is known.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Volume area below the content; it holds either the slider or the rocker, chosen by window
     * "2".
     */
    private static LinearLayout volumeView;
    private static VoxnetSlider volumeSlider; //volume control slider
    private static VoxnetRocker volumeRocker; //volume control rocker
} // class MainActivity

/*
 * Full-screen watch activity that turns touch gestures into remote-control commands. A
 * GestureDetector fed from onTouchEvent maps horizontal flings to next/previous, vertical flings
 * to volume down/up, and double taps (through this activity as its double-tap listener) to mute
 * toggling. Each gesture shows a short toast and passes a command string to
 * VoxnetWearClient.SendAction. A long press opens the dismiss overlay to close the app, and a
 * handler loop redraws the layout once a second while the screen is kept on.
 */
package dalnomex.voxnet.wear;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DismissOverlayView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import dalnomex.voxnet.R;

public class MainActivity extends Activity implements
        GestureDetector.OnDoubleTapListener {

    private VoxnetWearClient mVoxnetWearClient;
    /**
     * One toast is reused for every gesture, so a new command replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast;

    private DismissOverlayView mDismissOverlay;
    private GestureDetector mDetector;
    /**
     * Created with the activity on the UI thread, so the redraw runnable posted to it runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.wear_activity);

        // Keeps the display on while the activity is shown, so the controls and the clock stay
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 30);

        mDismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        mDismissOverlay.setIntroText("long press closes this app");
        mDismissOverlay.showIntroIfNecessary();

        mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent ev) {
                mDismissOverlay.show();
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY) {

                // The larger velocity component picks the axis; e.g. velocityX 800 and velocityY
                // -300 counts as horizontal and, being over 500 pixels per second, sends "next". A
                // fling slower than 500 on the chosen axis sends nothing but is still consumed.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 500) {
                        // Fling right
                        toast.setText("Next");
                        toast.show();
                        mVoxnetWearClient.SendAction("next");
                    }
                    if (velocityX < -500) {
                        // Fling left
                        toast.setText("Previous");
                        toast.show();
                        mVoxnetWearClient.SendAction("previous");
                    }
                } else {
                    if (velocityY > 500) {
                        // Fling down
                        toast.setText("Quieter");
                        toast.show();
                        mVoxnetWearClient.SendAction("room:volume:minus");
                    }
                    if (velocityY < -500) {
                        // Fling up
                        toast.setText("Louder");
                        toast.show();
                        mVoxnetWearClient.SendAction("room:volume:plus");
                    }
                }
                return true;
            }
        });
        // Double taps go to this activity's onDoubleTap rather than to the anonymous listener.
        mDetector.setOnDoubleTapListener(this);


        // Update the screen every second
        Runnable r = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.wear_activity).invalidate();
                mHandler.postDelayed(this, 1000);
            }
        };
        // Runs once straight away, then reschedules itself every 1000 ms until onDestroy removes
        // it.
        r.run();

        mVoxnetWearClient = new VoxnetWearClient();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second redraw, which would otherwise keep this activity alive.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector gets the first chance, and only events it does not consume reach the
        // default handling.
        return mDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        toast.setText("Mute");
        toast.show();
        mVoxnetWearClient.SendAction("room:mute:toggle");
        return true;

    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Returning true reports the events inside a double tap as handled, so they do not fall
        // through to super.onTouchEvent.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Single taps are consumed without sending any command.
        return true;
    }

}

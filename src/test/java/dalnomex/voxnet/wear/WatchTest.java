/*
 * Tests the watch app's MainActivity with Bluetooth enabled and one bonded device. The tests check
 * four things: the face is redrawn once a second and draws its hands at the expected points;
 * swipes and a double tap send actions with toasts, without waiting for the link; a long press
 * shows the dismiss overlay; and the link closes about 5 s after an action, with the next action
 * opening a new socket. Sends run on AsyncTask.SERIAL_EXECUTOR, so sendsDone waits for them by
 * queueing behind them.
 */
package dalnomex.voxnet.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import dalnomex.voxnet.R;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WatchTest {
    private BluetoothDevice device;
    private MainActivity activity;

    @Before
    public void setUp() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bt).setBondedDevices(Set.of(device));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * down is the gesture's down time and at the offset of this event from it, so eventTime is
     * down + at.
     */
    private void touch(long down, long at, int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0));
    }

    /** Runs a gesture, lets it settle, and returns the toast it showed or "-". */
    private String gesture(float dx, float dy, boolean doubleTap) {
        int shown = ShadowToast.shownToastCount();
        long t = SystemClock.uptimeMillis();
        touch(t, 0, MotionEvent.ACTION_DOWN, 100, 100);
        if (doubleTap) {
            touch(t, 10, MotionEvent.ACTION_UP, 100, 100);
            touch(t + 100, 0, MotionEvent.ACTION_DOWN, 100, 100);
            touch(t + 100, 10, MotionEvent.ACTION_UP, 100, 100);
        } else {
            touch(t, 100, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
            touch(t, 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        }
        idle(1000);
        // Any toast shown since the start counts, and the latest one's text is returned.
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : "-";
    }

    private BluetoothSocket socket() throws Exception {
        return device.createRfcommSocketToServiceRecord(new UUID(0, 0)); // the shadow hands out one shared socket
    }

    /** Waits for the client's sends, which run one after another behind the gestures. */
    private static void sendsDone() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task completes only
        // after every send queued before it.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    private static String received(BluetoothSocket s) throws Exception {
        sendsDone();
        InputStream in = shadowOf(s).getOutputStreamSink();
        // Reads only what is already available, so it relies on sendsDone having let every queued
        // send finish.
        byte[] b = new byte[in.available()];
        in.read(b);
        return new String(b);
    }

    @Test
    public void faceIsRedrawnEverySecondWithHandsOverTheImage() {
        WatchfaceView face = activity.findViewById(R.id.wear_activity);
        ShadowView sv = shadowOf(face);
        List<Long> at = new ArrayList<>();
        // 30 steps of 100 ms cover 3 s. Invalidations are expected at exactly three of them, 1000
        // ms apart.
        for (int k = 0; k < 30; k++) {
            sv.clearWasInvalidated();
            idle(100);
            if (sv.wasInvalidated())
                at.add(SystemClock.uptimeMillis());
        }
        assertEquals(3, at.size());
        assertEquals(List.of(1000L, 1000L), List.of(at.get(1) - at.get(0), at.get(2) - at.get(1)));
        List<String> ops = new ArrayList<>();
        List<Float> pts = new ArrayList<>();
        // Records draw calls and their points instead of judging pixels.
        Canvas c = new Canvas(Bitmap.createBitmap(face.getWidth(), face.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawOval(RectF r, Paint p) { ops.add("face"); }
            @Override public void drawCircle(float x, float y, float r, Paint p) { ops.add("dot"); pts.addAll(List.of(x, y, r)); }
            @Override public void drawLine(float x, float y, float x2, float y2, Paint p) { ops.add("hand"); pts.addAll(List.of(x, y, x2, y2)); }
        };
        ShadowSystemClock.advanceBy(Duration.ofMinutes(200)); // hands away from 12
        face.draw(c);
        Time now = new Time();
        now.setToNow();
        // The minute hand turns once per 60 minutes and the hour hand once per 12 hours. At 3:30,
        // for example, m = 30 / 30 * π (straight down) and h = 3.5 / 6 * π (105 degrees).
        double m = now.minute / 30.0 * Math.PI, h = (now.hour + now.minute / 60.0) / 6 * Math.PI;
        float cx = face.getWidth() / 2f, cy = face.getHeight() / 2f;
        // x = cx + r sin, y = cy - r cos puts angle 0 straight up. The hour hand is cx - 80 long
        // and the minute hand cx - 50, both scaled by half the width.
        float hx = cx + (cx - 80) * (float) Math.sin(h), hy = cy - (cx - 80) * (float) Math.cos(h);
        float mx = cx + (cx - 50) * (float) Math.sin(m), my = cy - (cx - 50) * (float) Math.cos(m);
        assertEquals(List.of("face", "dot", "hand", "dot", "hand", "dot"), ops);
        // Expected order: the face, then a radius-16 dot at the hour tip, then the hour line from
        // the centre to that tip. Next come a dot at the centre and the minute line, then a dot at
        // the minute tip.
        float[] want = {hx, hy, 16, cx, cy, hx, hy, cx, cy, 16, cx, cy, mx, my, mx, my, 16};
        float[] got = new float[pts.size()];
        for (int i = 0; i < got.length; i++)
            got[i] = pts.get(i);
        assertArrayEquals(want, got, 0.5f);
    }

    @Test
    public void gesturesSendActionsWithToastsAndLongPressShowsOverlay() throws Exception {
        idle(3000); // the intro overlay hides after 3 s
        shadowOf(socket()).blockConnect(); // a slow link, which lets the first connect through 3 s later
        Executors.newSingleThreadScheduledExecutor().schedule(shadowOf(socket())::unblockConnect, 3, TimeUnit.SECONDS);
        long start = System.nanoTime();
        // 51 px moves in the four directions are expected to act and 50 px moves not to; the
        // diagonal is expected to act as a right swipe.
        float[][] flings = {{51, 0}, {-51, 0}, {0, 51}, {0, -51}, {50, 0}, {-50, 0}, {0, 50}, {0, -50}, {80, -60}};
        List<String> toasts = new ArrayList<>();
        for (float[] f : flings)
            toasts.add(gesture(f[0], f[1], false));
        toasts.add(gesture(0, 0, true));
        // The first connect is blocked for 3 s, so all ten gestures finishing within 2 s shows
        // they don't wait for the link.
        assertTrue("gestures wait for no link", System.nanoTime() - start < 2_000_000_000L);
        assertEquals(List.of("Next", "Previous", "Quieter", "Louder", "-", "-", "-", "-", "Next", "Mute"), toasts);
        // Only the six acting gestures send lines, in order, over the shared socket.
        assertEquals("next\nprevious\nroom:volume:minus\nroom:volume:plus\nnext\nroom:mute:toggle\n", received(socket()));
        View overlay = activity.findViewById(R.id.dismiss_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        // A down with no up for 1 s is expected to show the dismiss overlay.
        touch(SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, 100, 100);
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void linkClosesFiveSecondsAfterAnActionAndTheNextActionReconnects() throws Exception {
        idle(3000);
        long start = System.nanoTime();
        gesture(51, 0, false);
        sendsDone();
        BluetoothSocket first = socket();
        assertTrue(first.isConnected());
        // Waits up to 8 s for the link to close; it is expected to close no sooner than about 5 s
        // after the action.
        while (first.isConnected() && System.nanoTime() - start < 8_000_000_000L)
            Thread.sleep(20);
        assertFalse(first.isConnected());
        assertTrue(System.nanoTime() - start >= 4_950_000_000L);
        ShadowBluetoothDevice.reset(); // so the shadow makes a fresh socket
        gesture(-51, 0, false);
        BluetoothSocket second = socket();
        // The second action is expected to open a new socket, and each socket gets only its own
        // line.
        assertNotSame(first, second);
        assertEquals("next\n", received(first));
        assertEquals("previous\n", received(second));
    }
}

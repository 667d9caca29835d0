/*
 * Tests VoxnetSlider on a bare Activity. The task's sendAction is overridden to record actions in
 * sent instead of sending them. Each test item is a slider from 10 to 50, so the SeekBar runs 0 to
 * 40 and progress is pos minus 10. The tests cover the following behaviour: small drags are sent
 * once settled and large jumps snap back; minus and plus step within the range; and list updates
 * are held back while the bar is touched.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    private final List<String> sent = new ArrayList<>();
    private Activity activity;
    private VoxnetTask task;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        task = new VoxnetTask(new VoxnetDiscover()) {
            @Override public void sendAction(String a) { sent.add(a); }
        };
    }

    /**
     * With min 10 and max 50 the bar is expected to get max 40; item(20) gives progress 10.
     */
    private static VoxnetMenu.Item item(int pos) {
        VoxnetMenu.Item it = new VoxnetMenu.Item();
        it.type = VoxnetMenu.Type.slider;
        it.action = "v:";
        it.min = 10;
        it.max = 50;
        it.pos = pos;
        it.unit = "%";
        return it;
    }

    /**
     * Advances the paused main looper's clock by ms, running delayed posts that fall due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A user drag to the given progress, as the SeekBar reports it. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone reports fromUser as false, so the listener is called again with true
        // to act as a user's drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void dragsUnderTenUnitsAreSentOnceSettledLargerJumpsSnapBack() {
        VoxnetSlider slider = new VoxnetSlider(activity, task);
        VoxnetMenu.Item it = item(20);
        slider.setItem(it, true);
        // Lets any posts from setItem run before the drags start.
        idle(1000);
        SeekBar bar = slider.findViewById(R.id.item_position);
        TextView value = slider.findViewById(R.id.item_subtitle);
        assertEquals(40, bar.getMax());
        assertEquals(10, bar.getProgress());
        // Progress 19 is a 9-step move from 10, accepted; the label shows 19 + 10 = 29%.
        drag(bar, 19);
        assertEquals("29%", value.getText().toString());
        // A jump from 19 to 29 is 10 steps, expected to snap back to 19 with the label unchanged.
        drag(bar, 29);
        assertEquals(19, bar.getProgress());
        assertEquals("29%", value.getText().toString());
        drag(bar, 20);
        // Nothing is sent while dragging; after 100 ms of no movement, only the last value is sent
        // (20 + 10 = 30) and written to it.pos.
        assertEquals(List.of(), sent);
        idle(100);
        assertEquals(List.of("v:set:30"), sent);
        assertEquals(30, it.pos);
    }

    @Test
    public void minusAndPlusStepByOneWithinMinAndMax() {
        VoxnetSlider slider = new VoxnetSlider(activity, task);
        VoxnetMenu.Item it = item(11);
        slider.setItem(it, true);
        SeekBar bar = slider.findViewById(R.id.item_position);
        // The title and subtitle views serve as the minus and plus buttons.
        View minus = slider.findViewById(R.id.item_title), plus = slider.findViewById(R.id.item_subtitle);
        // From 11, the second minus is expected to stop at min 10 (progress 0), yet both clicks
        // send v:minus.
        minus.performClick();
        minus.performClick();
        assertEquals(10, it.pos);
        assertEquals(0, bar.getProgress());
        // Rebinding with pos 49 lets the two plus clicks end at max 50, progress 40.
        it.pos = 49;
        slider.setItem(it, true);
        plus.performClick();
        plus.performClick();
        assertEquals(50, it.pos);
        assertEquals(40, bar.getProgress());
        assertEquals(List.of("v:minus", "v:minus", "v:plus", "v:plus"), sent);
    }

    @Test
    public void listRefreshesAndRebindsAreDroppedWhileTheSliderIsTouched() {
        VoxnetListAdapter adapter = new VoxnetListAdapter(activity, task, null, false);
        VoxnetMenu.Item it = item(20);
        adapter.changeDataSet(new ArrayList<>(List.of(it)));
        VoxnetSlider slider = (VoxnetSlider) adapter.getView(0, null, null);
        SeekBar bar = slider.findViewById(R.id.item_position);
        SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
        // Once tracking starts, changeDataSet and setItem are expected to be ignored: the list
        // keeps 1 item and progress stays at 10.
        touch.onStartTrackingTouch(bar);
        adapter.changeDataSet(new ArrayList<>(List.of(it, item(0))));
        slider.setItem(item(40), true);
        assertEquals(1, adapter.getCount());
        assertEquals(10, bar.getProgress());
        // After tracking stops, the same calls take effect: 2 items, and progress 40 - 10 = 30.
        touch.onStopTrackingTouch(bar);
        adapter.changeDataSet(new ArrayList<>(List.of(it, item(0))));
        slider.setItem(item(40), true);
        assertEquals(2, adapter.getCount());
        assertEquals(30, bar.getProgress());
    }
}

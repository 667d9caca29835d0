/*
 * Checks the now-playing screen, the power button and the volume controls against the master. The
 * tests press player buttons and compare the sent lines and the drawable resource id behind each
 * button. The master's replies change the track text, icons and service logo, so most checks idle
 * until the screen catches up. A configuration change and a resource qualifier cover the landscape
 * and large-portrait layouts.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class NowPlayingTest extends AppTestBase {

    /**
     * The track data comes from the master, so the helper idles until the first track title is
     * shown.
     */
    private void showNowPlaying() {
        view(R.id.now_playing).performClick();
        idleUntil(() -> view(R.id.play_view).isShown() && text(view(R.id.item_line_1)).equals("Blue Morning"));
    }

    private int drawable(int id) {
        // getCreatedFromResId returns the resource a drawable was loaded from, so icons can be
        // compared as R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nowPlayingShowsPlayerQueueServiceAndSendsPlayerActions() throws Exception {
        startApp("Anna - Kitchen");
        showNowPlaying();
        assertFalse(view(R.id.grid_view).isShown());
        assertEquals("Anna Sky - Coastline", text(view(R.id.item_line_2)));
        assertEquals(R.drawable.ic_pause, drawable(R.id.pause_button));
        assertEquals(View.VISIBLE, view(R.id.tidal_logo_image).getVisibility());
        view(R.id.next_button).performClick();
        sent("player:next");
        // player:next is answered with the next track, and the service logo and the format icon
        // change with it.
        idleUntil(() -> text(view(R.id.item_line_1)).equals("Night Train"));
        assertEquals(View.VISIBLE, view(R.id.deezer_logo_image).getVisibility());
        assertEquals(R.drawable.flac_big, drawable(R.id.info_button));
        view(R.id.info_button).performClick();
        // The info button shows an alert holding the track's format text.
        assertEquals("FLAC 44.1 kHz", shadowOf(latestAlert()).getMessage());
        view(R.id.pause_button).performClick();
        view(R.id.repeat_button).performClick();
        view(R.id.shuffle_button).performClick();
        view(R.id.previous_button).performClick();
        sent("player:previous");
        // The pause, repeat and shuffle icons change only after the master replies, so the test
        // idles until all three show their new state.
        idleUntil(() -> drawable(R.id.pause_button) == R.drawable.ic_play
                && drawable(R.id.repeat_button) == R.drawable.ic_repeat_on
                && drawable(R.id.shuffle_button) == R.drawable.ic_shuffle_on);
        // The queue shares its list id with the drawer, so it is looked up inside the container;
        // tapping its third row sends queue:play:2, an index counted from zero.
        ListView queue = ((ViewGroup) view(R.id.container)).findViewById(R.id.drawer_list_view);
        tap(queue, "Paper Moon", false);
        sent("queue:play:2");
        idleUntil(() -> view(R.id.spotify_logo_image).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, view(R.id.artwork_image_landscape).getVisibility());
        // A landscape configuration, 640 dp wide and 360 dp high, brings in the landscape artwork
        // view.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = 640;
        landscape.screenHeightDp = 360;
        controller.configurationChange(landscape);
        assertEquals(View.VISIBLE, view(R.id.artwork_image_landscape).getVisibility());
    }

    @Test
    public void coverTapSendsMenuCoverAndShowsTheBrowserAgain() throws Exception {
        startApp("Anna - Kitchen");
        showNowPlaying();
        view(R.id.artwork_image_portrait).performClick();
        sent("menu:cover");
        idle();
        assertTrue(view(R.id.grid_view).isShown());
        assertFalse(view(R.id.play_view).isShown());
    }

    @Test
    @Config(qualifiers = "large-port")
    public void tabletPortraitShowsTheSmallArtworkOnlyBesideAQueue() throws Exception {
        startApp("Anna - Kitchen");
        showNowPlaying();
        assertEquals(View.VISIBLE, view(R.id.artwork_image_portrait).getVisibility());
        // An empty window 3 list, prepared with item_count 0 and then published, swaps the small
        // portrait artwork for the large one on a large-port screen.
        master.send("{\"window\":\"3\",\"opcode\":\"prepare\",\"item_count\":\"0\"}");
        master.send("{\"window\":\"3\",\"opcode\":\"publish\"}");
        idleUntil(() -> view(R.id.artwork_image_portrait_large).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.artwork_image_portrait).getVisibility());
    }

    @Test
    public void powerButtonDoesNothingBeforeARoomHasArrived() {
        // With the master stopped, no room ever arrives, so a power click shows no toast.
        master.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view(R.id.power_button).performClick();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void powerButtonSwitchesTheRoomAndRedIconHidesVolumeAndNowPlaying() throws Exception {
        startApp("Anna - Kitchen");
        view(R.id.power_button).performClick();
        // Switching the room off sends leave for room #R1. The volume and now-playing views then
        // become INVISIBLE, which keeps their space in the layout.
        sent("room:#R1:menu:leave:");
        assertEquals("Kitchen off", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> view(R.id.volumeView).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.now_playing).getVisibility());
        view(R.id.power_button).performClick();
        // A second click sends join and brings now playing back.
        sent("room:#R1:menu:join:");
        assertEquals("Kitchen on", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> view(R.id.now_playing).getVisibility() == View.VISIBLE);
    }

    @Test
    public void volumeSliderAndHardwareKeysSendTheVolumeAction() throws Exception {
        startApp("Anna - Kitchen");
        LinearLayout volume = view(R.id.volumeView);
        // The first child of the volume view becomes a VoxnetSlider only after the room's data has
        // arrived.
        idleUntil(() -> volume.getChildAt(0) instanceof VoxnetSlider);
        SeekBar seekBar = volume.getChildAt(0).findViewById(R.id.item_position);
        seekBar.setProgress(35);
        // Calling onProgressChanged with fromUser true shows the toast at once, and the set line
        // reaches the master after the looper is advanced.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 35, true);
        assertEquals("Kitchen volume 35", ShadowToast.getTextOfLatestToast());
        idleFor(100);
        sent("room:volume:set:35");
        // The hardware volume keys are consumed and send plus and minus steps rather than a level.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        sent("room:volume:plus");
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        sent("room:volume:minus");
    }
}

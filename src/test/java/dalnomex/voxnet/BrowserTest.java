/*
 * Drives MainActivity's browser against the local VoxnetMaster. Each test starts the app, taps,
 * long-taps or scrolls the grid and list views, and checks both the screen and the action lines
 * the master receives. The scroll listener is read by reflection because AbsListView has no getter
 * for it. Whether an image has loaded is judged by the width of its bitmap.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BrowserTest extends AppTestBase {

    @Test
    public void browserShowsPathSendsTapLongTapAndPagingAndDrawsEveryItemType() throws Exception {
        startApp("Anna - Kitchen");
        AbsListView grid = view(R.id.grid_view);
        tap(grid, "All item types", false);
        sent("browse:types");
        // The reply reaches the adapter asynchronously, so the test idles until both the path and
        // all 13 items are present.
        idleUntil(() -> text(view(R.id.text_path)).equals("Home/All item types") && captions(grid).size() == 13);
        assertEquals("Home/All item types", ShadowToast.getTextOfLatestToast());
        // A TreeSet drops duplicates, so a final size of 13 shows that each of the 13 rows reports
        // its own view type, and a non-null getView for each shows that every type can be
        // inflated.
        Set<Integer> types = new TreeSet<>();
        for (int i = 0; i < 13; i++) {
            assertNotNull(grid.getAdapter().getView(i, null, grid));
            types.add(grid.getAdapter().getItemViewType(i));
        }
        assertEquals(13, types.size());
        tap(grid, "Action", false);
        sent("browse:action");
        tap(grid, "Action", true);
        sent("browse:popup");
        // Row 7's layout holds an item_button, and clicking it sends its own action, separate from
        // a tap on the row.
        grid.getAdapter().getView(7, null, grid).findViewById(R.id.item_button).performClick();
        sent("browse:button");
        // Calling the listener taken from AbsListView's private field simulates a user scroll
        // without real layout or touch events.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The first visible row is 3, 4 rows are visible and 13 are in total; the expected line
        // menu:paging:4:3 puts the visible count before the first index.
        scroll.onScroll(grid, 3, 4, 13);
        idle();
        sent("menu:paging:4:3");
    }

    @Test
    public void listViewChosenInMenuIsKeptAcrossStarts() throws Exception {
        startApp("Anna - Kitchen");
        shadowOf(activity).clickMenuItem(R.id.menu_action_view_list);
        // The switch to the list shows at once from the data already held, before any new reply
        // from the master.
        assertEquals(View.GONE, view(R.id.grid_view).getVisibility());
        assertTrue("the list is there before the refresh", captions(view(R.id.list_view)).contains("Music"));
        // The test waits until two menu:refresh lines have arrived and the list still holds its
        // items afterwards.
        idleUntil(() -> captions(view(R.id.list_view)).contains("Music") && count("menu:refresh") == 2);
        // A full teardown and a fresh start show that the chosen list view carries over into a new
        // activity instance.
        controller.pause().stop().destroy();
        startApp("Anna - Kitchen");
        assertEquals(View.VISIBLE, view(R.id.list_view).getVisibility());
        assertEquals(View.GONE, view(R.id.grid_view).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_action_view_grid);
        assertEquals(View.VISIBLE, view(R.id.grid_view).getVisibility());
    }

    @Test
    public void serviceActionsOpenSpotifyOnlyWhenInstalledAndTheRegisterPages() throws Exception {
        startApp("Anna - Kitchen");
        AbsListView grid = view(R.id.grid_view);
        tap(grid, "Spotify", false);
        // Before install, the package manager knows no matching launcher activity, so tapping the
        // service starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName spotify = new ComponentName("com.spotify.music", "com.spotify.music.Main");
        // install adds a launcher intent filter for the component, after which the same tap starts
        // it.
        install(spotify);
        tap(grid, "Spotify", false);
        assertEquals(spotify, shadowOf(activity).getNextStartedActivity().getComponent());
        tap(grid, "Deezer", false);
        // The other two service items open web pages instead, which the test checks through the
        // data Uri of each started intent.
        assertEquals(Uri.parse("http://dzr.fm/airable"), shadowOf(activity).getNextStartedActivity().getData());
        tap(grid, "Tidal", false);
        assertEquals(Uri.parse("http://tidal.com/try-now"), shadowOf(activity).getNextStartedActivity().getData());
        // Besides starting activities, these taps also send action lines to the master.
        sent("intent:spotify");
        sent("tidal:register");
    }

    @Test
    public void itemImagesRoomIconAndArtworkLoadFromTheServer() throws Exception {
        startApp("Anna - Kitchen");
        AbsListView grid = view(R.id.grid_view);
        ImageView music = grid.getAdapter().getView(captions(grid).indexOf("Music"), null, grid)
                .findViewById(R.id.item_image);
        ImageView power = view(R.id.power_button);
        ImageView artwork = view(R.id.now_playing);
        // All three images first show resource placeholders and change only once their bitmaps
        // arrive from the master, so the test idles until all three have changed.
        idleUntil(() -> loaded(music.getDrawable()) && loaded(power.getDrawable()) && loaded(artwork.getDrawable()));
    }

    /** The stand-in's images are 64 px square; the placeholders in res are not. */
    private static boolean loaded(Drawable d) {
        // A drawable that is not a BitmapDrawable, or that has any other width, counts as not yet
        // loaded.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }
}

package dalnomex.voxnet.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the phone app (dalnomex.voxnet.MainActivity) or the watch app
 * (dalnomex.voxnet.wear.MainActivity) in Robolectric, its host, keeps it running for some seconds,
 * then prints what its window shows and saves a screenshot under target/.
 * System properties: voxnet.app (phone or watch), voxnet.seconds, voxnet.address (manual IP).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        JUnitCore.main(Launcher.class.getName());
    }

    @Test
    public void run() throws Exception {
        String app = System.getProperty("voxnet.app");
        // The host's clock shows the real time (this class's System calls are not Robolectric's).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The manual IP is set before the activity is built, so the app never discovers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("use_manual_ip", true).putString("ip_address", System.getProperty("voxnet.address")).commit();
        Class<? extends Activity> activity = app.equals("watch")
            ? dalnomex.voxnet.wear.MainActivity.class : dalnomex.voxnet.MainActivity.class;
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activity).setup();
        Activity a = c.get();

        // The clock of the paused main looper moves on with real time, so delayed posts run too.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("voxnet.seconds"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        if (a.getActionBar() != null)
            System.out.println("title: " + a.getActionBar().getTitle());
        View decor = a.getWindow().getDecorView();
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/" + app + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        c.pause().stop().destroy();
    }

    /**
     * Prints the text of every non-empty TextView under the view; those not shown now (the closed
     * drawer, the hidden now-playing page) are marked as hidden.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println((v.isShown() ? "text: " : "hidden text: ") + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}

/*
 * Runs the app's launcher activity in Robolectric with native graphics on a 360 by 640 dp portrait
 * screen, against a system server process on a free port using the data under stubs/server/data.
 * The ScreenHost calls choose the sample events and the host before the app is fetched. The test
 * waits until four icons are listed and the camera download flag has cleared, and advances the
 * clock for the delayed download. It then draws the decor view into a PNG and prints the visible
 * texts as an indented tree.
 */
package ru.tallevik.goalmobile2s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README, "Start the app"): GoalMobileApp and the launcher JpegViewActivity on
 * the sample events of stubs/events. Saves what the screen shows to target/app-start.png and prints
 * the visible texts. Not named *Test: the normal test run skips it.
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        int port = TestHosts.freePort();
        Process server = TestHosts.startSystemServer(port, new File("stubs/server/data"), "1", "1");
        try {
            ScreenHost.events(ScreenHost.MOTION, ScreenHost.OBJECTS, ScreenHost.TERMO, ScreenHost.WATCHDOG);
            ScreenHost.host(port);
            Application app = ScreenHost.app();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            JpegViewActivity a = Robolectric.buildActivity(JpegViewActivity.class, launch).setup().get();
            // Checking the flag along with the count keeps the screen from being captured while
            // the camera list is still downloading.
            TestHosts.waitFor(() -> a.iconAdapter.getCount() == 4 && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the delayed camera list download

            View decor = a.getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bm));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + decor.getWidth() + "x" + decor.getHeight() + " saved to " + png.getAbsolutePath());
            printTexts(decor, "");
        } finally {
            // Destroyed in finally, so the server process ends even when a wait or the capture
            // fails.
            server.destroy();
        }
    }

    private static void printTexts(View v, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only TextViews with text are printed, with the indent growing two spaces per level of
        // depth.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}

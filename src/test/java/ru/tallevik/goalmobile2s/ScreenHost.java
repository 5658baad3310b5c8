package ru.tallevik.goalmobile2s;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The host's part for the events screen (AppStart and the screen tests): the sample events of
 * stubs/events in the app's events folder, server settings on 127.0.0.1 and the system's side of
 * binding MQTTService. (Robolectric's VideoView plays any clip without a decoder or MediaPlayer.)
 */
final class ScreenHost {
    static final String MOTION = "26-12-17-07-00-05_cam1_1", OBJECTS = "26-12-17-07-10-00_cam2_2",
            TERMO = "26-12-17-07-20-00_termo1_3", WATCHDOG = "26-12-17-07-30-00_cam1_1";

    private ScreenHost() {
    }

    static GoalMobileApp app() {
        return (GoalMobileApp) RuntimeEnvironment.getApplication();
    }

    static File dir() {
        return app().getExternalFilesDir(null);
    }

    /** Copies the sample events' .xml, .jpg and .mp4 into the events folder. */
    static void events(String... names) throws Exception {
        for (String name : names)
            copy(name, name, ".xml", ".jpg", ".mp4");
    }

    static void copy(String sample, String as, String... exts) throws Exception {
        for (String ext : exts)
            Files.copy(new File("stubs/events", sample + ext).toPath(), new File(dir(), as + ext).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Camera servers and broker on 127.0.0.1 (camPort: the system-server stand-in, or a closed
     * port), and MQTTService created as the system does for bindService.
     */
    static void host(int camPort) {
        String server = "[{\"host\":\"127.0.0.1\",\"port\":%d,\"user\":\"1\",\"pw\":\"1\",\"guard\":\"Офис\"}]";
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("live_video_list", String.format(server, camPort))
                .putString("url_list", String.format(server, 1883)).commit();
        app().reload();
        MQTTService service = Robolectric.buildService(MQTTService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MQTTService.class),
                service.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, without running it, until a background thread has posted a task to the main looper. */
    static void posted() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
    }

    /** A tap (or a long press) on v at the centre of its child at (at == v: of v itself). */
    static void press(View v, View at, boolean longPress) {
        float x = at == v ? v.getWidth() / 2f : at.getLeft() + at.getWidth() / 2f;
        float y = at == v ? v.getHeight() / 2f : at.getTop() + at.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}

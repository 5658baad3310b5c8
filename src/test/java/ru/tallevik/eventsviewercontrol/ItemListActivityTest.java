/*
 * Drives the ONVIF camera list screen from end to end in Robolectric, against a separate Java
 * process that serves a camera on a free local port and writes a log the tests read to see which
 * requests arrived. Each test points the onvif_probe preference at that port, starts the process
 * where it needs one and builds ItemListActivity. It then advances the main looper while polling
 * for the asynchronous discovery, login and snapshot results. The tests cover listing and login
 * with stream and imaging details, a refused password, a brightness change, and an empty discovery
 * that finishes after a recreation.
 */
package ru.tallevik.eventsviewercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.tallevik.goalmobile2s.BusinessLogic;
import ru.tallevik.goalmobile2s.GoalMobileApp;
import ru.tallevik.goalmobile2s.R;
import ru.tallevik.goalmobile2s.TestHosts;

/** ONVIF screen against the camera stand-in stubs/onvif/OnvifCamera.java (user admin, password secret). */
@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {
    private int port;
    private File log;
    private Process camera;
    private ItemListActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port is chosen first, so the preference and the process argument both use the same
        // value.
        port = TestHosts.freePort();
        PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance()).edit()
                .putString("onvif_probe", "127.0.0.1:" + port).commit();
    }

    @After
    public void tearDown() {
        // Tests that never call startCamera leave camera null.
        if (camera != null) camera.destroy();
    }

    private void startCamera() throws Exception {
        log = File.createTempFile("onvif", ".log");
        log.deleteOnExit();
        // Runs the single-source file with the test JVM's own java launcher, passing port, user
        // and password as arguments; output and errors both go to the log file.
        camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/onvif/OnvifCamera.java",
                String.valueOf(port), "admin", "secret").redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms, at most 300 times (about 30 seconds); on timeout it falls
        // through without failing, and the later waits fail instead.
        for (int i = 0; i < 300 && !cameraLog().contains("stand-in on"); i++) Thread.sleep(100);
    }

    private String cameraLog() throws Exception {
        return Files.readString(log.toPath());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The sleep lets background threads progress while idleFor runs main-looper tasks due
        // within the same 20 ms; 300 rounds give about 6 seconds before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Lists the camera, opens it in the detail pane and logs in with the password given. */
    private void openAndLogin(String password) throws Exception {
        activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        RecyclerView list = view(R.id.item_list);
        // One child means discovery listed exactly the one camera.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Runs the work the click posted, so the detail pane's views exist before status is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = view(R.id.status);
        // The test waits for status2 before typing; after a refused login the status also returns
        // to status2.
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.status2)));
        ((EditText) view(R.id.user)).setText("admin");
        ((EditText) view(R.id.pw)).setText(password);
        view(R.id.login).performClick();
        // Returns as soon as status is no longer status0, whatever it became, so callers assert
        // the outcome themselves.
        waitFor(() -> !status.getText().toString().equals(activity.getString(R.string.status0)));
    }

    @Test
    public void listsCameraLogsInShowsStreamsAndSnapshotAndSavesRtspSource() throws Exception {
        startCamera();
        BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
        // The third argument is the moniker hash that the saved RTSP source must carry at the end
        // of the test.
        BusinessLogic.LiveVideoCamInfo cam = bl.new LiveVideoCamInfo("127.0.0.1:80", "Director1.Camera1", "10dd87e3", "Entrance@Director 1.Video server");
        cam.setGuard(bl.getCurrentGuardedObject());
        bl.updateLiveVideoCams(new ArrayList<>(List.of(cam)), new ArrayList<>());

        openAndLogin("secret");
        RecyclerView list = view(R.id.item_list);
        assertEquals("StandIn IPC 100", ((TextView) list.getChildAt(0).findViewById(R.id.model_text)).getText().toString());
        assertEquals("127.0.0.1:" + port, ((TextView) list.getChildAt(0).findViewById(R.id.ip_text)).getText().toString());
        assertEquals(activity.getString(R.string.status1), ((TextView) view(R.id.status)).getText().toString());
        assertEquals(View.GONE, view(R.id.login).getVisibility());
        Spinner streams = view(R.id.streams_spinner);
        assertEquals(2, streams.getCount());
        // Each entry shows the profile name, resolution and encoding, in the order the camera
        // lists them.
        assertEquals("Profile_1 (1920x1080, H264)", streams.getItemAtPosition(0).toString());
        assertEquals("Profile_2 (640x360, MJPEG)", streams.getItemAtPosition(1).toString());
        ImageView image = view(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        // The first snapshot is fetched for the first profile.
        assertTrue(cameraLog().contains("GET /snapshot?profile=Profile_1 snapshot 200"));
        SeekBar brightness = view(R.id.seekBar);
        assertTrue(brightness.isEnabled() && view(R.id.seekBar2).isEnabled());
        assertEquals(100, brightness.getMax());
        // A 0 to 100 bar at 50; the brightness test later shows contrast, which stays unchanged,
        // also at 50.
        assertEquals(50, brightness.getProgress());

        view(R.id.save).performClick();
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("rtsp_sources", "");
        // The preference holds JSON with escaped slashes, hence the backslashes; the stream URL
        // uses port 8554, not the test port.
        assertTrue(saved, saved.contains("\"url\":\"rtsp:\\/\\/127.0.0.1:8554\\/Profile_1\"") && saved.contains("\"moniker_hash\":\"10dd87e3\""));
        assertEquals("rtsp://127.0.0.1:8554/Profile_1", bl.getRtspSources().get(0).getUrl());
    }

    @Test
    public void wrongPasswordShowsErrorAndLoginButton() throws Exception {
        startCamera();
        openAndLogin("secret");
        TextView status = view(R.id.status);
        ((EditText) view(R.id.pw)).setText("wrong");
        view(R.id.login).performClick();
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.status2)));
        assertEquals(View.VISIBLE, view(R.id.login).getVisibility());
        // After a refused login, none of save, the two seek bars or update may remain enabled.
        assertFalse(view(R.id.save).isEnabled() || view(R.id.seekBar).isEnabled() || view(R.id.seekBar2).isEnabled() || view(R.id.update).isEnabled());
        // The camera log records the ONVIF fault code it returned.
        assertTrue(cameraLog().contains("ter:NotAuthorized"));
    }

    @Test
    public void brightnessChangeReachesCameraAndReloadsSnapshot() throws Exception {
        startCamera();
        openAndLogin("secret");
        ImageView image = view(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        Drawable before = image.getDrawable();
        SeekBar brightness = view(R.id.seekBar);
        brightness.setProgress(70);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked directly, as
        // at the end of a drag.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        waitFor(() -> image.getDrawable() != null && image.getDrawable() != before);
        String log = cameraLog();
        int set = log.indexOf("SetImagingSettings brightness=70 contrast=50 200");
        // Searching from the SetImagingSettings entry proves the new snapshot was fetched after
        // the setting, not before it.
        assertTrue(log, set > 0 && log.indexOf("GET /snapshot?profile=Profile_1 snapshot 200", set) > 0);
    }

    @Test
    public void nothingFoundShowsDialog() throws Exception {
        // the screen turns before discovery ends: only the new window shows the result
        List<Runnable> discoveries = new ArrayList<>();
        // Discovery tasks are collected instead of run, so they finish only after the recreation
        // below.
        ShadowPausedAsyncTask.overrideExecutor(discoveries::add);
        activity = Robolectric.buildActivity(ItemListActivity.class).setup().recreate().get();
        // Running them now delivers their result to the recreated activity alone.
        discoveries.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one dialog shows, so the destroyed window showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.nothing_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, view(R.id.indeterminateBar).getVisibility());
    }
}

/*
 * Runs the app's live-camera, archive and switch screens against a real server process started
 * once for the class, with the app's settings pointing at it. The server's data is a temp copy of
 * the sample data with one extra camera, one extra switch and a rewritten switch-state file.
 * Before every test the server list is committed, the app reloaded and the camera list downloaded,
 * so each test starts from the same list. The helpers pump the main looper while polling, build
 * fresh adapter cells to read what the grids would show, and query the server's stored switch
 * state over HTTP.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Live camera grid, one camera live and archive, remote switches: against the system-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveCamsTest {
    /**
     * LIGHT is the identifier of the first switch written to switches.txt and the one whose stored
     * state is read back; ARCHIVE is the identifier expected in both the archive binding and the
     * archive URL.
     */
    static final String LIGHT = "dcf986dc0489402869e52aeb5eb19c3a", ARCHIVE = "9a236a0c8b98f86d9b562fccb16f67f7";
    static Process server;
    static int port;

    /**
     * Runs once for the class; everything it writes lives in a new temp directory, so the
     * checked-in sample data is never changed.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // the sample data plus a camera without signal (and without pictures) and a broken switch
        Path data = Files.createTempDirectory("live");
        // The trailing "/." copies the directory's contents rather than the directory itself;
        // waitFor blocks until the copy is done, so the config read next is complete.
        new ProcessBuilder("cp", "-r", "stubs/server/data/.", data.toString()).start().waitFor();
        Path config = data.resolve("config.txt");
        // Each replace inserts a line right after the named camera or switch line; if that anchor
        // text is absent the replace changes nothing and the extra entry never appears.
        Files.writeString(config, Files.readString(config)
                .replace("| Yard\n", "| Yard\nvideo | backyard | Director1.Camera3 | false | Backyard\n")
                .replace("| Gate\n", "| Gate\nswitch | pump | Director1.Relay3 | boolean | Pump\n"));
        // One line per switch: identifier, stored state, condition, which the switch screen shows
        // as closed, short-circuit and broken-circuit images.
        Files.writeString(data.resolve("switches.txt"),
                LIGHT + " true NoDamage\n389be3f729d53f42ab666ddf8fd4edd0 false ShortCircuit\npump false BrokenCircuit\n");
        // The same port is used for the server and for every settings string built by servers().
        port = TestHosts.freePort();
        server = TestHosts.startSystemServer(port, data.toFile(), "operator", "secret");
        // Kills the server process even if the JVM exits without reaching stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // commit, unlike apply, writes synchronously, so the reload right after already sees this
        // server list.
        prefs().edit().putString("live_video_list", servers()).commit();
        app().reload();
        // Every test starts with a camera list freshly downloaded from the server.
        download();
    }

    @Test
    public void gridShowsCamerasHidesAndShowsThemAgain() throws Exception {
        ActivityController<LiveCamsActivity> c = Robolectric.buildActivity(LiveCamsActivity.class).setup();
        GridView grid = c.get().findViewById(R.id.live_cams);
        // Both the cell count and a decoded picture in each cell are awaited, since pictures
        // arrive after the list.
        waitUntil(() -> grid.getChildCount() == 2 && picture(grid, 0) && picture(grid, 1));
        assertEquals("Entrance@Director 1.Video server", title(grid, 0));

        // long press shows the check boxes; a checked camera is hidden, stays hidden after a refresh
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View box = grid.getChildAt(0).findViewById(R.id.setInvisible);
        assertEquals(View.VISIBLE, box.getVisibility());
        // A down event at (1,1) inside the box toggles it to checked.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        c.get().findViewById(R.id.btn_hide).performClick();
        // Hiding starts a new download; the grid is used again only after the flag clears.
        waitUntil(() -> !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading);
        // the one-second timer rebuilds the list meanwhile: a tap on the grid as shown opens that camera
        Thread.sleep(1500);
        // Item 1 is Yard because the check box only marks Entrance; it is still shown until the
        // list is rebuilt.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("Yard@Director 1.Video server", shadowOf(c.get()).getNextStartedActivity().getStringExtra("descr"));
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        // The hidden camera is remembered by its hash in the hidden_cams setting.
        assertTrue(prefs().getString("hidden_cams", "").contains("10dd87e3bbb26289d57b5d36554ef824"));
        c.get().doRefreshLiveCams(grid);
        long rebuilt = System.currentTimeMillis() + 2500; // the list is rebuilt on a one-second timer
        // Waits past at least two ticks of the one-second rebuild timer and the end of the
        // download, so the count checked next reflects a rebuilt list.
        waitUntil(() -> System.currentTimeMillis() > rebuilt && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading);
        waitUntil(() -> picture(grid, 0));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Yard@Director 1.Video server", title(grid, 0));

        c.get().findViewById(R.id.btn_showall).performClick();
        // Show-all clears the hidden set and the grid returns to both cameras.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        c.pause().stop().destroy();
    }

    @Test
    public void gridLeavesOutCamerasOfAnotherObjectOrWithoutServer() throws Exception {
        BusinessLogic bl = app().getBusinessLogic();
        bl.updateCurrentGuardedObject("Дом");
        assertEquals(0, gridCount());
        bl.updateCurrentGuardedObject("Офис");
        assertEquals(2, gridCount());
        ArrayList<BusinessLogic.LiveVideoServerInfo> other = new ArrayList<>();
        other.add(bl.new LiveVideoServerInfo("localhost", port, "operator", "secret", "Офис"));
        bl.updateLiveVideoServers(other);
        assertEquals(0, gridCount());
    }

    @Test
    public void cameraSettingsShapeTheGridAndAFailingCameraShowsNoSignal() throws Exception {
        ActivityController<PreferencesLiveCams> s = Robolectric.buildActivity(PreferencesLiveCams.class).setup();
        ((EditTextPreference) s.get().findPreference("col_v")).setText("9");
        ((CheckBoxPreference) s.get().findPreference("short_names")).setChecked(true);
        ((CheckBoxPreference) s.get().findPreference("nosignal_cams")).setChecked(true);
        // The column count is stored as "5" though "9" was entered.
        assertEquals("5", prefs().getString("col_v", ""));
        s.pause().stop().destroy();

        ActivityController<LiveCamsActivity> c = Robolectric.buildActivity(LiveCamsActivity.class).setup();
        GridView grid = c.get().findViewById(R.id.live_cams);
        // The setting for cameras without signal only takes effect after a new download, which
        // adds Backyard as the third cell.
        c.get().doRefreshLiveCams(grid); // downloads the list again, now with the camera without signal
        waitUntil(() -> grid.getAdapter().getCount() == 3 && grid.getNumColumns() == 5);
        // Short names drop the "@server" part seen in the other tests.
        assertEquals("Entrance", title(grid, 0));
        assertEquals("Backyard", title(grid, 2));
        // its pictures fail (404): "no signal" after more than five failures, the others play on
        waitUntil(() -> text(grid, 2, R.id.camera_status).equals(app().getString(R.string.live_cam_status2)));
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.camera_status).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.camera).getVisibility());
        assertTrue(picture(grid, 0));
        c.pause().stop().destroy();
    }

    /**
     * Follows a tap from the grid into the live view, whose intent is carried into a second
     * activity.
     */
    @Test
    public void tappedCameraPlaysLiveAndZooms() throws Exception {
        // a camera whose RTSP source has no URL opens in the JPEG live view
        prefs().edit().putString("rtsp_sources", "[{\"name\":\"Yard@Director 1.Video server\",\"moniker_hash\":"
                + "\"89764acc87dedc9b728e499654baba16\",\"url\":\"\",\"user\":\"\",\"pw\":\"\",\"player\":true,\"guard\":\"Офис\"}]").commit();
        // The RTSP source setting is read on reload, and the list is downloaded again so the grid
        // knows it.
        app().reload();
        download();
        ActivityController<LiveCamsActivity> c = Robolectric.buildActivity(LiveCamsActivity.class).setup();
        GridView grid = c.get().findViewById(R.id.live_cams);
        waitUntil(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent live = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop().destroy();

        ActivityController<LiveVideoCamActivity> v = Robolectric.buildActivity(LiveVideoCamActivity.class, live).setup();
        PanZoomImageView cam = v.get().findViewById(R.id.live_camera);
        waitUntil(() -> cam.getDrawable() != null);
        assertEquals("Yard@Director 1.Video server", text(v.get(), R.id.live_camera_title));
        // In live mode the time line shows the real-video string instead of a frame time, and the
        // step button is gone.
        assertEquals(v.get().getString(R.string.real_video), text(v.get(), R.id.live_camera_time));
        assertEquals(View.GONE, v.get().findViewById(R.id.btn_next).getVisibility());
        // two fingers spread apart zoom in
        touch(cam, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index is shifted into the action, so this is the second finger going down at
        // (300,300).
        touch(cam, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300);
        // Distance between the fingers grows from about 283 to 424 and then 566 pixels, which the
        // view turns into a zoom in.
        touch(cam, MotionEvent.ACTION_MOVE, 50, 50, 350, 350);
        touch(cam, MotionEvent.ACTION_MOVE, 0, 0, 400, 400);
        touch(cam, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 400, 400);
        touch(cam, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(cam.getScale() > 1f);
        // Pausing first and draining the looper lets work posted on pause run before the activity
        // is stopped.
        v.pause();
        shadowOf(Looper.getMainLooper()).idle();
        v.stop().destroy();
    }

    @Test
    public void longPressOnEventOpensTheChosenArchiveCameraAndStepsThroughFrames() throws Exception {
        // an event of the Entrance camera, 5 s after the first archive frame (archive_timeshift 10 s)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File dir = app().getExternalFilesDir(null);
        // The event files are renamed to a base name whose timestamp matches the xml's first tag,
        // so the event points to Entrance's archive.
        String base = "24-05-01-12-00-05_cam1_1";
        for (String ext : new String[] {".mp4", ".jpg"})
            Files.copy(Path.of("stubs/events/26-12-17-07-00-05_cam1_1" + ext), new File(dir, base + ext).toPath());
        Files.writeString(new File(dir, base + ".xml").toPath(), "<event><first>24-05-01-12-00-05</first>"
                + "<comment>c</comment><camera>Entrance</camera><monikerhash>10dd87e3bbb26289d57b5d36554ef824</monikerhash></event>");
        // Keeps the MQTT service bound to the local host; the bind is served by a real MQTTService
        // instance created here.
        prefs().edit().putString("url_list", servers()).commit(); // keeps the bound service on 127.0.0.1
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MQTTService.class),
                Robolectric.buildService(MQTTService.class).create().get().onBind(null));
        ActivityController<JpegViewActivity> events = Robolectric.buildActivity(JpegViewActivity.class).setup();
        waitUntil(() -> !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading);
        View video = events.get().findViewById(R.id.CameraFresh);
        // A down event followed by a second of looper time with no up counts as a long press.
        video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // no archive camera bound yet: the choice is offered, stored and the archive opens
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Entrance archive", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // The chosen archive camera is stored per live camera hash as a one-entry JSON object.
        assertEquals("{\"10dd87e3bbb26289d57b5d36554ef824\":\"" + ARCHIVE + "\"}", prefs().getString("live2arch", ""));
        Intent archive = shadowOf(events.get()).getNextStartedActivity();
        // The begin value is 5000 ms earlier than the base used by frameTime.
        assertTrue(archive.getStringExtra("cam").endsWith("/" + ARCHIVE + "/video?jpeg&begin=1714564795000"));

        // plays from the event time to the last frame and stops there
        ActivityController<LiveVideoCamActivity> v = Robolectric.buildActivity(LiveVideoCamActivity.class, archive).setup();
        int toasts = ShadowToast.shownToastCount();
        // Playback reaches the last frame and reports no more video with a toast; its count is
        // taken before, so only a new toast ends the wait.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(v.get().getString(R.string.no_video), ShadowToast.getTextOfLatestToast());
        // Playback stops on frameTime(4), the base time plus 4000 ms.
        assertEquals(frameTime(4), text(v.get(), R.id.live_camera_time));
        // "next" with step 3 from the start shows the fourth frame; the next step is past the end
        ((NumberPicker) v.get().findViewById(R.id.btn_step)).setValue(3);
        v.get().findViewById(R.id.btn_next).performClick();
        // From the first frame, one step of 3 lands on frameTime(3), the base time plus 3000 ms.
        waitUntil(() -> text(v.get(), R.id.live_camera_time).equals(frameTime(3)));
        Thread.sleep(100);
        int toasts2 = ShadowToast.shownToastCount();
        v.get().findViewById(R.id.btn_next).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts2);
        // A further step of 3 would pass the end, so a toast appears and the time stays unchanged.
        assertEquals(frameTime(3), text(v.get(), R.id.live_camera_time));
        v.pause().stop().destroy();
        events.pause().stop().destroy();
    }

    @Test
    public void switchesShowStatesAndToggleOnTheServer() throws Exception {
        ActivityController<SwitchesActivity> c = Robolectric.buildActivity(SwitchesActivity.class).setup();
        SwitchesActivity a = c.get();
        GridView grid = a.findViewById(R.id.switches);
        // The third cell is awaited because it is the last state to arrive; the first two are
        // checked right after.
        waitUntil(() -> switchImage(grid, 2) == a.bm_brokencircuit);
        assertEquals("Light@Director 1.Video server", text(grid, 0, R.id.switch_title));
        assertTrue(switchImage(grid, 0) == a.bm_closed && switchImage(grid, 1) == a.bm_shortcircuit);

        // closed -> opened, posted and stored by the server
        grid.performItemClick(null, 0, 0);
        // The image changes at once on tap; the server's stored state is then polled to confirm
        // the post.
        assertTrue(switchImage(grid, 0) == a.bm_opened);
        waitUntil(() -> switchState(LIGHT).contains("<state>false</state>"));
        // a damaged switch is posted as closed, the re-read shows the damage again
        grid.performItemClick(null, 1, 0);
        // A short-circuited switch is posted as closed and shown closed until the next read brings
        // the damage image back.
        assertTrue(switchImage(grid, 1) == a.bm_closed);
        waitUntil(() -> switchImage(grid, 1) == a.bm_shortcircuit);
        assertTrue(switchImage(grid, 0) == a.bm_opened);

        // a camera list without this object's switches arrives during a pass: the grid empties
        c.pause().resume(); // ends the running pass, the status broadcast starts a new one
        a.sendBroadcast(new Intent("ru.tallevik.goalmobile2s.SWITCHES_STATUS"));
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to an object without these switches and announcing a finished camera download
        // must clear the grid mid-pass.
        app().getBusinessLogic().updateCurrentGuardedObject("Дом");
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION"));
        waitUntil(() -> grid.getChildCount() == 0);
        c.pause().stop().destroy();

        // with a proxy (the stand-in itself; nothing listens on the server's own port) a toggle goes through it too
        prefs().edit().putBoolean("use_proxy", true).putString("proxy_addr", "127.0.0.1").putString("proxy_port", "" + port)
                .putString("live_video_list", servers().replace("" + port, "" + TestHosts.freePort())).commit();
        // Restarting the application object makes it read the new proxy and server settings.
        app().onTerminate();
        app().onCreate();
        download();
        c = Robolectric.buildActivity(SwitchesActivity.class).setup();
        SwitchesActivity b = c.get();
        GridView grid2 = b.findViewById(R.id.switches);
        // The first switch still reads as opened, since the server kept the state posted earlier
        // in this test.
        waitUntil(() -> switchImage(grid2, 0) == b.bm_opened);
        grid2.performItemClick(null, 0, 0);
        waitUntil(() -> switchState(LIGHT).contains("<state>true</state>"));
        c.pause().stop().destroy();
    }

    /**
     * The application object of the running Robolectric environment.
     */
    static GoalMobileApp app() {
        return GoalMobileApp.getInstance();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The server list setting (LiveVideoServersPreference's JSON): the stand-in, guarded object "Офис". */
    static String servers() {
        return "[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"user\":\"operator\",\"pw\":\"secret\",\"guard\":\"Офис\"}]";
    }

    static void download() throws Exception {
        // Set before starting the task so the wait below cannot return early on a flag left false
        // before the task begins.
        LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading = true;
        new LiveVideoCamsDownloadTask().execute();
        waitUntil(() -> !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading);
    }

    /**
     * At most 2000 passes: each drains the main looper, every tenth advances its clock by 20 ms,
     * then the thread sleeps 10 ms; that is at least about 20 s of real time and 4 s of looper
     * time before failing.
     */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (i % 10 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a layout pass
            else shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    static int gridCount() {
        // Only created, not started or resumed, so the count is the adapter's right after
        // onCreate.
        ActivityController<LiveCamsActivity> c = Robolectric.buildActivity(LiveCamsActivity.class).create();
        int n = ((GridView) c.get().findViewById(R.id.live_cams)).getAdapter().getCount();
        c.destroy();
        return n;
    }

    /** A fresh cell of the grid, built by its adapter from the current state. */
    static String text(GridView grid, int pos, int id) {
        return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(id)).getText().toString();
    }

    static String title(GridView grid, int pos) {
        return text(grid, pos, R.id.camera_title);
    }

    /**
     * True only when the cell's camera image is visible and has a drawable.
     */
    static boolean picture(GridView grid, int pos) {
        ImageView img = grid.getAdapter().getView(pos, null, grid).findViewById(R.id.camera);
        return img.getVisibility() == View.VISIBLE && img.getDrawable() != null;
    }

    /**
     * Returns the drawable itself so tests compare it by identity with the activity's state
     * bitmaps.
     */
    static Object switchImage(GridView grid, int pos) {
        return ((ImageView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.switch_image)).getDrawable();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Formats the base time plus n seconds in the default time zone, the form the time line shows.
     */
    static String frameTime(int n) {
        return new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yy").format(new Date(1714564800000L + n * 1000L));
    }

    /**
     * Reads the server's stored config for one switch with the same credentials the server was
     * started with.
     */
    static String switchState(String hash) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + hash + "/config").openConnection();
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("operator:secret".getBytes()));
            try (var in = con.getInputStream()) {
                return new String(in.readAllBytes());
            }
        } catch (IOException e) {
            // Wrapped unchecked so the method can be called inside BooleanSupplier lambdas.
            throw new UncheckedIOException(e);
        }
    }

    /** A touch event with one or two pointers at the given x,y pairs. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so the second pair is pointer 1, matching the
            // index shifted into the action.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal; precision is 1 on both axes and the remaining flags
        // are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}

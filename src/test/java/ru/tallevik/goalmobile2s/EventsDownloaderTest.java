/*
 * Checks which events the downloader fetches from an HTTP server. The server is started once for
 * the class over the parent of the events folder, with the user "u" and the password "p". Each
 * test clears the server's folder, creates MQTTService and places events on the server and on the
 * device, then calls alarm(). alarm() hands the server URL to publishArrived on the alarm topic
 * and waits until the business logic holds some server state. Results are read as .mp4 files in
 * the external files folder. Names come from at(), relative to the current time, so the age rules
 * hold whenever the tests run.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.tallevik.goalmobile2s.Svc.app;

import android.content.Intent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The downloader's rules; the alarm comes as the MQTT client hands it over (publishArrived). */
@RunWith(RobolectricTestRunner.class)
public class EventsDownloaderTest {
    /**
     * WATCHDOG is the sample whose description carries the test-event period that the watchdog
     * test edits.
     */
    static final String CAM1 = MQTTServiceTest.CAM1, CAM2 = MQTTServiceTest.CAM2, WATCHDOG = "26-12-17-07-30-00_cam1_1";
    static File events;
    static Process server;
    static String url;
    ServiceController<MQTTService> c;
    File dir;

    @BeforeClass
    public static void hosts() throws Exception {
        events = Svc.standInEvents();
        int port = TestHosts.freePort();
        // One server for all tests. Its root is the parent of events, so the events folder is
        // reached below the URL.
        server = TestHosts.startSystemServer(port, events.getParentFile(), "u", "p");
        url = "http://127.0.0.1:" + port + "/";
    }

    @AfterClass
    public static void stopHosts() {
        server.destroy();
    }

    @Before
    public void createService() {
        // Files left by the previous test would otherwise be offered again by the shared server.
        for (File f : events.listFiles()) f.delete();
        dir = app().getExternalFilesDir(null);
        Svc.brokers("Офис", 1); // not connected in these tests
        c = Robolectric.buildService(MQTTService.class).create();
    }

    @After
    public void destroyService() throws Exception {
        c.destroy();
        Svc.idle(c.get());
        // c.destroy() does not end the executor; shutdown comes after Svc.idle so tasks still
        // queued can finish first.
        c.get().mExecutorService.shutdown(); // a phone ends it with the process
    }

    /** Name of an event like sample, dated hours from now. */
    static String at(double hours, String sample) {
        // The format yields the 17-character date part; substring(17) keeps the sample's suffix
        // such as "_cam1_1". For example, at(0.02, s) is 72000 ms ahead, because the hours are
        // turned into milliseconds and then cast to long.
        return new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis() + (long) (hours * 3600000)))
                + sample.substring(17);
    }

    /** Alarm from the server; returns once the downloader has recorded the server's state. */
    private void alarm() throws Exception {
        c.get().publishArrived(Svc.ALARM_TOPIC, url.getBytes(), 1, false);
        // The wait ends once the downloader has recorded the server's state. Tests that need the
        // later pruning wait again with has().
        TestHosts.waitFor(() -> !app().getBusinessLogic().getEventServersState().isEmpty());
    }

    private boolean has(String name) {
        return new File(dir, name + ".mp4").exists();
    }

    @Test
    public void downloadsOnlyNewEventsAndKeepsMaxEvents() throws Exception {
        // a and b are local only. n1 to n4 are on the server, from six down to one hour old.
        String a = at(-6, CAM1), b = at(-5, CAM1), n1 = at(-4, CAM1), n2 = at(-3, CAM2), n3 = at(-2, CAM2), n4 = at(-1, CAM1);
        // Names of CAM2 samples end in "2", so each server copy takes the matching sample.
        for (String n : new String[] {n1, n2, n3, n4}) Svc.copyEvent(n.endsWith("2") ? CAM2 : CAM1, events, n);
        for (String n : new String[] {a, b, n2}) Svc.copyEvent(CAM1, dir, n);
        // n2 is already on the device; its clip is overwritten so that a second download would
        // show.
        Files.writeString(new File(dir, n2 + ".mp4").toPath(), "local");
        Svc.prefs().edit().putString("max_events", "4").commit();
        // the user deleted all events 3.5 hours ago
        app().getBusinessLogic().setCheckStartDate(new Date(System.currentTimeMillis() - 12600000));

        alarm();
        // n3 and n4 arrive and bring the device to five events, one over max_events 4. The oldest,
        // a, goes, and the test waits for that before checking.
        TestHosts.waitFor(() -> !has(a));
        assertTrue(has(b) && has(n3) && has(n4));
        assertFalse("deleted before the check date", has(n1));
        assertEquals("present", "local", Files.readString(new File(dir, n2 + ".mp4").toPath()));
        // Pruning takes the whole event, its picture too, not only the clip.
        assertFalse("past max_events", new File(dir, a + ".jpg").exists());
    }

    @Test
    public void freshModeSkipsEventsOlderThanStart() throws Exception {
        // fresh is 72 seconds in the future, so it postdates the moment fresh mode starts; old is
        // an hour before it.
        String old = at(-1, CAM1), fresh = at(0.02, CAM2);
        Svc.copyEvent(CAM1, events, old);
        Svc.copyEvent(CAM2, events, fresh);
        app().getBusinessLogic().setFreshEventsMode(true);
        alarm();
        assertTrue(has(fresh));
        assertFalse(has(old));
    }

    @Test
    public void watchdogEventFeedsTestWatchAndIsNotNotified() throws Exception {
        String w = at(-1, WATCHDOG);
        Svc.copyEvent(WATCHDOG, events, w);
        File xml = new File(events, w + ".xml");
        // a zero period makes the test event overdue at once, which the watch then reports
        Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace(">600<", ">0<"));
        // alg_breakage_enable turns on the watch over test events.
        Svc.prefs().edit().putBoolean("alg_breakage_enable", true).commit();
        // Records every MQTT_MSG_RECEIVED_INTENT; staying empty means no screen was told about the
        // watchdog event.
        List<Intent> listed = Svc.record(MQTTService.MQTT_MSG_RECEIVED_INTENT);
        assertFalse(c.get().isOutdatedTestEventExist());

        alarm();
        assertTrue(has(w));
        assertTrue(c.get().isOutdatedTestEventExist());
        assertTrue(listed.isEmpty());
        assertNull(Svc.notified("Entrance"));
    }
}

/*
 * Runs the MQTT service under Robolectric against a real broker process and an HTTP event server,
 * both started once for the whole class on free ports. Each test creates the service through the
 * ServiceController kept in c and starts it, either directly or through the events screen's menu.
 * It waits for the connection, then publishes broker messages or delivers pushes. It then checks
 * the broadcasts, notifications, widget, journal table and preferences that result. The service
 * does its work on its own executor, so checks poll with the TestHosts and Svc wait helpers. After
 * each test the service is destroyed if it still runs, and its executor is shut down.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tallevik.goalmobile2s.Svc.app;
import static ru.tallevik.goalmobile2s.Svc.notified;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {
    /**
     * Event names copied into the server's events folder before it starts; the alarm test expects
     * CAM2 as the second event it lists.
     */
    static final String CAM1 = "26-12-17-07-00-05_cam1_1", CAM2 = "26-12-17-07-10-00_cam2_2";
    static int brokerPort, serverPort;
    /**
     * Kept so stopHosts can end both processes after the last test.
     */
    static Process broker, server;
    static String serverUrl;
    /**
     * Controller of the service under test, set by start(), screen() or the lost-broker test; null
     * when a test created none, which stopService checks first.
     */
    ServiceController<MQTTService> c;

    @BeforeClass
    public static void hosts() throws Exception {
        // The free port is stored in brokerPort and passed to the broker in the same expression.
        broker = TestHosts.startBroker(brokerPort = TestHosts.freePort());
        File events = Svc.standInEvents();
        Svc.copyEvent(CAM1, events, null);
        Svc.copyEvent(CAM2, events, null);
        // The server serves the parent of the events folder with user "u" and password "p", the
        // same credentials screen() stores for the events screen.
        server = TestHosts.startSystemServer(serverPort = TestHosts.freePort(), events.getParentFile(), "u", "p");
        serverUrl = "http://127.0.0.1:" + serverPort + "/";
    }

    @AfterClass
    public static void stopHosts() {
        broker.destroy();
        server.destroy();
    }

    @After
    public void stopService() throws Exception {
        // A test that stopped the service itself has already destroyed it, so destroy runs only
        // while the running flag is still set.
        if (c == null) return;
        if (MQTTService.s_bServiceRunning) c.destroy();
        // Queued executor work is drained before shutdown, so nothing from this test runs into the
        // next one.
        Svc.idle(c.get());
        c.get().mExecutorService.shutdown(); // a phone ends it with the process
    }

    /** Started as JpegViewActivity starts it, connected and subscribed. */
    private void start() throws Exception {
        Svc.brokers("Офис", brokerPort);
        c = Svc.create();
        // startService only records the request on the application; startCommand then delivers it
        // to the controller's instance.
        app().startService(new Intent(app(), MQTTService.class));
        Svc.startCommand(c);
        // After the connection is seen, the idle call drains the subscription work that follows
        // it.
        TestHosts.waitFor(() -> Svc.connected(c.get()));
        Svc.idle(c.get());
    }

    /** The events screen (its camera server: the stand-in) over a created service. */
    private JpegViewActivity screen() {
        // The server entry's guard matches the broker list's object, so the screen reaches this
        // class's event server.
        Svc.prefs().edit().putString("live_video_list", "[{\"host\":\"127.0.0.1\",\"port\":" + serverPort
                + ",\"user\":\"u\",\"pw\":\"p\",\"guard\":\"Офис\"}]").commit();
        Svc.brokers("Офис", brokerPort);
        c = Svc.create();
        return Robolectric.buildActivity(JpegViewActivity.class).setup().get();
    }

    @Test
    public void eventsScreenMenuStartsReconnectsAndStopsServiceWithStatusLine() throws Exception {
        JpegViewActivity screen = screen();
        // The menu only asks the platform to start the service; the next line runs the start
        // command on the controller's instance.
        screen.onOptionsItemSelected(new RoboMenuItem(1)); // start
        Svc.startCommand(c);
        TextView status = screen.findViewById(R.id.Status);
        String connected = app().getString(R.string.connected_status2);
        TestHosts.waitFor(() -> connected.equals(status.getText().toString()));
        Svc.idle(c.get());

        // Recording starts after the connection, so the first recorded status is the one the
        // reconnect sends.
        List<Intent> seen = Svc.record(MQTTService.MQTT_STATUS_INTENT);
        screen.onOptionsItemSelected(new RoboMenuItem(3)); // reconnect
        Svc.idle(c.get());
        // A reconnect first broadcasts the connecting text; after idling, the status line is back
        // to connected.
        assertEquals(app().getString(R.string.connecting), seen.get(0).getStringExtra(MQTTService.MQTT_STATUS_MSG));
        assertEquals(connected, status.getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(2)); // stop
        // The stop request is only recorded by the shadow, so the controller destroys the service
        // by hand on the next lines.
        assertEquals(MQTTService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        TestHosts.waitFor(() -> true);
        assertFalse(MQTTService.s_bServiceRunning);
        assertEquals(app().getString(R.string.service_stat1), status.getText().toString());
    }

    @Test
    public void alarmMessageDownloadsNotifiesListsUpdatesWidgetActivatesAndArmsReminder() throws Exception {
        Svc.prefs().edit().putString("sound_period", "1").commit();
        int widget = Svc.widget();
        List<Intent> listed = Svc.record(MQTTService.MQTT_MSG_RECEIVED_INTENT);
        start();

        // The alarm payload is the event server's URL; the service downloads both events copied in
        // hosts(), so two list broadcasts are expected.
        Svc.publish(brokerPort, Svc.ALARM_TOPIC, serverUrl);
        TestHosts.waitFor(() -> listed.size() == 2);
        assertEquals(CAM2, listed.get(1).getStringExtra(MQTTService.MQTT_MSG_RECEIVED_MSG));
        TestHosts.waitFor(() -> notified("Yard") != null && notified("Entrance") != null);
        assertNotNull(notified("Yard").getLargeIcon());
        assertEquals("Человек на складе", ((TextView) Svc.widgetView(widget).findViewById(R.id.Message)).getText().toString());
        // Besides the notifications, the alarm opens the events screen with ACTION_TIMEOUT.
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(BusinessLogic.ACTION_TIMEOUT, screen.getAction());
        assertEquals(JpegViewActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(Svc.prefs().getBoolean("periodic_alarm", false));
        assertNotNull(Svc.alarmFor(MyWakefulReceiver.class.getName()));
    }

    @Test
    public void sensorMessagesAreStoredInJournalAndEachNotified() throws Exception {
        // Recording starts before the service so no journal broadcast is missed.
        List<Intent> journal = Svc.record(MQTTService.MQTT_SWITCHES_STATUS_INTENT);
        start();
        // The payload is name and state joined by ';'; the topic ends with the sensor number.
        Svc.publish(brokerPort, "goalcity/sensorevent/1", "Дверь;opened");
        Svc.publish(brokerPort, "goalcity/sensorevent/2", "Окно;closed");
        TestHosts.waitFor(() -> journal.size() == 2);
        assertNotNull(notified("Дверь"));
        assertNotNull(notified("Окно"));
        try (Cursor cur = app().getBusinessLogic().getSensorEventsDb().getReadableDatabase()
                .query("events", new String[] {"name", "state"}, null, null, null, null, null)) {
            assertTrue(cur.moveToFirst());
            // The state word in the journal differs from the raw payload word "opened".
            assertEquals("Дверь разомкнут", cur.getString(0) + " " + cur.getString(1));
        }
    }

    @Test
    public void keepAlivePingRefreshesStatusAndReportsOverdueTestEvents() throws Exception {
        start();
        // Recording starts after start(), so status.get(0) comes from the keep-alive ping and not
        // from the first connection.
        List<Intent> status = Svc.record(MQTTService.MQTT_STATUS_INTENT);
        Svc.prefs().edit().putBoolean("alg_breakage_enable", true).commit();
        c.get().updateTestEvent("Entrance", 0); // as EventsDownloader passes a test event; overdue at once
        Svc.drive(() -> notified(app().getString(R.string.alg_breakage_msg)) != null);
        assertEquals(app().getString(R.string.connected_status2), status.get(0).getStringExtra(MQTTService.MQTT_STATUS_MSG));
        assertTrue(Svc.connected(c.get()));
    }

    @Test
    public void aliveMessageCountsEventServerInStatusListedOnTap() throws Exception {
        JpegViewActivity screen = screen(); // first start: the screen starts the service
        Svc.startCommand(c);
        TestHosts.waitFor(() -> Svc.connected(c.get()));
        Svc.idle(c.get());
        Svc.publish(brokerPort, "goalcity/aliveevent/" + BusinessLogic.md5Hash(Svc.USER) + "/1", "127.0.0.1:8080");
        TextView status = screen.findViewById(R.id.Status);
        // One alive server adds " 1" after the connected text in the status line.
        String expected = app().getString(R.string.connected_status1) + " 1";
        TestHosts.waitFor(() -> expected.equals(status.getText().toString()));
        status.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://127.0.0.1:8080/"));
    }

    @Test
    public void pushMessageReachesServiceAndTokenIsStored() throws Exception {
        start();
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle b = new Bundle();
        b.putString("from", "sender");
        b.putString("name", "Тревога");
        b.putString("camera", "Yard");
        b.putString("payload", serverUrl);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        push.onMessageReceived(new RemoteMessage(b));
        push.onMessageReceived(new RemoteMessage(b)); // before the first one's binding is connected
        assertNotNull(notified("Тревога")); // shown by the push service itself while idle
        // The mp4 file of CAM2 appearing in the external files folder shows the pushed URL reached
        // the service and its download ran.
        TestHosts.waitFor(new File(app().getExternalFilesDir(null), CAM2 + ".mp4")::exists);
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty()); // each binding dropped once

        // A new token is stored in the default preferences under REGISTRATION_TOKEN.
        push.onNewToken("token-1");
        assertEquals("token-1", Svc.prefs().getString(MyFirebaseMessagingService.REGISTRATION_TOKEN, null));
    }

    @Test
    public void lostBrokerMovesServiceToNextBrokerOfSameObjectThenLossAndRecoveryAreNoticed() throws Exception {
        // Only broker A runs at first; B's port is reserved now and its broker started after A
        // dies.
        int portA = TestHosts.freePort(), portB = TestHosts.freePort();
        Process a = TestHosts.startBroker(portA), b = null;
        try {
            // The test list points at the event server, which keeps answering while the brokers
            // are down.
            Svc.prefs().edit().putString("test_list", "127.0.0.1:" + serverPort).commit();
            // Indexes: 0 is Офис on A, 1 is Дача on a port with no broker, 2 is Офис on B.
            Svc.brokers("Офис", portA, "Дача", TestHosts.freePort(), "Офис", portB);
            c = Svc.create();
            // Delivered straight to the controller, with no startService recorded first.
            c.startCommand(0, 1);
            TestHosts.waitFor(() -> Svc.connected(c.get()));
            a.destroy();
            a.waitFor();
            b = TestHosts.startBroker(portB);
            // Index 2 shows the service passed over entry 1, which belongs to another object, and
            // moved to B.
            Svc.drive(() -> Svc.connected(c.get()) && app().getBusinessLogic().getCurrentBrokerServerIndex() == 2);

            // no broker of the object answers while the test server does: the broker is out
            b.destroy();
            b.waitFor();
            Svc.drive(() -> notified(app().getString(R.string.conn_error3)) != null);
            b = TestHosts.startBroker(portB);
            Svc.drive(() -> notified(app().getString(R.string.conn_recover3)) != null && Svc.connected(c.get()));
        } finally {
            a.destroy();
            if (b != null) b.destroy();
        }
    }
}

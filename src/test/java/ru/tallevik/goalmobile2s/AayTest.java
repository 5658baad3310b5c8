/*
 * Tests the application-monitoring screens and MQTTService against a real MQTT broker process,
 * started once on a free port for the whole class. Before each test the url_list preference is
 * pointed at that broker and reloaded, and Paho's Android service is made bindable by hand. The
 * first test follows the menu through starting the service, receiving an event, publishing a
 * reboot, opening settings and stopping. The others check list order and placeholders fed by
 * broadcasts, and the notification rule for repeated events under a moved clock.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AayTest {
    /**
     * Static, so one broker serves every test; it is destroyed after the last one.
     */
    private static int port;
    private static Process broker;
    private GoalMobileApp app;
    private ServiceController<org.eclipse.paho.android.service.MqttService> paho;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = TestHosts.freePort();
        broker = TestHosts.startBroker(port);
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void pointAppAtBroker() {
        app = (GoalMobileApp) RuntimeEnvironment.getApplication();
        // The JSON entry gives the broker host, port, credentials and guard name; reload makes the
        // app read it again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url_list", "[{\"host\":\"127.0.0.1\",\"port\":"
                + port + ",\"user\":\"u\",\"pw\":\"p\",\"guard\":\"Офис\"}]").commit();
        app.reload();
        // The host's part: Android creates Paho's service when MqttAndroidClient binds to it.
        paho = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create();
        // Registers the binder, so a bindService for this class succeeds; Robolectric creates no
        // service on binding.
        bindable(org.eclipse.paho.android.service.MqttService.class, paho.get().onBind(new Intent()));
    }

    @After
    public void stopPaho() {
        paho.destroy();
    }

    @Test
    public void menuStartsServiceHistoryListsArrivedEventAndRebootIsPublished() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // A separate plain Paho client plays the other side: it hears what the app publishes and
        // publishes an event to it.
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "aay-peer", new MemoryPersistence());
        peer.connect();
        IMqttMessageListener listener = (topic, m) -> heard.add(topic + "=" + new String(m.getPayload()));
        peer.subscribe("aay/refresh", listener);
        peer.subscribe("go/reboot", listener);

        // The host's part: Android creates MQTTService for the menu's binding and delivers its start.
        ServiceController<MQTTService> svc = Robolectric.buildService(MQTTService.class).create();
        bindable(MQTTService.class, svc.get().onBind(new Intent()));
        AayMenuActivity menu = Robolectric.buildActivity(AayMenuActivity.class).setup().get();
        Button onoff = menu.findViewById(R.id.onoff_btn), history = menu.findViewById(R.id.look_history);
        // History stays disabled until the service reports a connection.
        assertFalse(history.isEnabled());
        onoff.performClick();
        // The click only requests the start, which Robolectric records; startCommand below
        // delivers it.
        assertEquals(MQTTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        svc.startCommand(0, 1);
        // The empty task queues behind the work already submitted, so its completion marks the end
        // of that work; get fails after 30 seconds.
        svc.get().mExecutorService.submit(() -> { }).get(30, TimeUnit.SECONDS); // connected and subscribed
        // Runs the main-thread updates the connection posted, which enable the history button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MQTTService.MQTTConnectionStatus.CONNECTED, svc.get().getConnectionStatus());
        assertTrue(history.isEnabled());

        history.performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(AayActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<AayActivity> aay = Robolectric.buildActivity(AayActivity.class, open).setup();
        // Opening the list makes the app publish a refresh request, which the peer hears.
        TestHosts.waitFor(() -> heard.contains("aay/refresh=refresh"));
        // With no event yet, the first row is the empty-list message.
        assertEquals(app.getString(R.string.aay_list_empty), text(row(aay.get(), 0), R.id.item_message));

        // Semicolon-separated fields: a date as year-month-day-hour-minute-second, then server,
        // name, path, event type and description; QoS 1, not retained.
        peer.publish("aay/event", "2024-05-01-10-20-30;srv1;Notepad;C:\\apps\\np.exe;1;started".getBytes(), 1, false);
        // The message view is hidden once an event row replaces the placeholder.
        TestHosts.waitFor(() -> row(aay.get(), 0).findViewById(R.id.item_message).getVisibility() == View.GONE);
        View row = row(aay.get(), 0);
        // The date is shown as day.month.year, two spaces, then the time with colons.
        assertEquals("01.05.2024  10:20:30", text(row, R.id.aay_date));
        assertEquals("srv1", text(row, R.id.aay_server));
        assertEquals("Notepad", text(row, R.id.aay_name));
        assertEquals("C:\\apps\\np.exe", text(row, R.id.aay_path));
        // Event type 1 is shown as the aay_event_type1 string.
        assertEquals(app.getString(R.string.aay_event_type1), text(row, R.id.aay_type));
        assertEquals("started", text(row, R.id.aay_descr));
        aay.pause();

        menu.findViewById(R.id.reboot).performClick();
        TestHosts.waitFor(() -> heard.contains("go/reboot=reboot"));
        peer.disconnect();

        // The menu handlers are called directly, with a null view.
        menu.doSettings(null);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        // The aay extra selects the reduced preferences screen.
        assertTrue(settings.getBooleanExtra("aay", false));
        Robolectric.buildActivity(Preferences.class, settings).setup(); // the reduced screen opens
        menu.doLoadAay(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());

        onoff.performClick();
        // The second click requests the stop, which Robolectric records; destroy then runs the
        // service's teardown.
        assertEquals(MQTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        // The teardown clears the static running flag, and the button label returns to the start
        // text.
        assertFalse(MQTTService.s_bServiceRunning);
        assertEquals(app.getString(R.string.start_service), onoff.getText().toString());
    }

    @Test
    public void listShowsNewestFirstAndPlaceholderWhileServiceStopped() {
        AayActivity aay = Robolectric.buildActivity(AayActivity.class).setup().get();
        // While the service is stopped, the first row shows the aay_control placeholder instead of
        // the empty-list text.
        assertEquals(app.getString(R.string.aay_control), text(row(aay, 0), R.id.item_message));
        // Broadcasts of MQTT_AAY_STATUS_INTENT feed the list directly without a broker; the dates
        // are sent out of order to test the sort.
        for (String date : new String[] {"2024-05-01-10-20-30", "2024-05-02-09-00-00", "2023-12-31-23-59-59"})
            app.sendBroadcast(new Intent(MQTTService.MQTT_AAY_STATUS_INTENT)
                    .putExtra(MQTTService.MQTT_MSG_RECEIVED_MSG, date + ";s;n;p;2;d"));
        app.sendBroadcast(new Intent(MQTTService.MQTT_AAY_STATUS_INTENT)
                .putExtra(MQTTService.MQTT_MSG_RECEIVED_MSG, "2023-01-01-00-00-00;s;n;p;2;")); // no description
        shadowOf(Looper.getMainLooper()).idle();
        // Rows run newest first by date, whatever order they arrived in, so the oldest,
        // undescribed record sits fourth.
        assertEquals("02.05.2024  09:00:00", text(row(aay, 0), R.id.aay_date));
        assertEquals("01.05.2024  10:20:30", text(row(aay, 1), R.id.aay_date));
        assertEquals("31.12.2023  23:59:59", text(row(aay, 2), R.id.aay_date));
        assertEquals("", text(row(aay, 3), R.id.aay_descr));
    }

    // The app's classes are instrumented so that their System.currentTimeMillis follows the
    // Robolectric clock (the 12-hour window).
    @Test
    @Config(instrumentedPackages = "ru.tallevik.goalmobile2s")
    public void motionNotifiedAtOnceOtherEventsOnTheThirdRepeatWithin12Hours() {
        ServiceController<MQTTService> svc = Robolectric.buildService(MQTTService.class).create();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first type-2 event notifies at once.
        svc.get().publishArrived("aay/event", "2024-05-01-10-20-30;s;Cam;p;2;d".getBytes(), 1, false);
        assertEquals(1, nm.size());
        byte[] other = "2024-05-01-10-20-30;s;Notepad;p;1;d".getBytes();
        // Two arrivals of the same type-1 event make no notification.
        svc.get().publishArrived("aay/event", other, 1, false);
        svc.get().publishArrived("aay/event", other, 1, false);
        // Thirteen hours exceed the 12-hour window, so counting restarts.
        ShadowSystemClock.advanceBy(Duration.ofHours(13)); // the first two are forgotten
        svc.get().publishArrived("aay/event", other, 1, false);
        svc.get().publishArrived("aay/event", other, 1, false);
        // Two repeats inside the new window still do not notify.
        assertEquals(1, nm.size());
        svc.get().publishArrived("aay/event", other, 1, false);
        // The third repeat within 12 hours adds the second notification.
        assertEquals(2, nm.size());
        svc.destroy();
    }

    private void bindable(Class<?> service, IBinder binder) {
        Intent intent = new Intent(app, service);
        // Maps the explicit intent to the given binder, so bindService hands that binder back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static View row(AayActivity aay, int position) {
        ListView list = aay.findViewById(R.id.aay_events);
        // Asks the adapter for a new row view, so the check does not depend on the ListView having
        // laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

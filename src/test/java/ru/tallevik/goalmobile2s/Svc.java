package ru.tallevik.goalmobile2s;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The tests' side of the service runs: settings, the system's part in starting things, polling. */
final class Svc {
    static final String USER = "user1", ALARM_TOPIC = "goalcity/alarmevent/" + BusinessLogic.md5Hash(USER) + "/cam";

    static GoalMobileApp app() {
        return (GoalMobileApp) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** url_list as LiveVideoServersPreference writes it (guard, port, ...); settings reloaded. */
    static void brokers(Object... guardPort) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < guardPort.length; i += 2)
            json.append(i > 0 ? "," : "").append("{\"host\":\"127.0.0.1\",\"port\":" + guardPort[i + 1]
                    + ",\"user\":\"" + USER + "\",\"pw\":\"pw\",\"guard\":\"" + guardPort[i] + "\"}");
        prefs().edit().putString("url_list", "[" + json + "]").putString("guarded_obj", "Офис").commit();
        app().reload();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true); // as on phones
    }

    /** The service as the system creates it; the app's bindService calls get its binder. */
    static ServiceController<MQTTService> create() {
        ServiceController<MQTTService> c = Robolectric.buildService(MQTTService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MQTTService.class), c.get().onBind(null));
        return c;
    }

    /** Delivers the app's last startService call to the created service. */
    static void startCommand(ServiceController<MQTTService> c) {
        Intent started = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started = i;
        if (!MQTTService.class.getName().equals(started.getComponent().getClassName())) throw new AssertionError(started);
        c.withIntent(started).startCommand(0, 1);
    }

    /** waitFor while time passes: delayed retries run, the keep-alive alarm fires. */
    static void drive(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 120 && !cond.getAsBoolean(); i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ScheduledAlarm ping = alarmFor(MQTTService.MQTT_PING_ACTION);
            if (ping != null) ping.operation.send(); // the service may reschedule it meanwhile, so not fireAlarm
        }
        TestHosts.waitFor(cond);
    }

    /** Returns when the service's worker has done its tasks (start, subscribe...). */
    static void idle(MQTTService s) throws Exception {
        s.mExecutorService.submit(() -> { }).get();
        TestHosts.waitFor(() -> true);
    }

    static boolean connected(MQTTService s) {
        return s.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED;
    }

    /** The alarm whose intent has this action or class. */
    static ScheduledAlarm alarmFor(String actionOrClass) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))
                return a;
        }
        return null;
    }

    /** The app's broadcasts with this action, as they arrive. */
    static List<Intent> record(String action) {
        List<Intent> got = new CopyOnWriteArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** The posted notification with this title or text, else null. */
    static Notification notified(String text) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TITLE)) || text.equals(n.extras.getString(Notification.EXTRA_TEXT)))
                return n;
        return null;
    }

    static void publish(int port, String topic, String body) throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "test" + System.nanoTime(), new MemoryPersistence());
        c.connect();
        c.publish(topic, body.getBytes("UTF-8"), 1, false);
        c.disconnect();
        c.close();
    }

    /** A MobileAppWidget put on the home screen: bound, then updated. */
    static int widget() {
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app()));
        int id = awm.createWidget(MobileAppWidget.class, R.layout.widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), MobileAppWidget.class);
        awm.putWidgetInfo(id, info);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** The empty events/ of a new stand-in data folder. */
    static File standInEvents() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        Files.writeString(new File(data, "config.txt").toPath(), "");
        File events = new File(data, "events");
        events.mkdir();
        return events;
    }

    /** Copies stubs/events/name.* into dir as base name "as" (null: name). */
    static void copyEvent(String name, File dir, String as) throws Exception {
        for (String ext : new String[] {".xml", ".jpg", ".mp4"})
            Files.copy(new File("stubs/events", name + ext).toPath(), new File(dir, (as == null ? name : as) + ext).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
    }
}

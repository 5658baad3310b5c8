/*
 * Exercises how the app reacts to outside triggers: the boot broadcast, the AlarmManager reminder
 * that restarts PlayAlarmService, the home-screen widget and the two content providers. Each test
 * sends the real broadcast, alarm, click or provider read through the Robolectric application from
 * Svc.app(). It then reads back what the framework recorded: the next started service or activity,
 * a posted notification, the widget's views, or the bytes served for a content URI. boot() and
 * fire() each take the next started service from the shadow, so each call sees only the start its
 * own trigger made.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.tallevik.goalmobile2s.Svc.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Boot start, reminder chain, widget and content providers. */
@RunWith(RobolectricTestRunner.class)
public class EventHooksTest {

    /**
     * Lets queued work run through TestHosts.waitFor with an always-true condition, then returns
     * the next started service, or null when the receiver started none.
     */
    private Intent boot() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHosts.waitFor(() -> true);
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void bootStartsServiceOnlyWithActivateOnReload() throws Exception {
        // With activate_on_reload unset, the boot receiver starts nothing.
        assertNull(boot());
        Svc.prefs().edit().putBoolean("activate_on_reload", true).commit();
        // commit() writes synchronously, so the next broadcast already sees the flag, and the
        // receiver then starts MQTTService.
        assertEquals(MQTTService.class.getName(), boot().getComponent().getClassName());
    }

    /** Fires the armed reminder (to MyWakefulReceiver); returns the service start it made. */
    private Intent fire() throws Exception {
        ScheduledAlarm alarm = Svc.alarmFor(MyWakefulReceiver.class.getName());
        // With sound_period "1" the reminder is armed 60000 ms ahead of elapsedRealtime. The alarm
        // is still found after switching off, so the second fire() must stop the chain through
        // what the receiver does, not through a missing alarm.
        assertEquals(60000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        // fireAlarm delivers the alarm's PendingIntent, as the platform does when it comes due.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        TestHosts.waitFor(() -> true);
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void reminderRepeatsEverySoundPeriodUntilSwitchedOff() throws Exception {
        Svc.prefs().edit().putString("sound_period", "1").commit();
        PlayAlarmService.setPeriodicAlarm(app(), true);
        Intent play = fire();
        // onHandleIntent is called directly with the started intent, so the service's work ends on
        // the test thread before the notification check.
        Robolectric.buildService(PlayAlarmService.class, play).create().get().onHandleIntent(play);
        assertNotNull(Svc.notified(app().getString(R.string.important_event)));

        PlayAlarmService.setPeriodicAlarm(app(), false); // as the events screen does when shown
        // Once switched off, firing starts no service, so no further reminder follows.
        assertNull(fire());
    }

    @Test
    public void widgetShowsNewestEventAndTapOpensApp() throws Exception {
        MobileAppWidget.mPath = null; // as in a new process
        // The cam1 sample is copied under a later name than the cam2 one, so it is the newest
        // event, while its text and its <first> time come from the sample's content.
        Svc.copyEvent("26-12-17-07-10-00_cam2_2", app().getExternalFilesDir(null), null);
        Svc.copyEvent("26-12-17-07-00-05_cam1_1", app().getExternalFilesDir(null), "26-12-17-07-20-00_cam1_1");
        int id = Svc.widget();

        assertEquals("Движение у входа", ((TextView) Svc.widgetView(id).findViewById(R.id.Message)).getText().toString());
        // <first> of that event is UTC, the widget shows local time
        String time = ZonedDateTime.of(2026, 12, 17, 7, 0, 5, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yy"));
        assertEquals(time, ((TextView) Svc.widgetView(id).findViewById(R.id.widget_date)).getText().toString());
        // A tap on the widget opens the event viewer.
        Svc.widgetView(id).performClick();
        assertEquals(JpegViewActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Goes through the ContentResolver, so the provider's own path check decides. A refused path
     * reaches the caller as FileNotFoundException, and the bytes are decoded with the default
     * charset.
     */
    private static String read(Uri base, String path) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(Uri.parse(base + path))) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void providersServeTheirFolderOnly() throws Exception {
        // One file is placed in each folder a provider serves, plus one in the app data root above
        // filesDir, which no provider may hand out.
        Files.writeString(new File(app().getExternalFilesDir(null), "e.jpg").toPath(), "event");
        Files.writeString(new File(app().getExternalCacheDir(), "c.jpg").toPath(), "cache");
        Files.writeString(new File(app().getFilesDir(), "s.mp3").toPath(), "sound");
        Files.writeString(new File(app().getFilesDir().getParentFile(), "secret").toPath(), "secret");

        assertEquals("event", read(EventImageProvider.CONTENT_URI, "e.jpg"));
        assertEquals("cache", read(EventImageProvider.CONTENT_URI2, "c.jpg"));
        assertEquals("sound", read(FileProvider.CONTENT_URI, "s.mp3"));
        // Refused are a cache file asked through the events URI, and ".." climbs written with %2F
        // for the slash or %2E for the dots.
        Object[][] refused = {{EventImageProvider.CONTENT_URI, "c.jpg"}, {FileProvider.CONTENT_URI, "..%2Fsecret"},
                {FileProvider.CONTENT_URI, "%2E%2E/secret"}, {EventImageProvider.CONTENT_URI2, "..%2F..%2F..%2F..%2Fetc%2Fpasswd"}};
        for (Object[] r : refused) {
            try {
                read((Uri) r[0], (String) r[1]);
                // Reached only when the provider served the file; the message names the path it
                // let through.
                fail(r[1].toString());
            } catch (FileNotFoundException expected) {
            }
        }
    }
}

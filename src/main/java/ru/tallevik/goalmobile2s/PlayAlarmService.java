/*
 * Posts a repeating "important event" notification on a timer chain, and builds notifications
 * whose sound and vibration depend on the event kind and on user settings. startPlayAlarm passes
 * an intent through WakefulBroadcastReceiver, so a wake lock is held while onHandleIntent runs.
 * onHandleIntent posts the notification, arms the next one-shot alarm, and then releases the lock.
 * schedulePlayAlarm reads the period in minutes from "sound_period". setPeriodicAlarm keeps the
 * "periodic_alarm" flag and starts the chain when the flag is switched on.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class PlayAlarmService extends IntentService {
    public static final String EXTRA_SOUND = "sound";

    public PlayAlarmService() {
        super("PlayAlarmService");
    }

    public static void startPlayAlarm(Context context, String sound) {
        Intent intent = new Intent(context, PlayAlarmService.class);
        intent.putExtra(EXTRA_SOUND, sound);
        WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // перезапустим будильник
            String contentTitle = getString(R.string.important_event);
            String contentText = getString(R.string.important_event2);

            // The fixed id 100000 makes each alarm notification replace the previous one.
            // SOUND_EVENT with topic 0 selects the unsuffixed keys "sound_time", "sound" and
            // "vibro" in notifyUser.
            notifyUser(contentText, contentTitle, contentText, MQTTService.NotificationType.SOUND_EVENT, 100000, 0);
            // Each alarm fires once, so rescheduling here is what makes the chain repeat.
            schedulePlayAlarm(this);
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    public static void schedulePlayAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String periodStr = prefs.getString("sound_period", "0");
        int periodMinutes = Integer.parseInt(periodStr);
        // Minutes become milliseconds: "15" gives 15 * 60 * 1000 = 900000. A period of 0, which is
        // also the default, arms nothing.
        int period = periodMinutes * 60 * 1000;

        if (period > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, MyWakefulReceiver.class);
            // Request code 0 with the same intent yields the same PendingIntent, so a new alarm
            // replaces one still pending instead of adding a second.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. setAndAllowWhileIdle lets the alarm fire in Doze, possibly deferred.
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() +
                            period, alarmIntent);
        }
    }

    public static void setPeriodicAlarm(Context context, boolean setAlarm) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSet = prefs.getBoolean("periodic_alarm", false);
        String periodStr = prefs.getString("sound_period", "0");
        int periodMinutes = Integer.parseInt(periodStr);
        int period = periodMinutes * 60 * 1000;

        // Switching on with a zero period returns without storing the flag.
        if (setAlarm && period == 0)
            return;

        // Only a real change is written, and commit stores it before the first alarm is armed.
        if (setAlarm != isSet) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("periodic_alarm", setAlarm);
            editor.commit();
            if (setAlarm) {
                schedulePlayAlarm(context);
            }
        }
    }

    public void notifyUser(String msg, String contentTitle, String contentText, MQTTService.NotificationType type, int notifyId, int topicId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "ru.tallevik.goalmobile2sv.channel")
                .setContentTitle(contentTitle)
                .setContentText(msg)
                .setSmallIcon(R.drawable.cam)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The suffix picks per-kind keys. SOUND_EVENT with topicId 2 gives "3", with 3 gives "4",
        // and any other topic gives "". Every other type gives "2". The same suffix is reused for
        // the vibration key.
        String timesuffix = "";
        // в какое-то не очень разумное время - не пищим
        if (type == MQTTService.NotificationType.SOUND_EVENT) {
            switch (topicId) {
                case 2:
                    timesuffix = "3";
                    break;
                case 3:
                    timesuffix = "4";
                    break;
            }
        } else {
            timesuffix = "2";
        }
        boolean notify =
                true;

        String timekey = "sound_time" + timesuffix;

        // The quiet-time key defaults to true, meaning sound at any hour. Only when it is false
        // and BusinessLogic reports night are sound and vibration skipped, and the notification is
        // still posted silently.
        if (!prefs.getBoolean(timekey, true)) {
            BusinessLogic business = GoalMobileApp.getInstance().getBusinessLogic();
            if (business.isNightTime())
                // ночью
                notify = false;
        }



        if (notify) {
            // пищим
            Uri uri;

            String ringstr = "sound";
            if (type == MQTTService.NotificationType.SOUND_EVENT) {
                switch (topicId) {
                    case 2:
                        ringstr = "sound3";
                        break;
                    case 3:
                        ringstr = "sound4";
                        break;
                }
            } else {
                switch (type) {
                    case SOUND_CONN_LOCAL: // локальный канал связи
                        ringstr = "sound2";
                        break;
                    case SOUND_CONN_REMOTE_PROVIDER: // интернет через провайдера
                        ringstr = "sound5";
                        break;
                    case SOUND_CONN_REMOTE: // интернет через Гоал сервер
                        ringstr = "sound6";
                        break;
                    default:
                        ringstr = "initial";
                        break;
                }
            }
            // An empty stored ringtone means no sound. "initial", which is also the default when
            // the key is unset, means the system default notification sound. Anything else is
            // parsed as a URI.
            String ring = prefs.getString(ringstr, "initial");
            uri = !ring.isEmpty() ?
                    ring.equals("initial") ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ring) :
                    null;

            if (uri != null)
                notifBuilder.setSound(uri);

            String vibrstr = "vibro" + timesuffix;

            if (prefs.getBoolean(vibrstr, true)) {
                notifBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        }

        Intent onTouchIntent = new Intent(this, JpegViewActivity.class);
        onTouchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and refreshes it
        // each time. Tapping the notification opens JpegViewActivity.
        PendingIntent pendingOnTouchIntent = PendingIntent.getActivity(this, 0,
                onTouchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifBuilder.setContentIntent(pendingOnTouchIntent);
        notificationManager.notify(notifyId, notifBuilder.build());
    }
}

package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Target of the reminder alarm armed by PlayAlarmService. The reminder plays only while
 * "periodic_alarm" is set; once setPeriodicAlarm(false) clears it, the chain stops here.
 */
public class MyWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("periodic_alarm", false)) {
            PlayAlarmService.startPlayAlarm(context, prefs.getString("sound", "initial"));
        }
    }
}

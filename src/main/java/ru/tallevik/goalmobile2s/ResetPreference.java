/*
 * Dialog preference that, when confirmed, restores defaults for the event filter, timeouts, Wi-Fi,
 * quiet time, LAN-only mode and proxy. Values go into BusinessLogic, so the running app uses them
 * at once, and into the default preferences, which one commit writes together. A few settings are
 * set in only one of the two places.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class ResetPreference
        extends DialogPreference {
    public ResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling the dialog changes nothing.
        if (positiveResult) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
            // The default filter is the localized "all events" string, so the stored value follows
            // the device language.
            String filt = getContext().getResources().getString(R.string.all_events);
            b.SetFilterValue(filt);
            editor.putString("filter", filt);

            b.setConnectionTimeout(60000);
            // Timeouts are stored as strings in milliseconds, where 60000 is one minute.
            editor.putString("conn_timeout", "60000");
            b.setReadTimeout(60000);
            editor.putString("read_timeout", "60000");

            b.setFreshEventsMode(false);
            editor.putBoolean("fresh_events", false);

            b.setWiFi(1, false);
            b.setWiFi(2, false);
            b.setWiFi(3, false);
            editor.putBoolean("wifi", false);
            editor.putBoolean("wifi3", false);
            editor.putBoolean("wifi4", false);

            // true is the value notifyUser treats as sounding at any hour.
            editor.putBoolean("sound_time", true);
            editor.putBoolean("sound_time2", true);
            editor.putBoolean("sound_time3", true);
            editor.putBoolean("sound_time4", true);

            b.setOnlyLan(true);
            b.setShowNosignalCams(false);

            editor.putBoolean("only_lan", true);
            editor.putBoolean("use_proxy", false);

            // "трю" значение, чтобы работал обработчик preference
            // Если значение не изменится, оно не отправляется
            editor.putString("reset", sharedPreferences.getString("reset", "0").equals("0") ? "1" : "0");

            editor.commit();
        }
    }
}

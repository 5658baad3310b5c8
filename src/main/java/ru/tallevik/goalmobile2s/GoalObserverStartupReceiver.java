/*
 * On any broadcast it receives, starts MQTTService only if the activate_on_reload setting in the
 * default shared preferences is true; the setting defaults to false when unset.
 */
package ru.tallevik.goalmobile2s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GoalObserverStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean activate_on_reload = settings.getBoolean("activate_on_reload", false);
            if (activate_on_reload){
                Intent startServiceIntent = new Intent(context, MQTTService.class);
                context.startService(startServiceIntent);
            }
    }
}

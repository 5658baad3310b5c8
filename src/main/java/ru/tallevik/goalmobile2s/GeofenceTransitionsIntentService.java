/*
 * Handles the geofence and location-update PendingIntents on IntentService's worker thread. On a
 * geofence enter, it posts a notification only if a recent unconfirmed video exists.
 * Location-update deliveries are dropped at once. Freshness is judged by DoesFreshEventsExist,
 * which scans the .mp4 list from JpegViewActivity, dates each file by its name, and counts a file
 * as confirmed when a sibling file of the same name ending in "mrk" exists.
 */
package ru.tallevik.goalmobile2s;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.util.Date;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fused location results reach this service too; they carry no geofencing event, so they
        // are ignored before parsing.
        if (LocationResult.hasResult(intent)) {
            return;
        }
        // fence_time is stored as a string; a non-numeric value makes parseInt throw and ends
        // handling of this intent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // how many minutes back to look for unconfirmed events
        int tm = Integer.parseInt(preferences.getString("fence_time","30"))  ;

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            event.getErrorCode();
            return;
        }
        int transition = event.getGeofenceTransition();
        // Only enter transitions can notify; any other transition is ignored.
        if(Geofence.GEOFENCE_TRANSITION_ENTER == transition) {
            if (!DoesFreshEventsExist(tm))
                return;

            // создаем нотификацию
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"ru.tallevik.goalmobile2sv.channel_fence")
                    .setContentTitle(getString(R.string.fence_enter))
                    .setContentText(getString(R.string.fence_enter))
                    .setSmallIcon(R.drawable.cam)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            // An empty string means a silent notification, "initial" means the system default
            // sound, and anything else is parsed as a sound URI.
            String sound = preferences.getString("sound_fence", "initial");
            if (!sound.isEmpty())
                if (sound.equals("initial"))
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                else
                    builder.setSound(Uri.parse(sound));
            // The id is fixed at 1000, so a new entry replaces the previous fence notification
            // instead of stacking.
            notificationManager.notify(1000,builder.build());
        }
    }

    private void showToast(final Context context, final int msgId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast =Toast.makeText(context, context.getString(msgId),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP,0,100);
                toast.show();
            }
        });
    }

    /**
     * Returns true at the first .mp4 dated within the last tm minutes that has no .mrk marker;
     * files whose name gives no date are skipped. Example: tm = 30 gives border = now - 1,800,000
     * ms; a clip from 20 minutes ago without a marker returns true, while one from 40 minutes ago
     * is skipped.
     */
    private boolean DoesFreshEventsExist(int tm) {
        List<File> fl = JpegViewActivity.MakeFileList(".mp4");
        if (fl.size() > 0) {
            for (int i = 0; i < fl.size(); i++) {
                File f = fl.get(i);
                String filename = f.getAbsolutePath();
                Date dt = JpegViewActivity.getFileDateByName(f.getName());
                if (dt!=null) {
                    Date now = new Date();
                    Date border = new Date(now.getTime()-tm*60*1000);
                    if (dt.before(border))
                        continue;
                    // Drops the last three characters and appends "mrk", so "clip.mp4" becomes
                    // "clip.mrk" and the dot is kept.
                    String filename2 = filename.substring(0,filename.length()-3);
                    filename2+="mrk";
                    File f2 = new File(filename2);
                    if (f2.exists())
                        continue;
                    return true; // если файл новый и не подтвержденный
                }
            }
        }
        return false;
    }
}

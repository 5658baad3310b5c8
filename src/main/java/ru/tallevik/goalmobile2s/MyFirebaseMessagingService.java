package ru.tallevik.goalmobile2s;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push events, forwards each payload to MQTTService, and notifies the user directly only
 * while the device is idle.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final String REGISTRATION_TOKEN = "registration_token";
    private ServiceConnection serviceConnection;
    private MQTTService mqtt_service;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom() + "; Priority: " + remoteMessage.getOriginalPriority() );
        // Every message is dropped while MQTTService is not running: it is neither forwarded nor
        // shown.
        if(!MQTTService.s_bServiceRunning) // Доп фильтрация сообщений
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // getString throws when name, camera or payload is missing. The whole event is then
            // dropped: no binding and no notification.
            JSONObject jo = new JSONObject(remoteMessage.getData());
            try {
                String name = jo.getString("name");
                String camera = jo.getString("camera");
                String payload = jo.getString("payload");
                // pass new event to MQTT
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        mqtt_service = (MQTTService) ((MQTTService.LocalBinder)service).getService();
                        if(mqtt_service != null)
                            mqtt_service.newFirebaseEvent(payload);
                        // this, not the field: a later message may have replaced it meanwhile
                        unbindService(this);
                        Log.d(TAG, "Unbind service");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mqtt_service = null;
                    }
                };

                bindService(new Intent(MyFirebaseMessagingService.this,
                                MQTTService.class), serviceConnection,Context.BIND_AUTO_CREATE);
                Log.d(TAG, "Bind service");

                // This runs without waiting for the bind, so the notification does not depend on
                // the payload reaching MQTTService.
                handleNow(name, camera, payload);
            } catch ( JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    /**
     * Only logs that a long lived task is scheduled.
     */
    private void scheduleJob() {
        Log.d(TAG, "Long lived task is scheduled.");
    }

    /**
     * Shows a notification when the device is in idle mode.
     */
    private void handleNow(String name, String camera, String payload) {
        PowerManager pw = (PowerManager)getSystemService(POWER_SERVICE);

        Log.d(TAG, "Short lived task is done.");
        // Outside idle mode no notification is shown here.
        if(pw.isDeviceIdleMode()){
            // manually notification to user
            sendNotification(name, camera);
        }
    }

    /**
     * Stores the token in the default shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {


        // The application context is used for the preferences. apply() writes asynchronously.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                GoalMobileApp.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(REGISTRATION_TOKEN, token);
        editor.apply();
    }

    /**
     * Create and show a simple notification.
     *
     * @param name notification title.
     * @param messageBody notification text.
     */
    private void sendNotification(String name, String messageBody) {
        // On Android 8 and later the notification is shown only if a channel with this id exists.
        String channelId = "ru.tallevik.goalmobile2sv.channel";
        Intent intent = new Intent(this, JpegViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can be sent once and is shared by
        // all these notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,  channelId)
                        .setSmallIcon(R.drawable.launcher)
                        .setContentTitle(name)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

/*
 * Control screen for MQTTService. At creation it sets the start/stop button, history button and
 * reboot button from the static s_bServiceRunning flag. While resumed it binds to the service to
 * obtain mqtt_service and listens for "ru.tallevik.goalmobile2s.STATUS" broadcasts. The receiver
 * shows the status text and enables history only while the bound service reports CONNECTED. Other
 * buttons open the event history, the preferences in aay mode, a web page, and publish a reboot
 * request through the bound service.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AayMenuActivity extends Activity {
    private MQTTService mqtt_service;
    private boolean bBound; // bindService was called and not yet undone, whether connected or not
	private Button  rebootBtn;
    /**
     * mqtt_service is set here only once the binding completes, so code running right after
     * bindService may still see null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mqtt_service = (MQTTService) ((MQTTService.LocalBinder) service).getService();
            // Asks the service to rebroadcast its status as soon as the binding is made.
            mqtt_service.rebroadcastStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mqtt_service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aay_menu);
        rebootBtn = (Button) findViewById(R.id.reboot);

        Button btn = (Button)findViewById(R.id.onoff_btn);
        Button btn1 = (Button)findViewById(R.id.look_history);
        // Reads the static flag once at creation; later changes are applied by doOnOff and by the
        // status receiver.
        if(MQTTService.s_bServiceRunning) {
            btn.setText(R.string.stop_service);
            Drawable icon = getResources().getDrawable( R.drawable.green_circle);
            icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setCompoundDrawables( icon, null, null, null);
            btn1.setEnabled(true);
            rebootBtn.setEnabled(true);
        }
        else {
            btn.setText(R.string.start_service);
            Drawable icon = getResources().getDrawable( R.drawable.red_circle);
            icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setCompoundDrawables( icon, null, null, null);
            btn1.setEnabled(false);
            rebootBtn.setEnabled(false);
        }
    }

    private StatusUpdateReceiver statusUpdateIntentReceiver;

    protected void onResume() {
        super.onResume();

        statusUpdateIntentReceiver = new StatusUpdateReceiver();
        IntentFilter intentSFilter = new IntentFilter("ru.tallevik.goalmobile2s.STATUS");
        registerReceiver(statusUpdateIntentReceiver, intentSFilter);

        // Binding happens after the receiver is registered, so a status broadcast triggered by
        // onServiceConnected has a receiver waiting.
        bindService(new Intent(this, MQTTService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        bBound = true;
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(statusUpdateIntentReceiver);
        statusUpdateIntentReceiver = null;
        if (bBound) {
            unbindService(serviceConnection);
            bBound = false;
            mqtt_service = null;
        }
    }

    /**
     * The button's new state follows s_bServiceRunning as read at click time.
     */
    public void doOnOff(View view) {
        Intent svc = new Intent(this, MQTTService.class);
        Button btn = (Button)view;

        // Unbinding first matters: a service bound with BIND_AUTO_CREATE keeps running while any
        // binding remains, so stopService alone would not stop it.
        if (bBound) {
            unbindService(serviceConnection);
            bBound = false;
            mqtt_service = null;
        }

        if(MQTTService.s_bServiceRunning) {
            stopService(svc);
            Drawable icon = getResources().getDrawable(R.drawable.red_circle);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setText(R.string.start_service);
            btn.setCompoundDrawables(icon, null, null, null);
            rebootBtn.setEnabled(false);
        }
        else {
            Intent intent = new Intent(this, MQTTService.class);
            // Starting before binding keeps the service alive on its own after this screen unbinds
            // in onPause; the binding only supplies mqtt_service for reboot.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bBound = true;

            Drawable icon = getResources().getDrawable( R.drawable.green_circle);
            icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setCompoundDrawables( icon, null, null, null);
            btn.setText( R.string.stop_service);
            rebootBtn.setEnabled(true);
        }
    }

    public void doHistory(View view) {
        Intent intent = new Intent(this, AayActivity.class);
        startActivity(intent);
    }

    public void doSettings(View view) {
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra( "aay", true);
        startActivity(intent);
    }

    public void doLoadAay(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/videonabludenie/aau/"));
        startActivity(intent);
    }

    public void doReboot (View view) {
        // Does nothing until the binding has connected and set mqtt_service.
        if (mqtt_service != null) {
            mqtt_service.publishMsg("go/reboot", "reboot");
        }
    }

    public class StatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();
            String statusMsg = notificationData.getString( "ru.tallevik.goalmobile2s.STATUS_MSG");

            ((TextView)findViewById(R.id.Status)).setText(statusMsg);

            // History is only available while the broker connection is up
            Button history = (Button)findViewById(R.id.look_history);
            // History is enabled only when bound and the connection status equals CONNECTED; an
            // unbound screen disables it.
            if(mqtt_service!=null) {
                if(mqtt_service.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED)
                    history.setEnabled(true);
                else
                    history.setEnabled(false);
            }
            else
                history.setEnabled(false);
        }
    }
}

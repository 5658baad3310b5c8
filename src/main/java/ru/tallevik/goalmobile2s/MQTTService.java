/*
 * Keeps one MQTT connection open for the current guarded object and turns the messages it receives
 * into notifications, journal rows, broadcasts and event-server updates. On creation, the broker
 * is picked from BusinessLogic's broker list, the client is built, and receivers and a network
 * callback are registered. The start command then moves the service to the foreground, connects
 * and subscribes to five topics. Connecting, pinging and receiver work all go through one
 * single-thread executor, so these steps run one after another on the shared connection state. A
 * failed connect is retried quickly at first. After that it moves to another broker for the same
 * guard, or reports the failure once and falls back to the ping alarm. Two repeating alarms drive
 * a keep-alive ping and an offline check, and a watchdog over test events can force a reconnect.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistence;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MQTTService extends Service
	implements MqttSimpleCallback
{
	
	public static final String	APP_ID	= "ru.tallevik.goalmobile2s";
	public static final String	APP_NAME	= "GOALmobile-2S";
	
	/**
	 * Static copy of the running flag for other components to read; it is set and cleared together
	 * with m_bServiceRunning.
	 */
	public static Boolean s_bServiceRunning = false;
	/**
	 * Gate for queued executor tasks and for connectToBroker: once onDestroy clears it, pending
	 * work returns early and no new connection is made.
	 */
	private Boolean m_bServiceRunning = false;
	/**
	 * Ids for per-event notifications; each sensor or aay alert takes the next value, so alerts
	 * stack instead of replacing each other. It starts above the fixed ids 1 and 2.
	 */
	private int notification_counter = 100;

	public static final int MQTT_NOTIFICATION_ONGOING = 1;
	public static final int MQTT_NOTIFICATION_UPDATE = 2;
	public static final int MQTT_NOTIFICATION_CONNECT = 30000;

	/**
	 * generateClientId truncates the client id to this many characters.
	 */
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
	
	public static final String MQTT_STATUS_INTENT = "ru.tallevik.goalmobile2s.STATUS";
	public static final String MQTT_STATUS_MSG = "ru.tallevik.goalmobile2s.STATUS_MSG";
	
	public static final String MQTT_PING_ACTION = "ru.tallevik.goalmobile2s.PING";
	
	public static final String MQTT_MSG_RECEIVED_INTENT = "ru.tallevik.goalmobile2s.MSGRECVD";
	public static final String MQTT_MSG_RECEIVED_TOPIC = "ru.tallevik.goalmobile2s.MSGRECVD_TOPIC";
	public static final String MQTT_MSG_RECEIVED_MSG = "ru.tallevik.goalmobile2s.MSGRECVD_MSGBODY";
	
	public static final String MQTT_AAY_STATUS_INTENT = "ru.tallevik.goalmobile2s.AAY_STATUS";
	public static final String MQTT_SWITCHES_STATUS_INTENT = "ru.tallevik.goalmobile2s.SWITCHES_STATUS";

	/**
	 * Fast-retry count within one series of failed connects; connectToBroker retries up to five
	 * times within 60 s of reconnect_timestamp before falling back.
	 */
	private int reconnect_counter = 0;
	/**
	 * Failed rounds with no usable alternative broker while BusinessLogic.runTests() is true; the
	 * third such round sends one notification.
	 */
	private int reconnect_counter_with_remote_compute = 0;
	/**
	 * Same as the counter above, but for rounds where runTests() is false; it reaches its
	 * notification independently.
	 */
	private int reconnect_counter_remote_compute_with_provider = 0;
	/**
	 * Wall-clock ms when the current retry series began; set only when reconnect_counter is 0.
	 */
	private long reconnect_timestamp = 0;
	
	public static final String MQTT_MOBILE_OPERATOR_ACTION = "ru.tallevik.goalmobile2s.MOBILE_OPERATOR";
	/**
	 * True while an offline check alarm is pending, so connect failures and handleStart do not
	 * stack duplicate alarms. It is cleared when a connect succeeds or when the check finds the
	 * device online.
	 */
	private boolean mobile_operator_scheduled = false;

	public static final String MQTT_CHANNEL	= "ru.tallevik.goalmobile2sv.channel";
	public static final String MQTT_CHANNEL2	= "ru.tallevik.goalmobile2sv.channel2";
	public static final String MQTT_CHANNEL3	= "ru.tallevik.goalmobile2sv.channel3";
	public static final String MQTT_CHANNEL4	= "ru.tallevik.goalmobile2sv.channel4";
	public static final String MQTT_CHANNEL5	= "ru.tallevik.goalmobile2sv.channel5";
	public static final String MQTT_CHANNEL6	= "ru.tallevik.goalmobile2sv.channel6";
	public static final String MQTT_CHANNEL7	= "ru.tallevik.goalmobile2sv.channel7";
	public static final String MQTT_CHANNEL8	= "ru.tallevik.goalmobile2sv.channel8";
	public static final String MQTT_CHANNEL9	= "ru.tallevik.goalmobile2sv.channel9";
	public static final String MQTT_CHANNEL_NIGHT = "ru.tallevik.goalmobile2sv.channel_night";
	public static final String MQTT_CHANNEL_FENCE = "ru.tallevik.goalmobile2sv.channel_fence";
	public static final String MQTT_CHANNEL_ACTIVITY = "ru.tallevik.goalmobile2sv.channel_activity";

	public static enum MQTTConnectionStatus {
		INITIAL,
		CONNECTING,
		CONNECTED,
		NOTCONNECTED_WAITINGFORINTERNET,
		NOTCONNECTED_USERDISCONNECT,
		NOTCONNECTED_DATADISABLED,
		NOTCONNECTED_UNKNOWNREASON,
		NOTCONNECTED_TESTFAILED,
		TEST_CONNECTION
	}

	public static enum NotificationType {
		SOUND_EVENT,
		SOUND_CONN,
		SOUND_CONN_LOCAL,
		SOUND_CONN_REMOTE_PROVIDER,
		SOUND_CONN_REMOTE,
		SOUND_CONN_CRASH,
		SOUND_CONN_UNSTABLE,
		SOUND_CONN_NOT_RESPONDING,
		SOUND_NO
	}

	public static enum GlobalState {
		GLOBAL_STATE_OK,
		GLOBAL_STATE_MOBILE_OPERATOR,
		GLOBAL_STATE_REMOTE,
		GLOBAL_STATE_REMOTE_PROVIDER,
		GLOBAL_STATE_NOT_RESPONDING
	}

	/**
	 * Journal retention in ms for sensor rows, derived from the hour setting in onCreate.
	 */
	private long journal_keeping_time = 0;
	/**
	 * Records which failure the user was told about, so the next successful connect or test event
	 * can send the matching recovery notice and return to OK.
	 */
	private GlobalState global_state = GlobalState.GLOBAL_STATE_OK;
	
	/**
	 * Holds the texts and sound type of a notification that is to be shown later by
	 * delayed_notification_task.
	 */
	private class DelayedNotificationInfo
	{
		String alert;
		String title;
		String body;
		NotificationType type;
		DelayedNotificationInfo(String _alert, String _title, String _body, NotificationType _type)
		{
			alert = _alert;
			title = _title;
			body = _body;
			type = _type;
		}
	}

	private DelayedNotificationInfo delayedInfo;
	
	private Handler delayed_notification_handler;
	/**
	 * Shows the stored delayedInfo only if the connection has still not come back by the time it
	 * runs; delayedInfo must be set before the task is posted.
	 */
	private Runnable delayed_notification_task = new Runnable() {
		@Override
		public void run() {
			if (connectionStatus != MQTTConnectionStatus.CONNECTED) {
				notifyUser(delayedInfo.alert, delayedInfo.title, delayedInfo.body, delayedInfo.type);
			}
		}
	};
	
	private MQTTConnectionStatus connectionStatus = MQTTConnectionStatus.INITIAL;
	
	private String brokerHostName = "";
	private String topicName = "";
	/**
	 * Port 1883 applies until onCreate or a failover copies the port from the broker entry.
	 */
	private int brokerPortNumber = 1883;
	/**
	 * Passed as the persistence argument when the client is created; it stays null in the code
	 * shown.
	 */
	private MqttPersistence usePersistence = null;
	private boolean cleanStart = true;
	/**
	 * One QoS per topic, in the same order as the topics array in subscribeToTopic: alarm 1,
	 * sensor 1, aay/event 2, aay/refreshevent 2, alive 1.
	 */
	private int[] qualitiesOfService = { 1, 1, 2, 2, 1 };
	/**
	 * Used both as the MQTT keep-alive and as the usual ping alarm delay, so a ping fires about
	 * once per keep-alive period.
	 */
	private short keepAliveSeconds = 60;
	/**
	 * Built once by generateClientId and reused for every later connect of this service instance.
	 */
	private String mqttClientId = null;
	
	private String user_hash;
	
	private IMqttClient mqttClient = null;
	
	/**
	 * Position of the active broker in BusinessLogic's broker list; -1 means no entry matched the
	 * guarded object, and failover is then skipped.
	 */
	private int brokerIndex;

	private BackgroundDataChangeIntentReceiver dataEnabledReceiver;
	private NetworkConnectionIntentReceiver netConnReceiver;
	private PingSender pingSender;

	private MobileOperatorStatusSender mosSender;

	private LocalBinder<MQTTService> mBinder;
	
	private EventsDownloader eventsDownloader;

	private FileLogger fileLogger;

	final long connectionErrorTimestampPeriod = 300000; // 5 min
	long connectionErrorTimestamp;

	/**
	 * Watchdog record for one test event key: the time it last arrived and how often it is
	 * expected.
	 */
	class TestInfo {
		private long watchdogTime;
		private long timeOfArrival;

		public TestInfo(long watchdog) {
			watchdogTime = watchdog;
			timeOfArrival = System.currentTimeMillis();
		}

		public long getTimeOfArrival() { return timeOfArrival; }
		public long getWatchdogTime() { return watchdogTime; }
		/**
		 * Allows one and a half periods: with a watchdog of 60000 ms and arrival at T, the event
		 * counts as outdated after T + 90000.
		 */
		public long getDeadlineTime() {
			return timeOfArrival + watchdogTime + (watchdogTime/2);
		}

		/**
		 * Restarts the window from now and keeps the watchdog period, so a stale event is not
		 * reported again right away.
		 */
		public void reset() {
			timeOfArrival = System.currentTimeMillis();
		}
	}

	/**
	 * Keyed by event key. Written by the public updateTestEvent and iterated by the checks run on
	 * the executor; the concurrent map lets both happen without locking.
	 */
	private ConcurrentHashMap<String, TestInfo> testEventsInfo;
	private int outdated_test_event_counter = 0;
	/**
	 * Start of the 10-minute grace period during which an empty test-event map does not count as
	 * outdated.
	 */
	private long testEventMonitoringStartTime;

	/**
	 * Every connect, subscribe, ping and receiver job is submitted here, so they run one at a time
	 * in submission order and never overlap on mqttClient.
	 */
	final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	
	/**
	 * Registered in onCreate for internet-capable Wi-Fi or cellular networks and unregistered in
	 * onDestroy.
	 */
	private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network)
		{
			super.onAvailable(network);
			//Do when network is connected
			mExecutorService.submit(new Runnable(){
				@Override
				public void run() {
					
					// Callbacks can still arrive after onDestroy has cleared the flag; returning
					// here keeps a stopped service from reconnecting.
					if (!m_bServiceRunning)
						return;
					
					PowerManager pm = (PowerManager) MQTTService.this.getSystemService(Service.POWER_SERVICE);
					// A partial wake lock keeps the CPU running while the blocking connect and
					// subscribe finish; it is released after them.
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GM2:MQTT");
					wl.acquire();
					if (MQTTService.this.isOnline()) {
						// connectToBroker drops the current session first, so skipping it when
						// already connected keeps a working link from being torn down.
						if (!MQTTService.this.isAlreadyConnected()) {
							boolean res = connectToBroker();
							if (res) {
								subscribeToTopic(topicName);
							}
						}
					}
					wl.release();
				}
			});
		}
		
		@Override
		public void onLost(Network network)
		{
			// Queues a reconnect. If no network is left, connectToBroker fails and takes its
			// offline branch, which sets the waiting state and schedules the offline check.
			super.onLost(network);
			//Do when network is disconnected
			reconnectToBroker();
		}
		
		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			super.onCapabilitiesChanged(network, networkCapabilities);
			networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		}
	};
	
	// Constructor
	public MQTTService()
	{
		super();
		
		// dataCache is created here rather than in onCreate; rebroadcastReceivedMessages reads it
		// during handleStart.
		dataCache = new Hashtable<String, String>();
	}
	
	// Initialise the service
	@Override
	public void onCreate()
	{
		super.onCreate();

		// reset status variable to initial state
		connectionStatus = MQTTConnectionStatus.INITIAL;

		// Create an instance of the Binder inner class so that we can return the service object to the Activity
		mBinder = new LocalBinder<MQTTService>(this);
		
		// Cleared when the service is created.
		connectionErrorTimestamp = 0;

		// Starts the grace period used by isOutdatedTestEventExist when no test event has arrived
		// yet.
		testEventMonitoringStartTime = System.currentTimeMillis();
		testEventsInfo = new ConcurrentHashMap<String, TestInfo>();

		// Stays -1 when no broker entry belongs to the current guarded object.
		brokerIndex = -1;

		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

		// set the broker of the current guarded object and generate a topic name for its user
		String guardName = businessLogic.getCurrentGuardedObject();

		// The broker list is shared with BusinessLogic, so it is read only under its lock. The
		// first loop takes the first index whose guard matches; the second marks every matching
		// entry accessible again, undoing false marks left by earlier failovers.
		ArrayList<BusinessLogic.LiveVideoServerInfo> servers = businessLogic.getBrokerServers();
		synchronized (businessLogic.getBrokerServersLock()) {
			for (int i = 0; i < servers.size(); i++) {
				String server = servers.get(i).getGuard();
				if (server.equals(guardName)) {
					brokerIndex = i;
					break;
				}
			}

			for (int i = 0; i < servers.size(); i++) {
				BusinessLogic.LiveVideoServerInfo cur_server = servers.get(i);
				if (cur_server.getGuard().equals(guardName)) {
					cur_server.setAccessable(true);
				}
			}
		}

		// Event servers are refilled later from alive and alarm messages on the new connection.
		businessLogic.clearEventServers();

		// With a match, the topic becomes "goalcity/alarmevent/<md5 of the broker user>/#". The
		// trailing "#" also subscribes to every subtopic under the hash.
		if (brokerIndex >= 0) {
			businessLogic.updateCurrentBrokerServer(brokerIndex);
			BusinessLogic.LiveVideoServerInfo broker;
			synchronized (businessLogic.getBrokerServersLock()) {
				broker = servers.get(brokerIndex);
			}
			brokerHostName = broker.getHost();
			user_hash = BusinessLogic.md5Hash(broker.getUser());
			topicName = "goalcity/alarmevent/" + user_hash + "/#";
			brokerPortNumber = broker.getPort();
		} else {
			// Fallback when no broker matches: a local host, the plain alarm topic prefix with no
			// wildcard, and the default port.
			brokerHostName = "localhost";
			user_hash = brokerHostName;
			topicName = "goalcity/alarmevent/";
			brokerPortNumber = 1883;
		}

		Log.i("mqtt", brokerHostName);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Hours to ms. The default "168" gives 168 * 3600 * 1000 = 604800000 ms (7 days). hours *
		// 3600 is still int arithmetic; only the last multiply is long. A non-numeric setting
		// throws here.
		journal_keeping_time = Integer.parseInt(settings.getString("journal_keep_time", "168")) * 3600 * 1000L;
		
		fileLogger = businessLogic.GetFileLogger();
		
		dataEnabledReceiver = new BackgroundDataChangeIntentReceiver();
		// Reacts to the background-data setting: it rebuilds the client and restarts when data is
		// allowed, and disconnects when it is not.
		registerReceiver(dataEnabledReceiver, new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));

		// Builds the client object only; no connection is made until handleStart or a network
		// callback.
		defineConnectionToBroker(brokerHostName);

		// Created on the thread running onCreate, so runnables posted to it, including the 1 s
		// fast retries, run on that thread's looper.
		delayed_notification_handler = new Handler();

		aayInfoHashMap = new HashMap<String, AayInfo>();
		
		mosSender = new MobileOperatorStatusSender();
		// Receives the alarm set by scheduleNextMobileOperatorStatus.
		registerReceiver(mosSender, new IntentFilter(MQTTService.MQTT_MOBILE_OPERATOR_ACTION));
		
		eventsDownloader = new EventsDownloader(this);
		eventsDownloader.Start();


		// Asks for callbacks on networks that have internet capability and use Wi-Fi or cellular
		// transport; onAvailable and onLost drive reconnects.
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		NetworkRequest networkRequest = builder.build();
		ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
		connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		// A repeated start while running does nothing, so handleStart is queued only once per
		// service instance.
		if (m_bServiceRunning)
			return;

		m_bServiceRunning = true;
		s_bServiceRunning = true;

		mExecutorService.submit(new Runnable(){
			@Override
			public void run() {
				handleStart(intent, startId);
			}
		});
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Repeated start commands return at once. START_STICKY asks the system to recreate the
		// service after it is killed.
		if (m_bServiceRunning) {
			return Service.START_STICKY;
		}

		m_bServiceRunning = true;
		s_bServiceRunning = true;

		// handleStart blocks on network and broker calls, so it runs on the executor instead of
		// the main thread.
		mExecutorService.submit(new Runnable(){
			@Override
			public void run() {
				handleStart(intent, startId);
			}
		});

		return Service.START_STICKY;
	}

	/**
	 * Synchronized so that the start path and the background-data receiver cannot run it at the
	 * same time. It needs mqttClient from defineConnectionToBroker; if the client could not be
	 * built, the service stops itself.
	 */
	synchronized void handleStart(Intent intent, int startId)
	{
		if (mqttClient == null) {
			stopSelf();
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// With background data off, the method returns before going to the foreground, connecting
		// or registering the ping receiver.
		if(!cm.getBackgroundDataSetting()) {
			connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;
			
			// Update status
			String tickerText = "Неподключено - доступ к данным заблокирован";
			broadcastServiceStatus(tickerText);

			return;
		}

		// Shows a testing state first and replays cached messages to listeners before the connect
		// attempt changes the status.
		connectionStatus = MQTTConnectionStatus.TEST_CONNECTION;
		rebroadcastStatus();
		rebroadcastReceivedMessages();

		// Do not let the application connect to the MQTT message brokers if there
		// is no data connection (3G or WiFi)...
		if (isAlreadyConnected() == false) {

			// Open application on click.
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MQTT_CHANNEL_ACTIVITY)
					.setContentTitle(APP_NAME)
					.setContentText(getString(R.string.check_on))
					.setSmallIcon(R.drawable.launcher);

			// Ongoing notification on the activity channel that opens JpegViewActivity; it is
			// posted only when a connection is still needed.
			builder.setOngoing(true);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			builder.setWhen(System.currentTimeMillis());
			Intent broadcastIntent = new Intent(this, JpegViewActivity.class);
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent appIntent = PendingIntent.getActivity(this, 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(appIntent);
			final Notification notification = builder.build();
			// Foreground id 1963 keeps it apart from the ids used by notifyUser.
			startForeground(1963, notification);
			
			// When the device is offline, the status becomes waiting-for-internet and the
			// repeating offline check starts, unless one is already pending.
			if (isOnline() == true) {
				boolean res = connectToBroker();
				if (res) {
					subscribeToTopic(topicName);
				}
			}
			else {
				connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
				
				// inform the app that we are not connected
				String tickerText = getString(R.string.conn_error1);
				broadcastServiceStatus(tickerText);

				if (mobile_operator_scheduled == false) {
					mobile_operator_scheduled = true;
					scheduleNextMobileOperatorStatus();
				}
			}
		}

		// disconnectFromBroker unregisters the receiver and nulls this field, so a later
		// handleStart registers it again.
		if (pingSender == null) {
			// Register only once - we don't want to receive multiple ping events!
			pingSender = new PingSender();
			registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION));
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cleared first so that queued executor tasks and any connect in progress see the service
		// as stopped.
		m_bServiceRunning = false;
		s_bServiceRunning = false;
		
		ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
		// Stops network callbacks before disconnecting, so onLost cannot queue a reconnect during
		// teardown.
		connectivityManager.unregisterNetworkCallback(networkCallback);

		// Make sure we disconnect cleanly :-)
		disconnectFromBroker();
		// Stops the downloader after the disconnect has been queued; the field is then nulled.
		eventsDownloader.Stop();
		eventsDownloader = null;

		connectionStatus = MQTTConnectionStatus.INITIAL;
		
		String tickerText = getString(R.string.service_stat1);
		// m_bServiceRunning is already false here, so broadcastServiceStatus sends this text as-is
		// rather than the at-home text.
		broadcastServiceStatus(tickerText);
		
		GoalMobileApp.getInstance().getBusinessLogic().clearEventServers();
		
		if (null != dataEnabledReceiver) {
			unregisterReceiver(dataEnabledReceiver);
			dataEnabledReceiver = null;
		}
		
		if (null != mosSender) {
			unregisterReceiver(mosSender);
			mosSender = null;
		}
		
		// Clears the binder's reference to this service before the object is released.
		if (mBinder != null) {
			mBinder.close();
			mBinder = null;
		}

		// true also removes the ongoing foreground notification.
		stopForeground(true);
	}
	
	// Send a broadcast to our receiver
	private void broadcastServiceStatus(String statusDescription)
	{
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		// While running, the at-home text replaces the given status both in the broadcast and on
		// the widget.
		boolean bAtHome =  m_bServiceRunning && businessLogic.isAtHome(this);
		
		String description = (bAtHome?getString(R.string.athome):statusDescription);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MQTT_STATUS_INTENT);
		broadcastIntent.putExtra(MQTT_STATUS_MSG, description);
		sendBroadcast(broadcastIntent);
		
		// The widget shows widget_state1 only when connected and at least one event server is
		// known; otherwise it shows widget_state2.
		String mState = getString(connectionStatus == MQTTConnectionStatus.CONNECTED && businessLogic.getEventServersSize() > 0 ?
				R.string.widget_state1:R.string.widget_state2);
		MobileAppWidget.mState = (bAtHome?getString(R.string.athome):mState);
		MobileAppWidget.mbShowAttention = true;
		MobileAppWidget.buildViewsAndUpdateWidget(this);
	}
	
	// Send a broadcast to our receiver
	public void broadcastReceivedMessage(String topic, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MQTT_MSG_RECEIVED_INTENT);
		broadcastIntent.putExtra(MQTT_MSG_RECEIVED_TOPIC, topic);
		broadcastIntent.putExtra(MQTT_MSG_RECEIVED_MSG, message);
		// Restricts delivery to receivers in this app's package.
		broadcastIntent.setPackage(APP_ID);
		
		sendBroadcast(broadcastIntent);
	}
	
	// Notify the user
	public void notifyUser(String alert, String title, String body, NotificationType type)
	{
		// Uses the fixed id 2 and channel number 1, so each call replaces the previous
		// notification posted through this overload.
		notifyUser(alert, title, body, type, MQTT_NOTIFICATION_UPDATE, 1);
	}
	
	public void notifyUser(String alert, String title, String body, NotificationType type, int notification_id)
	{
		notifyUser(alert, title, body, type, notification_id, 1);
	}
	
	// Notify the user
	public void notifyUser(String alert, String title, String body, NotificationType type, int notification_id, int channel_num)
	{
		// Notify the user
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Picks the quiet-hours preference: for SOUND_EVENT, channel_num 2 uses sound_time3, 3
		// uses sound_time4 and anything else uses sound_time. Every other type uses sound_time2.
		String param = type == NotificationType.SOUND_EVENT ? (channel_num == 2 ? "sound_time3" : (channel_num == 3 ? "sound_time4" : "sound_time")) : "sound_time2";
		boolean sound_on = settings.getBoolean(param, true);
		
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		String channel = MQTT_CHANNEL;
		// Night channel only when the preference is false and BusinessLogic reports night time.
		// Otherwise, events go to channel 3 or 4 by channel_num, and connection types map to
		// channels 2, 5, 6 or 9. Types not listed, such as SOUND_CONN or SOUND_NO, stay on
		// MQTT_CHANNEL.
		if (!(sound_on || !businessLogic.isNightTime())) {
			channel = MQTT_CHANNEL_NIGHT;
		} else if (type == MQTTService.NotificationType.SOUND_EVENT) {
			switch (channel_num) {
				case 2: channel = MQTT_CHANNEL3; break;
				case 3: channel = MQTT_CHANNEL4; break;
			}
		} else {
			switch (type) {
				case SOUND_CONN_LOCAL: channel = MQTT_CHANNEL2; break;
				case SOUND_CONN_REMOTE_PROVIDER: channel = MQTT_CHANNEL5; break;
				case SOUND_CONN_REMOTE: channel = MQTT_CHANNEL6; break;
				case SOUND_CONN_NOT_RESPONDING: channel = MQTT_CHANNEL9; break;
			}
		}

		// No sound or vibration is set on the builder, so these come only from the chosen
		// channel's own settings.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
				.setContentTitle(title)
				.setContentText(alert)
				.setSmallIcon(R.drawable.cam);

		builder.setAutoCancel(true);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setWhen(System.currentTimeMillis());
		// Open application on click.
		Intent broadcastIntent = new Intent(this, JpegViewActivity.class);
		broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means these notifications share one
		// PendingIntent that opens JpegViewActivity without extras.
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(appIntent);
		final Notification notification = builder.build();
		notificationManager.notify(notification_id, notification);
	}
	
	// Notify the user with an event image
	public void notifyUserAndWearables(String alert, String title, String body, NotificationType type, int notification_id, int channel_num, Bitmap image, String filename)
	{
		// Notify the user
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Same preference and channel choice as notifyUser. It also picks the preference key that
		// holds the chosen sound, and "initial" stands for the default sound.
		String param = type == NotificationType.SOUND_EVENT ? (channel_num == 2 ? "sound_time3" : (channel_num == 3 ? "sound_time4" : "sound_time")) : "sound_time2";
		boolean sound_on = settings.getBoolean(param, true);
		
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		
		String default_value = "initial";
		String sound_param = null;
		String channel = MQTT_CHANNEL;
		if (!(sound_on || !businessLogic.isNightTime())) {
			channel = MQTT_CHANNEL_NIGHT;
		} else if (type == MQTTService.NotificationType.SOUND_EVENT) {
			// channel_num 2 reads sound3 and 3 reads sound4; anything else reads sound. On the
			// night branch, sound_param stays null, but the sound is cleared below anyway.
			sound_param = channel_num == 2 ? "sound3" : (channel_num == 3 ? "sound4" : "sound");
			switch (channel_num) {
				case 2: channel = MQTT_CHANNEL3; break;
				case 3: channel = MQTT_CHANNEL4; break;
			}
		} else {
			switch (type) {
				case SOUND_CONN_LOCAL: sound_param = "sound2"; channel = MQTT_CHANNEL2; break;
				case SOUND_CONN_REMOTE_PROVIDER: sound_param = "sound5"; channel = MQTT_CHANNEL5; break;
				case SOUND_CONN_REMOTE: sound_param = "sound6"; channel = MQTT_CHANNEL6; break;
				case SOUND_CONN_NOT_RESPONDING: sound_param = "sound9"; channel = MQTT_CHANNEL9; break;
				default: sound_param = default_value; break;
			}
		}

		// The expanded view shows the title, the alert and the event image; the collapsed view
		// uses the image as its large icon.
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		remoteViews.setTextViewText(R.id.notification_header, title);
		remoteViews.setTextViewText(R.id.notification_msg, alert);
		remoteViews.setImageViewBitmap(R.id.notification_image, image);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
				.setContentTitle(title)
				.setContentText(alert)
				.setLargeIcon(image)
				.setCustomBigContentView(remoteViews)
				.setSmallIcon(R.drawable.cam);

		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		String mSound = settings.getString(sound_param, default_value);
		// SOUND_NO and the night channel get no sound set on the builder.
		if (type == NotificationType.SOUND_NO || channel.equals(MQTT_CHANNEL_NIGHT))
			mSound = "";
		// "initial" selects the system default notification sound. A value ending in mp3 is
		// treated as a file name under FileProvider.CONTENT_URI. Any other value is parsed as a
		// full URI.
		if (mSound != "") {
			if (mSound.equals("initial")) {
				builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			} else if (mSound.endsWith("mp3")) {
				Uri uri = Uri.parse(FileProvider.CONTENT_URI + mSound);
				builder.setSound(uri);
			} else {
				Uri uri = Uri.parse(mSound);
				builder.setSound(uri);
			}
		}

		// Vibration uses the same key pattern: vibro3, vibro4 or vibro for events, and vibro2 for
		// other types; vibration is on when the setting is missing.
		param = type == NotificationType.SOUND_EVENT ? (channel_num == 2 ? "vibro3" : (channel_num == 3 ? "vibro4" : "vibro")) : "vibro2";
		if (settings.getBoolean(param, true)) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		// Open the event video on click.
		Intent intent = new Intent(this, JpegViewActivity.class);

		// Swaps the image extension for .mp4, so "ev/clip_7.jpg" becomes "ev/clip_7.mp4". filename
		// must contain a '.', because a lastIndexOf of -1 makes substring throw.
		String fullPath = filename.substring(0, filename.lastIndexOf('.')) + ".mp4";

		Bundle args = new Bundle();
		args.putString("jpegpath", fullPath);
		intent.putExtras(args);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using notification_id as the request code gives each event its own PendingIntent; a
		// shared code with FLAG_UPDATE_CURRENT would overwrite every earlier path.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(mPendingIntent);

		final Notification notification = builder.build();
		notificationManager.notify(notification_id, notification);
	}
	
	// Bind activity to this service
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returns null after onDestroy has closed and nulled the binder.
		return mBinder;
	}
	
	// Get the state of the MQTT connection
	public MQTTService.MQTTConnectionStatus getConnectionStatus()
	{
		return connectionStatus;
	}
	
	public void rebroadcastStatus()
	{
		String tickerText = "";
		
		// Maps the current state to a status text; CONNECTED includes the number of known event
		// servers through getConnectedStatusDescr.
		switch (connectionStatus) {
			case INITIAL:
				tickerText = getString(R.string.service_stat1);
				break;
			
			case CONNECTING:
				tickerText = "Подключаюсь...";
				break;
			
			case CONNECTED:
				tickerText = getConnectedStatusDescr();
				break;
			
			case NOTCONNECTED_UNKNOWNREASON:
				tickerText = getString(R.string.conn_error3);
				break;
			
			case NOTCONNECTED_TESTFAILED:
				tickerText = getString(R.string.conn_error2);
				break;

			case NOTCONNECTED_USERDISCONNECT:
				tickerText = "Соединение разорвано";
				break;
			
			case NOTCONNECTED_DATADISABLED:
				tickerText = "Неподключено - доступ к данным заблокирован";
				break;
			
			case NOTCONNECTED_WAITINGFORINTERNET:
				tickerText = getString(R.string.conn_error1);
				break;
				
			case TEST_CONNECTION:
				tickerText = getString(R.string.conn_test);
				break;
			
		}
		
		// Send the current connection status
		broadcastServiceStatus(tickerText);
	}
	
	// Disconnect from the MQTT server. This is handled on the service side of things so that
	// we are less affected by the Activity lifecycle. (i.e. activity rotates, loses focus, etc).
	public void disconnect()
	{
		// Disconnect from the MQTT server
		disconnectFromBroker();
		
		// The only time we are truly in an initial state is when we have just been disconnected.
		// Normally we go into a not connected state - meaning that came unexpectedly,
		connectionStatus = MQTTConnectionStatus.INITIAL;

		// Inform the app (for times when the MQTT monitor chooses to
		// disconnect)
		String tickerText = getString(R.string.service_stat1);
		// Sends the initial-state text to the app and the widget.
		broadcastServiceStatus(tickerText);
	}
	
	@Override
	public void connectionLost() throws Exception 
	{
		// Holds the CPU only for the online check and the queuing of a reconnect; the connect
		// itself runs later on the executor.
		PowerManager pm = (PowerManager) MQTTService.this.getSystemService(Service.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GM2:MQTT");
		wl.acquire();
		// When offline, nothing is queued here; network callbacks and receivers reconnect once a
		// network returns.
		if (isOnline()) {
			// who disconnect us?
			reconnectToBroker();
			// Broadcast change -- Handled by reconnectToBroker if connection is lost
		}
		wl.release();
	}
	
	// What to do when a message has been delivered...
	@Override
	public void publishArrived(final String topicName, final byte[] payload, final int qos, final boolean retained) 
	{
		// Status and widget are refreshed first for every incoming message, whatever the topic.
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		boolean bAtHome =  businessLogic.isAtHome(this);
		if (bAtHome) broadcastServiceStatus(getString(R.string.athome));
		else rebroadcastStatus();

		// Held for all of the message handling below, including the database work and
		// notifications.
		PowerManager pm = (PowerManager) MQTTService.this.getSystemService(Service.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GM2:MQTT");
		wl.acquire();

		// Payload bytes are decoded with the platform default charset.
		String messageBody = new String(payload);

			if (topicName.contains("goalcity/aliveevent")) {
				// list of event servers separated by ';'
				String[] params = messageBody.split(";");
				String servers = "";
				for (int i = 0; i < params.length - 1; i++) {
					servers += "http://" + params[i] + "/;";
				}
				servers += "http://" + params[params.length - 1] + "/";
				businessLogic.updateEventServers(servers);
				String tickerText = getConnectedStatusDescr();
				broadcastServiceStatus(tickerText);
			} else if (topicName.contains("goalcity/sensorevent")) {
				// A sensor message with exactly two fields ("name;opened") is journaled; any state
				// other than "opened" is stored as the closed text. Messages with another field
				// count are ignored.
				String[] params = messageBody.split(";");
				if (params.length == 2) {
					String state = params[1].equals("opened") ? "разомкнут" : "замкнут";
					try {
						SQLiteDatabase db = businessLogic.getSensorEventsDb().getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("name", params[0]);
						cv.put("state", state);
						cv.put("date", (new Date()).getTime());
						db.insert("events", "name", cv);
						// Prunes rows older than the retention cut-off on each insert. With the
						// default 7 days, rows dated before now minus 604800000 ms are removed.
						db.delete("events", "date < " + ((new Date()).getTime() - journal_keeping_time), null);
						db.close();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					// Notification only if BusinessLogic enables it. Each one takes a fresh
					// counter id, and the switches broadcast is sent either way.
					if (businessLogic.getNotifySenSw()) {
						notifyUser("Изменилось состояние: " + state,
								params[0], state, MQTTService.NotificationType.SOUND_EVENT, notification_counter++);
					}

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(MQTT_SWITCHES_STATUS_INTENT);
					sendBroadcast(broadcastIntent);
				}
			} else if (topicName.contains("aay/event")) {
				String[] params = messageBody.split(";");
				// Messages with fewer than five fields skip the alert logic but are still
				// broadcast below.
				if (params.length >= 5) {
					String alert = null;
					boolean bEvent = false;
					// Field 4 equal to "2" alerts at once. Other codes are counted per name in
					// field 2, so repeats within 12 hours notify only every so often.
					if (params[4].equals("2")) { // Событие движения
						alert = String.format(getString(R.string.aay_fmt1), params[2]);
						bEvent = true;
					} else {
						// Drops names whose window started more than 12 hours ago, so they begin
						// counting from 1 again.
						for (Iterator<Map.Entry<String, AayInfo>> iterator = aayInfoHashMap.entrySet().iterator(); iterator.hasNext(); ) {
							Map.Entry<String, AayInfo> entry = iterator.next();
							if (entry.getValue().OutOfDate()) {
								iterator.remove();
							}
						}
						// A new name starts at counter 1 without an alert. Repeats increment the
						// counter, and reaching 3 within the window alerts and resets to 1. So the
						// 3rd, 5th, 7th and later messages alert.
						if (aayInfoHashMap.containsKey(params[2])) {
							AayInfo info = aayInfoHashMap.get(params[2]);
							info.UpdateCounter();
							if (info.TimeToNotify()) {
								alert = String.format(getString(R.string.aay_fmt2), params[2]);
								info.Reset();
							}
						} else {
							AayInfo info = new AayInfo(params[2]);
							aayInfoHashMap.put(params[2], info);
						}
					}
					if (alert != null) {
						// Uses the same quiet-hours rule as notifyUser with the sound_time2 key.
						// Motion goes to channel 7 with sound7, other codes to channel 8 with
						// sound8, and the night channel gets no sound.
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean sound_on = settings.getBoolean("sound_time2", true);

						String channel = MQTT_CHANNEL7;
						String sound = "initial";
						if (!(sound_on || !businessLogic.isNightTime())) {
							channel = MQTT_CHANNEL_NIGHT;
							sound = "";
						} else if (bEvent) { channel = MQTT_CHANNEL7; sound = settings.getString("sound7", "initial");
						} else { channel = MQTT_CHANNEL8; sound = settings.getString("sound8", "initial"); }

						NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
								.setSmallIcon(R.drawable.cam)
								.setContentTitle(getString(R.string.aay_event))
								.setContentText(alert);

						// Same sound source rules as in notifyUserAndWearables.
						if (sound != "") {
							if (sound.equals("initial")) {
								builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
							} else if (sound.endsWith("mp3")) {
								Uri uri = Uri.parse(FileProvider.CONTENT_URI + sound);
								builder.setSound(uri);
							} else {
								Uri uri = Uri.parse(sound);
								builder.setSound(uri);
							}
						}

						if (settings.getBoolean("vibro2", true)) {
							builder.setDefaults(Notification.DEFAULT_VIBRATE);
						}
						Intent intent = new Intent(this, AayActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Opens AayActivity through one shared PendingIntent with request code 0.
						PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentIntent(mPendingIntent);

						Notification notification = builder.build();
						// Notify the user
						NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
						notificationManager.notify(notification_counter++, notification);
					}
				}
				
				// fire broadcast -- there is a new message on the topic .
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(MQTT_AAY_STATUS_INTENT);
				broadcastIntent.putExtra(MQTT_MSG_RECEIVED_MSG, messageBody);
				sendBroadcast(broadcastIntent);
			} else if (topicName.contains("aay/refreshevent")) {
				// fire broadcast -- there is a new message on the topic .
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(MQTT_AAY_STATUS_INTENT);
				broadcastIntent.putExtra(MQTT_MSG_RECEIVED_MSG, messageBody);
				sendBroadcast(broadcastIntent);
			}
			else {
				// Any other topic is the alarm subscription. Its body both updates the
				// event-server list and is queued for download.
				businessLogic.updateEventServers(messageBody);
				String tickerText = getConnectedStatusDescr();
				broadcastServiceStatus(tickerText);
				
				eventsDownloader.AddUrl(messageBody);
			}
		
		// Pushes the next ping one keep-alive period later, because each incoming message proves
		// the link is alive.
		scheduleNextPing(keepAliveSeconds);
		
		wl.release();
	}

	/**
	 * Same handling as an alarm message from the broker, but with no status broadcast and no wake
	 * lock.
	 */
	public void newFirebaseEvent(String messageBody) {
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		businessLogic.updateEventServers(messageBody);
		eventsDownloader.AddUrl(messageBody);
	}

	/**
	 * Records or overwrites the key with a fresh arrival time. If nothing is outdated afterwards,
	 * the miss counter resets, and a not-responding state gets its recovery notice and returns to
	 * OK.
	 */
	public void updateTestEvent(String eventKey, long watchdogTime) {
		testEventsInfo.put(eventKey, new TestInfo(watchdogTime));
		if (!isOutdatedTestEventExist()) {
			outdated_test_event_counter = 0;
			if (global_state == GlobalState.GLOBAL_STATE_NOT_RESPONDING) {
				String tickerText = getString(R.string.conn_recover4);
				notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_NO);
				global_state = GlobalState.GLOBAL_STATE_OK;
			}
		}
	}

	public boolean isOutdatedTestEventExist() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Off by default. While off, it returns false, so the watchdog never forces reconnects or
		// raises the not-responding state.
		boolean enable_alg_breakage = settings.getBoolean("alg_breakage_enable", false);
		if (!enable_alg_breakage)
			return false;

		long currentTime = System.currentTimeMillis();
		Collection<TestInfo> items = testEventsInfo.values();
		for (TestInfo item : items) {
			// Any one overdue event is enough.
			if (currentTime > item.getDeadlineTime()) {
				return true;
			}
		}
		// No test event received after 600000 ms (10 minutes) from the start of monitoring also
		// counts as outdated.
		if (items.size() == 0 && currentTime > testEventMonitoringStartTime + (60*10*1000)) // 10 min.
				return true;

		return false;
	}
	/**
	 * Called after each detection and after failed connects, so every window restarts from now.
	 */
	public void resetTestEvents() {
		Collection<TestInfo> items = testEventsInfo.values();
		for (TestInfo item : items) {
			item.reset();
		}
	}

	// Connect to the message broker...

	private void defineConnectionToBroker(String brokerHostName)
	{
		String mqttConnSpec = "tcp://" + brokerHostName + "@" + brokerPortNumber;

		try {
			// On failure, the exception is dropped and mqttClient keeps its earlier value, which
			// is still null on the first call from onCreate; handleStart then stops the service.
			mqttClient = MqttClient.createMqttClient(mqttConnSpec, usePersistence);
			// Routes connectionLost and publishArrived to this service.
			mqttClient.registerSimpleHandler(this);
		}
		catch (MqttException e) {
		}
	}
	
	public void reconnectToBroker()
	{
		// Queued on the executor so it runs after any connect or ping already pending.
		mExecutorService.submit(new Runnable(){
			@Override
			public void run() {
				boolean res = connectToBroker();
				if (res) {
					subscribeToTopic(topicName);
				}
			}
		});
	}

	public boolean connectToBroker()
	{
		// Returns false without trying if no client exists or the service has stopped.
		if (null != mqttClient && m_bServiceRunning) {
			try {
				// Marks the start of a retry series; the 60 s fast-retry window is measured from
				// here.
				if (reconnect_counter == 0) {
					reconnect_timestamp = (new Date()).getTime();
				}

				// Drops any existing session, so every call starts a fresh connection.
				mqttClient.disconnect();
				// Try to connect to the message broker
				BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

				connectionStatus = MQTTConnectionStatus.CONNECTING;
				// Update status
				broadcastServiceStatus(getString(R.string.connecting));
				if (businessLogic.getDebugMode()) {
					String message = getString(R.string.broker_name2) + brokerHostName;
					new ToastMessageTask().execute(message);
				}
				// Blocks until the broker answers or an MqttException is thrown. It uses the
				// cached client id, a clean session and the 60 s keep-alive.
				mqttClient.connect(generateClientId(), cleanStart, keepAliveSeconds);

				// The service may have stopped during the blocking connect; it is then not marked
				// connected.
				if (false == m_bServiceRunning) return false;

				connectionStatus = MQTTConnectionStatus.CONNECTED;
				broadcastServiceStatus(getConnectedStatusDescr());

				String guardName = businessLogic.getCurrentGuardedObject();
				ArrayList<BusinessLogic.LiveVideoServerInfo> servers = businessLogic.getBrokerServers();
				// A successful connect marks every entry for this guard accessible again,
				// including ones a failover marked false.
				synchronized (businessLogic.getBrokerServersLock()) {
					for (int i = 0; i < servers.size(); i++) {
						BusinessLogic.LiveVideoServerInfo cur_server = servers.get(i);
						if (cur_server.getGuard().equals(guardName)) {
							cur_server.setAccessable(true);
						}
					}
				}

				if (businessLogic.getDebugMode()) {
					String message = getString(R.string.broker_name) + brokerHostName;
					new ToastMessageTask().execute(message);
				}

				// Schedule the next ping event
				scheduleNextPing(keepAliveSeconds);

				// Success ends the retry series and both failure-notice counters.
				reconnect_counter = 0;
				reconnect_counter_with_remote_compute = 0;
				reconnect_counter_remote_compute_with_provider = 0;
				if (mobile_operator_scheduled == true) {
					mobile_operator_scheduled = false;
				}
				// An outdated test event on three consecutive successful connects raises
				// not-responding. The counter goes 0→1, then 1→2, and at 2 it notifies and resets
				// to 0. Test windows restart after each detection.
				if (isOutdatedTestEventExist()) {
					if (outdated_test_event_counter < 2)
						outdated_test_event_counter++;
					else
					{
						global_state = GlobalState.GLOBAL_STATE_NOT_RESPONDING;
						String tickerText = getString(R.string.alg_breakage_msg);
						notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_CONN_NOT_RESPONDING);
						outdated_test_event_counter = 0;
					}
					resetTestEvents();
				}

				// A failure state other than not-responding gets its recovery notice here;
				// updateTestEvent clears not-responding instead.
				if (global_state != GlobalState.GLOBAL_STATE_OK &&
						global_state != GlobalState.GLOBAL_STATE_NOT_RESPONDING) {
					int id = 0;
					switch (global_state) {
						case GLOBAL_STATE_MOBILE_OPERATOR:
							id = R.string.conn_recover1;
							break;
						case GLOBAL_STATE_REMOTE:
							id = R.string.conn_recover3;
							break;
						case GLOBAL_STATE_REMOTE_PROVIDER:
							id = R.string.conn_recover2;
							break;
					}
					String tickerText = getString(id);
					if (tickerText != null) {
						notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_NO);
					}
					global_state = GlobalState.GLOBAL_STATE_OK;
				}
				return true;
			}
			catch (MqttException e) {
				// Restarts the test windows so that time without a connection is not counted as
				// missed test events.
				resetTestEvents();
				BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

				long ts = (new Date()).getTime();
				// Fast retry: while fewer than five retries have been made and less than 60 s has
				// passed, another attempt is queued 1 s later. The status meanwhile goes back to
				// INITIAL. The sixth failure, or one after 60 s, falls through.
				if (reconnect_counter < 5 && ts - reconnect_timestamp < 60000) {
					if (businessLogic.getDebugMode()) {
						String errorInfo = e.getMessage();
						if (errorInfo != null)
							errorInfo = "connectToBroker exception: " + e.getMessage();
						else
							errorInfo = "connectToBroker exception: null";

						errorInfo += " ; attempt " + reconnect_counter +"\n";
						fileLogger.Log(errorInfo);
					}
					connectionStatus = MQTTConnectionStatus.INITIAL;
					reconnect_counter++;
					delayed_notification_handler.postDelayed(new Runnable() {
						public void run() {
							reconnectToBroker();
						}
					}, 1000);
					return false;
				}
				// Clears the count so that the next failure starts a new series with a fresh
				// timestamp.
				reconnect_counter = 0;

				if(!m_bServiceRunning) return false;
				
				// When offline, it waits for internet, starts the offline check if needed and
				// pings again after keep-alive; no failover or failure notice is sent.
				if (isOnline() == false) {
					connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
					String tickerText = getString(R.string.conn_error1);
					broadcastServiceStatus(tickerText);
					if (businessLogic.getDebugMode()) {
						String errorInfo = "connectToBroker exception: no mobile operator\n";
						fileLogger.Log(errorInfo);
					}
					if (mobile_operator_scheduled == false) {
						mobile_operator_scheduled = true;
						scheduleNextMobileOperatorStatus();
					}
					scheduleNextPing(keepAliveSeconds);
					return false;
				}

				String guardName = businessLogic.getCurrentGuardedObject();
				ArrayList<BusinessLogic.LiveVideoServerInfo> servers = businessLogic.getBrokerServers();
				boolean broker_available = false;

				// Marks the failed broker inaccessible so that later scans can see it was tried.
				if (brokerIndex >= 0) {
					synchronized (businessLogic.getBrokerServersLock()) {
						BusinessLogic.LiveVideoServerInfo cur_broker = servers.get(brokerIndex);
						cur_broker.setAccessable(false);
					}
				}
				// Scans forward from the next index and wraps to 0, stopping on returning to the
				// current index. With three entries and brokerIndex 1, it checks 2 and then 0.
				// With one entry, it checks nothing.
				int start = (brokerIndex >= 0) ? brokerIndex + 1 : 0;
				if (brokerIndex >= 0) {
					synchronized (businessLogic.getBrokerServersLock()) {
						int i = start;
						for (; i != this.brokerIndex; i++) {
							if (i > servers.size() - 1) {
								i = 0;
							}
							if (i == this.brokerIndex) {
								break;
							}
							BusinessLogic.LiveVideoServerInfo cur_server = servers.get(i);
							if (cur_server.getGuard().equals(guardName)) {
								// Takes the first other entry for the same guard and switches to
								// it. broker_available is that entry's flag as it stood before the
								// switch.
								broker_available = cur_server.getAccessable();
								// go to next broker
								if (eventsDownloader != null) {
									eventsDownloader.Stop();
								}
								eventsDownloader = null;
								// Rebuilds host, topic and port from the new entry and creates a
								// new client for it. The connect is not tried here; later triggers
								// such as the ping scheduled below start it.
								brokerHostName = cur_server.getHost();
								user_hash = BusinessLogic.md5Hash(cur_server.getUser());
								topicName = "goalcity/alarmevent/" + user_hash + "/#";
								brokerPortNumber = cur_server.getPort();
								businessLogic.clearEventServers();
								defineConnectionToBroker(brokerHostName);
								this.brokerIndex = i;
								// The downloader is restarted after event servers are cleared, so
								// it starts with the new broker's list.
								businessLogic.updateCurrentBrokerServer(this.brokerIndex);
								// restart event downloader
								eventsDownloader = new EventsDownloader(this);
								eventsDownloader.Start();
								break;
							}
						}
					}
				}

				// When no accessible alternative exists, runTests() chooses which failure is
				// counted. Each counter only increments on rounds one and two, notifies once on
				// round three (when it equals 2), and stays silent after that until a successful
				// connect resets it.
				if (broker_available == false) {
					// internet recoveries tests
					if (businessLogic.runTests()) {
						if (reconnect_counter_with_remote_compute > 1) {
							if (reconnect_counter_with_remote_compute == 2) {
								global_state = GlobalState.GLOBAL_STATE_REMOTE;
								connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
								String tickerText = getString(R.string.conn_error3);
								notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_CONN_REMOTE);
								broadcastServiceStatus(tickerText);
								if (businessLogic.getDebugMode()) {
									String errorInfo = "connectToBroker exception: " + tickerText + "\n";
									fileLogger.Log(errorInfo);
								}
								reconnect_counter_with_remote_compute++;
							}
						} else {
							reconnect_counter_with_remote_compute++;
						}
					} else {
						if (reconnect_counter_remote_compute_with_provider > 1) {
							if (reconnect_counter_remote_compute_with_provider == 2) {
								global_state = GlobalState.GLOBAL_STATE_REMOTE_PROVIDER;
								connectionStatus = MQTTConnectionStatus.NOTCONNECTED_TESTFAILED;
								String tickerText = getString(R.string.conn_error2);
								notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_CONN_REMOTE_PROVIDER);
								broadcastServiceStatus(tickerText);
								if (businessLogic.getDebugMode()) {
									String errorInfo = "connectToBroker exception: " + tickerText + "\n";
									fileLogger.Log(errorInfo);
								}
								reconnect_counter_remote_compute_with_provider++;
							}
						} else {
							reconnect_counter_remote_compute_with_provider++;
						}
					}
				}

				// The next attempt waits for a ping in 60 s rather than the keep-alive period.
				scheduleNextPing(60);
			}
		}
		return false;
	}
	
	// Subscribe to a topic on the message broker...
	
	private void subscribeToTopic(String topicName)
	{
		boolean subscribed = false;
		
		// A subscribe is tried only on a live connection; otherwise the failure notice below is
		// sent.
		if (isAlreadyConnected() == false) {
			// Quick sanity check - don't try and subscribe if we don't have
			//  a connection
			
			Log.e("mqtt", "Unable to subscribe as we are not connected");
		}
		else {		
			try {
				// Five topics whose order must match qualitiesOfService. The alive topic uses the
				// same user hash as the alarm topic.
				String[] topics = {topicName, "goalcity/sensorevent/#", "aay/event", "aay/refreshevent", "goalcity/aliveevent/" + user_hash + "/#"};
				mqttClient.subscribe(topics, qualitiesOfService);
				
				subscribed = true;
			}
			catch (MqttNotConnectedException e) {
				Log.e("mqtt", "subscribe failed - MQTT not connected", e);
			}
			catch (IllegalArgumentException e) {
				Log.e("mqtt", "subscribe failed - illegal argument", e);
			}
			catch (MqttException e) {
				Log.e("mqtt", "subscribe failed - MQTT exception", e);
			}
		}
		
		// The status text goes to listeners and the widget, and a notification goes to the default
		// channel.
		if (subscribed == false) {
			String tickerText = "Невозможно подписаться на получение событий";
			broadcastServiceStatus(tickerText);
			String tickerText2 = getString(R.string.subscribe1);
			String bodyText2 = getString(R.string.subscribe2);
			notifyUser(tickerText2, APP_NAME, bodyText2, NotificationType.SOUND_CONN);
		}
	}
	
	// Publish a message to the broker (QoS 2, as the AAY side expects), off the caller's thread.
	public void publishMsg(final String topic, final String message)
	{
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Skipped when no client exists. The body uses default-charset bytes and is
					// not retained, and a failure is only logged.
					if (mqttClient != null) mqttClient.publish(topic, message.getBytes(), 2, false);
				} catch (MqttException e) {
					Log.e("mqtt", "publish failed", e);
				}
			}
		});
	}

	// Disconnect from the MQTT broker...
	// Request we disconnect from the MQTT server, and clean up when we are off.
	
	private void disconnectFromBroker()
	{
		// We may not be registered, so wrap in a try...
		try {
			// The receivers are nulled after unregistering, so handleStart registers a new ping
			// receiver later.
			if (netConnReceiver != null) {
				unregisterReceiver(netConnReceiver);
				netConnReceiver = null;
			}
			if (pingSender != null) {
				unregisterReceiver(pingSender);
				pingSender = null;
			}
		}
		catch (Exception eee) {
			// probably not registered....
			Log.e("mqtt", "unregister failed", eee);
		}
		
		if (mqttClient != null) {
			// Queued behind any pending connect or ping, so the client is closed only after that
			// work finishes.
			mExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						mqttClient.disconnect();
					} catch (MqttPersistenceException e) {
						Log.e("mqtt", "disconnect failed - persistence exception", e);
					}
				}
			});
		}
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted.
		nm.cancelAll();
	}

	// Check if we are connected to the broker...
	
	private boolean isAlreadyConnected()
	{
		// False when no client has been built.
		return ((mqttClient != null) && (mqttClient.isConnected() == true));
	}
	
	/**
	 * Schedule the next ping. This is required so we can stay connected when we have long gaps between messages sent from the broker to us (e.g. overnight).
	 * When radio is powered up again we can notice the failure in an appropriate amount of time.
	 * 
	 */
	private void scheduleNextPing(int keep_alive_sec)
	{
		// We also need to make sure the the previous ping is cancelled...
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(MQTT_PING_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// The same action and request code 0 give the same PendingIntent, so each call replaces
		// the pending ping instead of adding one. With keep_alive_sec 60, the alarm fires 60 s
		// from now, also while the device is idle.
		Calendar wakeUpTime = Calendar.getInstance();
		wakeUpTime.add(Calendar.SECOND, keep_alive_sec);
		
		AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		aMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Receives the offline-check alarm. While still offline and flagged, it reports once per
	 * period and schedules the next check. Finding the device online clears the flag and ends the
	 * chain.
	 */
	public class MobileOperatorStatusSender extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			mExecutorService.submit(new Runnable(){
				@Override
				public void run() {
					if (isOnline() == false) {
						if (mobile_operator_scheduled == true) {
							// Records the mobile-operator failure so that the next successful
							// connect sends conn_recover1.
							global_state = GlobalState.GLOBAL_STATE_MOBILE_OPERATOR;
							String tickerText = getString(R.string.conn_error1);
							notifyUser(tickerText, APP_NAME, tickerText, NotificationType.SOUND_CONN_LOCAL);
							scheduleNextMobileOperatorStatus();
							BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

							if (businessLogic.getDebugMode()) {
								String errorInfo = "MobileOperatorStatusSender: no mobile operator\n";
								fileLogger.Log(errorInfo);
							}
						}
					} else {
						mobile_operator_scheduled = false;
					}
				}
			});
		}
	}
	
	/**
	 * Runs on each ping alarm on the executor. It schedules the next ping first, so the alarm
	 * chain continues even when this ping or reconnect fails.
	 */
	public class PingSender extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			mExecutorService.submit(new Runnable(){
				@Override
				public void run() {
					if (!m_bServiceRunning)
						return;
					BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
					// Asks BusinessLogic to clear servers it holds as not connected before the
					// ping.
					businessLogic.clearNotConnectedServers();
					scheduleNextPing(keepAliveSeconds);
					try {
						if (mqttClient != null) {
							// A successful ping restores CONNECTED and refreshes the status text.
							mqttClient.ping();
							if (connectionStatus != MQTTConnectionStatus.CONNECTED)
								connectionStatus = MQTTConnectionStatus.CONNECTED;
							broadcastServiceStatus(getConnectedStatusDescr());

							// An outdated test event forces a full reconnect and resubscribe
							// although the ping succeeded.
							if (isOutdatedTestEventExist()) {
								try {
									mqttClient.disconnect();
								} catch (MqttPersistenceException e) {
								}

								boolean res = connectToBroker();
								if (res) {
									subscribeToTopic(topicName);
								}
							}
						}
					}
					catch (MqttException e) {
						Log.e("mqtt", "ping failed - MQTT exception", e);

						// A failed ping drops the session and reconnects at once on this executor
						// task.
						try {
							mqttClient.disconnect();
						} catch (MqttPersistenceException f) {
							Log.e("mqtt", "disconnect failed - persistence exception", f);
						}
						boolean res = connectToBroker();
						if (res) {
							subscribeToTopic(topicName);
						}
					}
				}
			});
		}
	};
	
	/**
	 * An empty value removes the key. The result is true only when the key had no previous value:
	 * storing "a"="x" first returns true, storing it again returns false, and removing an absent
	 * key returns true.
	 */
	private boolean addReceivedMessageToStore(String key, String value)
	{
		boolean newMessage = true;
		String oldValue;
		if (value.length() == 0) {
			synchronized (dataCache) {
				oldValue = dataCache.remove(key);
			}
		} else {
			synchronized (dataCache) {
				oldValue = dataCache.put(key, value);
			}
		}
		if (oldValue != null)
			newMessage = false;
		
		return newMessage;
	}
	
	// Rebroadcast all previously received messages...
	
	public void rebroadcastReceivedMessages()
	{
		// Sends each cached topic and message again so that newly started listeners get the latest
		// values.
		Enumeration<String>	e = dataCache.keys();
		
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			
			broadcastReceivedMessage(key, dataCache.get(key));
		}
		
		return;
	}

	private Hashtable<String, String> dataCache;

	
	private String generateClientId()
	{
		// MQTT client id has a maximum of 23 characters...
		
		if (mqttClientId == null) {
			// Milliseconds since the epoch (13 digits) followed by the device id. A 16-character
			// id gives 29 characters, cut to the first 22. The result is kept for the life of the
			// service.
			mqttClientId = "" + (new Date()).getTime();
			mqttClientId += Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	
			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
				mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
			}
		}

		return mqttClientId;
	}
	
	/**
	 * Check if we are online
	 * 
	 * @return true if we have internet connectivity
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is unavailable or not connected, counts as offline.
		if (info == null || !info.isAvailable() || !info.isConnected()) {

			if (info != null) {
				Log.d("isOnline", "Offline: isFailover = " + info.isFailover());
			} else {
				Log.d("isOnline", "Offline");
			}
			return false;
		}
		else {
			// On Wi-Fi, the result is true in only-LAN mode; otherwise it comes from
			// BusinessLogic.runTest against a fixed external address, which makes this call a
			// network round trip.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				final BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

				Log.d("isOnline", "Online Wi-Fi");
				boolean onlyLan = businessLogic.getOnlyLan();
				return (onlyLan || businessLogic.runTest("http://www.google.com"));
			}
			else {
				// Any other connected network type counts as online without a test.
				Log.d("isOnline", "Online 3G");
				return true;
			}
		}
	}
	
	/**
	 * Stores the image path for the widget and redraws it with the attention mark.
	 */
	public void updateWidget(String fname) {
		MobileAppWidget.mPath = fname;
		MobileAppWidget.mbShowAttention = true;
		MobileAppWidget.buildViewsAndUpdateWidget(this);
	}
	
	// Schedule next mobile operator check...

	private void scheduleNextMobileOperatorStatus()
	{
		// The same action and request code 0 give the same PendingIntent, so this replaces any
		// pending check. The delay is getNotifyPeriod() minutes from now.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(MQTT_MOBILE_OPERATOR_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar wakeUpTime = Calendar.getInstance();
		BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		wakeUpTime.add(Calendar.MINUTE, businessLogic.getNotifyPeriod());
		
		AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		aMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
	}
		
	/**
	 * Called in response to a change in network connection - after losing a connection to the server, this allows us to wait until we have a usable data connection again
	 * 
	 */
	
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// With no active network, a reconnect is queued; it fails into the offline branch,
			// which schedules the offline check.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				reconnectToBroker();
			}
			else {
				// ignore changes of a network other than the active one
				if (info.getType() != intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, info.getType()))
					return;

				if (info == null || !info.isAvailable() || !info.isConnected()) {
					return;
				}
				else {
					// as we are connected, lets try and connect to the broker

					mExecutorService.submit(new Runnable() {
						@Override
						public void run() {
							// Same connect path as onAvailable: skip when stopped, hold a wake
							// lock, and connect only if online and not yet connected.
							if (!m_bServiceRunning)
								return;

							PowerManager pm = (PowerManager) MQTTService.this.getSystemService(Service.POWER_SERVICE);
							PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GM2:MQTT");
							wl.acquire();
							if (MQTTService.this.isOnline()) {
								// We have an internet connection - so lets connect to the broker
								if (!MQTTService.this.isAlreadyConnected()) {
									boolean res = connectToBroker();
									if (res) {
										subscribeToTopic(topicName);
									}
								}
							}
							wl.release();
						}
					});
				}
			}
		}
	}

	/**
	 * Detect changes of the Data-connection being available.
	 * 
	 * At the moment we are only really interested in whether it is available or not (we don't deal with changes in available APNs)
	 */
	private class BackgroundDataChangeIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			
			mExecutorService.submit(new Runnable(){
				@Override
				public void run() {
					// Ignore if the service is not running
					if (!m_bServiceRunning)
						return;
					
					PowerManager pm = (PowerManager) MQTTService.this.getSystemService(Service.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GM2:MQTT");
					wl.acquire();
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					// With data allowed, it rebuilds the client for the current broker and reruns
					// the start path. Otherwise, it reports data as locked and unregisters the
					// ping receiver.
					if (cm.getBackgroundDataSetting()) {
						defineConnectionToBroker(brokerHostName);
						handleStart(intent, 0);
					}
					else {
						connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;

						// inform the app that we are not connected any more
						String tickerText = getString(R.string.data_locked);
						broadcastServiceStatus(tickerText);
						
						disconnectFromBroker();
					}
					wl.release();
				}
			});
		}
	}
	
	public class LocalBinder<S> extends Binder
	{
		/**
		 * A weak reference, so a bound client holding the binder does not keep the service alive.
		 */
		private WeakReference<S> mService;
		
		public LocalBinder(S service) {
			mService = new WeakReference<S>(service);
		}

		public S getService()
		{
			return mService.get();
		}
		
		/**
		 * After close, the binder no longer holds any service reference.
		 */
		public void close() {
			mService = null;
		}
	}
	
	private class ToastMessageTask extends android.os.AsyncTask< String, String, String>
	{
		String toastMessage;
		@Override
		protected String doInBackground(String... parameters) {
			// Passes the text through unchanged. onPostExecute runs on the main thread, which lets
			// connectToBroker show toasts from the executor thread.
			toastMessage = parameters[0];
			return toastMessage;
		}
		protected void OnProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}
		@Override
		protected void onPostExecute(String result) {
			Toast temp_msg = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
			// Shown near the top, 100 px down, for the long duration.
			temp_msg.setGravity(Gravity.TOP, 0, 100);
			temp_msg.show();
		}
	}

	/**
	 * Per-name counters for non-motion aay messages; they are used only inside publishArrived.
	 */
	private HashMap<String, AayInfo> aayInfoHashMap;

	/**
	 * Counts repeats of one aay name in a 12-hour window that begins at creation or at the last
	 * alert.
	 */
	private class AayInfo {
		String name;
		long timestamp;
		int counter;
		AayInfo(String nameP) {
			name = nameP;
			timestamp = System.currentTimeMillis();
			counter = 1;
		}
		public void Reset() {
			timestamp = System.currentTimeMillis();
			counter = 1;
		}
		boolean TimeToNotify() {
			long day = 1000 * 60 * 60 * 12;
			// The constant is 12 hours (43200000 ms). At least three messages within it are
			// required, so a count of 3 eleven hours after the window started notifies, but not
			// thirteen hours after.
			return counter > 2 && System.currentTimeMillis() - timestamp <= day; // every 12 hours...
		}
		boolean OutOfDate() {
			long day = 1000 * 60 * 60 * 12;
			// Entries older than 12 hours are removed before counting, so a late repeat starts a
			// new window at 1.
			return System.currentTimeMillis() - timestamp > day;
		}
		void UpdateCounter() {
			counter++;
		}
	}

	private String getConnectedStatusDescr() {
		final BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
		// No known event servers gives connected_status2. Three servers give connected_status1
		// followed by " 3".
		int serverCount = businessLogic.getEventServersSize();
		if (serverCount == 0)
			return getString(R.string.connected_status2);
		else
			return getString(R.string.connected_status1) + " " + serverCount;
	}
}

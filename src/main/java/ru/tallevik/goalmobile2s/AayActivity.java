/*
 * Shows a list of event records, newest first, that arrive as
 * "ru.tallevik.goalmobile2s.AAY_STATUS" broadcasts while the screen is resumed. On resume it
 * registers the broadcast receiver and, when a broker server is configured, builds an MQTT client
 * and asks the broker for a refresh. On pause it disconnects that client and unregisters the
 * receiver. StatusUpdateReceiver parses each message body into an AayEventData, adds it to
 * eventList, re-sorts it and notifies AayAdapter. AayAdapter reads the same eventList to draw
 * event rows, or a single placeholder row when the list is empty.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class AayActivity extends Activity {

	static String LOGTAG = "AayActivity";
	private BusinessLogic bl;
	private MqttAndroidClient client;
	/**
	 * Shared by StatusUpdateReceiver, which writes it, and AayAdapter, which reads it; both run on
	 * the main thread.
	 */
	private ArrayList<AayEventData> eventList;
	private ListView listview;
	private AayAdapter adapter;
	private StatusUpdateReceiver statusUpdateIntentReceiver;
	
	private class AayEventData {
		public String	date;
		public String	server;
		public String	appname;
		public String	apppath;
		public int		apptype;
		public String	appdescr;
	}
	
	// Newest events first
	private class AayComparator implements Comparator {
		
		@Override
		public int compare(Object lhs, Object rhs) {
			// rhs is compared against lhs, reversing natural string order, so later dates sort
			// first; this matches time order only while every date string has fixed-width fields
			// in the yyyy-MM-dd-HH-mm-ss layout.
			return ((AayEventData)rhs).date.compareTo(((AayEventData)lhs).date);
		}
	}
	
	private AayComparator comparator;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		// Lets the event screen appear over the lock screen, dismiss the keyguard, wake the
		// display and keep it on while shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.aayevents);
		bl = GoalMobileApp.getInstance().getBusinessLogic();
		comparator = new AayComparator();
		
		listview = (ListView) findViewById(R.id.aay_events);
        eventList = new ArrayList<AayEventData>();
        adapter = new AayAdapter(this);
        listview.setAdapter(adapter);
	}

	protected void onResume() {
	    super.onResume();

		// The receiver exists only between onResume and onPause, so events broadcast while the
		// screen is paused are never added to the list.
		statusUpdateIntentReceiver = new StatusUpdateReceiver();
		IntentFilter intentSFilter = new IntentFilter("ru.tallevik.goalmobile2s.AAY_STATUS");
		registerReceiver(statusUpdateIntentReceiver, intentSFilter);
		BusinessLogic.LiveVideoServerInfo brokerServer = bl.getCurrentBrokerServer();
		if (brokerServer != null)
		{
			String clientURI = "tcp://" + brokerServer.getHost() + ":"
					+ brokerServer.getPort();
			MemoryPersistence memPers = new MemoryPersistence();
			// A timestamp suffix gives each resume its own client id, so a new connection does not
			// share an id with the previous one.
			String clientID = "aay_client_" + System.currentTimeMillis();
			// A new client is created on every resume; the previous one had its resources
			// unregistered in onPause.
			client = new MqttAndroidClient(this, clientURI, clientID, memPers);
			// Called only here, inside the null check, because SendRefreshMessage uses client
			// without checking it.
			SendRefreshMessage();
		}
	}

	protected void onPause() {
		super.onPause();
		// client stays null when no broker server was available on the first resume.
		if(client!=null)
		{
			try
			{
				if(client.isConnected()) client.disconnect();
				client.unregisterResources();
			}
			catch(MqttException e)
			{
				e.printStackTrace();
			}
		}
		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(statusUpdateIntentReceiver);
		statusUpdateIntentReceiver = null;
	}

	/**
	 * Connects asynchronously and publishes "refresh" on "aay/refresh" only from the success
	 * callback, because publishing needs a live connection. Connection and publish failures are
	 * only logged, and no retry follows.
	 */
	void SendRefreshMessage()
	{
		try
		{
			client.connect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken)
				{
					Log.i(LOGTAG, "Client connected");
					Log.i(LOGTAG, "Topics=" + iMqttToken.getTopics());
					MqttMessage message = new MqttMessage("refresh".getBytes());
					// QoS 2 asks for exactly-once delivery; the message is not retained, so the
					// broker does not replay it to later subscribers.
					message.setQos(2);
					message.setRetained(false);
					try
					{
						client.publish("aay/refresh", message);
						Log.i(LOGTAG, "Message published");
					}
					catch(MqttPersistenceException e)
					{
						e.printStackTrace();
					}
					catch(MqttException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable)
				{
					Log.i(LOGTAG, "Client connection failed: " + throwable.getMessage());
				}
			});
		}
		catch(MqttException e)
		{
			e.printStackTrace();
		}
	}
	
	public void doClose(View view) {
		finish();
	}
	
	public class StatusUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle notificationData = intent.getExtras();
			// The body must hold six ';'-separated fields with an integer fifth field.
			// The limit -1 keeps trailing empty fields, so an empty description gives an empty
			// sixth part.
			String msg = notificationData.getString("ru.tallevik.goalmobile2s.MSGRECVD_MSGBODY");
			
			// date;server;appname;apppath;apptype;appdescr
			String[] parts = msg.split(";", -1);
			
			AayEventData data = new AayEventData();
			data.date = parts[0];
			data.server = parts[1];
			data.appname = parts[2];
			data.apppath = parts[3];
			data.apptype = Integer.parseInt(parts[4]);
			data.appdescr = parts[5];
			// Collections.sort is stable, so after inserting at index 0, an event whose date
			// equals an older one's stays ahead of it.
			eventList.add(0,data);
			
			// Sorting after each insert keeps newest-first order even when events arrive out of
			// date order.
			Collections.sort(eventList, comparator);
			
			adapter.notifyDataSetChanged();
		}
	}
	
	public class AayAdapter extends BaseAdapter {

		private Context mContext;

		public AayAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Reports one row for an empty list, so getView can show the placeholder message.
			if(eventList.size()>0)
				return eventList.size();
			else
				return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// Builds an event row, or a single message row when there are no events
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout row;
			// The same aayitem layout serves both the placeholder and event rows, so each branch
			// below sets every view's visibility explicitly; a recycled row from the other mode
			// then still shows correctly.
			if (convertView == null) {
				row = new RelativeLayout(mContext);
				LayoutInflater li = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(R.layout.aayitem, row, true);
			} else {
				row = (RelativeLayout)convertView;
			}
			
			if(eventList.size()==0) {
				(row.findViewById(R.id.item_image)).setVisibility(View.GONE);
				(row.findViewById(R.id.row1)).setVisibility(View.GONE);
				(row.findViewById(R.id.row2)).setVisibility(View.GONE);
				(row.findViewById(R.id.row3)).setVisibility(View.GONE);
				(row.findViewById(R.id.row4)).setVisibility(View.GONE);
				(row.findViewById(R.id.row5)).setVisibility(View.GONE);
				(row.findViewById(R.id.row6)).setVisibility(View.GONE);
				(row.findViewById(R.id.item_message)).setVisibility(View.VISIBLE);
				TextView msg = (TextView) row.findViewById(R.id.item_message);
				// Shows the empty-list text while MQTTService reports itself running, and the
				// aay_control text otherwise.
				if(MQTTService.s_bServiceRunning)
					msg.setText(getResources().getString(R.string.aay_list_empty));
				else
					msg.setText(getResources().getString(R.string.aay_control));
				return row;
			}
			
			AayEventData data = eventList.get(position);
			(row.findViewById(R.id.item_message)).setVisibility(View.GONE);
			(row.findViewById(R.id.item_image)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row1)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row2)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row3)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row4)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row5)).setVisibility(View.VISIBLE);
			(row.findViewById(R.id.row6)).setVisibility(View.VISIBLE);
			
			// date comes as yyyy-MM-dd-HH-mm-ss
			TextView date = (TextView) row.findViewById(R.id.aay_date);
			String[] parts = data.date.split("-");
			// Needs at least six dash-separated parts; for parts Y, M, D, h, m, s it shows "D.M.Y
			// h:m:s".
			date.setText(parts[2]+"."+parts[1]+"."+parts[0]+"  "+parts[3]+":"+parts[4]+":"+parts[5]);
			
	        TextView server = (TextView) row.findViewById(R.id.aay_server);
	        server.setText(data.server);

	        TextView name = (TextView) row.findViewById(R.id.aay_name);
	        name.setText(data.appname);
	        
	        TextView path = (TextView) row.findViewById(R.id.aay_path);
	        path.setText(data.apppath);

	        TextView type = (TextView) row.findViewById(R.id.aay_type);
	        // An apptype of 1 shows aay_event_type1; any other value shows aay_event_type2.
	        type.setText(data.apptype==1?
					getResources().getString(R.string.aay_event_type1):
					getResources().getString(R.string.aay_event_type2));

	        TextView descr = (TextView) row.findViewById(R.id.aay_descr);
	        descr.setText(data.appdescr);

			return row;
		}
	}

}

/*
 * Edits the list of home Wi-Fi networks, each paired with a guarded object, that is kept as a JSON
 * string under this preference's key. onCreateDialogView parses that string through BusinessLogic
 * into nets and a matching list of display strings. The add, delete and modify buttons change both
 * lists together. onDialogClosed hands nets back to BusinessLogic and stores its JSON only when
 * the user pressed OK. The add and modify sub-dialogs offer a spinner of guarded objects and a
 * spinner of SSIDs, which WifiScanReceiver fills from a Wi-Fi scan through the shared
 * available_wifi and adapter_spinner2 fields.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class HomeNetsPreference extends DialogPreference implements
		View.OnClickListener {

	private Button btn_add = null;
	private Button btn_del = null;
	private Button btn_mod = null;
	private ListView net_list = null;
	/**
	 * Display strings for nets, in the same order, so row i of net_list and nets index i describe
	 * the same network; every edit below changes both lists at the same index.
	 */
	private ArrayList<String> nets_names = null;
	private ArrayList<BusinessLogic.HomeNetInfo> nets;
	private ArrayAdapter<String> adapter;
	/**
	 * Replaced each time a sub-dialog opens, so this list, adapter_spinner2 and mCurrentNet belong
	 * to the sub-dialog opened last; WifiScanReceiver refills this list in place.
	 */
	private ArrayList<String> available_wifi;
	private ArrayAdapter<String> adapter_spinner2;
	private WifiScanReceiver wifiReciever;
	private WifiManager wm;
	/**
	 * SSID that the modify dialog's observer selects once scan results arrive; the add dialog sets
	 * it to empty.
	 */
	private String mCurrentNet;

	public HomeNetsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {

		// Get current home network list
		View view = LayoutInflater.from(getContext()).inflate(R.layout.urllist2,
				null);

		btn_add = (Button) view.findViewById(R.id.add_btn);
		btn_del = (Button) view.findViewById(R.id.del_btn);
		btn_mod = (Button) view.findViewById(R.id.mod_btn);
		net_list = (ListView) view.findViewById(R.id.urllist);

		// No row is checked yet; onItemClick then enables delete for one or more checked rows and
		// modify for exactly one.
		btn_del.setEnabled(false);
		btn_mod.setEnabled(false);
		
		btn_add.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		btn_mod.setOnClickListener(this);

		nets_names = new ArrayList<String>();

		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		String skey = getKey();
		// The list is re-read from preferences every time the dialog is built, so edits made in a
		// dialog closed without OK are dropped.
		String str_nets = settings.getString(skey, "");
		nets = GoalMobileApp.getInstance().getBusinessLogic()
				.getHomeNetsFromJSONstring(str_nets);

		for (int i = 0; i < nets.size(); i++) {
			BusinessLogic.HomeNetInfo ho = nets.get(i);
			nets_names.add(ho.toString());
		}

		adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_multiple_choice, nets_names);
		net_list.setAdapter(adapter);

		net_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				btn_del.setEnabled(net_list.getCheckedItemCount()>0);
				btn_mod.setEnabled(net_list.getCheckedItemCount()==1);				
			}
		});
		
		wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One receiver instance is shared by the add and modify sub-dialogs. It is registered when
        // a sub-dialog opens and unregistered in its OK and Cancel handlers, or when the sub-dialog
        // is cancelled by the back key or a touch outside it.
        wifiReciever = new WifiScanReceiver();

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// BusinessLogic is updated first and its own serialisation is stored, so the preference
		// and the in-memory list match; commit() writes synchronously.
		if (positiveResult) {
			SharedPreferences settings1 = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor prefEditor = settings1.edit();
			BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
			bl.updateHomeNets(nets);
			String str_nets1 = bl.getHomeNetsAsJSONstring();
			prefEditor.putString(getKey(), str_nets1);
			prefEditor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_del) {
			// Удалить загр сетей
			SparseBooleanArray sp = net_list.getCheckedItemPositions();
			Boolean anyDeleted = false;
			// Check checked
			for (int i = sp.size() - 1; i >= 0; i--) {
				if (sp.valueAt(i)) {
					// keyAt returns an int, so both calls remove by index, not by value.
					nets_names.remove(sp.keyAt(i));
					nets.remove(sp.keyAt(i));
					if (!anyDeleted) {
						anyDeleted = true;
					}
				}
			}
			if (anyDeleted) {
				// Positions now refer to different rows, so all check marks are cleared.
				for (int i = 0; i < net_list.getCount(); i++) {
					net_list.setItemChecked(i, false);
				}
				adapter.notifyDataSetChanged();
				btn_del.setEnabled(false);
			}
		} else if (v == btn_add) {
			// Adding is refused, with an offer to open the location settings, unless isGpsEnabled
			// reports both providers on.
			if(!isGpsEnabled())
			{
				new AlertDialog.Builder(getContext())
			    .setTitle(getContext().getString(R.string.enable_gps))
			    .setMessage(getContext().getString(R.string.enable_gps_msg))
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			        	 getContext().startActivity(intent);
			        }
			     })
			     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			         }
			      })
			      .show();
			}
			else
			{
				// Добавить сеть
				BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();

			final android.app.AlertDialog.Builder b = new AlertDialog.Builder(
					getContext());

			LayoutInflater factory = LayoutInflater.from(getContext());

			final View vs = factory.inflate(R.layout.home_nets, null);
			
			final Spinner gspinner = (Spinner) vs.findViewById(R.id.gspinner);

			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> go = bl.getGuardedObjects();
			for (int i = 0; i < go.size(); i++) {
				items.add(go.get(i));
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gspinner.setAdapter(adapter);
			
			final Spinner spinner2 = (Spinner) vs.findViewById(R.id.net_spinner);
			
			available_wifi = new ArrayList<String>();
			// Registered before startScan so the results broadcast for this scan is not missed;
			// every exit from the sub-dialog unregisters it.
			getContext().registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			
			mCurrentNet = "";
			
			wm.startScan();

            // The SSID spinner stays empty until the scan-results broadcast arrives.
            adapter_spinner2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, available_wifi);
			adapter_spinner2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter_spinner2);

			b.setView(vs);
			b.setTitle(R.string.home_wifi_nets);
			
			
			
			
			b.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							getContext().unregisterReceiver(wifiReciever);
						}
					});
			b.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							int idx = gspinner.getSelectedItemPosition();
							BusinessLogic bl1 = GoalMobileApp.getInstance().getBusinessLogic();
							ArrayList<String> go = bl1.getGuardedObjects();
							// With no guarded objects the position is -1; the net gets no object.
							String go_name = idx >= 0 ? go.get(idx) : "";
							
							int wifi_idx = spinner2.getSelectedItemPosition();
							
							// An empty SSID spinner gives position -1; then nothing is added, but
							// the receiver is still unregistered.
							if(wifi_idx >= 0)
							{
								BusinessLogic.HomeNetInfo ho = bl1.new HomeNetInfo(0, available_wifi.get(wifi_idx), go_name);
								nets.add(ho);
								nets_names.add(ho.toString());

								HomeNetsPreference.this.adapter.notifyDataSetChanged();
							}
							
							getContext().unregisterReceiver(wifiReciever);
						}
					});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							getContext().unregisterReceiver(wifiReciever);
						}
					});

			b.show();

			// show() returns at once, so the checks are cleared and the buttons disabled while the
			// sub-dialog is still open, before OK adds any row.
			for (int i = 0; i < net_list.getCount(); i++) {
				net_list.setItemChecked(i, false);
			}
			this.adapter.notifyDataSetChanged();
			btn_del.setEnabled(false);
			btn_mod.setEnabled(false);

			}
		} // end add
		if(v == btn_mod) {			
	        
			SparseBooleanArray sp = net_list.getCheckedItemPositions();
			
			// Only the first checked position is edited, since the loop breaks after opening one
			// dialog.
			for (int i = 0; i < sp.size() ; i++) {
				if (sp.valueAt(i)) {
					
					BusinessLogic.HomeNetInfo ho = nets.get(sp.keyAt(i));
					// Captured as final so the OK handler replaces the same row even though the
					// checks are cleared below.
					final int position = sp.keyAt(i);
					
					BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
				
					final android.app.AlertDialog.Builder b = new AlertDialog.Builder(
							getContext());

					LayoutInflater factory = LayoutInflater.from(getContext());

					final View vs = factory.inflate(R.layout.home_nets, null);
					
					final Spinner gspinner = (Spinner) vs.findViewById(R.id.gspinner);

					ArrayList<String> items = new ArrayList<String>();
					// Stays -1 when the stored object is no longer in the list; the spinner then
					// keeps its default selection.
					int index_selected = -1;
					String ho_go = ho.getGuardedObj();
					ArrayList<String> go = bl.getGuardedObjects();
					for (int j = 0; j < go.size(); j++) {
						String var = go.get(j);
						items.add(var);
						if(var.equals(ho_go)) index_selected = j;
					}
					
					ArrayAdapter<String> adapter_ = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
					adapter_.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					gspinner.setAdapter(adapter_);
					if(index_selected >= 0) {
						gspinner.setSelection(index_selected);
					}
					
					final Spinner spinner2 = (Spinner) vs.findViewById(R.id.net_spinner);
					
					available_wifi = new ArrayList<String>();
					getContext().registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					
					// The network's current SSID, so the observer can preselect it in the fresh
					// scan list.
					mCurrentNet = ho.getSsid();
					
					wm.startScan();
					
		            adapter_spinner2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, available_wifi);
					adapter_spinner2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner2.setAdapter(adapter_spinner2);
					
					// Runs on each notifyDataSetChanged from the receiver and selects the first
					// SSID equal to mCurrentNet; if the network is not in range, the selection is
					// left unchanged.
					final DataSetObserver dataObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							super.onChanged();
							//задаем выбранную сеть в спиннере
							for(int n = 0; n< available_wifi.size(); n++) {
								if(available_wifi.get(n).equals(mCurrentNet)) {
									spinner2.setSelection(n);
									break;
								}
							}
						}
					};

					adapter_spinner2.registerDataSetObserver(dataObserver);

					b.setView(vs);
					b.setTitle(R.string.home_wifi_nets);
					
					
					
					
					b.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									getContext().unregisterReceiver(wifiReciever);
									// The observer is removed together with the receiver on each
									// of the three ways the sub-dialog closes.
									adapter_spinner2.unregisterDataSetObserver(dataObserver);
								}
							});
					b.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									int idx = gspinner.getSelectedItemPosition();
									BusinessLogic bl1 = GoalMobileApp.getInstance().getBusinessLogic();
									ArrayList<String> go_bl = bl1.getGuardedObjects();
									// With no guarded objects the position is -1; the object stays.
									String go_name = idx >= 0 ? go_bl.get(idx) : ho_go;
									
									int wifi_idx = spinner2.getSelectedItemPosition();
									
									if(wifi_idx >= 0)
									{
										BusinessLogic.HomeNetInfo ho1 = bl1.new HomeNetInfo(0, available_wifi.get(wifi_idx), go_name);
										ho1.mSsid = available_wifi.get(wifi_idx);
										ho1.mGuardedObj = go_name;
										
										// Replaced in place at the captured position so the list
										// order is kept; the display string is removed and
										// re-inserted at the same index.
										nets.set(position, ho1);
										nets_names.remove(position);
										nets_names.add(position, ho1.toString());

										adapter.notifyDataSetChanged();
									}
									
									getContext().unregisterReceiver(wifiReciever);
									adapter_spinner2.unregisterDataSetObserver(dataObserver);
								}
							});
					b.setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									getContext().unregisterReceiver(wifiReciever);
									adapter_spinner2.unregisterDataSetObserver(dataObserver);
								}
							});

					b.show();

					for (int k = 0; k < net_list.getCount(); k++) {
						net_list.setItemChecked(k, false);
					}
					adapter.notifyDataSetChanged();
					btn_del.setEnabled(false);
					btn_mod.setEnabled(false);

					break;
				}
			}
			
		}//<==== finish Изменить загр сеть <=======		
	}
	
	
	/**
	 * Returns true only when both the GPS and the network location providers are enabled; either
	 * one off gives false.
	 */
	private boolean isGpsEnabled(){
		LocationManager locManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		
		boolean gps_enabled =  locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled  = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        if(!gps_enabled || !network_enabled) {
        	return false;
        }
		
		return true;
	}
	
	
	class WifiScanReceiver extends BroadcastReceiver {
        
    	@Override
    	public void onReceive(Context c, Intent intent) {
            
    		// Latest results are read from wm on each broadcast, not from the intent.
    		List<ScanResult> scanResults = wm.getScanResults();
    		
            String[] results = new String[scanResults.size()];
            
            // check result
            for(int i=0; i < results.length; i++) {
                results[i] = scanResults.get(i).toString();
            }

            String [] ssid = new String[scanResults.size()];
            int cnt = 0;
            
            for(int i=0; i < results.length; i++) {
            	// Keeps the text before the first comma, drops five characters and trims; for
            	// example "SSID: Home, BSSID: …" gives "SSID: Home", then " Home", then "Home".
            	String ssid_parse = results[i].split(",")[0].substring(5).trim();
            	// From API 33 the SSID is printed in quotes; the stored name is kept without them,
            	// as BusinessLogic.isAtHome compares it with the connected SSID unquoted.
            	if (ssid_parse.startsWith("\""))
            		ssid_parse = ssid_parse.substring(1, ssid_parse.length() - 1);
            	// check if ssid already added to list.
            	boolean add_ssid = true;
            	// Linear check against the names kept so far, so an SSID seen from several access
            	// points appears once, in first-seen order; cnt counts the filled slots of ssid.
            	for(int j=0; j<cnt; j++) {
            		if(ssid[j].equals(ssid_parse)) {
            			add_ssid = false;
            			break;
            		}
            	}
            	if(add_ssid) {
            		ssid[cnt] = ssid_parse;
            		cnt++;
            	}
            }

            // Cleared and refilled rather than replaced, because adapter_spinner2 holds this exact
            // list object.
            available_wifi.clear();
            
            for(int i=0; i < cnt; i++) {
            	available_wifi.add(ssid[i]);
            }

            // Updates the spinner and, in the modify dialog, triggers the observer that reselects
            // mCurrentNet.
            adapter_spinner2.notifyDataSetChanged(); 
            
    	}
    }
	
}

/*
 * A settings dialog for editing a list of server entries, either video servers or brokers
 * depending on the preference key. When the dialog opens, it reads the JSON list from default
 * shared preferences, parses it through the application's BusinessLogic, and shows one checkable
 * row per server. The Add, Delete and Modify buttons edit two parallel lists that stay in step.
 * Only on OK is the list pushed back to BusinessLogic and saved as JSON. Saving the broker list
 * also adds a video server (port 3107) for each broker host that has no matching video server.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import ru.tallevik.goalmobile2s.BusinessLogic.LiveVideoServerInfo;

/**
 * Parallel lists invariant: urls.get(i) is always servers.get(i).toPrefString(), and every add,
 * delete and modify edits both at the same index.
 */
public class LiveVideoServersPreference extends DialogPreference implements View.OnClickListener {

	private Button btn_add = null;
	private Button btn_del = null;
	private Button btn_mod = null;
	private ListView url_list = null;
	/**
	 * Backed directly by urls, so changing urls and then calling notifyDataSetChanged refreshes
	 * the rows.
	 */
	private ArrayAdapter<String> adapter = null;
	/**
	 * True only when the preference key is exactly "live_video_list". Any other key puts the
	 * dialog in broker mode, which changes the default ports and the save path.
	 */
	private boolean bLiveCamsDlg;

	// список адресов для списка view
	private ArrayList<String> urls = null;
	// список адресов для управления
	private ArrayList<LiveVideoServerInfo> servers;

	public LiveVideoServersPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the dialog view fresh on each opening, so a cancelled dialog's edits are dropped and
	 * the next opening reloads from preferences.
	 */
	@Override
	protected View onCreateDialogView() {

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.urllist2, null);

		btn_add = view.findViewById(R.id.add_btn);
		btn_del = view.findViewById(R.id.del_btn);
		btn_mod = view.findViewById(R.id.mod_btn);
		url_list = view.findViewById(R.id.urllist);
		// Delete and Modify start disabled because no row is checked yet. The item-click listener
		// enables them again.
		btn_del.setEnabled(false);
		btn_mod.setEnabled(false);

		btn_add.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		btn_mod.setOnClickListener(this);

		urls = new ArrayList<>();

		String prefKey = getKey();
		// Needs a non-null key, because equals is called on it.
		bLiveCamsDlg = prefKey.equals("live_video_list");

		SharedPreferences p = 
				PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// A missing preference gives an empty string, and that is what the parser receives.
		String json = p.getString(prefKey, "");
		GoalMobileApp app = GoalMobileApp.getInstance();
		BusinessLogic bl = app.getBusinessLogic();

		servers = bl.getLiveVideoServersFromJSONstring(json);

		for (int i = 0; i < servers.size(); i++) {
			LiveVideoServerInfo server = servers.get(i);
			urls.add(server.toPrefString());
		}

		// An empty list is seeded with one default entry in both lists. Its port is 80 in video
		// mode and 1883 in broker mode.
		if (urls.size() == 0) {
			int defPort = bLiveCamsDlg ? 80 : 1883;
			LiveVideoServerInfo theDefault = bl.new LiveVideoServerInfo("m.server.example", defPort , "1", "1", "Офис");
			servers.add(theDefault);
			urls.add(theDefault.toPrefString());
		}

		adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_list_item_multiple_choice, urls);
		url_list.setAdapter(adapter);
		// Set the listener
		url_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> itemlist, View view,
									int position, long id) {
				// Delete needs at least one checked row, and Modify needs exactly one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btn_del.setEnabled(url_list.getCheckedItemCount() > 0);
					btn_mod.setEnabled(url_list.getCheckedItemCount() == 1);
				} else {
					// getCheckedItemCount is unavailable on older APIs, so only the true values
					// are counted. The sparse array can also hold false entries for rows that were
					// unchecked.
					int nchecked = 0;
					SparseBooleanArray cis = url_list.getCheckedItemPositions();
					for (int i = 0; i < cis.size(); i++) {
						if (cis.valueAt(i))
							nchecked++;
					}
					btn_del.setEnabled(nchecked > 0);
					btn_mod.setEnabled(nchecked == 1);
				}
			}
		});

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel writes nothing, so in-dialog edits are lost.
		if (positiveResult) {
			// пользователь нажал кнопку ОК

			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			String json;
			GoalMobileApp app = GoalMobileApp.getInstance();
			BusinessLogic bl = app.getBusinessLogic();

			// Deleting every row still saves the same default entry that onCreateDialogView seeds.
			if (servers.size() == 0) {
				int defPort = bLiveCamsDlg ? 80 : 1883;
				LiveVideoServerInfo theDefault = bl.new LiveVideoServerInfo("m.server.example", defPort , "1", "1", "Офис");
				servers.add(theDefault);
			}

			// Each mode stores its list in BusinessLogic and takes the JSON from there, not from
			// the local list.
			if(bLiveCamsDlg) {
				bl.updateLiveVideoServers(servers);
				json = bl.getLiveVideoServersAsJSONstring();
			}
			else {
				bl.updateBrokerServers(servers);
				json = bl.getBrokerServersAsJSONstring();

				/* If you set broker address directly then
					default video server will be created
			 	*/

				List<LiveVideoServerInfo> videoServers = bl.getLiveVideoServers();
				// Hosts are compared with exact string equality. For example, a broker "a.host"
				// matches no video server "A.host", so a new video entry is added for it.
				for(LiveVideoServerInfo server : servers) {
					String broker_host = server.getHost();
					boolean found = false;
					for(LiveVideoServerInfo vs: videoServers) {
						if(broker_host.equals(vs.getHost())) {
							found = true;
							break;
						}
					}
					if(!found) {
						// The new entry reuses the broker's user, password and guard, with port
						// 3107. The video JSON is written and committed once per added entry.
						videoServers.add(bl.new LiveVideoServerInfo(broker_host, 3107,
								server.getUser(), server.getPw(), server.getGuard()));
						ed.putString("live_video_list", bl.getLiveVideoServersAsJSONstring());
						ed.commit();
					}
				}
			}

			// Written last, under this preference's own key, whatever the mode.
			ed.putString(this.getKey(), json);
			ed.commit();
		}
	}

	/**
	 * Tells the three buttons apart by reference identity, since one listener serves all of them.
	 */
	@Override
	public void onClick(View v) {
		if (v == btn_del) {
			SparseBooleanArray cis = url_list.getCheckedItemPositions();
			boolean changed = false;

			// Checked keys come in ascending order, so walking backwards removes the highest
			// positions first and the lower ones stay valid. For example, with rows 1 and 3
			// checked, row 3 is removed and then row 1. Both calls use the int index overload.
			for (int i = cis.size() - 1; i >= 0; i--) {
				if (cis.valueAt(i)) {
					urls.remove(cis.keyAt(i));
					servers.remove(cis.keyAt(i));
					if (!changed)
						changed = true;
				}
			}
			// Checks are cleared before the refresh so that stale positions do not mark rows that
			// shifted up.
			if (changed) {
				for (int i = 0; i < url_list.getCount(); i++) {
					url_list.setItemChecked(i, false);
				}
				adapter.notifyDataSetChanged();
				btn_del.setEnabled(false);
			}
		}
		else if (v == btn_add) {
			GoalMobileApp app = GoalMobileApp.getInstance();
			BusinessLogic bl = app.getBusinessLogic();
			AlertDialog.Builder addAlert = new AlertDialog.Builder(getContext());
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());

			View view = layoutInflater.inflate(R.layout.livevideoserver, null);

			EditText edPort = view.findViewById(R.id.server_port);
			// The add form's default port is 3107 in video mode and 1883 in broker mode.
			if(bLiveCamsDlg) edPort.setText("3107");
			else edPort.setText("1883");

			// Заполняем список охраняемых объектов
			Spinner spnGOs = view.findViewById(R.id.gspinner);
			ArrayList<String> goList = new ArrayList<String>();
			ArrayList<String> goss = bl.getGuardedObjects();
			for (int i = 0; i < goss.size(); i++)
				goList.add(goss.get(i));
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_spinner_item, goList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnGOs.setAdapter(dataAdapter);

			addAlert.setView(view);
			addAlert.setTitle(R.string.server_title);

			addAlert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// The new server is appended to the end of both lists, so it shows as the last row.
			addAlert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String host = 
									((EditText)view.findViewById(R.id.server_url)).getText().toString();
							String port_s = 
									((EditText)view.findViewById(R.id.server_port)).getText().toString();
							// An empty or non-numeric port keeps the dialog's default port.
							int port = bLiveCamsDlg ? 3107 : 1883;
							try {
								port = Integer.parseInt(port_s);
							} catch (NumberFormatException ignored) {} // suppress nfe
							String user = 
									((EditText)view.findViewById(R.id.server_user)).getText().toString();
							String pw = 
									((EditText)view.findViewById(R.id.server_pw)).getText().toString();
							Spinner spnGOs = view.findViewById(R.id.gspinner);
							int goId = spnGOs.getSelectedItemPosition();
							GoalMobileApp app = GoalMobileApp.getInstance();
							BusinessLogic bl = app.getBusinessLogic();
							ArrayList<String> goss = bl.getGuardedObjects();
							// With no guarded objects the position is -1; the server gets no guard.
							String guard = goId >= 0 ? goss.get(goId) : "";
							LiveVideoServerInfo server = bl.new LiveVideoServerInfo(host, port, user, pw, guard);
							servers.add(server);
							String prefItem = server.toPrefString();
							urls.add(prefItem);
							adapter.notifyDataSetChanged();
						}
					});
			// show() returns at once, so the code below clears the checks while the add dialog is
			// still open.
			addAlert.show();
			for (int i = 0; i < url_list.getCount(); i++) {
				url_list.setItemChecked(i, false);
			}
			adapter.notifyDataSetChanged();
			btn_del.setEnabled(false);
		}
		else if (v == btn_mod) {
			// Acts on the first checked position only, then returns after showing the edit dialog.
			SparseBooleanArray cis = url_list.getCheckedItemPositions();
			for (int i = 0; i < cis.size(); i++) {
				if (cis.valueAt(i)) {
					int modifyingItem = cis.keyAt(i);
					// The same object held in servers, so the setters in the OK handler update the
					// list entry directly.
					final LiveVideoServerInfo lvs = servers.get(modifyingItem);
					GoalMobileApp app = GoalMobileApp.getInstance();
					BusinessLogic bl = app.getBusinessLogic();
					AlertDialog.Builder addAlert = new AlertDialog.Builder(getContext());
					LayoutInflater layoutInflater = LayoutInflater.from(getContext());

					final View view = layoutInflater.inflate(R.layout.livevideoserver, null);

					((EditText)view.findViewById(R.id.server_url))
							.setText(lvs.getHost());
					((EditText)view.findViewById(R.id.server_port))
							.setText(Integer.toString(lvs.getPort()));
					((EditText)view.findViewById(R.id.server_user))
							.setText(lvs.getUser());
					((EditText)view.findViewById(R.id.server_pw))
							.setText(lvs.getPw());

					// Заполняем список охраняемых объектов
					String selectedGuard = lvs.getGuard();
					Spinner spnGOs = view.findViewById(R.id.gspinner);
					ArrayList<String> goList = new ArrayList<String>();
					ArrayList<String> goss = bl.getGuardedObjects();
					int goIndex = -1;
					// Finds the spinner row whose text equals the stored guard. If none matches,
					// the spinner keeps its default selection.
					for (int k = 0; k < goss.size(); k++) {
						String goItem = goss.get(k);
						goList.add(goItem);
						if(goItem.equals(selectedGuard))
							goIndex = k;
					}
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
							android.R.layout.simple_spinner_item, goList);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spnGOs.setAdapter(dataAdapter);
					if(goIndex >= 0)
						spnGOs.setSelection(goIndex);

					addAlert.setView(view);
					addAlert.setTitle(R.string.server_title);

					addAlert.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					addAlert.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String host = 
											((EditText)view.findViewById(R.id.server_url)).getText().toString();
									String port_s = 
											((EditText)view.findViewById(R.id.server_port)).getText().toString();
									// An empty or non-numeric port keeps the server's port.
									int port = lvs.getPort();
									try {
										port = Integer.parseInt(port_s);
									} catch (NumberFormatException ignored) {} // suppress nfe
									String user = 
											((EditText)view.findViewById(R.id.server_user)).getText().toString();
									String pw = 
											((EditText)view.findViewById(R.id.server_pw)).getText().toString();
									Spinner spnGOs = view.findViewById(R.id.gspinner);
									int goId = spnGOs.getSelectedItemPosition();
									GoalMobileApp app = GoalMobileApp.getInstance();
									BusinessLogic bl = app.getBusinessLogic();
									ArrayList<String> goss = bl.getGuardedObjects();
									// With no guarded objects the position is -1; the guard stays.
									String guard = goId >= 0 ? goss.get(goId) : lvs.getGuard();
									// Edits the object in place, so only the display string needs
									// replacing, at the same index captured when the dialog
									// opened.
									lvs.setHost(host);
									lvs.setPort(port);
									lvs.setUser(user);
									lvs.setPw(pw);
									lvs.setGuard(guard);
									String prefItem = lvs.toPrefString();
									urls.set(modifyingItem, prefItem);
									adapter.notifyDataSetChanged();
								}
							});
					addAlert.show();
					return;
				}
			}
		}
	}
}

/*
 * Settings screen for the live camera view that forwards each changed preference to the shared
 * BusinessLogic. The change listener is registered in onResume and removed in onPause, so edits
 * made while the screen is hidden are not forwarded. The grid sizes "col_h" and "col_v" are
 * clamped to 1..5. The guarded-object list is filled from BusinessLogic, and the current choice is
 * shown as its summary. The "clear_map" item wipes the live-to-archive mapping both in memory and
 * in stored preferences.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PreferencesLiveCams extends PreferenceActivity {
    SharedPreferences prefs;
    SharedPreferences.OnSharedPreferenceChangeListener spl;
    Context context;

    EditTextPreference col_h = null;
    EditTextPreference col_v = null;
    private String defSummary;
    ListPreference guard_pref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        addPreferencesFromResource(R.layout.livecams_preferences);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Both fields are kept so the listener can write a clamped value back into them.
        col_h = (EditTextPreference) findPreference("col_h");
        col_v = (EditTextPreference) findPreference("col_v");

        spl = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {

                if (key.equals("col_h")) {
                    String col_h_str = sharedPreferences.getString("col_h", "2");
                    // A value that does not parse stays 0 and is then clamped to 1.
                    int parsed = 0;
                    try {
                        parsed = Integer.parseInt(col_h_str);
                    } catch (NumberFormatException e) {
                        // не получилось, но нам пофиг
                    }
                    int col_h = parsed;

                    // Example: "9" becomes 5, and setText("5") stores it, which fires this
                    // listener again. The second pass parses 5, needs no correction, and sends 5
                    // to BusinessLogic once more. An empty or non-numeric entry ends up as 1 the
                    // same way.
                    if (col_h < 1)
                        col_h = 1;
                    else if (col_h > 5)
                        col_h = 5;

                    if (col_h != parsed)
                        PreferencesLiveCams.this.col_h.setText(Integer.toString(col_h));

                    BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
                    b.setLiveCamColH(col_h);

                } else if (key.equals("col_v")) {
                    String col_v_str = sharedPreferences.getString("col_v", "2");
                    int parsed = 0;
                    try {
                        parsed = Integer.parseInt(col_v_str);
                    } catch (NumberFormatException e) {
                        // не получилось, но нам пофиг
                    }
                    int col_v = parsed;

                    if (col_v < 1)
                        col_v = 1;
                    else if (col_v > 5)
                        col_v = 5;

                    if (col_v != parsed)
                        PreferencesLiveCams.this.col_v.setText(Integer.toString(col_v));

                    BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
                    b.setLiveCamColV(col_v);

                } else if (key.equals("short_names")) {
                    boolean short_names = sharedPreferences.getBoolean("short_names", false);

                    BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
                    b.setShortNames(short_names);
                } else if (key.equals("nosignal_cams")) {
                    boolean nosignal_cams = sharedPreferences.getBoolean("nosignal_cams", false);

                    BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
                    b.setShowNosignalCams(nosignal_cams);
                } else if (key.equals("guarded_obj")) {
                    // изменилось текущее охраняемое место - чтобы показать в сводке
                    String ret = sharedPreferences.getString("guarded_obj", "Офис");

                    BusinessLogic b = GoalMobileApp.getInstance().getBusinessLogic();
                    b.updateCurrentGuardedObject(ret);

                    // guard_pref is assigned later in onCreate, but the listener only runs once
                    // onResume has registered it, so guard_pref is set by then.
                    guard_pref.setSummary(ret);
                }
            }
        };

        Preference clear_map = findPreference("clear_map");
        if (clear_map != null) {
            clear_map.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            BusinessLogic business = GoalMobileApp.getInstance().getBusinessLogic();

                            // The mapping is cleared in memory, and its stored copy under
                            // "live2arch" is then replaced by an empty JSON object. Last, every
                            // camera's archive moniker hash is blanked.
                            business.getLive2ArchMap().clear();

                            // и в преференции всё сохранить
                            SharedPreferences prefs = PreferenceManager
                                    .getDefaultSharedPreferences(PreferencesLiveCams.this);
                            SharedPreferences.Editor editor = prefs
                                    .edit();
                            editor.putString("live2arch", "{}");
                            editor.apply();


                            ArrayList<BusinessLogic.LiveVideoCamInfo> cams = business.getLiveVideoCams();

                            // Iteration runs under the lock that BusinessLogic provides for this
                            // camera list.
                            synchronized (business.getLiveVideoCamsLock()) {
                                for (int i = 0; i < cams.size(); ++i)
                                    cams.get(i).setArchiveMonikerHash("");
                            }

                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
        }

        guard_pref = (ListPreference) findPreference("guarded_obj");

        // The summary starts from the stored choice, and the listener updates it on later changes.
        String guard = prefs.getString("guarded_obj", "Офис");
        guard_pref.setSummary(guard);

        setupGuardedObjects();
    }

    private void setupGuardedObjects() {
        BusinessLogic business = GoalMobileApp.getInstance().getBusinessLogic();

        ArrayList<String> objs = business.getGuardedObjects();
        // Entries and values are the same strings, so the stored value is the object name itself.
        // The listener passes that name to updateCurrentGuardedObject.
        CharSequence entries[] = new CharSequence[objs.size()];
        CharSequence values[] = new CharSequence[objs.size()];

        for (int i = 0; i < objs.size(); ++i) {
            entries[i] = objs.get(i);
            values[i] = objs.get(i);
        }
        guard_pref.setEntries(entries);
        guard_pref.setEntryValues(values);
    }

    @Override
    protected void onResume() {
        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(spl);
    }

    @Override
    protected void onPause() {
        super.onPause();

        prefs.unregisterOnSharedPreferenceChangeListener(spl);
    }

    public void onError(MediaRecorder mr, int what, int extra) {
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
    }
}

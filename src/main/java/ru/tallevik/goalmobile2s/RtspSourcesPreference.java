/*
 * Lets the user edit a list of RTSP sources in a preference dialog, shown as a multiple-choice
 * list with add, delete and modify buttons. When the dialog view is created, the list is read as a
 * JSON string from the default shared preferences under this preference's key. Add and modify open
 * a second dialog built from the rtspsource layout, and they change the in-memory list directly.
 * The list goes back through BusinessLogic and is written to preferences only when the dialog
 * closes positively.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

public class RtspSourcesPreference extends DialogPreference implements View.OnClickListener {
    /**
     * This is the same list object the adapter displays, so changing it in place and then calling
     * notifyDataSetChanged refreshes the view; it is rebuilt from preferences each time
     * onCreateDialogView runs.
     */
    private ArrayList<BusinessLogic.RtspSourceInfo> sources;
    private ArrayAdapter<BusinessLogic.RtspSourceInfo> adapter;
    private Button btn_add = null;
    private Button btn_del = null;
    private Button btn_mod = null;
    private ListView cam_list = null;

    public RtspSourcesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.rtspsources, null);
        btn_add = (Button) rootView.findViewById(R.id.add_btn);
        btn_del = (Button) rootView.findViewById(R.id.del_btn);
        btn_mod = (Button) rootView.findViewById(R.id.mod_btn);
        cam_list = (ListView) rootView.findViewById(R.id.camlist);
        ImageButton imgBtn = (ImageButton) rootView.findViewById(R.id.imageButton);
        // Checks all entries when none is checked, otherwise unchecks all of them
        imgBtn.setOnClickListener(v -> {
            // If nothing is checked, this tap checks every row; otherwise it clears them all. For
            // example, with 3 rows and none checked, all 3 become checked, delete is enabled and
            // modify stays disabled, because modify needs exactly one row.
            boolean value = (cam_list.getCheckedItemCount() == 0);
            btn_del.setEnabled(value);
            btn_mod.setEnabled(value && cam_list.getCount() == 1);
            for (int i = 0; i < cam_list.getCount(); i++) {
                cam_list.setItemChecked(i, value);
            }
        });
        // Nothing is checked when the dialog opens, so delete and modify start disabled.
        btn_del.setEnabled(false);
        btn_add.setOnClickListener(this);
        btn_del.setOnClickListener(this);
        btn_mod.setEnabled(false);
        btn_mod.setOnClickListener(this);

        String key = this.getKey();
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        String str = sharedPreferences.getString(key, "");
        sources = GoalMobileApp.getInstance().getBusinessLogic().getRtspSourcesFromJSONstring(str);
        // The multiple-choice row layout gives each entry a check mark, and the checked state is
        // read back later through getCheckedItemPositions.
        adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                sources);
        cam_list.setAdapter(adapter);
        cam_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-evaluated after every tap: delete needs at least one checked row, and modify
                // needs exactly one.
                btn_del.setEnabled(cam_list.getCheckedItemCount() > 0);
                btn_mod.setEnabled(cam_list.getCheckedItemCount() == 1);
            }
        });

        return rootView;
    }

    @Override
    protected void onDialogClosed(boolean b) {
        // Any negative close leaves preferences untouched, so every add, delete and modify made
        // since the dialog opened is dropped.
        if (b) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            BusinessLogic bll = GoalMobileApp.getInstance().getBusinessLogic();
            // The stored string is serialized from the BusinessLogic state after the update, not
            // from sources directly, so this call must come first.
            bll.updateRtspSources(sources);
            String str = bll.getRtspSourcesAsJSONstring();
            editor.putString(getKey(), str);
            editor.commit();
        }
    }

    @Override
    public void onClick(View view) {
        BusinessLogic bll;
        ArrayList<BusinessLogic.LiveVideoCamInfo> liveVideoCams;
        Spinner spinner;
        AlertDialog.Builder adb;
        ArrayList<String> camsFirmName;
        ArrayAdapter<String> arrayAdapter;
        if (view == btn_del) {
            SparseBooleanArray selection = cam_list.getCheckedItemPositions();
            Boolean deleted = false;
            // Walks the checked positions from highest to lowest so each removal leaves the
            // smaller indices still pointing at the right entries. With positions 1 and 3 checked,
            // 3 is removed before 1. Entries whose value is false were unchecked earlier and are
            // skipped.
            for (int i = selection.size() - 1; i >= 0; --i) {
                if (selection.valueAt(i)) {
                    sources.remove(selection.keyAt(i));
                    if (!deleted) {
                        deleted = true;
                    }
                }
            }
            if (deleted) {
                // Check marks are tied to positions, so after a removal they would land on shifted
                // rows; they are all cleared instead.
                for (int i = 0; i < cam_list.getCount(); i++) {
                    cam_list.setItemChecked(i, false);
                }
                adapter.notifyDataSetChanged();
                btn_del.setEnabled(false);
                btn_mod.setEnabled(false);
            }
        } else if (view == btn_add) {
            bll = GoalMobileApp.getInstance().getBusinessLogic();
            adb = new AlertDialog.Builder(getContext());
            View vs = LayoutInflater.from(getContext()).inflate(R.layout.rtspsource, null);
            spinner = (Spinner) vs.findViewById(R.id.cam_spinner);
            camsFirmName = new ArrayList<String>();
            liveVideoCams = bll.getLiveVideoCams();
            // Collects the descriptions of cameras that have no source yet. A camera counts as
            // taken only when both its description and its guard match an existing source.
            for (int i = 0; i < liveVideoCams.size(); i++) {
                String name = liveVideoCams.get(i).getDescription();
                boolean exists = false;
                for (BusinessLogic.RtspSourceInfo rtspSourceInfo : sources) {
                    if (rtspSourceInfo.getName().equals(name) &&
                    rtspSourceInfo.getGuard().equals(liveVideoCams.get(i).getGuard())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    camsFirmName.add(name);
                }
            }
            // When every camera already has a source, only an informational message is shown and
            // no add dialog opens.
            if (camsFirmName.size() == 0) {
                adb.setMessage(R.string.rtsp_prefs_nocams)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adb.show();
                return;
            }
            arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, camsFirmName);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            adb.setView(vs);
            adb.setTitle(R.string.rtsp_src3);
            adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = ((EditText) vs.findViewById(R.id.source_url)).getText().toString();
                    String user = ((EditText) vs.findViewById(R.id.source_user)).getText().toString();
                    String pw = ((EditText) vs.findViewById(R.id.source_pw)).getText().toString();
                    // Position 0 of the player spinner means the hardware player; any other
                    // position is stored as false.
                    boolean isHwPlayer = ((Spinner) vs.findViewById(R.id.player_spinner)).getSelectedItemPosition() == 0;
                    int camSelPos = ((Spinner) vs.findViewById(R.id.cam_spinner)).getSelectedItemPosition();

                    // The camera spinner's adapter was built from camsFirmName, so the selected
                    // position indexes that list directly.
                    String camName = camsFirmName.get(camSelPos).toString();
                    BusinessLogic bll = GoalMobileApp.getInstance().getBusinessLogic();
                    ArrayList<BusinessLogic.LiveVideoCamInfo> cams = bll.getLiveVideoCams();
                    // The camera is found again by description, and the first camera whose
                    // description matches supplies the moniker hash and guard.
                    for (BusinessLogic.LiveVideoCamInfo cam : cams) {
                        if (cam.getDescription().equals(camName)) {
                            String name = cam.getDescription(); String mh = cam.getMonikerHash();
                            BusinessLogic.RtspSourceInfo addedSrc =
                                    bll.new RtspSourceInfo(name, mh, url, user, pw, isHwPlayer, cam.getGuard());
                            sources.add(addedSrc);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // show() does not block, so the lines below clear the checks and disable the buttons
            // right away, before the user presses OK or cancel.
            adb.show();
            for (int i = 0; i < cam_list.getCount(); i++) {
                cam_list.setItemChecked(i, false);
            }
            adapter.notifyDataSetChanged();
            btn_del.setEnabled(false);
            btn_mod.setEnabled(false);
        } else if (view == btn_mod) {
            SparseBooleanArray selection = cam_list.getCheckedItemPositions();
            int toMod = -1;
            // Takes the lowest checked position; modify is enabled only when exactly one row is
            // checked.
            for (int i = 0; i < selection.size(); ++i) {
                if (selection.valueAt(i)) {
                    toMod = selection.keyAt(i);
                    break;
                }
            }
            if (toMod < 0) {
                return;
            }
            bll = GoalMobileApp.getInstance().getBusinessLogic();

            adb = new AlertDialog.Builder(getContext());
            View vs = LayoutInflater.from(getContext()).inflate(R.layout.rtspsource, null);
            BusinessLogic.RtspSourceInfo sourceInfo = sources.get(toMod);
            ((EditText) vs.findViewById(R.id.source_url)).setText(sourceInfo.getUrl());
            ((EditText) vs.findViewById(R.id.source_user)).setText(sourceInfo.getUser());
            ((EditText) vs.findViewById(R.id.source_pw)).setText(sourceInfo.getPw());
            ((Spinner) vs.findViewById(R.id.player_spinner)).setSelection(sourceInfo.getIsHwPlayer() ? 0 : 1);
            spinner = (Spinner) vs.findViewById(R.id.cam_spinner);
            camsFirmName = new ArrayList<String>();
            // The camera spinner holds only the source's current name and is disabled, so the
            // camera of an existing source cannot be changed here.
            camsFirmName.add(sourceInfo.getName());
            arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, camsFirmName);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            spinner.setEnabled(false);
            adb.setView(vs);
            adb.setTitle(R.string.rtsp_src3);
            adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The position is copied into a local that is never reassigned, so the OK listener can
            // capture it.
            int index = toMod;
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = ((EditText) vs.findViewById(R.id.source_url)).getText().toString();
                    String user = ((EditText) vs.findViewById(R.id.source_user)).getText().toString();
                    String pw = ((EditText) vs.findViewById(R.id.source_pw)).getText().toString();
                    boolean isHwPlayer = ((Spinner) vs.findViewById(R.id.player_spinner)).getSelectedItemPosition() == 0;

                    BusinessLogic bll = GoalMobileApp.getInstance().getBusinessLogic();
                    String name = sources.get(index).getName(); String mh = sources.get(index).getMonikerHash();
                    // Replacing at the same index keeps the list order. The name, moniker hash and
                    // guard are carried over from the old entry, and only the URL, user, password
                    // and player type come from the form.
                    BusinessLogic.RtspSourceInfo removed = sources.remove(index);
                    BusinessLogic.RtspSourceInfo addedSrc =
                            bll.new RtspSourceInfo(name, mh, url, user, pw, isHwPlayer, removed.getGuard());
                    sources.add(index, addedSrc);
                    adapter.notifyDataSetChanged();
                }
            });
            adb.show();
            // The dialog is still open at this point; clearing the selection here means a later OK
            // edits the entry at the captured index, not whatever happens to be checked then.
            for (int i = 0; i < cam_list.getCount(); i++) {
                cam_list.setItemChecked(i, false);
            }
            adapter.notifyDataSetChanged();
            btn_del.setEnabled(false);
            btn_mod.setEnabled(false);
        }
    }
}

/*
 * Edits a folder path kept under the "choose_folder" key of the default shared preferences. The
 * dialog's text field is filled from that key each time the view is built, and is written back
 * only on a positive close. The button starts DirectoryPicker through the activity passed to
 * SetPrefActivity, so the pick result goes to that activity with request code
 * Preferences.DIALOG_ID. SetPath puts a path into the open field.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.bgreco.DirectoryPicker;

public class ChooseFolderPreference extends DialogPreference implements View.OnClickListener {

    private EditText folder = null;
    private Button btn = null;
    /**
     * Stays null until SetPrefActivity is called, and while it is null a button click does
     * nothing.
     */
    private Activity pref_activity = null;

    public ChooseFolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetPrefActivity(Activity act) {
        pref_activity = act;
    }

    /**
     * Needs onCreateDialogView to have run first, because folder is only assigned there. The text
     * reaches the preferences only if the dialog is then closed positively.
     */
    public void SetPath(String folderImg)
    {
        folder.setText(folderImg);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inf = LayoutInflater.from(getContext());
        View view = inf.inflate(R.layout.cf, null);

        folder = view.findViewById(R.id.cffolder);
        btn = view.findViewById(R.id.cfbtn);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String sval = sp.getString("choose_folder", "");
        folder.setText(sval);

        btn.setOnClickListener(this);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String sval = folder.getText().toString();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("choose_folder", sval);
            ed.commit();
        }
    }

    @Override
    public void onClick(View view) {
        if(pref_activity != null)
        {
            Intent intent = new Intent(getContext(), DirectoryPicker.class);
            pref_activity.startActivityForResult(intent, Preferences.DIALOG_ID);
        }
    }
}

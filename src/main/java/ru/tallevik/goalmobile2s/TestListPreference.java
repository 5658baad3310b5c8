/*
 * Shows an editable, multi-select list of test server URLs inside a preference dialog and runs
 * connectivity tests against them. The dialog view is built from the business logic's current
 * server list, and that list backs the list adapter. The add, modify and delete handlers edit the
 * list in place and call notifyDataSetChanged to redraw it. The test button starts a background
 * task that shows each server's result as a toast. Only a positive dialog close hands the edited
 * list back to the business logic and stores a semicolon-joined copy under this preference's key.
 */
package ru.tallevik.goalmobile2s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class TestListPreference extends DialogPreference implements View.OnClickListener {

    private Button btn_add = null;
    private Button btn_del = null;
    private Button btn_test = null;
    private Button btn_mod = null;
    private ListView url_list = null;
    private ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter; it is replaced each time the dialog view is created, and it is
     * read by onDialogClosed and by the test task.
     */
    private ArrayList<String> urls = null;
    /**
     * Context captured when the view is built; the test task uses it to resolve strings and show
     * toasts after the background work ends.
     */
    private Context ctx = null;

    public TestListPreference(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    protected View onCreateDialogView() {

        LayoutInflater inflator = LayoutInflater.from(getContext());
        ctx = getContext();
        View urlListView = inflator.inflate(R.layout.urllist3, null);

        btn_add = (Button)urlListView.findViewById(R.id.add_btn);
        btn_del = (Button)urlListView.findViewById(R.id.del_btn);
        btn_test = (Button)urlListView.findViewById(R.id.test_btn);
        btn_mod = (Button)urlListView.findViewById(R.id.mod_btn);
        url_list = (ListView)urlListView.findViewById(R.id.urllist);

        // Delete and modify start disabled because nothing is checked in a freshly built list; the
        // item click listener enables them.
        btn_del.setEnabled(false);
        btn_mod.setEnabled(false);

        btn_add.setOnClickListener(this);
        btn_del.setOnClickListener(this);
        btn_test.setOnClickListener(this);
        btn_mod.setOnClickListener(this);

        urls = new ArrayList<>();

        String saved_urls = getKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The adapter below wraps this same list object, so later add, set and remove calls on
        // urls change what the list shows once the adapter is notified.
        urls = GoalMobileApp.getInstance().getBusinessLogic().getTestServers();
        // With no servers there is nothing to test, so the test button starts disabled.
        if(urls.size() == 0)
            btn_test.setEnabled(false);

        adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                urls);

        url_list.setAdapter(adapter);
        url_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Delete needs at least one checked row; modify needs exactly one, because it
                // edits a single entry.
                btn_del.setEnabled(url_list.getCheckedItemCount() > 0);
                btn_mod.setEnabled(url_list.getCheckedItemCount() == 1);
            }
        });

        return urlListView;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            BusinessLogic logic = GoalMobileApp.getInstance().getBusinessLogic();

            // Joins entries with ';' and no trailing separator: [a, b, c] gives a;b;c, a single
            // entry gives just that entry, and an empty list gives an empty string.
            String surl = new String();
            for(int i=0; i<urls.size(); i++){
                surl += urls.get(i);
                if(i < (urls.size()-1))
                    surl += ";";
            }
            // The business logic gets the list itself, while the preference store gets the joined
            // string under this preference's key; commit writes synchronously.
            logic.updateTestServers(urls);
            editor.putString(getKey(), surl);

            editor.commit();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == btn_del){
            SparseBooleanArray checked = url_list.getCheckedItemPositions();
            Boolean updated = false;
            // SparseBooleanArray keys are ascending, so walking from the last index removes the
            // largest positions first and keeps the smaller ones pointing at the same entries. For
            // checked rows 1 and 3 of [a, b, c, d], d goes first, then b, leaving [a, c].
            for(int i = checked.size()-1; i >= 0; --i){
                // A row that was checked and then unchecked can still appear with a false value,
                // so only true entries are removed.
                if(checked.valueAt(i)){
                    int pos = checked.keyAt(i);
                    urls.remove(pos);
                    if(!updated)
                        updated = true;
                }
            }

            if(updated){
                // Check states are tied to positions, not entries, so they are cleared before the
                // shifted list is redrawn.
                for(int i = 0; i < url_list.getCount(); ++i)
                    url_list.setItemChecked(i, false);
                adapter.notifyDataSetChanged();
                btn_del.setEnabled(false);
            }

            // Deleting the last entry leaves nothing to test.
            if(urls.size() == 0)
                btn_test.setEnabled(false);
        }
        else if(view == btn_add){
            // The entry dialog's OK handler appends the typed text as given, including an empty
            // string, and re-enables testing because the list is then non-empty.
            final EditText txtName = new EditText(getContext());
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setView(txtName);
            alert.setTitle(R.string.test_server_url);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String url = txtName.getText().toString();
                    urls.add(url);
                    btn_test.setEnabled(true);
                    adapter.notifyDataSetChanged();
                }
            });
            alert.show();

            // show() returns without waiting for the user, so these checks are cleared as soon as
            // the entry dialog opens, not after OK.
            for(int i = 0; i < url_list.getCount(); ++i)
                url_list.setItemChecked(i, false);
            adapter.notifyDataSetChanged();
            btn_del.setEnabled(false);
        }
        else if(view == btn_test){
            // The button stays disabled while the task runs, so repeated taps start no new run
            // until onPostExecute re-enables it (only if servers remain).
            btn_test.setEnabled(false);
            new TestTask().execute();
        }
        else if(view == btn_mod){
            SparseBooleanArray checked = url_list.getCheckedItemPositions();
            // Only the first checked row is edited, because the method returns right after opening
            // its dialog; the item click listener enables this button only when exactly one row is
            // checked.
            for(int i = 0; i < checked.size(); ++i){
                if(checked.valueAt(i)){
                    // pos is captured as final for the OK handler, which replaces the entry at
                    // that index with the edited text.
                    final int pos = checked.keyAt(i);

                    final EditText txtName = new EditText(getContext());
                    txtName.setText(urls.get(pos));
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setView(txtName);
                    alert.setTitle(R.string.test_server_url);
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = txtName.getText().toString();
                            urls.set(pos, url);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    alert.show();
                    return;
                }
            }
        }
    }


    /**
     * Runs the full server tests off the UI thread and reports the results on it; it reads urls,
     * ctx and btn_test from the enclosing preference.
     */
    private class TestTask extends AsyncTask<Void, Void, ArrayList<BusinessLogic.TestData>> {

        @Override
        protected ArrayList<BusinessLogic.TestData> doInBackground(Void... params) {
            return GoalMobileApp.getInstance().getBusinessLogic().runFullTests();
        }

        @Override
        protected void onPostExecute(ArrayList<BusinessLogic.TestData> result) {
            for(int i=0; i<result.size(); i++){
                BusinessLogic.TestData data = result.get(i);
                // Each result produces one long toast near the top of the screen, prefixed with
                // the string resource chosen by its ok flag and followed by its name.
                int resid = (data.ok) ? R.string.test2 : R.string.test3;
                String msg = ctx.getString(resid) + " " + data.name;
                Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }

            if(urls.size() > 0)
                btn_test.setEnabled(true);
        }
    }
}

/*
 * Edits a list of at most MAX_URLS server addresses in a preference dialog with a text field, an
 * add button and a multi-select list. Entries are read from the default shared preferences keys
 * url0 to url4 when the view is created. They are written back to the same keys, in list order,
 * only on a positive close. Add needs non-empty text and spare room; delete needs at least one
 * checked row.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class UrlListPreference extends DialogPreference implements TextWatcher, View.OnClickListener {

    /**
     * Number of url keys read and written, and also the list length at which the add button is
     * disabled.
     */
    public static final int MAX_URLS = 5;

    private EditText url = null;
    private Button btn_add = null;
    private Button btn_del = null;
    private ListView url_list = null;
    ArrayAdapter<String> adapter;
    ArrayList<String> urls = null;

    public UrlListPreference(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    protected View onCreateDialogView() {

        LayoutInflater inflator = LayoutInflater.from(getContext());

        View urlListView = inflator.inflate(R.layout.urllist, null);

        url = (EditText)urlListView.findViewById(R.id.url);
        btn_add = (Button)urlListView.findViewById(R.id.add_btn);
        btn_del = (Button)urlListView.findViewById(R.id.del_btn);
        url_list = (ListView)urlListView.findViewById(R.id.urllist);

        btn_add.setEnabled(false);
        btn_del.setEnabled(false);

        btn_add.setOnClickListener(this);
        btn_del.setOnClickListener(this);

        url.addTextChangedListener(this);

        urls = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Empty values are skipped, so gaps in the stored keys close up: url0 = x, url1 empty and
        // url2 = y load as [x, y].
        for(int i = 0; i < MAX_URLS; ++i){
            String surl = prefs.getString("url" + Integer.toString(i), "");
            if(!surl.equals(""))
                urls.add(surl);
        }

        // An empty store still shows one built-in entry, so the list is never empty when the
        // dialog opens.
        if(urls.size() == 0)
            urls.add("m.service.example");

        adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                urls);

        url_list.setAdapter(adapter);
        url_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                btn_del.setEnabled(url_list.getCheckedItemCount() > 0);
            }
        });

        return urlListView;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

            // Entries go to url0, url1 and so on in order, and the remaining keys up to MAX_URLS
            // are blanked so that entries from an earlier, longer list are not reloaded. With two
            // entries, url0 and url1 get them and url2 to url4 become empty.
            int count = 0;
            for (String entry: urls){
                editor.putString("url" + Integer.toString(count), entry);
                ++count;
            }

            for(int i=count; i<MAX_URLS; ++i)
                editor.putString("url" + Integer.toString(i), "");

            editor.commit();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Re-evaluated on every text change: add is allowed only for non-empty text while fewer
        // than MAX_URLS entries exist.
        Boolean enabled = (url.getText().length() > 0) && urls.size() < MAX_URLS;
        btn_add.setEnabled(enabled);
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void onClick(View view) {
        if(view == btn_del){
            SparseBooleanArray checked = url_list.getCheckedItemPositions();
            Boolean updated = false;
            // This is the size before removal; if the list was full, add was disabled and is
            // re-enabled once something is removed.
            int count = urls.size();
            // Walking the ascending checked keys in reverse removes larger indices first, so the
            // smaller ones stay valid.
            for(int i = checked.size()-1; i >= 0; --i){
                if(checked.valueAt(i)){
                    int pos = checked.keyAt(i);
                    urls.remove(pos);
                    if(!updated)
                        updated = true;
                }
            }

            if(updated){
                for(int i = 0; i < url_list.getCount(); ++i)
                    url_list.setItemChecked(i, false);
                adapter.notifyDataSetChanged();
                btn_del.setEnabled(false);

                if(count == MAX_URLS)
                    btn_add.setEnabled(true);
            }
        }
        else if(view == btn_add){
            String surl = url.getText().toString();
            urls.add(surl);

            for(int i = 0; i < url_list.getCount(); ++i)
                url_list.setItemChecked(i, false);
            adapter.notifyDataSetChanged();
            btn_del.setEnabled(false);

            // Reaching the cap disables add even though the text field still holds text.
            if(urls.size() == MAX_URLS)
                btn_add.setEnabled(false);
        }
    }
}

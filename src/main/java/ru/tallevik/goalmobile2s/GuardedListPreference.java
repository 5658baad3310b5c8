/*
 * Preference dialog for editing a list of guarded object names. The dialog lists the names from
 * the business logic with multiple-choice checkboxes; Add asks for a new name in a nested dialog,
 * and Delete removes the checked rows. All edits work on the urls list behind the adapter. Closing
 * with OK passes that list to updateGuardedObjects and stores it under the preference key as one
 * semicolon-joined string.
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
import android.widget.ListView;

import java.util.ArrayList;

public class GuardedListPreference extends DialogPreference
	  implements View.OnClickListener{

	/**
	 * These views, the adapter and the list are created afresh in onCreateDialogView each time the
	 * dialog view is built, and are null before that.
	 */
	private Button btn_add,btn_del;
	private ArrayAdapter<String> adapter;
	private ListView url_list;
	private ArrayList<String> urls;
	
	public GuardedListPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    btn_add = null;
	    btn_del = null;
	    url_list = null;
	    urls = null;
	}
	
    @Override
    protected View onCreateDialogView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.urllist4, null);
        btn_add = (Button) v.findViewById(R.id.add_btn);
        btn_del = (Button) v.findViewById(R.id.del_btn);
        url_list = (ListView) v.findViewById(R.id.urllist);
        // Delete starts disabled; the row click listener below enables it once a row is checked.
        btn_del.setEnabled(false);
        
        btn_add.setOnClickListener(this);
        btn_del.setOnClickListener(this);
        
        urls = new ArrayList<String>();
    	String key = getKey();
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
    	urls = GoalMobileApp.getInstance().getBusinessLogic().getGuardedObjects();
    	
    	// The adapter wraps the urls list itself, so adds and removes on urls show up after
    	// notifyDataSetChanged.
    	adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice,urls);
		url_list.setAdapter(adapter);
		
		url_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
		        // Runs after the click has toggled the row, so the count reflects the new check
		        // state.
		        btn_del.setEnabled(url_list.getCheckedItemCount()>0);
		    }
		});
		
        return v;
    }
    
    
    @Override 
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
    	if (positiveResult) {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
    		SharedPreferences.Editor ed = prefs.edit();
    		BusinessLogic l = GoalMobileApp.getInstance().getBusinessLogic();
    		
    		String str = new String();
    		if (urls.size()==0) urls.add("\u041e\u0444\u0438\u0441"); // default group when the list is empty
    		// Joins the names with semicolons, so [A, B, C] becomes "A;B;C" and a single name gets
    		// no separator; the default entry added to an empty list means at least one name is
    		// stored.
    		for (int i=0;i<urls.size();i++) {
    			str = str + urls.get(i);
    			if (i<urls.size()-1) str=str+";";
    		}
    		l.updateGuardedObjects(urls);
    		ed.putString(getKey(), str);
    		ed.commit();
    	}
    }


 	@Override
	public void onClick(View v) {

		 if (v == btn_del) {
			 SparseBooleanArray checked = url_list.getCheckedItemPositions();
			 Boolean anyDeleted = false;
			 // To delete
			 for (int i=checked.size()-1;i>=0;i--) {
				 if (checked.valueAt(i)) {
					 urls.remove(checked.keyAt(i));
					 if (!anyDeleted)
						 anyDeleted = true;
				 }
			 }
			 
			 if (anyDeleted) {
					// Check marks are tied to positions, so they are all cleared once rows shift,
					// and Delete stays disabled until a new check.
					for (int i=0;i<url_list.getCount();i++)
						url_list.setItemChecked(i, false);				 
					adapter.notifyDataSetChanged();
					btn_del.setEnabled(false);
			 }
		 }
		 else
		 if (v == btn_add) {
			 final EditText txtName = new EditText(getContext());
			 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			 builder.setView(txtName);
			 builder.setTitle(R.string.guarded_obj);
			 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text is added as typed, so an empty or duplicate name is accepted.
					String val = txtName.getText().toString();
					BusinessLogic l = GoalMobileApp.getInstance().getBusinessLogic();
					urls.add(val);					
					adapter.notifyDataSetChanged();
				}
			});
			 // show returns at once, so the lines below clear the checks and disable Delete before
			 // the user answers.
			 builder.show();

			 for (int i=0;i<url_list.getCount();i++)
					url_list.setItemChecked(i, false);
			 adapter.notifyDataSetChanged();
			 btn_del.setEnabled(false);

		 }
	}
    
}

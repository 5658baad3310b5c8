/*
 * Lists devices returned by a background discovery and opens the detail view for the one tapped.
 * onCreate builds the list with an empty adapter and a visible progress bar, then starts
 * SearchTask. The task's result replaces the adapter's array, hides the progress bar and shows a
 * notice when nothing was found. A tap records the selected position, highlights the row and
 * either replaces the detail fragment in the side pane or starts ItemDetailActivity.
 * OnUserPasswordChanged stores credentials on the device at the given position, so a later
 * two-pane tap on that row passes them to the new fragment.
 */
package ru.tallevik.eventsviewercontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import ru.tallevik.goalmobile2s.R;

/**
 * An activity representing a list of discovered devices. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ItemDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class ItemListActivity extends AppCompatActivity implements ItemDetailFragment.OnUserPasswordChangedListener
{

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    private View mRecyclerView;
    private SimpleItemRecyclerViewAdapter mAdapter;
    private ProgressBar mProgressView;
    /**
     * Kept so onDestroy can cancel it.
     */
    private SearchTask mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        // Loads the native library named onvif before discovery is started.
        System.loadLibrary("onvif");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        mProgressView = findViewById(R.id.indeterminateBar);

        if (findViewById(R.id.item_detail_container) != null)
        {
            // The detail container view is present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // mTwoPane must be settled before this call, because the adapter copies the flag when it
        // is constructed.
        mRecyclerView = findViewById(R.id.item_list);
        setupRecyclerView((RecyclerView) mRecyclerView);

        mSearchTask = new SearchTask();
        mSearchTask.execute();
    }

    @Override
    protected void onDestroy()
    {
        // A recreated activity runs its own discovery; this one's result must not reach a
        // destroyed window.
        mSearchTask.cancel(true);
        super.onDestroy();
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);

        // Starts with an empty array, so the list shows nothing until SearchTask delivers its
        // result.
        mAdapter = new SimpleItemRecyclerViewAdapter(this, new DeviceDiscovery.OnvifDevice[0], mTwoPane, this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void OnUserPasswordChanged(int selectedPos, String user, String password)
    {
        // selectedPos must index the current device array; the credentials are written onto the
        // device object that later taps read.
        mAdapter.mDevices[selectedPos].mUser = user;
        mAdapter.mDevices[selectedPos].mPassword = password;
    }

    private class SearchTask extends AsyncTask<Void, Void, Collection<DeviceDiscovery.OnvifDevice>>
    {
        @Override
        protected Collection<DeviceDiscovery.OnvifDevice> doInBackground(Void... voids)
        {
            // Runs on a worker thread, keeping the discovery call off the UI thread.
            return DeviceDiscovery.discoverWsDevicesAsOnvifDevice();
        }

        /**
         * Runs on the UI thread and, by AsyncTask's rules, is skipped once the task is cancelled;
         * endpoints must not be null, and a fresh array replaces the old one wholesale.
         */
        @Override
        protected void onPostExecute(Collection<DeviceDiscovery.OnvifDevice> endpoints)
        {
            mAdapter.mDevices = endpoints.toArray(new DeviceDiscovery.OnvifDevice[0]);
            mAdapter.notifyDataSetChanged();

            mProgressView.setVisibility(View.GONE);

            // An empty result shows an information dialog; its OK button only dismisses it, as the
            // listener does nothing.
            if (mAdapter.mDevices.length == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemListActivity.this);
                builder.setMessage(R.string.nothing_found)
                       .setTitle(R.string.attention);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>
    {
        private DeviceDiscovery.OnvifDevice[] mDevices;
        private final ItemListActivity mParentActivity;
        private final boolean mTwoPane;
        /**
         * Position of the last tapped row, -1 before any tap; onBindViewHolder colors that row
         * with the accent color.
         */
        private int mSelectedPos;
        private Context mContext;

        SimpleItemRecyclerViewAdapter(ItemListActivity parent, DeviceDiscovery.OnvifDevice[] items, boolean twoPane, Context context)
        {
            mDevices = items;
            mParentActivity = parent;
            mTwoPane = twoPane;
            mSelectedPos = -1;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Builds the row title: vendor "AB" and model "C7" give "AB C7", and an empty vendor
            // gives just "C7"; mVendor must not be null.
            String prefix = mDevices[position].mVendor.isEmpty() ? "" : mDevices[position].mVendor + " ";
            holder.mModelView.setText(prefix + mDevices[position].mModel);
            int colorId = position == mSelectedPos ? R.color.colorAccent : R.color.colorPrimary;
            holder.mModelView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), colorId));
            holder.mIpView.setText(mDevices[position].mIp);
            // The tag carries the bound device, so onClick reads it from the view rather than from
            // the array.
            holder.itemView.setTag(mDevices[position]);
        }

        @Override
        public int getItemCount()
        {
            return mDevices.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            final TextView mModelView;
            final TextView mIpView;

            ViewHolder(View view)
            {
                super(view);
                mModelView = (TextView) view.findViewById(R.id.model_text);
                mIpView = (TextView) view.findViewById(R.id.ip_text);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // getAdapterPosition is read at tap time, so the stored position matches the row's
                // current place in the adapter.
                mSelectedPos = getAdapterPosition();
                // Highlights this row at once; notifyDataSetChanged at the end rebinds the rows so
                // the previously selected one returns to the primary color.
                mModelView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorAccent));
                DeviceDiscovery.OnvifDevice device = (DeviceDiscovery.OnvifDevice) view.getTag();

                // Both the fragment and the activity receive the IP; only the fragment gets user,
                // password, vendor and the row position.
                if (mTwoPane)
                {
                    Bundle arguments = new Bundle();
                    arguments.putString("item_id_ip", device.mIp);
                    arguments.putString("item_id_user", device.mUser);
                    arguments.putString("item_id_pw", device.mPassword);
                    arguments.putString("item_id_vendor", device.mVendor);
                    arguments.putInt("item_id_pos", mSelectedPos);
                    ItemDetailFragment fragment = new ItemDetailFragment();
                    fragment.setArguments(arguments);
                    // Replacing rather than adding keeps a single detail fragment in the
                    // container.
                    mParentActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.item_detail_container, fragment)
                            .commit();
                }
                else
                {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, ItemDetailActivity.class);
                    intent.putExtra("item_id_ip", device.mIp);

                    context.startActivity(intent);
                }
                notifyDataSetChanged();
            }
        }
    }
}

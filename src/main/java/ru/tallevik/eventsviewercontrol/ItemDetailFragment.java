/*
 * Shows one network camera that the fragment's arguments describe, and lets the user log in to it,
 * pick a stream, adjust brightness and contrast, and save it as an RTSP source. onCreate copies
 * the arguments into fields, and onCreateView wires the views and starts a ProbeDeviceTask. That
 * task's background step calls native methods, using the GC variants for two vendor values, to
 * check the device and fetch its streams, first snapshot URI and image ranges. Its onPostExecute
 * stores the shared DeviceResults, fills the stream spinner, builds an authenticating Picasso and
 * enables the controls. Stream selection runs UpdateCameraViewTask, seek bars run SetImageTask,
 * and credential edits go to the host through OnUserPasswordChangedListener.
 */
package ru.tallevik.eventsviewercontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import ru.tallevik.goalmobile2s.BusinessLogic;
import ru.tallevik.goalmobile2s.GoalMobileApp;
import ru.tallevik.goalmobile2s.R;

/**
 * A fragment representing a single Device detail screen.
 */
public class ItemDetailFragment extends Fragment
{
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID_IP = "item_id_ip";
    /**
     * Keys for the other arguments read in onCreate; the int stored under ARG_ITEM_ID_POS is
     * passed back unchanged as pos in every listener callback.
     */
    public static final String ARG_ITEM_ID_POS = "item_id_pos";
    public static final String ARG_ITEM_ID_USER = "item_id_user";
    public static final String ARG_ITEM_ID_PW = "item_id_pw";
    public static final String ARG_ITEM_ID_VENDOR = "item_id_vendor";

    /**
     * Passed as anUrl to every native call; when it is null, onCreateView returns the inflated
     * layout without wiring any view or starting any task.
     */
    private String mIp;
    private int mPos;
    /**
     * Each task calls equals on this value to choose between the GC and plain native variants, so
     * it must hold a vendor before any task runs.
     */
    private String mVendor;
    /**
     * Current credentials: the text watchers and the login button update them, and every task and
     * getPicasso read them.
     */
    private String mUser;
    private String mPassword;

    private EditText mUserView;
    private EditText mPwView;
    /**
     * Index into mDeviceResults.mStreams of the selected stream; onCreateView resets it to 0, the
     * stream spinner sets it, and Save reads it for the RTSP URL.
     */
    private int mStreamPos;
    private Button mLoginBtn;
    private Button mSaveBtn;
    private Button mUpdateBtn;
    private TextView mStatusView;
    private Spinner mStreamsView;
    /**
     * Each task reference is overwritten by the next run, so onDestroyView can cancel only the
     * most recent probe and camera-view task.
     */
    private SetImageTask mSetImageTask;
    private ProbeDeviceTask mProbeDeviceTask;
    /**
     * Rebuilt after each successful probe, so its authenticator uses the credentials of that
     * probe.
     */
    private Picasso mPicasso;
    /**
     * Null until the first probe's onPostExecute; the update, save and seek bar handlers
     * dereference it, which is why those controls start disabled.
     */
    private DeviceResults mDeviceResults;
    private UpdateCameraViewTask mUpdateCameraViewTask;
    /**
     * Lets onCreateView fill the credential fields without the text watchers showing the login
     * button.
     */
    private boolean mShowLoginBtn;
    private SeekBar mBrightnessBar;
    private SeekBar mContrastBar;
    private String mSnapshotUri;
    /**
     * Set in onAttach and cleared in onDetach; the text watchers call it without a null check.
     */
    private OnUserPasswordChangedListener mListener;
    private BusinessLogic bl;

    /**
     * Descriptions of live video cameras that have no RTSP source yet; the camera spinner's
     * adapter is built on this list, so a spinner position is also an index into it.
     */
    private final ArrayList<CharSequence> al = new ArrayList<>();

    /**
     * Camera chooser whose selection Save turns into an RTSP source.
     */
    private Spinner spinnerView;
    private ProgressBar mProgressBar;
    private ImageView mImageView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle; a missing key leaves its field null, or 0 for the position.
        super.onCreate(savedInstanceState);

        // Load the content specified by the fragment arguments.
        if (getArguments().containsKey(ARG_ITEM_ID_IP))
        {
            mIp = getArguments().getString(ARG_ITEM_ID_IP);
        }

        if (getArguments().containsKey(ARG_ITEM_ID_POS))
        {
            mPos = getArguments().getInt(ARG_ITEM_ID_POS);
        }
        if (getArguments().containsKey(ARG_ITEM_ID_USER))
        {
            mUser = getArguments().getString(ARG_ITEM_ID_USER);
        }
        if (getArguments().containsKey(ARG_ITEM_ID_PW))
        {
            mPassword = getArguments().getString(ARG_ITEM_ID_PW);
        }
        if (getArguments().containsKey(ARG_ITEM_ID_VENDOR))
        {
            mVendor = getArguments().getString(ARG_ITEM_ID_VENDOR);
        }

        // Used in onCreateView to filter the camera list; the Save handler fetches the business
        // logic again instead of using this field.
        bl = GoalMobileApp.getInstance().getBusinessLogic();
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.item_detail,
                    container, false);
        mStreamPos = 0;

        if (mIp != null)
        {
            mStatusView = rootView.findViewById(R.id.status);
            mStatusView.setText(R.string.status0);
            mStatusView.setTextColor(Color.BLUE);
            mUserView = rootView.findViewById(R.id.user);
            // Each edit stores the new user name, reports it to the host together with the current
            // password, and shows the login button so the user can probe again.
            mUserView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (mShowLoginBtn) mLoginBtn.setVisibility(View.VISIBLE);
                    mUser = s.toString();
                    mListener.OnUserPasswordChanged(mPos,mUser,mPassword);
                }
            });

            mPwView = rootView.findViewById(R.id.pw);
            mPwView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (mShowLoginBtn) mLoginBtn.setVisibility(View.VISIBLE);
                    mPassword = s.toString();
                    mListener.OnUserPasswordChanged(mPos,mUser,mPassword);
                }
            });

            // Re-reads both fields rather than trusting the watched fields, shows progress and
            // starts a fresh probe, which replaces mDeviceResults when it finishes.
            mLoginBtn = rootView.findViewById(R.id.login);
            mLoginBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    mStatusView.setText(R.string.status0);
                    mStatusView.setTextColor(Color.BLUE);

                    mUser = mUserView.getText().toString();
                    mPassword = mPwView.getText().toString();
                    mProgressBar.setVisibility(View.VISIBLE);

                    mProbeDeviceTask = new ProbeDeviceTask();
                    mProbeDeviceTask.execute(mUser, mPassword);
                }
            });

            mUpdateBtn = rootView.findViewById(R.id.update);
            // Update, save and both seek bars are enabled only after a successful probe, because
            // their handlers read mDeviceResults.
            mUpdateBtn.setEnabled(false);
            mUpdateBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // invalidate drops Picasso's cached copy so the same URI is fetched from the
                    // device again; both callbacks hide the progress bar.
                    mPicasso.invalidate(mDeviceResults.mSnapshotUri);
                    mPicasso.load(mDeviceResults.mSnapshotUri).into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() { mProgressBar.setVisibility(View.INVISIBLE); }
                        @Override public void onError(Exception e) { mProgressBar.setVisibility(View.INVISIBLE); }
                    });
                }
            });

            mSaveBtn = rootView.findViewById(R.id.save);
            mSaveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // The position is -1 when nothing is selected, and then nothing is saved.
                    int n = spinnerView.getSelectedItemPosition();
                    if (n == -1) return;
                    // Valid as an index because the camera spinner's adapter holds al in the same
                    // order.
                    String name = al.get(n).toString();

                    BusinessLogic businessLogic = GoalMobileApp.getInstance().getBusinessLogic();
                    ArrayList<BusinessLogic.LiveVideoCamInfo> all = businessLogic.getLiveVideoCams();
                    // Finds the first live camera whose description equals the chosen name; the
                    // break stops after that match, so duplicate descriptions use the first one.
                    for (BusinessLogic.LiveVideoCamInfo info : all)
                    {
                        if (info.getDescription().equals(name))
                        {
                            String mName = info.getDescription();
                            String mHash = info.getMonikerHash();
                            // Combines the camera's description, moniker hash and guard with the
                            // selected stream's URL and the current credentials; RtspSourceInfo is
                            // an inner class, so it needs the businessLogic instance as its outer
                            // object.
                            BusinessLogic.RtspSourceInfo su = Objects.requireNonNull(businessLogic).
                                    new RtspSourceInfo(
                                    mName,
                                    mHash,
                                    mDeviceResults.mStreams[mStreamPos].mUrl,
                                    mUser,
                                    mPassword,
                                    true,
                                    info.getGuard());
                            // Saving again for the same camera replaces its source.
                            businessLogic.getRtspSources().removeIf(rs -> rs.getName().equals(mName));
                            businessLogic.getRtspSources().add(su);
                            break;
                        }
                    }
                    // The whole source list is written as JSON under "rtsp_sources" with commit,
                    // which blocks until it is stored; the toast shows even if no camera matched.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("rtsp_sources", businessLogic.getRtspSourcesAsJSONstring());
                    ed.commit();

                    Toast toast = Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            mSaveBtn.setEnabled(false);

            // Each selection stores the stream index and asks for that stream's snapshot URI,
            // passing the position as a string because the task takes only strings.
            mStreamsView = rootView.findViewById(R.id.streams_spinner);
            mStreamsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> av, @NonNull View v, int pos, long id)
                {
                    mStreamPos = pos;
                    mProgressBar.setVisibility(View.VISIBLE);

                    mUpdateCameraViewTask = new UpdateCameraViewTask();
                    mUpdateCameraViewTask.execute(mUser, mPassword, Integer.toString(pos));
                }
                public void onNothingSelected(AdapterView<?> av) {}
            });

            mImageView = rootView.findViewById(R.id.imageView);
            mProgressBar = rootView.findViewById(R.id.progressBar);

            // seekBar adjusts brightness and seekBar2 adjusts contrast; both stay disabled until a
            // probe supplies their ranges.
            mBrightnessBar = rootView.findViewById(R.id.seekBar);
            mContrastBar = rootView.findViewById(R.id.seekBar2);
            mBrightnessBar.setEnabled(false);
            mContrastBar.setEnabled(false);

            mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Bar progress is an offset from the device minimum: with a minimum of -50 and
                    // a maximum of 50 the bar runs 0..100, and progress 70 sends 20; type "0"
                    // selects brightness.
                    int val = seekBar.getProgress() + mDeviceResults.mImageInfo.mMinBrightness;

                    mProgressBar.setVisibility(View.VISIBLE);
                    mSetImageTask = new SetImageTask();
                    mSetImageTask.execute(mUser, mPassword, "0", Integer.toString(val));
                }


            });

            mContrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Same offset as brightness, using the contrast minimum; type "1" selects
                    // contrast.
                    int val = seekBar.getProgress() + mDeviceResults.mImageInfo.mMinContrast;

                    mProgressBar.setVisibility(View.VISIBLE);
                    mSetImageTask = new SetImageTask();
                    mSetImageTask.execute(mUser, mPassword, "1", Integer.toString(val));
                }
            });

            Log.i("onCreateView", Thread.currentThread().toString());
            // setText fires the watchers, which still report to the listener, but with the flag
            // false they leave the login button hidden for the prefilled values.
            mShowLoginBtn = false;
            mUserView.setText(mUser);
            mPwView.setText(mPassword);
            mShowLoginBtn = true;

            // The first probe uses the credentials from the arguments.
            mProbeDeviceTask = new ProbeDeviceTask();
            mProbeDeviceTask.execute(mUser, mPassword);

            spinnerView = rootView.findViewById(R.id.spinner_cameras);

            // Offer only cameras that have no RTSP source yet
            ArrayList<BusinessLogic.LiveVideoCamInfo> all = bl.getLiveVideoCams();
            // Cleared first because onCreateView can run again for the same instance, which keeps
            // al.
            al.clear();
            for (int i = 0; i < all.size(); i++)
            {
                String name = all.get(i).getDescription();
                // A camera is left out when any RTSP source has exactly the same name; the check
                // scans the whole source list for each camera.
                ArrayList<BusinessLogic.RtspSourceInfo> rl = bl.getRtspSources();
                boolean found = false;
                for (BusinessLogic.RtspSourceInfo su : rl)
                {
                    if (su.getName().equals(name))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found) al.add(name);
            }

            // With no unassigned camera, both the camera spinner and the save button are hidden,
            // so Save can only run while al has entries.
            if (!al.isEmpty())
            {
                ArrayAdapter<CharSequence> adapter;
                adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, al);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerView.setAdapter(adapter);
            }
            else
            {
                spinnerView.setVisibility(View.GONE);
                mSaveBtn.setVisibility(View.GONE);

                Toast toast = Toast.makeText(getContext(), R.string.no_cameras, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not run
        // onPostExecute, so the detached views are not touched; SetImageTask is not cancelled
        // here.
        if (mProbeDeviceTask != null) mProbeDeviceTask.cancel(true);
        if (mUpdateCameraViewTask != null) mUpdateCameraViewTask.cancel(true);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnUserPasswordChangedListener)
        {
            mListener = (OnUserPasswordChangedListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnUserPasswordChangedListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }


    /**
     * Host callback receiving the fragment's position argument and the latest user name and
     * password after each edit of either field.
     */
    public interface OnUserPasswordChangedListener
    {
        void OnUserPasswordChanged(int pos, String user, String password);
    }

    /**
     * Parameters are user, password, type ("0" brightness, "1" contrast) and the absolute value;
     * the result is the native call's success flag.
     */
    private class SetImageTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... aprm)
        {
            int type = Integer.parseInt(aprm[2]);
            int val = Integer.parseInt(aprm[3]);
            // The two GC vendors take the GC variant, as in probing.
            boolean fres = mVendor.equals("Speclab_GOALcity_Server") || mVendor.equals("StreamServer")
                    ? setBrightnessContrastGC(mIp, aprm[0], aprm[1], type, val)
                    : setBrightnessContrast(mIp, aprm[0], aprm[1], type, val);
            // Delays the result by one second, so the snapshot reload in onPostExecute starts at
            // least that long after the set call; an interrupt only prints a stack trace, and the
            // result is still returned.
            try { Thread.sleep(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }

            return fres;
        }

        @Override
        protected void onPostExecute(Boolean res)
        {
            // When the set call fails, no reload is made and the snapshot stays as it was; after
            // success the Picasso callbacks hide the bar again.
            mProgressBar.setVisibility(View.INVISIBLE);

            if (res)
            {
                mPicasso.invalidate(mDeviceResults.mSnapshotUri);
                mPicasso.load(mDeviceResults.mSnapshotUri).into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() { mProgressBar.setVisibility(View.INVISIBLE); }
                    @Override public void onError(Exception e) { mProgressBar.setVisibility(View.INVISIBLE); }
                });
            }
        }
    }

    /**
     * Parameters are user, password and the stream position as a string; the result is that
     * stream's snapshot URI, an empty string meaning none.
     */
    private class UpdateCameraViewTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            int pos = Integer.parseInt(params[2]);
            if (mVendor.equals("Speclab_GOALcity_Server") || mVendor.equals("StreamServer"))
            {
                return getSnapshotUriGC(mIp, params[0], params[1], pos);
            }
            else
            {
                return getSnapshotUri(mIp, params[0], params[1], pos);
            }
        }

        @Override
        protected void onPostExecute(String res)
        {
            // Storing the URI in mDeviceResults makes the update button and later brightness or
            // contrast reloads fetch the selected stream's snapshot.
            mDeviceResults.mSnapshotUri = res;
            // Update reloads this stream's snapshot, so it needs one.
            mUpdateBtn.setEnabled(!res.isEmpty());

            if (!res.isEmpty())
            {
                mPicasso.invalidate(res);
                mPicasso.load(res).into(mImageView, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    // A snapshot that fails to load is shown as a failed login: red status2 text
                    // and the login button made visible again.
                    @Override
                    public void onError(Exception e)
                    {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mStatusView.setText(R.string.status2);
                        mStatusView.setTextColor(Color.RED);
                        mLoginBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Parameters are user and password; the whole probe runs off the UI thread and only
     * onPostExecute touches views.
     */
    private class ProbeDeviceTask extends AsyncTask<String, Void, DeviceResults>
    {
        @Override
        protected DeviceResults doInBackground(String... aprm)
        {
            StreamInfo[] streams;
            Log.i("doInBackground", Thread.currentThread().toString());

            DeviceResults dr = new DeviceResults();
            // Streams are fetched only for a reachable device, and image info only when stream 0
            // has a snapshot; mStreams is therefore null when not connected, and mImageInfo is
            // null when not connected or when there is no snapshot.
            if (mVendor.equals("Speclab_GOALcity_Server") || mVendor.equals("StreamServer"))
            {
                dr.mConnected = isDeviceAvailableGC(mIp, aprm[0], aprm[1]);
                if (dr.mConnected)
                {
                    streams = getStreamsGC(mIp, aprm[0], aprm[1]);
                    Log.i("doInBackground", "Number of streams = " + streams.length);
                    dr.mStreams = streams;
                    dr.mSnapshotUri = getSnapshotUriGC(mIp, aprm[0], aprm[1], 0);
                    if (!dr.mSnapshotUri.isEmpty())
                        dr.mImageInfo = getImageInfoGC(mIp, aprm[0], aprm[1]);
                }
            }
            else
            {
                dr.mConnected = isDeviceAvailable(mIp, aprm[0], aprm[1]);
                if (dr.mConnected)
                {
                    streams = getStreams(mIp, aprm[0], aprm[1]);
                    Log.i("doInBackground", "Number of streams = " + streams.length);
                    dr.mStreams = streams;
                    dr.mSnapshotUri = getSnapshotUri(mIp, aprm[0], aprm[1], 0);
                    if (!dr.mSnapshotUri.isEmpty())
                        dr.mImageInfo = getImageInfo(mIp, aprm[0], aprm[1]);
                }
            }

            return dr;
        }

        @Override
        protected void onPostExecute(DeviceResults dr)
        {
            mDeviceResults = dr;
            // mConnected is tested first, so the && skips the length check in the case where
            // mStreams is null.
            if (dr.mConnected && dr.mStreams.length > 0)
            {
                mStatusView.setText(R.string.status1);
                // Opaque dark green in ARGB form.
                mStatusView.setTextColor(0xff008800);
                mLoginBtn.setVisibility(View.GONE);
                mUpdateBtn.setEnabled(!dr.mSnapshotUri.isEmpty());
                mSaveBtn.setEnabled(true);

                // Spinner labels come from StreamInfo.toString, in the same order as dr.mStreams,
                // so a spinner position is an index into mStreams.
                ArrayList<String> al = new ArrayList<>();
                for (int i = 0; i < dr.mStreams.length; i++)
                {
                    al.add(dr.mStreams[i].toString());
                }

                ArrayAdapter<String> adapter;
                // The new adapter triggers a selection callback for the first stream, which
                // fetches its snapshot and hides the progress bar when the image loads.
                adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, al);
                mStreamsView.setAdapter(adapter);

                mSnapshotUri = dr.mSnapshotUri;
                // A Picasso instance is built even without a snapshot for the first stream,
                // because another stream may have one. It carries the credentials in use at
                // probe time and replaces the one of the previous probe.
                if (mPicasso != null) mPicasso.shutdown();
                mPicasso = getPicasso(getActivity(), mUser, mPassword);

                if (dr.mImageInfo != null)
                {
                    // A bar is enabled only when minimum, maximum and current value all differ
                    // from -1: minimum 0, maximum 255 and brightness 128 give a bar maximum of 255
                    // and progress 128.
                    if (dr.mImageInfo.mMinBrightness != -1 && dr.mImageInfo.mMaxBrightness != -1 && dr.mImageInfo.mBrightness != -1) {
                        mBrightnessBar.setMax(dr.mImageInfo.mMaxBrightness - dr.mImageInfo.mMinBrightness);
                        mBrightnessBar.setProgress(dr.mImageInfo.mBrightness - dr.mImageInfo.mMinBrightness);
                        mBrightnessBar.setEnabled(true);
                    } else mBrightnessBar.setEnabled(false);
                    if (dr.mImageInfo.mMinContrast != -1 && dr.mImageInfo.mMaxContrast != -1 && dr.mImageInfo.mContrast != -1) {
                        mContrastBar.setMax(dr.mImageInfo.mMaxContrast - dr.mImageInfo.mMinContrast);
                        mContrastBar.setProgress(dr.mImageInfo.mContrast - dr.mImageInfo.mMinContrast);
                        mContrastBar.setEnabled(true);
                    } else mContrastBar.setEnabled(false);
                }
                else
                {
                    mBrightnessBar.setEnabled(false);
                    mContrastBar.setEnabled(false);
                }
            }
            else
            {
                // The progress bar is hidden only on this path; on success, the stream selection's
                // snapshot load hides it.
                mProgressBar.setVisibility(View.INVISIBLE);
                mStatusView.setText(R.string.status2);
                mStatusView.setTextColor(Color.RED);
                mLoginBtn.setVisibility(View.VISIBLE);
                // A failed probe leaves no streams or image info for these controls.
                mUpdateBtn.setEnabled(false);
                mSaveBtn.setEnabled(false);
                mBrightnessBar.setEnabled(false);
                mContrastBar.setEnabled(false);
            }
        }
    }

    /**
     * Brightness and contrast, each with its range, as returned by the native image-info calls; -1
     * in any field makes onPostExecute disable that bar.
     */
    public static class ImageInfo
    {
        public ImageInfo(int aBrightness, int aMinBrightness, int aMaxBrightness, int aContrast, int aMinContrast, int aMaxContrast) {
            mBrightness = aBrightness;
            mMinBrightness = aMinBrightness;
            mMaxBrightness =aMaxBrightness;
            mContrast = aContrast;
            mMinContrast = aMinContrast;
            mMaxContrast =aMaxContrast;
        }

        public int mBrightness;
        public int mMinBrightness;
        public int mMaxBrightness;
        public int mContrast;
        public int mMinContrast;
        public int mMaxContrast;
    }

    /**
     * One stream of the device; mUrl becomes the RTSP source URL on Save.
     */
    public static class StreamInfo
    {
        public StreamInfo(String aUrl, String aDescr, int aWidth, int aHeight, int aCodec) {
            mUrl = aUrl;
            mWidth = aWidth;
            mHeight = aHeight;
            mCodec = aCodec;
            mDescr = aDescr;
        }

        public String mUrl;
        public int mWidth;
        public int mHeight;
        public int mCodec;
        public String mDescr;

        @NonNull
        @Override
        public String toString()
        {
            // For example, "Main" at 1920x1080 with codec 0 gives "Main (1920x1080, MJPEG)"; any
            // codec other than 0 is labelled H264.
            String res;
            res = mDescr + " (" + mWidth + "x" + mHeight + ", ";
            if (mCodec == 0) res += "MJPEG"; else res += "H264";
            res += ")";
            return res;
        }
    }

    /**
     * Result of one probe, shared by the handlers through mDeviceResults; mSnapshotUri is later
     * overwritten with the selected stream's URI.
     */
    private class DeviceResults
    {
        public boolean mConnected;
        public StreamInfo[] mStreams;
        public ImageInfo mImageInfo;
        public String mSnapshotUri;
    }

    /**
     * Builds a Picasso whose OkHttp client answers authentication challenges with Basic
     * credentials for the given user and password, with 10-second connect and read timeouts.
     */
    public Picasso getPicasso(Context context, final String user, final String pw)
    {
        Authenticator auth = new Authenticator()
        {
            public Request authenticate(Route route, @NonNull Response response)
            {
                // OkHttp calls this after a 401 response; returning a non-null request retries
                // with the header set, and because a request is returned every time, rejected
                // credentials are retried until OkHttp's own follow-up limit.
                String credential = Credentials.basic(user, pw);
                Log.i("Auth", "called");
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        };

        OkHttpClient client = new OkHttpClient.Builder().
                authenticator(auth).
                connectTimeout(10, TimeUnit.SECONDS).
                readTimeout(10, TimeUnit.SECONDS).
                build();

        Picasso pic= new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).build();
        pic.setLoggingEnabled(true);
        return pic;
    }

    /**
     * Native device calls, made only from the tasks' background methods; each takes the device
     * address, user and password.
     */
    native boolean isDeviceAvailable(String anUrl, String user, String password);
    native StreamInfo[] getStreams(String anUrl, String user, String password);
    native ImageInfo getImageInfo(String anUrl, String user, String password);
    native boolean setBrightnessContrast(String anUrl, String user, String password, int type, int value);
    native String getSnapshotUri(String anUrl, String user, String password, int pos);

    /**
     * GC variants with the same signatures, used when mVendor equals either of the two values the
     * tasks check.
     */
    native boolean isDeviceAvailableGC(String anUrl, String user, String password);
    native StreamInfo[] getStreamsGC(String anUrl, String user, String password);
    native ImageInfo getImageInfoGC(String anUrl, String user, String password);
    native boolean setBrightnessContrastGC(String anUrl, String user, String password, int type, int value);
    native String getSnapshotUriGC(String anUrl, String user, String password, int pos);
}

/*
 * Shows a grid of switches, each drawn with an image for its state and labelled with its
 * description, and lets the user toggle them. setupSwitchData builds switchesList, and SwitchTask
 * reads switches one after another over HTTP from cur_pos up to max_pos, each finished read
 * starting the next. bUpdating marks a running pass. A pass starts on create, every 5 seconds from
 * the timer, on the SWITCHES_STATUS broadcast and after a camera download finishes. A tap on a
 * switch with a known state flips it on screen and UpdateSwitchTask posts the change, then
 * re-reads that switch. onResume creates the timer and receivers, and onPause cancels them.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class SwitchesActivity extends Activity {

    private GridView gridview;
    /**
     * Cleared and refilled only by setupSwitchData on the activity's monitor; the background tasks
     * read it under the same monitor, so they never see it half built.
     */
    private ArrayList<SwitchData> switchesList;
    private SwitchAdapter adapter;
    /**
     * True while a read pass runs. Clearing it makes the task in flight drop its result and end
     * the pass. The timer, the status broadcast and a tap on an indeterminate switch start a pass
     * only while it is false.
     */
    private boolean bUpdating;
    /**
     * Next position to read; max_pos is the exclusive end, so a pass reads positions cur_pos to
     * max_pos - 1.
     */
    private int cur_pos;
    private int max_pos;
    /**
     * Recreated in every onResume and cancelled in onPause.
     */
    private Timer updateTimer;
    private StatusUpdateReceiver statusUpdateIntentReceiver;
    private ProgressBar mProgressBar;
    private BroadcastReceiver mLocalReceiver;

    /**
     * One image per SWITCH_STATE, chosen in SwitchAdapter.getView; a closed switch shows switch_on
     * and an opened one switch_off.
     */
    public Drawable bm_indeterm;
    public Drawable bm_closed;
    public Drawable bm_opened;
    public Drawable bm_shortcircuit;
    public Drawable bm_brokencircuit;

    private BusinessLogic bl;

    /**
     * CLOSED and OPENED come from a parsed state of "true" and "false". The two circuit states
     * come from the damage state. INDETERM covers entries not yet read, failed requests and
     * unrecognised values.
     */
    private enum SWITCH_STATE {STATE_INDETERM, STATE_OPENED, STATE_CLOSED, STATE_SHORTCIRCUIT, STATE_BROKENCIRCUIT};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Показываем поверх экрана блокировки, включаем и не гасим экран
        final Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.switches);
        Resources res = getResources();
        bm_indeterm = res.getDrawable(R.drawable.switch_que);
        bm_closed = res.getDrawable(R.drawable.switch_on);
        bm_opened = res.getDrawable(R.drawable.switch_off);
        bm_shortcircuit = res.getDrawable(R.drawable.switch_d1);
        bm_brokencircuit = res.getDrawable(R.drawable.switch_d2);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        // Hidden again by the local receiver, or by onResume when the download ended while the
        // activity was paused.
        if(LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading)
            mProgressBar.setVisibility(View.VISIBLE);

        bl = GoalMobileApp.getInstance().getBusinessLogic();
        gridview = (GridView) findViewById(R.id.switches);

        switchesList = new ArrayList<SwitchData>();
        setupSwitchData();

        adapter = new SwitchAdapter(this);
        // The column count is read once, for the orientation in effect at creation.
        int cols;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            cols = bl.getLiveCamColH();
        else cols = bl.getLiveCamColV();

        gridview.setNumColumns(cols);

        gridview.setAdapter(adapter);

        // The first pass covers every switch, from 0 to the list size.
        cur_pos = 0;
        max_pos = switchesList.size();

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                SwitchData switchData = switchesList.get(position);
                // A known state is flipped on screen at once, before the POST. Clearing bUpdating
                // stops a running pass from overwriting the new state with an older read. Example:
                // CLOSED becomes OPENED, and UpdateSwitchTask sends the XML with "true" turned
                // into "false".
                if (switchData.state != SWITCH_STATE.STATE_INDETERM) {
                    switchData.state = switchData.state == SWITCH_STATE.STATE_CLOSED ? SWITCH_STATE.STATE_OPENED : SWITCH_STATE.STATE_CLOSED;
                    if(bUpdating) bUpdating = false;
                    adapter.notifyDataSetChanged();
                    new UpdateSwitchTask().execute(position);
                } else if(!bUpdating) {
                    // An indeterminate switch is only re-read, unless a running pass reads it. With
                    // cur_pos equal to max_pos, the chain stops after this one switch.
                    cur_pos = position;
                    max_pos = position;
                    bUpdating = true;
                    new SwitchTask().execute(cur_pos);
                }
            }
        });

        // With an empty list no pass starts and bUpdating stays false.
        if(switchesList.size() > 0) {
            bUpdating = true;
            new SwitchTask().execute(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cancelled Timer cannot schedule new tasks, so each resume needs a fresh one.
        updateTimer = new Timer();
        statusUpdateIntentReceiver = new StatusUpdateReceiver();

        IntentFilter intentFilter = new IntentFilter(
                "ru.tallevik.goalmobile2s.SWITCHES_STATUS");

        registerReceiver(statusUpdateIntentReceiver, intentFilter);

        // A download that finished while paused was not heard by the local receiver.
        if(mProgressBar.getVisibility() == View.VISIBLE && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
            mProgressBar.setVisibility(View.GONE);
            setupSwitchData();
            adapter.notifyDataSetChanged();
        }

        if(switchesList.size() > 0) {
            // The TimerTask runs on the timer's thread, so it moves to the UI thread, where
            // bUpdating and the positions are also changed by the task callbacks and click
            // handlers. The first run comes after 5 seconds, then every 5 seconds. Polling is set
            // up only if the list was non-empty at resume.
            updateTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!bUpdating) {
                                cur_pos = 0;
                                max_pos = switchesList.size();
                                bUpdating = true;
                                new SwitchTask().execute(0);
                            }
                        }
                    });
                }
            }, 5000, 5000);
        }

        //Подписываемся на локальные сообщения
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter lbintentFilter = new IntentFilter(
                "ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION");
        // When the camera download ends, the list is rebuilt from the refreshed server data, and
        // polling is scheduled on the current updateTimer if any switches remain.
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION"))
                {
                    mProgressBar.setVisibility(View.GONE);

                    setupSwitchData();
                    adapter.notifyDataSetChanged();

                    if(switchesList.size() > 0) {
                        updateTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!bUpdating) {
                                            cur_pos = 0;
                                            max_pos = switchesList.size();
                                            bUpdating = true;
                                            new SwitchTask().execute(0);
                                        }
                                    }
                                });
                            }
                        }, 5000, 5000);
                    }
                }
            }
        } ;
        lbm.registerReceiver(mLocalReceiver, lbintentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any SwitchTask still in flight now discards its result and ends the pass, so a later
        // resume can start a fresh one.
        bUpdating = false;
        updateTimer.cancel();

        unregisterReceiver(statusUpdateIntentReceiver);
        statusUpdateIntentReceiver = null;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mLocalReceiver);
    }

    /**
     * The broadcast starts a full pass from position 0, unless one is already running.
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(bUpdating) return;
            cur_pos = 0;
            max_pos = switchesList.size();
            if(switchesList.size() > 0) {
                bUpdating = true;
                new SwitchTask().execute(0);
            }
        }
    }

    /**
     * Builds one cell per switchesList entry, reusing recycled cells.
     */
    public class SwitchAdapter extends BaseAdapter {
        private Context mContext;

        public SwitchAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return switchesList.size();
        }

        /**
         * The click listener and getView index switchesList by position directly, so getItem and
         * getItemId carry no data.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            RelativeLayout rl;
            if (convertView == null) {
                rl = new RelativeLayout(mContext);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated into a new RelativeLayout with attach set to true, so it
                // becomes rl's child and the findViewById calls below search it.
                inflater.inflate(R.layout.switchitem, rl, true);
            } else {
                rl = (RelativeLayout) convertView;
            }

            SwitchData switchData = switchesList.get(pos);

            ImageView image = rl.findViewById(R.id.switch_image);
            switch(switchData.state)
            {
                case STATE_INDETERM: image.setImageDrawable(bm_indeterm); break;
                case STATE_OPENED: image.setImageDrawable(bm_opened); break;
                case STATE_CLOSED: image.setImageDrawable(bm_closed); break;
                case STATE_SHORTCIRCUIT: image.setImageDrawable(bm_shortcircuit); break;
                case STATE_BROKENCIRCUIT: image.setImageDrawable(bm_brokencircuit); break;
            }

            TextView label = rl.findViewById(R.id.switch_title);

            // Short names keep the text before the first "@": "Gate@Yard" shows "Gate". A
            // description with no "@" comes back whole as tokens[0].
            if(bl.getShortNames()) {
                String str = switchData.si.getDescription();
                String[] tokens = str.split("@");
                if(tokens != null && tokens[0] != null)
                    label.setText(tokens[0]);
                else label.setText(str);
            } else {
                label.setText(switchData.si.getDescription());
            }

            return rl;
        }
    }

    public void doCloseSwitches(View v)
    {
        finish();
    }

    public void doRefreshLiveCams(View v)
    {
        // Only one camera download runs at a time; a second request just shows a toast.
        if(LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
            Toast toast = Toast.makeText(v.getContext(), R.string.cam_config, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
            return;
        }

        //Запускаем задание фонового скачивания списка видеокамер
        LiveVideoCamsDownloadTask downloadTask = new LiveVideoCamsDownloadTask();
        downloadTask.execute(new Handler[0]);

        Toast toast = Toast.makeText(v.getContext(), R.string.cam_config_download, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 100);
        toast.show();

        // Hidden by the local receiver when CAMS_DOWNLOAD_TASK_FINISHED_ACTION arrives, or by
        // onResume.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Every rebuilt entry starts as INDETERM with no XML, so the next read pass fills it in. A
     * switch is kept only if a live video server's toString equals its getHost and that server's
     * guard equals the current guarded object. The first such server is used. Dropped switches
     * shift later positions down, which is why the tasks check pos against the list size.
     */
    private synchronized void setupSwitchData()
    {
        switchesList.clear();

        ArrayList<BusinessLogic.SwitchInfo> slist = bl.getSwitches();
        ArrayList<BusinessLogic.LiveVideoServerInfo> svlist = bl.getLiveVideoServers();

        String currentGuard = bl.getCurrentGuardedObject();

        for(int i = 0; i < slist.size(); i++)
        {
            SwitchData sd = new SwitchData();
            sd.si = slist.get(i);
            sd.state = SWITCH_STATE.STATE_INDETERM;

            boolean bOk = false;
            // The server list is walked under the lock that bl.getLiveVideoServersLock() returns.
            synchronized (bl.getLiveVideoServersLock()) {
                for (int j = 0; j < svlist.size(); j++) {
                    BusinessLogic.LiveVideoServerInfo lvsi = svlist.get(j);
                    if (lvsi.toString().equals(sd.si.getHost()) && lvsi.getGuard().equals(currentGuard)) {
                        bOk = true;
                        sd.lvsi = lvsi;
                        break;
                    }
                }
            }

            if(bOk)
                switchesList.add(sd);
        }
    }

    /**
     * Posts a switch's last read XML with its true/false values set to the state chosen by the
     * tap, then re-reads that switch.
     */
    public class UpdateSwitchTask extends AsyncTask<Integer, Void, Void> {

        private int pos;

        @Override
        protected Void doInBackground(Integer... integers) {

            CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
            pos = integers[0];
            SwitchData sd;
            synchronized (SwitchesActivity.this) {
                // The list may have been rebuilt, and made shorter, since the tap.
                if(pos >= switchesList.size()) return null;
                sd = switchesList.get(pos);
            }
            // A rebuilt list holds a fresh, never read entry here.
            if(sd.xml == null) return null;

            // Credentials go out as HTTP Basic auth, encoded in windows-1251. If that charset is
            // unavailable, the header carries an empty value.
            String user = sd.lvsi.getUser();
            String pass = sd.lvsi.getPw();

            String url = sd.si.getUrl();
            String encoded = "";
            try {
                encoded = Base64.encodeToString((user + ":" + pass).getBytes("windows-1251"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpPost httpPost = new HttpPost(url);
            String xmlString;
            xmlString = sd.xml;
            // A target of OPENED turns every "true" in the document into "false"; any other state
            // turns every "false" into "true", matching how SwitchTask reads "true" as CLOSED.
            if(sd.state == SWITCH_STATE.STATE_OPENED)
                xmlString = xmlString.replaceAll("true", "false");
            else xmlString = xmlString.replaceAll("false", "true");
            httpPost.addHeader("Content-Type", "text/xml");
            httpPost.addHeader("Accept","*/*");
            httpPost.addHeader("ContentLength", Integer.toString(xmlString.length()));
            httpPost.setHeader("Authorization", "Basic " + encoded);
            if(GoalMobileApp.getInstance().getProxyConfig() != null)
                httpPost.setConfig(GoalMobileApp.getInstance().getProxyConfig());

            StringEntity entity = new StringEntity(xmlString);
            httpPost.setEntity(entity);

            // Whatever the POST returns, the state on screen is corrected by the read that
            // onPostExecute starts.
            try (CloseableHttpResponse response = httpClient.execute(httpPost))
            {
                response.getCode();
            } catch (Exception e) {
                e.getLocalizedMessage();
            } finally {
                httpPost.abort();
            }

            return null;
        }

        /**
         * Setting cur_pos and max_pos to pos makes the next pass read this one switch. If
         * doInBackground left early, that read finds nothing, and cur_pos + 1 reaching max_pos
         * stops the pass.
         */
        protected void onPostExecute (Void result) {
            cur_pos = pos;
            max_pos = pos;
            bUpdating = true;
            new SwitchTask().execute(cur_pos);
        }
    }

    /**
     * Reads one switch with a GET and returns the body only on status 200, otherwise null.
     * onPostExecute turns the body into a state and starts the next read.
     */
    public class SwitchTask extends AsyncTask<Integer, Void, String> {

        private int pos;

        @Override
        protected String doInBackground(Integer... integers) {

            CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
            pos = integers[0];
            SwitchData sd;
            // получить Xml документ
            synchronized (SwitchesActivity.this) {
                // An out-of-range position yields null, and onPostExecute then only advances the
                // pass.
                if(pos >= switchesList.size()) return null;
                sd = switchesList.get(pos);
            }

            // Same Basic auth as UpdateSwitchTask.
            String user = sd.lvsi.getUser();
            String pass = sd.lvsi.getPw();

            String url = sd.si.getUrl();
            String encoded = "";
            try {
                encoded = Base64.encodeToString((user + ":" + pass).getBytes("windows-1251"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Basic " + encoded);
            if(GoalMobileApp.getInstance().getProxyConfig() != null)
                httpGet.setConfig(GoalMobileApp.getInstance().getProxyConfig());

            String xmlString = null;
            try (CloseableHttpResponse response = httpClient.execute(httpGet))
            {
                if(response.getCode() == HttpStatus.SC_OK)
                {
                    xmlString = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            } finally {
                httpGet.abort();
            }
            return xmlString;
        }

        protected void onPostExecute (String xmlString) {

            // A cleared bUpdating (click or pause) means this result is discarded, and so is a
            // position the rebuilt list no longer has.
            if(bUpdating && pos < switchesList.size()) {
                SwitchData sd = switchesList.get(pos);

                // The raw XML is kept so a later tap can post it back. The damage state is checked
                // first. "NoDamage" leads to reading the switch state, the two circuit faults map
                // to their own states, and any other value leaves it indeterminate.
                if(xmlString != null) {
                    sd.xml = xmlString;
                    InputStream is = new ByteArrayInputStream(xmlString.getBytes());
                    String dmg = bl.parseSwitchDamageState(is);
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(dmg.equals("NoDamage")) {

                        is = new ByteArrayInputStream(xmlString.getBytes());
                        String switchState = bl.parseSwitchState(is);
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (switchState.equals("true"))
                            sd.state = SWITCH_STATE.STATE_CLOSED;
                        else if (switchState.equals("false"))
                            sd.state = SWITCH_STATE.STATE_OPENED;
                        else sd.state = SWITCH_STATE.STATE_INDETERM;
                    } else if(dmg.equals("ShortCircuit"))
                        sd.state = SWITCH_STATE.STATE_SHORTCIRCUIT;
                    else if(dmg.equals("BrokenCircuit"))
                        sd.state = SWITCH_STATE.STATE_BROKENCIRCUIT;
                    else sd.state = SWITCH_STATE.STATE_INDETERM;
                } else {
                    sd.state = SWITCH_STATE.STATE_INDETERM;
                }
                adapter.notifyDataSetChanged();
            }

            // Example: with three switches, max_pos is 3. After position 2, cur_pos becomes 3 and
            // the pass ends; before that, each result starts the read of cur_pos.
            if(bUpdating) {

                cur_pos++;
                if(cur_pos >= max_pos)
                    bUpdating = false;
                else new SwitchTask().execute(cur_pos);
            }
        }
    }

    /**
     * xml stays null until the first successful read, and UpdateSwitchTask posts nothing for such
     * an entry.
     */
    private class SwitchData {
        public BusinessLogic.SwitchInfo si;
        public BusinessLogic.LiveVideoServerInfo lvsi;
        public SWITCH_STATE state;
        public String xml;
    }
}

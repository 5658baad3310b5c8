/*
 * Shows a grid of live camera snapshots for the current guarded object and refreshes them one cell
 * at a time. onCreate pairs each camera from the business logic with a server of the same host and
 * guard, drops cameras whose hashes are stored as hidden, and sizes the grid. onResume starts a
 * chain of LiveCamTask fetches: each finished fetch caches the bitmap under its position, updates
 * that cell's error count and launches the next visible position. The flags bPlaying, bFinish and
 * bStopPlaying let a configuration refresh wait until the chain stops, after which updateCams
 * rebuilds the list. Hidden cameras persist as JSON in the default shared preferences.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tallevik.goalmobile2s.BusinessLogic.LiveVideoCamInfo;
import ru.tallevik.goalmobile2s.BusinessLogic.LiveVideoServerInfo;
import ru.tallevik.goalmobile2s.BusinessLogic.RtspSourceInfo;

public class LiveCamsActivity extends Activity {

	private ImageAdapter adapter;
	private BusinessLogic bl;
	private GridView gridview;
	/**
	 * Pixel height of every camera cell, set in onCreate to three quarters of the screen width
	 * divided by the column count, for example 1080 * 3 / 4 / 3 = 270. LiveCamTask also uses it,
	 * capped at 512, as the target size when decoding frames.
	 */
	private int row_height;
	private ProgressBar mProgressBar;
	private Button hideBtn, showBtn;
	
	/**
	 * Adapter over liveCamsList by position. getItem returns null and getItemId returns 0, so the
	 * click handlers read liveCamsList directly by position instead of going through the adapter.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	return liveCamsList.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // builds the camera cell for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	final  LiveCamData lcd = liveCamsList.get(position);
	    	
	    	RelativeLayout camView;
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	        	camView = new RelativeLayout(mContext);
	        	LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            li.inflate(R.layout.cam, camView, true);
	            
	            // The height is applied only when a cell is first built. Recycled cells keep it,
	            // which holds because row_height is fixed for the life of the activity.
	            RelativeLayout rl = camView.findViewById(R.id.camera_layout);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
	            lp.height = row_height;
	            rl.setLayoutParams(lp);
	        } else {
	        	camView = (RelativeLayout) convertView;
	        }
	        ImageView imgView = camView.findViewById(R.id.camera);
	        TextView txtView = camView.findViewById(R.id.camera_status);
	        
	        // The cache is keyed by list position. The value is null before the first successful
	        // fetch or after eviction, and setImageBitmap(null) below then clears the cell.
	        Bitmap bm = mMemoryCache.get(position);
	        final CheckBox cb = (CheckBox)camView.findViewById(R.id.setInvisible);	        
	        // Follows the flag that a long click toggles, so cells bound while it is on also show
	        // their box.
	        cb.setVisibility( mShowCheckBoxes ? View.VISIBLE : View.GONE );
	        // The listener flips bHide itself on ACTION_DOWN and returns true to consume the
	        // touch, so the box's own click toggling never runs. Marking a camera shows the hide
	        // button. Unmarking scans the whole list and hides the button only when no camera is
	        // still marked.
	        cb.setOnTouchListener((v, event) -> {
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            	lcd.bHide = !lcd.bHide;
            	    cb.setChecked(lcd.bHide);
            	    if (!lcd.bHide) {
            	    	boolean bh = false;
            	    	Iterator<LiveCamData> it=liveCamsList.iterator();
            	    	while (it.hasNext()) {
            	    		if (it.next().bHide) {
            	    			bh = true;
            	    			break;
            	    		}
            	    	}
            	    	if (!bh) hideBtn.setVisibility(View.GONE);
            	    }
            	    else {
            	    	hideBtn.setVisibility(View.VISIBLE);
            	    }
	            }
	            return true;
	        });
	        // Reapplied on every bind because a recycled view still carries the checked state of
	        // the cell it showed before.
	        cb.setChecked(lcd.bHide);
	        
	        // With MAX_ERROR_CNT at 5, six or more failures in a row show status2 and hide the
	        // image. A value of 0 means the last fetch succeeded. Anything else, -1 before the
	        // first fetch or 1 to 5 failures, shows status1.
	        if (lcd.errorCnt > MAX_ERROR_CNT) {
	        	imgView.setVisibility(View.INVISIBLE);
	        	txtView.setText(R.string.live_cam_status2);
	        	txtView.setVisibility(View.VISIBLE);
	        } else if (lcd.errorCnt == 0 ) {
		        imgView.setVisibility(View.VISIBLE);
	        	txtView.setVisibility(View.INVISIBLE);		        	
	        } else {
	        	txtView.setVisibility(View.VISIBLE);
		        imgView.setVisibility(View.INVISIBLE);
	        	txtView.setText(R.string.live_cam_status1);
	        }
	        imgView.setImageBitmap(bm);

	    	TextView tv = (TextView) camView.findViewById(R.id.camera_title);
	    	// Short names keep the text before the first "@", so "Gate@Site" shows "Gate". A
	    	// description without "@" splits into a single element and is shown whole.
	    	if (bl.getShortNames()) {
	    		String descr = lcd.lvci.getDescription();
	    		String[] parts = descr.split("@");
	    		if (parts != null) {
	    			String pre = parts[0];
	    			if (pre != null) tv.setText(pre);
	    			else tv.setText(descr);
	    		} else {
	    			tv.setText(descr);
	    		}
	    	} else {
	    		tv.setText(lcd.lvci.getDescription());
	    	}
	        return camView;
	    }
	}
	
	/**
	 * Snapshots keyed by position in liveCamsList and sized in kilobytes. Positions change meaning
	 * whenever the list is rebuilt, which is why updateCams evicts everything.
	 */
	private LruCache<Integer, Bitmap> mMemoryCache;
	private ArrayList<LiveCamData> liveCamsList;
	private ImageView animImage;
	private AnimationDrawable animDrawable;
    /**
     * Set true while the fetch chain should go on. Cleared by refresh and pause so that the next
     * onPostExecute stops the chain.
     */
    private boolean bPlaying;
    /**
     * Set in onPause so that a fetch finishing after the activity is paused neither touches the
     * grid nor starts another task.
     */
    private boolean bFinish;
    /**
     * True when no fetch chain is running. The timer and updateCams's posted step wait for it
     * before replacing the list.
     */
    private boolean bStopPlaying;
	
    
	/**
	 * A camera paired with the server it was matched to. errorCnt is -1 before any fetch, 0 after
	 * a success, and otherwise counts consecutive failures. bHide is the checkbox mark, which
	 * doHideCams turns into a stored hash.
	 */
	private class LiveCamData {
		public LiveVideoCamInfo lvci;
		public LiveVideoServerInfo lvsi;
		int errorCnt;
		boolean bHide;
	}
	
	private Handler mHandler;
	private Timer mTimer;
	private LiveCamTask mLiveCamTask;
	/**
	 * Moniker hashes of hidden cameras. They are loaded from preferences in onCreate and saved
	 * after every hide or show.
	 */
	private List<String> mHiddenCamsHashes;
	private boolean mShowCheckBoxes;
	private BroadcastReceiver mLocalReceiver;	
    
    private static final int MAX_ERROR_CNT = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		final Window window = getWindow();
		// Lets the activity show over the lock screen, turn the screen on and keep it on while
		// open.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.livecams);
		mShowCheckBoxes = false;
		
        bl = GoalMobileApp.getInstance().getBusinessLogic();
    	mHiddenCamsHashes = new ArrayList<String>();
        loadHiddenCams();
    	
		animImage = findViewById(R.id.Stat1);
		animDrawable = (AnimationDrawable) animImage.getDrawable();
	    
    	gridview = (GridView) findViewById(R.id.live_cams);
    	mProgressBar = (ProgressBar) findViewById(R.id.progress);
    	hideBtn = (Button) findViewById(R.id.btn_hide);
    	showBtn = (Button) findViewById(R.id.btn_showall);
    	
    	// A configuration download may already be running from elsewhere. The receiver registered
    	// in onResume hides the bar when it finishes.
    	if (LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
    		mProgressBar.setVisibility(View.VISIBLE);
    	}
    	
        mHandler = new Handler();
        mTimer = new Timer();
        
        String guard = bl.getCurrentGuardedObject();

        // Use 1/3 of the maximum heap (in kilobytes) for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 3;
   
        // The LRU cache evicts the least recently used snapshots once the total size in kilobytes
        // exceeds cacheSize. With a 256 MB heap that is 262144 / 3 = 87381 KB.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number
                // of items.
            	return bitmap.getByteCount() / 1024;
            }
            
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            	super.entryRemoved(evicted, key, oldValue, newValue);
            	// Runs for evictions, explicit removes, evictAll and values replaced by put, so
            	// each of these is followed by a collection request.
            	System.gc();
            }
        };

        liveCamsList = new ArrayList<LiveCamData>();
        
        final ArrayList<LiveVideoCamInfo> liveVideoCams = bl.getLiveVideoCams();
        final ArrayList<LiveVideoServerInfo> liveVideoServers = bl.getLiveVideoServers();
        
        // A camera is kept only if a server's toString equals the camera's host and both guards
        // equal the current guarded object; the first such server wins. Cameras without a server
        // are dropped. Matched cameras that are hidden are left out but make the show-all button
        // visible.
        for (int i=0; i<liveVideoCams.size(); i++ ) {
        	LiveCamData lcd = new LiveCamData();
        	lcd.errorCnt = -1;

        	lcd.lvci = liveVideoCams.get(i);
        	lcd.bHide = false;

        	boolean hasServer = false;
        	for (int j=0; j<liveVideoServers.size(); j++) {
        		LiveVideoServerInfo lvsi = liveVideoServers.get(j);
        		Log.i("aaTest", lvsi.getGuard());
        		if (lvsi.toString().equals(lcd.lvci.getHost()) &&
        			lvsi.getGuard().equals(guard) &&
        			lcd.lvci.getGuard().equals(guard)) {
        			lcd.lvsi = lvsi;
        			hasServer = true;
        			break;
        		}
        	}
        	if (hasServer) {
        		if (!mHiddenCamsHashes.contains(lcd.lvci.getMonikerHash())) {
        			liveCamsList.add(lcd);
        		} else {
        			showBtn.setVisibility(View.VISIBLE);
        		}
        	}
        }
        
        // The column count comes from separate settings for landscape and portrait. It must be at
        // least 1, because row_height divides by it.
        int numCol = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	numCol = bl.getLiveCamColH();
        } else {
        	numCol = bl.getLiveCamColV();
        }
        
    	DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    	
    	int camera_width = displaymetrics.widthPixels;
    	camera_width = camera_width * 3 / 4;

		row_height = camera_width / numCol;

        adapter = new ImageAdapter(this);
        gridview.setAdapter(adapter);

	    // cur_pos survives pause and resume, so onResume continues the chain from the cell it had
	    // reached.
	    cur_pos = 0;
	    
        gridview.setNumColumns( numCol );
	    
        // An RTSP source whose name equals the camera description, whose URL is not empty and
        // whose guard matches the camera opens the events viewer with that description. Any other
        // camera opens LiveVideoCamActivity with the camera URL plus "&big" and the server's
        // credentials.
        gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LiveCamData lcd = liveCamsList.get(position);
                
                String descr = lcd.lvci.getDescription();
                
            	boolean bRtspCam = false;
            	
            	ArrayList<RtspSourceInfo> rtspSources = bl.getRtspSources();
            	for (RtspSourceInfo info : rtspSources) {
                	if (info.getName().equals(descr)) {
                		if( !info.getUrl().isEmpty() ) {
        			   		if (info.getGuard().equals( lcd.lvci.getGuard() )) {
        			   			bRtspCam = true;
        			   			break;    			   			
        			   		}
        			   	}
                	}
            	}
                
                if (bRtspCam) {
                	Intent i = new Intent(LiveCamsActivity.this, ru.tallevik.eventsviewer.MainActivity.class);
					i.putExtra("descr", descr);
					startActivity(i);            		
                } else {
	                Intent i = new Intent(LiveCamsActivity.this, LiveVideoCamActivity.class);
	                i.putExtra("cam", lcd.lvci.getUrl()+"&big");
	                i.putExtra("user", lcd.lvsi.getUser());
	                i.putExtra("pw", lcd.lvsi.getPw());
	                i.putExtra("descr", lcd.lvci.getDescription());
	                
	                startActivity(i);
                }
            }
        });
        
        // Only views currently attached to the grid are updated here. Cells scrolled in later pick
        // up the flag in getView.
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	mShowCheckBoxes = !mShowCheckBoxes;
	    		for (int i = 0; i < gridview.getChildCount(); i++) {
	    			CheckBox cb = gridview.getChildAt(i).findViewById(R.id.setInvisible);
	    			cb.setVisibility(mShowCheckBoxes? View.VISIBLE : View.GONE);
	    		}
	    		
				return true;
	        }
	    });   
    }
	
	
    @Override
    protected void onResume() {
        super.onResume();
        
	    bStopPlaying = true;
        // With no cameras, or while a download runs, no chain is started and bStopPlaying stays
        // true, so the download's end can trigger updateCams right away.
        if (liveCamsList.size() > 0 && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
	        (mLiveCamTask = new LiveCamTask()).execute(cur_pos);
	        bStopPlaying = false;
        } 

		// Posting defers the start to a later pass of the UI message queue instead of running it
		// inside onResume.
		animImage.post(new Runnable() {
	        @Override
	        public void run() {
	        	animDrawable.start();
	        }
	    });
		// Set even when no chain was started above. In that case updateCams starts the chain once
		// the download ends.
		bPlaying = true;
		bFinish = false;
		
	    // The timer polls every second only while a download runs. Once the chain has stopped and
	    // the download is over, it calls updateCams, which cancels the timer.
	    if (LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
		    mTimer.cancel();
		    mTimer = new Timer();
	        mTimer.schedule(new TimerTask() {
	            @Override
	            public void run() { // каждые 1000 мс проверяем.
	            	if (bStopPlaying && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) updateCams();
	            }
	        }, 1000, 1000);
	    }
	    
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// This receiver only hides the progress bar. Rebuilding the camera list is left to the
		// polling timer.
		IntentFilter intentFilter = new IntentFilter("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION");
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	if (intent.getAction().equals("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION")) {
        			mProgressBar.setVisibility(View.GONE);
        		}
            }
        };
        lbm.registerReceiver(mLocalReceiver, intentFilter);	
	}

    
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Paired with the registration in onResume, so each resume registers a fresh receiver.
		lbm.unregisterReceiver(mLocalReceiver);
		// With bFinish set, a pending onPostExecute returns at once. onResume resets both flags
		// before starting a new chain.
		bPlaying = false;
		bFinish = true;
		// the frame in flight is dropped, so it does not go on next to the chain onResume starts
		if (mLiveCamTask != null) mLiveCamTask.cancel(false);
		// Stops any polling. onResume creates a new timer only if a download is still running.
		mTimer.cancel();
		
	}
	
	
	public void doCloseLiveCams(View v) {
		finish();
	}
	
	/**
	 * When a download already runs, the user only gets a toast. Otherwise bPlaying is cleared so
	 * the chain ends after its current fetch and sets bStopPlaying. The download then starts, and
	 * a one-second timer calls updateCams once both conditions hold.
	 */
	public void doRefreshLiveCams(View v) {
		
		if (LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
            Toast toast = Toast.makeText(v.getContext(), R.string.cam_config,  Toast.LENGTH_SHORT);
            
            toast.setGravity(Gravity.TOP, 0, 100);
            
            // отобразим его
            toast.show();
		} else {
			bPlaying = false;
			LiveVideoCamsDownloadTask mLiveVideoTask = new LiveVideoCamsDownloadTask();
        	mLiveVideoTask.execute(new Handler[0]);
        
        	Toast toast = Toast.makeText(v.getContext(), R.string.cam_config_download,  Toast.LENGTH_SHORT);
        	toast.setGravity(Gravity.TOP, 0, 100);
        	// отобразим его
        	toast.show();
		
        	
        	mProgressBar.setVisibility(View.VISIBLE);
        	
		    mTimer.cancel();
		    mTimer = new Timer();
		    mTimer.schedule(new TimerTask() {
		        @Override
		        public void run() { // каждые 1000 мс проверяем.
		        	if (bStopPlaying && !LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) updateCams();
		        }
		    }, 1000, 1000);
        
        }
	}
	
	
	/**
	 * Each camera marked with bHide has its hash added to the hidden list, which is saved, and
	 * then the refresh rebuilds the grid without them. The rebuilt list holds new LiveCamData
	 * objects, so every mark starts cleared again.
	 */
	public void doHideCams(View v) {
		Iterator<LiveCamData> it=liveCamsList.iterator();

    	while (it.hasNext()) {
    		LiveCamData lcd = it.next();
    		if (lcd.bHide) mHiddenCamsHashes.add( new String(lcd.lvci.getMonikerHash()) );
    	}
    	hideBtn.setVisibility(View.GONE);
    	showBtn.setVisibility(View.VISIBLE);
    	saveHiddenCams();
    	doRefreshLiveCams(v);
	}
	
	
	/**
	 * Unhides only cameras that currently pair with a server under the current guarded object.
	 * Hashes of cameras belonging to other guarded objects stay in the list. The list is saved and
	 * the grid refreshed.
	 */
	public void doShowCams(View v) {
    	String guard = bl.getCurrentGuardedObject();
        final ArrayList<LiveVideoCamInfo> liveVideoCams = bl.getLiveVideoCams();
        final ArrayList<LiveVideoServerInfo> liveVideoServers = bl.getLiveVideoServers();
        
        for (int i=0; i<liveVideoCams.size(); i++ ) {
        	LiveVideoCamInfo lvci = liveVideoCams.get(i);

        	boolean hasServer = false;
        	for (int j=0; j<liveVideoServers.size(); j++) {
        		LiveVideoServerInfo lvsi = liveVideoServers.get(j);
        		if (lvsi.toString().equals(lvci.getHost()) &&
        			lvsi.getGuard().equals(guard) &&
        			lvci.getGuard().equals(guard)) {
        			hasServer = true;
        			break;
        		}
        	}
        	if (hasServer) {
        		if (mHiddenCamsHashes.contains(lvci.getMonikerHash())) {
        			mHiddenCamsHashes.remove(lvci.getMonikerHash());
        		}
        	}
        }
    	hideBtn.setVisibility(View.GONE);
    	showBtn.setVisibility(View.GONE);
    	saveHiddenCams();
    	doRefreshLiveCams(v);
	}	

    /**
     * Position of the next cell to fetch. Only the UI thread changes it: onCreate, onPostExecute
     * and the runnable posted by updateCams.
     */
    private int cur_pos;
    
    /**
     * Fetches one camera's snapshot in the background. onPostExecute, on the UI thread, stores the
     * result and starts the task for the next position, which forms the refresh chain.
     */
    public class LiveCamTask extends AsyncTask<Integer, Void, Bitmap> {

        private int pos;

        protected Bitmap doInBackground(Integer... arg0) {
        	CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
        	
            // Kept in a field so that onPostExecute knows which cell the result belongs to.
            pos = arg0[0];
            
            // The list can shrink between scheduling and running. Returning null here is not
            // counted as an error, because onPostExecute checks pos against the size again.
            if (pos >= liveCamsList.size()) return null;
            
            LiveCamData lcd = liveCamsList.get(pos);
            
            String user = lcd.lvsi.getUser();
            String pw = lcd.lvsi.getPw();
            
            String url = lcd.lvci.getUrl();
            
            String login;
            try {
                // Basic authentication is built from "user:pw" encoded as windows-1251 and then
                // Base64 without line breaks. If that charset is unavailable, the header carries
                // an empty credential.
                login = Base64.encodeToString((user+":"+pw).getBytes("windows-1251"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                login = "";
            }
            final HttpGet request = new HttpGet(url);
          
            if ( GoalMobileApp.getInstance().getProxyConfig() != null) {
            	request.setConfig(GoalMobileApp.getInstance().getProxyConfig());
            }
           
            request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + login);
            // The response is closed by try-with-resources, and the finally block aborts the
            // request in every case.
            try ( CloseableHttpResponse response = httpClient.execute(request) ) {
            	// Only a 200 response is decoded. Any other status or any exception makes the task
            	// return null, which counts as a failure.
            	if (response.getCode() == HttpStatus.SC_OK) {
                    final byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                    
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
        			// This first pass reads only the dimensions. Both stay -1 when the bytes are
        			// not a decodable image, and then null is returned.
        			bfo.inJustDecodeBounds = true;
        			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);
        			if (bfo.outWidth != -1 && bfo.outHeight != -1) {
        				int targetSize;
        				if ( bfo.outHeight > bfo.outWidth ) targetSize = bfo.outHeight;
        				else targetSize = bfo.outWidth;
        					
		    			double sampleSize = 1;
		    			// The target side is row_height capped at 512. For a 1920x1080 frame and a
		    			// row height of 270, the ratio is 1920 / 270 ≈ 7.1. Frames already within
		    			// the target keep a ratio of 1.
		    			if (targetSize>(row_height<=512?row_height:512)) sampleSize = ((double) targetSize/(row_height<=512?row_height:512));

        				bfo = new BitmapFactory.Options();
        				// JpegViewActivity.getPowerOfTwoForSampleRatio turns the ratio into the
        				// power of two used as inSampleSize. Fresh options are needed so that the
        				// real decode is not bounds-only.
        				bfo.inSampleSize = JpegViewActivity.getPowerOfTwoForSampleRatio(sampleSize);
        				Bitmap bi = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);
        				return bi;	            			
        			}       		
                }
            } catch (Exception e) {
            	 // The message is discarded and null is returned below, so any failure is handled
            	 // like a bad status.
            	 final String error = e.getLocalizedMessage();
            } finally {
            	request.abort();
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
        	// Read before the other checks, because the wrap below restarts from the first visible
        	// position.
        	int cs = gridview.getFirstVisiblePosition();
        	int ce = gridview.getLastVisiblePosition();
        	
        	// After onPause the result is dropped and no further task starts. onResume starts a
        	// new chain.
        	if (bFinish) return;
        	// The size check skips results for positions that no longer exist after the list
        	// shrank.
        	if (bPlaying && pos<liveCamsList.size()) {
        		if (result != null) {
        			// The success replaces the cached snapshot for that position and resets the
        			// failure count.
        			mMemoryCache.put(pos, result);
        			if (liveCamsList.get(pos).errorCnt != 0) liveCamsList.get(pos).errorCnt = 0;
        		}
        		else {
        			// a first fetch that fails counts from 0, not from the -1 of "not fetched yet"
        			liveCamsList.get(pos).errorCnt = Math.max(liveCamsList.get(pos).errorCnt, 0) + 1;
        			// For example, counts go -1, 1, 2 and so on up to 6. At 6 the count exceeds
        			// MAX_ERROR_CNT, so the stale snapshot is dropped and getView shows status2.
        			if (liveCamsList.get(pos).errorCnt > MAX_ERROR_CNT) 
        				mMemoryCache.remove(pos);
        		}
        		// Rebinds every visible cell, which applies both the new bitmap and the new
        		// status.
        		adapter.notifyDataSetChanged();
        	}

        	if (bPlaying) {
        		// With cells 4 to 9 visible, the step after position 9 yields 10, which wraps to
        		// 4. Only positions past the last visible cell wrap.
        		cur_pos++;
        		if (cur_pos > ce) cur_pos = cs;
        		(mLiveCamTask = new LiveCamTask()).execute(cur_pos);
        	} else {
        		// The chain ends here, which lets the timer's check and updateCams's posted step
        		// go ahead.
        		bStopPlaying = true;
        	}
        }
    }
    
    private void updateCams() {
    	// Cancelling first makes the rebuild run once per timer. This method is called on the
    	// timer thread, so the new list is built aside and put in place on the UI thread.
    	mTimer.cancel();
        final ArrayList<LiveCamData> camsList = new ArrayList<LiveCamData>();
        
        final String guard = bl.getCurrentGuardedObject();
        
        ArrayList<LiveVideoCamInfo> liveVideoCams = bl.getLiveVideoCams();
        // The business logic's locks are held while its shared camera and server lists are read
        // and paired. Matching mirrors onCreate, but hidden cameras are skipped before the server
        // search.
        synchronized (bl.getLiveVideoCamsLock()) {		        	
            final ArrayList<LiveVideoServerInfo> liveVideoServers = bl.getLiveVideoServers();
            
            for (int i=0; i < liveVideoCams.size(); i++ ) {
	        	LiveCamData lcd = new LiveCamData();
	        	lcd.errorCnt = -1;
	        	lcd.lvci = liveVideoCams.get(i);
	        		
	        	boolean hasServer = false;
	        		
	        	if (!mHiddenCamsHashes.contains(lcd.lvci.getMonikerHash())) {
	        		synchronized (bl.getLiveVideoServersLock()) {
	        			for (int j=0; j<liveVideoServers.size(); j++) {
			        		LiveVideoServerInfo lvsi = liveVideoServers.get(j);
			        		if (lvsi.toString().equals(lcd.lvci.getHost()) &&
			        				lvsi.getGuard().equals(guard) &&
				        			lcd.lvci.getGuard().equals(guard)) {
			        			lcd.lvsi = lvsi;
			        			hasServer = true;
			        			break;
			        		}
			        	}
	        		}
	        	}
	        	if (hasServer) {
	        		camsList.add(lcd);
	        	}        		
	        }        	
        }
        
        mHandler.post(new Runnable() {      
        	@Override
        	public void run() {  
        		// Checked again on the UI thread. If a chain is running by now, the old list and
        		// cache stay as they are.
        		if (bStopPlaying) {
        			liveCamsList.clear();
        			liveCamsList.addAll(camsList);
			    	// Cached bitmaps are keyed by positions in the old list, so they are all
			    	// dropped and each cell refills as the chain passes it.
			    	mMemoryCache.evictAll();
		        	adapter.notifyDataSetChanged();
		        	bPlaying = true;
		            bStopPlaying = false;
		            // Restarts from the first cell, with bPlaying set so that the new chain keeps
		            // going.
		            cur_pos = 0;
		            (mLiveCamTask = new LiveCamTask()).execute(cur_pos);
        		}
        	}
        });
    }
    
    /**
     * Each hash is stored as an object {"h": hash} in a JSON array under "hidden_cams". A
     * JSONException returns before anything is written. apply writes the preferences
     * asynchronously.
     */
    private void saveHiddenCams() {
    	JSONArray jsonCamsHashaesListToStore = new JSONArray();
    	Iterator<String> it=mHiddenCamsHashes.iterator();
    	while (it.hasNext()) {
    		JSONObject mapDataJSONObj = new JSONObject();
    		try {
				mapDataJSONObj.put("h", it.next());
				jsonCamsHashaesListToStore.put(mapDataJSONObj);
			} catch (JSONException e) {
				return;
			}
    	}
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("hidden_cams", jsonCamsHashaesListToStore.toString());
	    editor.apply();
    }
    
    /**
     * When nothing is stored, the empty default does not parse as a JSON array, the exception is
     * swallowed and the list stays empty. A failure partway through keeps the entries read before
     * it.
     */
    private void loadHiddenCams() {
    	mHiddenCamsHashes.clear();

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String storage = prefs.getString("hidden_cams", "");

		try {
    		JSONArray jsonCamHashes = new JSONArray(storage);
    		for (int i=0; i<jsonCamHashes.length(); i++) {
    			JSONObject camHashJSONObj = jsonCamHashes.getJSONObject(i);
    			String hash = camHashJSONObj.getString("h");
    			mHiddenCamsHashes.add(hash);
    		}
		} catch (JSONException e1) {
		}		
    }
}

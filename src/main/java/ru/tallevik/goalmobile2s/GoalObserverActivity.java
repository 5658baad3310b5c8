/*
 * Shows recorded .avi clips from the app's external files folder: the newest plays in a large
 * frame, and up to three clips after it play in a strip of icon frames that the user can scroll.
 * onResume builds the newest-first file list, fills the frames, registers two broadcast receivers
 * and binds MQTTService; onPause undoes each of these steps and drops any pending refresh. Each
 * message broadcast bumps a counter shared with a Timer thread, which waits until the counter
 * stops changing and then posts a list rebuild to the UI thread. filePos is the index in
 * eventFiles of the clip in the first icon frame, and cams[1..3] must stay in step with the icon
 * grid's children. Touching a frame opens its clip in LargeViewActivity.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoalObserverActivity extends Activity {
		
	private Drawable play_draw,pause_draw;
	/**
	 * Number of icon frames; cams holds NICONCAMS+1 views, where slot 0 is the large fresh frame
	 * and slots 1..NICONCAMS are the icon strip.
	 */
	private final int NICONCAMS = 3; 
	
    private Timer newEventsTimer;
    /**
     * MQTTMessageReceiver increments this on the UI thread, and EventTimerTask reads and zeroes it
     * on the Timer thread; volatile lets each thread see the other's writes.
     */
    private volatile int newEventsCounter;
    private MQTTService mqtt_service;
    private boolean bBound; // bindService was called and not yet undone, whether connected or not
    
    private boolean bPlaying; // indicate play status for main video view
    
	/**
	 * Serves both as the delay before EventTimerTask first runs and as its sleep between checks,
	 * so a refresh comes about one quiet interval after the last message.
	 */
	private final static int NEWEVENT_TIMEOUT = 1000; // msec
	    
    // MENU CONSTS AND VARS ##########################################
    private static final int OPTIONS_MENU_PREFS         = 0; 
    private static final int OPTIONS_MENU_START_SERVICE = 1;
    private static final int OPTIONS_MENU_STOP_SERVICE  = 2;    
    private static final int OPTIONS_MENU_RECONNECT     = 3;
    private static final int OPTIONS_MENU_INFO          = 4;
    
    public class MQTTMessageReceiver extends BroadcastReceiver {  
    	  
        @Override public void onReceive(Context context, Intent intent) {  
            Bundle notificationData = intent.getExtras();  
            // Every broadcast bumps the counter, but only the first one creates a timer, so a
            // burst of messages leads to a single refresh; updateFilesTask or onPause clears the
            // timer field again.
            newEventsCounter++;
            if (newEventsTimer == null) {
            	// Создаем таймер для определения момента окончания 
            	newEventsTimer = new Timer();
            	newEventsTimer.schedule(new EventTimerTask(),NEWEVENT_TIMEOUT);
            }
        }  
  }  
    
    // STATUS UPDATE RECEIVER
    public class StatusUpdateReceiver extends BroadcastReceiver {
    	
        @Override public void onReceive(Context context, Intent intent) {  
            Bundle notificationData = intent.getExtras();  
            // The status text comes from the STATUS_MSG extra and goes into the Status view of the
            // layout that onCreate set.
            final String status_msg = notificationData.getString("ru.tallevik.goalmobile2s.STATUS_MSG");
            // Display this message
        	TextView textView = (TextView)findViewById(R.id.Status);
	    	textView.setText(status_msg);
        }
    };
    
    private  StatusUpdateReceiver statusUpdateIntentReceiver;
    private  MQTTMessageReceiver messageIntentReceiver;  
    
    
    private VideoView[] cams;
    
    private CameraGridLayout cameraGridIcon,cameraGridFresh; // Камеры по иконкам и "свежая"
    
    /**
     * Index into eventFiles of the clip in icon frame 1; index 0 belongs to the fresh frame, so
     * filePos stays at least 1 and the icons show clips filePos..filePos+NICONCAMS-1.
     */
    private int filePos;
        
    public static final String APP_FOLDER = "/Android/data/ru.tallevik.goalmobile2s/";
    public static final String APP_FOLDER_FILES = "/Android/data/ru.tallevik.goalmobile2s/files/";
    
    private List<File> eventFiles;
    /**
     * Created with the activity on the UI thread, so runnables posted from the Timer thread run
     * where views can be changed.
     */
    private Handler mHandler = new Handler();
    
    private int availableRuns;

    
    /**
     * Posted through mHandler once a burst of messages ends; rebuilds the list and puts the icon
     * strip back right after the newest clip.
     */
    private Runnable updateFilesTask = new Runnable() {
    	   public void run() {
    	       eventFiles = MakeFileList();
    	       SetupFreshCam();
    	       // Set before SetupIconCams, which reads it, so the strip returns to its first
    	       // position wherever the user had scrolled.
    	       filePos = 1;
    	       SetupIconCams();
    	       // Nulling the timer lets the next message schedule a new wait. onPause may have
    	       // nulled it already, after this task was posted.
    	       if (newEventsTimer != null) newEventsTimer.cancel();
               newEventsTimer=null;
    	   }
    	};
    	
    // Waits until no new events arrive during NEWEVENT_TIMEOUT, then refreshes the file list
    private class EventTimerTask extends TimerTask {
    	/**
    	 * Last counter value seen; starting at 1 lets a single message trigger the refresh on the
    	 * first check.
    	 */
    	private int prevcnt = 1;
    	
		@Override
		public void run() {
			 
    		// With one message, counter 1 equals prevcnt 1, so the counter is zeroed, the update
    		// is posted and the loop ends. With three messages, prevcnt becomes 3 and the thread
    		// sleeps; if nothing new arrives, the next check matches and posts. Any message during
    		// the sleep changes the count and adds another interval.
    		while (newEventsCounter>0) {
    			if (prevcnt == newEventsCounter ) {
    				newEventsCounter=0;
    				mHandler.post(updateFilesTask);
    			}
    			else {
    				prevcnt = newEventsCounter;
    				try {
						Thread.sleep(NEWEVENT_TIMEOUT);
					} catch (InterruptedException e) {
						// Zeroing the counter ends the loop without posting an update.
						newEventsCounter = 0;
					}
    			}
    		}
    		prevcnt = 1;
		}    		
    }
 
    
    // on listener for VideoView
    private VideoView.OnTouchEventListener onTouchListener = new VideoView.OnTouchEventListener(){
        
        @Override public void onTouch(VideoView v) {
        	// Определяем номер видеорамки, которая вызвала обработчик
        	int i = 0;
        	// Finds the touched frame by identity; if none matches, i ends at NICONCAMS+1 and the
        	// touch is ignored.
        	for(i=0;i<NICONCAMS+1;i++) 
        		if (cams[i] == v) break;
        	if (i<NICONCAMS+1) {
        		if (cams[0] != null) cams[0].stopPlayback();
        		if (eventFiles == null || eventFiles.size()<=0) return;
        		Intent intent = new Intent(GoalObserverActivity.this, LargeViewActivity.class);
        		// Icon frame i shows eventFiles[filePos+i-1]; for example, filePos 3 and frame 2
        		// give index 4, while frame 0 keeps index 0, the newest clip.
        		if (i>0) i=i+(filePos-1);
        		// empty icon frame without a file
        		if (i >= eventFiles.size()) return;
        			
        	    intent.putExtra("cam",eventFiles.get(i).getAbsolutePath()); 
        	    startActivity(intent);
        	}
        }
        

		@Override
		public void onLongPress(VideoView v) {
		}
		
		@Override
		public void onFling(VideoView v) {
		}
    	};
        
   

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Landscape uses layout main and any other orientation uses main2; the icon grid
		// dimensions below are swapped to match.
		int orientation = this.getResources().getConfiguration().orientation;

		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.main);
		}
		else
		{
			setContentView(R.layout.main2);
		}
        
        String sout = getExternalFilesDir(null).getAbsolutePath();
        File file = new File(sout);
        // Creates the external files folder so that MakeFileList has a folder to list.
        file.mkdirs();
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing counter starts at 10000. Each creation lowers and commits it while it is
        // positive, so the first launch stores 9999; at 0 it stays at 0, MakeFileList returns an
        // empty list and no clips are shown.
        availableRuns = settings.getInt("availableRuns", 10000);
        
        // декремент счетчика запусков (если счетчик > 0)
        if (availableRuns > 0) {
	        availableRuns = availableRuns - 1;
	        SharedPreferences.Editor ed = settings.edit();
	        ed.putInt("availableRuns", availableRuns);
	        ed.commit();
        }
        cameraGridFresh = (CameraGridLayout) findViewById(R.id.CameraGridFresh);
        cameraGridIcon = (CameraGridLayout) findViewById(R.id.CameraGridIcon); 
        
        cameraGridFresh.setGridDimentions(1, 1);
        if(orientation==Configuration.ORIENTATION_LANDSCAPE)
        	cameraGridIcon.setGridDimentions(NICONCAMS, 1);
        else
        	cameraGridIcon.setGridDimentions(1, NICONCAMS);
                
        // All four frames share onTouchListener, which tells them apart by comparing each one with
        // the entries of cams.
        cams = new VideoView[NICONCAMS+1];
        cams[0] = (VideoView)findViewById(R.id.CameraFresh);
        cams[1] = (VideoView)findViewById(R.id.Camera1);
        cams[2] = (VideoView)findViewById(R.id.Camera2);
        cams[3] = (VideoView)findViewById(R.id.Camera3);      
        
        for(int i=0;i<NICONCAMS+1;i++) {
        	cams[i].setTouchListener(onTouchListener);
        }
        
        newEventsCounter = 0;
        newEventsTimer = null;
 
        filePos = 1;
               
        // load icons
        Resources res = this.getResources();
        play_draw = res.getDrawable(R.drawable.play);
        pause_draw = res.getDrawable(R.drawable.pause);
        
    }
    
    
    /** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy() {
            super.onDestroy();
    }
    

    /** Called when the activity comes to the foreground. */
    @Override
    protected void onResume() {
        super.onResume();
        
        // The list and frames are rebuilt before the receivers are registered, which picks up
        // clips recorded while the activity was paused.
        eventFiles = MakeFileList();
        SetupFreshCam();
        SetupIconCams();
        

        statusUpdateIntentReceiver = new StatusUpdateReceiver();  
        IntentFilter intentFilter = new IntentFilter("ru.tallevik.goalmobile2s.STATUS");  
        registerReceiver(statusUpdateIntentReceiver, intentFilter);  
        
        messageIntentReceiver = new MQTTMessageReceiver(); 
        IntentFilter mesIntentFilter = new IntentFilter("ru.tallevik.goalmobile2s.MSGRECVD");  
        registerReceiver(messageIntentReceiver, mesIntentFilter);  
        
        bindService(new Intent(GoalObserverActivity.this, MQTTService.class), serviceConnection, Context.BIND_AUTO_CREATE); 
        bBound = true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();   
        unregisterReceiver(statusUpdateIntentReceiver);  
        unregisterReceiver(messageIntentReceiver);  
        statusUpdateIntentReceiver = null;
        messageIntentReceiver = null;
        
        // The binding of onResume is dropped whether or not the connection has been established.
        if (bBound) {
            unbindService(serviceConnection); 
            bBound = false;
            mqtt_service = null;	
        }
        
        // Cancelling the timer and zeroing the counter discards a pending burst; onResume rebuilds
        // the list in any case.
        if (newEventsTimer != null) {
        	newEventsTimer.cancel();
        	newEventsCounter = 0;
        	newEventsTimer = null;
        }
        
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The cast expects the LocalBinder of an MQTTService running in this process;
        	// rebroadcastStatus is then called on every connection.
        	MQTTService.LocalBinder binder = (MQTTService.LocalBinder)service;
        	GoalObserverActivity.this.mqtt_service = (MQTTService) binder.getService();
        	GoalObserverActivity.this.mqtt_service.rebroadcastStatus();
         }
 
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        	GoalObserverActivity.this.mqtt_service = null;
        }
    };
    
    
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	menu.add(0, OPTIONS_MENU_PREFS, 0, R.string.prefs);
    	menu.add(0, OPTIONS_MENU_START_SERVICE, 0, R.string.start_service);
    	menu.add(0, OPTIONS_MENU_STOP_SERVICE, 0, R.string.stop_service);
    	menu.add(0, OPTIONS_MENU_RECONNECT, 0, R.string.reconnect);
    	menu.add(0, OPTIONS_MENU_INFO, 0, R.string.info);
       
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
             
         switch (item.getItemId()) {
         	case OPTIONS_MENU_PREFS: {
         		Intent mmIntent = new Intent(GoalObserverActivity.this, Preferences.class);
         		startActivity(mmIntent);
             	
         		break;
         	}
         	case OPTIONS_MENU_INFO: {
         		AlertDialog.Builder builder = new AlertDialog.Builder(this);
         		
         		builder.setTitle(R.string.info);
         		builder.setMessage("GoalObserver v2.3");
         		builder.setIcon(android.R.drawable.ic_dialog_info);
         		builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {	
	                	dialog.dismiss();
	                }
	            });
         		builder.show();
         		break;
         	}
         	case OPTIONS_MENU_START_SERVICE: {
         		final Intent intent = new Intent(this, MQTTService.class);
         		// startService keeps the service running after this activity unbinds, and the bind
         		// gives access for reconnectToBroker.
         		startService(intent);  
         		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);    		
         		bBound = true;
         		break;
         	}
         	case OPTIONS_MENU_STOP_SERVICE: {
         		final Intent intent = new Intent(this, MQTTService.class);
         		// Unbinding comes before stopService, because a service that still has a bound
         		// client is not destroyed by stopService alone.
         		if (bBound) {
         			unbindService(serviceConnection);	
         			bBound = false;
             		mqtt_service = null;	
         		}
         		
         		stopService(intent);         		
         		break;
         	}
         	case OPTIONS_MENU_RECONNECT: {
         		// Does nothing until onServiceConnected has set mqtt_service.
         		if (mqtt_service != null) mqtt_service.reconnectToBroker();
         		break;
         	}
         	
         }
         // Returns false for every item, including the ones handled above.
         return false;
    } 
    
    public List<File> MakeFileList() {
    	List<File> result = new ArrayList<File>();
    	
    	if (availableRuns==0) return result;
    	
    	String folderName = getExternalFilesDir(null).getAbsolutePath();
    	File directory = new File(folderName);
    	
    	// get all the files from a directory
    	File[] fList = directory.listFiles(
    		new FileFilter() {
    			@Override
    			public boolean accept(File file) {
    				// Matching is case-sensitive; getFileDate later strips these four characters.
    				return file.getName().endsWith(".avi");
    			}
    		});
    	
    	// null if the folder can't be read
    	if (fList == null) return result;
    	
    	// sort by date from file name, newest first
    	for (int i = 0; i < fList.length; i++) {
    		// Files whose names don't parse as dates are left out of the list.
    		Date filed = getFileDate(fList[i].getName());
    		if (filed == null) continue;
    		int pos=0;
    		int rsSiz = result.size();
    		// Insertion sort, newest first: each file goes before the first entry it is later
    		// than. Trace for clips at 10:00, 12:00 and 11:00: [10]; then 12 goes to position 0,
    		// giving [12,10]; then 11 passes 12 (pos 1) and lands before 10, giving [12,11,10].
    		// The loop breaks right after add, so the list is never iterated after it changes.
    		for (File entry : result) {
    			Date dentry = getFileDate(entry.getName());
    			if (dentry == null) continue;
    			if (filed.after(dentry)) {
    				result.add(pos, fList[i]);
    				break;
    			}
    			pos++;
    		}
    		// pos reaches the old size only when no entry is older, so the file is appended; a
    		// date equal to an existing one therefore goes after it.
    		if (pos==rsSiz) result.add(pos,fList[i]);  	
    	}
    	return result;
    }
    
 
    
    public void SetupFreshCam() {
        
    	
    	// The play flag and pause icon are reset before the empty-list return, so the button shows
    	// pause even when no clip is loaded.
    	bPlaying = true;
    	ImageButton button = (ImageButton)this.findViewById(R.id.btn_pause);
    	button.setImageDrawable(pause_draw);
    	
    	// eventFiles must already be set; both callers assign it from MakeFileList first.
    	if (eventFiles.size() <=0) return;
    	
    	File fileEntry = eventFiles.get(0);

    	if (cams[0].isPlaying()) cams[0].stopPlayback();
    	cams[0].setVideoURI(Uri.parse(fileEntry.getAbsolutePath()));
        cams[0].start();
    }
    
    
    public void SetupIconCams() {
    	
    	int r = eventFiles.size();
    	// r is the exclusive end index. With 5 clips and filePos 1, r is 4 and clips 1..3 fill
    	// frames 1..3; with 2 clips, r is 2 and only frame 1 gets a clip.
    	if (r>filePos+NICONCAMS) r=filePos+NICONCAMS;
    	
    	 for(int i=1;i<NICONCAMS+1;i++) {
    		 if (cams[i].isPlaying()) cams[i].stopPlayback();
    	 }
    	
    	int cntr = 1;
    	for(int i=filePos;i < r;i++) {  		
	    	File fileEntry = eventFiles.get(i);
	    	if (cntr < NICONCAMS+1) {
	    		cams[cntr].setVideoURI(Uri.parse(fileEntry.getAbsolutePath()));
	    		cams[cntr].start();
	    	}
	    	else break;
	    	cntr++;
	    }		
    	// replace frames without files by empty views
    	for( ; cntr<NICONCAMS+1;cntr++) {
    		cams[cntr] = null;
    		cams[cntr] = new VideoView(this);
    		VideoView vv = (VideoView) cameraGridIcon.getChildAt(cntr-1);
    		vv.stopPlayback();
    		cameraGridIcon.removeViewAt(cntr-1);
    		cameraGridIcon.addView(cams[cntr],cntr-1);
    		cams[cntr].setTouchListener(onTouchListener);
    	}
    }
    
    public void doRightShift(View v) {
    	// Move filePos to right
    	if (filePos>1) { 	
    		filePos--;
    		shiftViewsToRight();

    	}
    }  
    
    public void doLeftShift(View v) {
    	// Move filePos to left
    	
        int SZ = eventFiles.size();
        // Moves toward older clips while the last icon can still advance; with 6 clips, filePos
        // stops at 3, showing clips 3..5.
        if (filePos < SZ - NICONCAMS) {
        	filePos++;    		
          	// Called after the increment, so shiftViewsToLeft loads clip filePos+NICONCAMS-1 into
          	// the new last frame.
          	shiftViewsToLeft();	
        }      
    }
    
    public void doClose(View v) {
    	finish();
    }
    
    public void doPausePlay(View v) {
    	
    	
    	// bPlaying and the icon change only after isPlaying confirms the new player state, so the
    	// button keeps matching the player.
    	if (bPlaying) {
	    	if (cams[0] != null && cams[0].isPlaying()) {
	    		cams[0].pause();
	    		if (!cams[0].isPlaying()) {
	    			bPlaying = false;
	    			ImageButton button = (ImageButton)this.findViewById(R.id.btn_pause);
	    	    	button.setImageDrawable(play_draw);    		
	    		}
	    	}
    	}
    	else
	    	{
	    	if (cams[0] != null && !cams[0].isPlaying()) {
	    		cams[0].start();
	    		if (cams[0].isPlaying()) {
	    			bPlaying = true;
	    			ImageButton button = (ImageButton)this.findViewById(R.id.btn_pause);
	    	    	button.setImageDrawable(pause_draw);    		
	    		}
	    	}		
    	}
    }
    
    
    public void shiftViewsToLeft() { 
	
    	int maxi = eventFiles.size();
    	// With filePos 3 and 6 clips, 3+3 <= 6 holds and clip 5 is loaded; the first grid child is
    	// dropped and the new view appended, while the other players keep running.
    	if (filePos + NICONCAMS <= maxi) {
			
    	VideoView vv = (VideoView) cameraGridIcon.getChildAt(0);
    	vv.stopPlayback();
    	cameraGridIcon.removeViewAt(0);
    	
    	VideoView newvv = new VideoView(this);
    	
    	newvv.setVideoURI(Uri.parse(eventFiles.get(filePos+NICONCAMS-1).getAbsolutePath()));
    	newvv.start();
    	cameraGridIcon.addView(newvv);
    	newvv.setTouchListener(onTouchListener);
    	
    	// cams[1..NICONCAMS] are re-read from the grid so that they again mirror its children in
    	// order, which onTouch and SetupIconCams rely on.
    	for(int i=0;i<NICONCAMS;i++) {
    		cams[i+1]= (VideoView) cameraGridIcon.getChildAt(i);
    	}
    	}	
    }
    
    /**
     * Сдвигает список камер на одну вправо
     * 
     * **/
    public void shiftViewsToRight() {
    	
    	// Drops the last icon and puts clip filePos (already decremented) at the front; going from
    	// filePos 3 to 2, clip 2 comes first, followed by the former clips 3 and 4.
    	VideoView oldestview = (VideoView) cameraGridIcon.getChildAt(NICONCAMS-1);
    	oldestview.stopPlayback();
    	cameraGridIcon.removeViewAt(NICONCAMS-1);
    	    	
    	VideoView newvv = new VideoView(this);
    	newvv.setVideoURI(Uri.parse(eventFiles.get(filePos).getAbsolutePath()));
    	newvv.start();
    	cameraGridIcon.addView(newvv,0);
    	newvv.setTouchListener(onTouchListener);

    	
    	for(int i=0;i<NICONCAMS;i++) {
    		cams[i+1]= (VideoView) cameraGridIcon.getChildAt(i);
    	}
    	
    }	
        
    // file name format: YY-MM-DD-hh-mm-ss.ext
    Date getFileDate(String filename){
    	Date d = null;
    	String[] dt = new String[6];
    	try {
	    	// Removes the last four characters (the extension) and splits on hyphens; a field
	    	// count other than six, a non-number or a name shorter than four characters returns
	    	// null.
	    	dt = filename.substring(0,filename.length()-4).split("-");
	    	if (dt.length!=6) return null;
	    	// The year field is offset by 2000 and the month lowered by one, since
	    	// GregorianCalendar months start at 0. The calendar is lenient, so an out-of-range
	    	// field such as minute 75 rolls into the next hour instead of failing.
	    	int year = 2000 + Integer.parseInt(dt[0]);
	    	int month = Integer.parseInt(dt[1])-1;
	    	int day = Integer.parseInt(dt[2]);
	    	int hour = Integer.parseInt(dt[3]);
	    	int minute = Integer.parseInt(dt[4]);
	    	int secs = Integer.parseInt(dt[5]);
	    	d  = new GregorianCalendar(year,month,day,hour,minute,secs).getTime();
    	}
    	catch (Exception e) {
    		return null;
    	}
    	return d;
    }
}

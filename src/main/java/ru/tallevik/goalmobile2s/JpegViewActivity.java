/*
 * Shows the events stored in the app's external files folder and plays the selected event's video
 * in the central view. Each event is an .mp4 file with sibling .jpg, .xml, .mrk and .bad files
 * that share its base name. UpdateFilesTask builds the list with MakeFileList on a background
 * thread. Its onPostExecute refills eventFiles in place, restores curEvent from the file name kept
 * in BusinessLogic, then calls SetupFreshCam and SetupIconCams. List taps, drag and drop onto the
 * centre or the list, video gestures and three menus all act on the shared eventFiles/curEvent
 * pair. onResume registers receivers and binds MQTTService; onPause undoes both in the same order.
 */
package ru.tallevik.goalmobile2s;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.tallevik.eventsviewer.MainActivity;

/**
 * Landscape uses the vertical list cameraGridIconV and portrait the horizontal cameraGridIconH.
 * Only the one matching currentOrient is looked up and wired, so the other field stays null.
 */
public class JpegViewActivity extends FragmentActivity {
	BusinessLogic bl;
	private VideoView cam;
	private ImageView fullJpeg; // JPEG, пришедший через drag and drop
	private OverlayViewKeepAspectRatio overlayJpeg;
	/**
	 * Set when an event's JPEG has been dropped onto the central image and cleared by
	 * SetupFreshCam. onFling reads it to decide whether to return to the video or finish the
	 * activity.
	 */
	private boolean mFullJpegDropped;
	/**
	 * Mirrors the pause/play button icon. doPausePlay changes it only after checking that the
	 * player's isPlaying state really changed.
	 */
	private boolean bPlaying;
	/**
	 * Index into eventFiles of the event shown in the centre. Each list reload resets it to 0,
	 * then moves it to the entry whose name matches bl.GetCurFile().
	 */
	private int curEvent;
	private Drawable play_draw,pause_draw;
	/**
	 * The same list instance is handed to IconicAdapter in onCreate. Reloads therefore clear and
	 * refill it rather than assigning a new list, so the adapter keeps seeing the current data.
	 */
	private List<File> eventFiles;
	/**
	 * Counts list reloads started by MQTT messages and not yet finished. The receiver starts a
	 * reload only while the count is below 2, onPostExecute decrements it, and onPause resets it
	 * to 0.
	 */
	private volatile int newEventsCounter;
	private HorizontalListView cameraGridIconH;
	private ListView cameraGridIconV;
	IconicAdapter iconAdapter;
	/**
	 * Captured once in onCreate. Every later branch between the two list views and the icon sizing
	 * in iconPx reads this value rather than the live configuration.
	 */
	private int currentOrient;
	private IconContextMenu iconContextMenu;
	private AboutDialog aboutDlg;
	/**
	 * Dialog id passed to showDialog by doMenu. onCreateDialog answers it by building the icon
	 * menu.
	 */
	private final int CONTEXT_MENU_ID = Menu.FIRST;

    /**
     * Motion rectangles parsed from the event XML. Coordinates are percentages of the image (0 to
     * 100), scaled to the canvas when the overlay is drawn.
     */
    ArrayList<Rect> overlayRects;
    ArrayList<NeuroObject> overlayNeuroObjects;
	/**
	 * Kept so SetupIconCams can dismiss an open thermal-event popup when the list changes. Its
	 * dismiss listener sets it back to null.
	 */
	private PopupMenu popupMenu;

    private ProgressBar mProgressBar;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST = 1;
	/**
	 * A new instance is registered with LocalBroadcastManager in every onResume and unregistered
	 * in onPause. Its only job is to hide the progress bar when the camera download finishes.
	 */
	private BroadcastReceiver mLocalReceiver;
	private Timer deactivationTimer;
	private static final int NEWEVENT_TIMEOUT = 100;
	
	public JpegViewActivity()
	{
		super();
		// Stays false unless onCreate has to create the external files folder. onResume starts
		// MQTTService explicitly only in that case.
		bFirstStart = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Для пробуждения дисплея включаем FLAG_KEEP_SCREEN_ON, FLAG_TURN_SCREEN_ON, FLAG_DISMISS_KEYGUARD и FLAG_SHOW_WHEN_LOCKED
		Window wnd = getWindow();
		wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		// Window features must be requested before setContentView. The custom title layout is
		// applied with setFeatureInt only after the content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Устанавливаемся
        currentOrient=getResources().getConfiguration().orientation;
        if (this.currentOrient==Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.jpegview);
        } else {
            setContentView(R.layout.jpegview2);
        }

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		if(currentOrient==Configuration.ORIENTATION_LANDSCAPE)
		{
			cameraGridIconV=(ListView)this.findViewById(R.id.CameraGridIconV);
			cameraGridIconV.setOnDragListener(new OnDragListener()
			{
				@Override
				public boolean onDrag(View v, DragEvent event) {
					// Returning false for ACTION_DRAG_STARTED tells the framework this view wants
					// no further events of that drag. A drag whose local state is null is
					// therefore ignored completely.
					boolean res = true;
					switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_STARTED:
							if (event.getLocalState() != null) // Нельзя перетягивать картинки из других программ, например, галереи
								res = true;
							else
								res = false;
							break;
						case DragEvent.ACTION_DRAG_ENTERED:
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							break;
						// Dropping the dragged picture back onto the list acts on curEvent, which
						// the long click set just before the drag began.
						case DragEvent.ACTION_DROP:
							if (!showActionPopupMenu(curEvent, v)) // Для термовизорных событий показываем меню действий
								showLiveCam(curEvent, v); // Иначе показываем живое видео с камеры
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							break;
					}
					return res;
				}
			});
			cameraGridIconV.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
					{
						// Выбираем событие и начинаем перетаскивать его jpeg-картинку в центральное окно
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
						curEvent=position; // Выбираем курсором
						// No bounds check is made here, unlike onItemClick; the position comes
						// from a row the adapter is currently showing.
						File file = eventFiles.get(curEvent);
						bl.SetCurFile(file.getName());
						String ts=file.getAbsolutePath();
						// Replaces the last three characters (the extension) of the video path.
						// For example, /dir/a.mp4 becomes /dir/a.mrk. The empty .mrk file is
						// created once per event, and notifyDataSetChanged lets the adapter redraw
						// that row.
						String tmpfile=ts.substring(0,ts.length()-3)+"mrk";
						File f =new File(tmpfile);
						if (!f.exists()) { // Если для этого события нет файла mrk, создаём его
							try {
								f.createNewFile();
								iconAdapter.notifyDataSetChanged();
							}
							catch (IOException e) {}
						}
						// Switches the centre to the chosen event's video and clears any earlier
						// overlay before the drag starts, so a drop shows the picture for this
						// same event.
						SetupFreshCam();
						// Погнали перетаскивать на центральное окно
						ClipData clipData = ClipData.newPlainText("fullJpeg", ts.substring(0,ts.length()-3)+"jpg"); // Картинка создается в центральном окне
						// The non-null local state Boolean.TRUE is what the DRAG_STARTED checks
						// accept. Drags that carry no local state are turned away by every
						// listener in this activity.
						v.startDragAndDrop(clipData, new View.DragShadowBuilder(v), Boolean.TRUE, 0);
						return true;
					}
					});

			cameraGridIconV.setOnItemClickListener(new ListView.OnItemClickListener()
					{
						// Показываем выбранное событие в центральном окне
						@Override
						public void onItemClick(AdapterView<?> arg0, View v,int idx, long id) {
							// Guards against a click arriving while the list is empty or shorter
							// than the clicked index, for example just after a reload.
							if(eventFiles!=null && eventFiles.size()>0 && idx<eventFiles.size()) {
								curEvent = idx; // Выбираем курсором
								File file = eventFiles.get(curEvent);
								bl.SetCurFile(file.getName());
								String ts = file.getAbsolutePath();
								String tmpfile = ts.substring(0, ts.length() - 3) + "mrk";
								File f = new File(tmpfile);
								if (!f.exists()) { // Если для этого события нет файла mrk, создаём его
									try {
										f.createNewFile();
										iconAdapter.notifyDataSetChanged();
									} catch (IOException e) {}
								}
								SetupFreshCam();
							}
						}
					});
		} else {
            cameraGridIconH=(HorizontalListView)this.findViewById(R.id.CameraGridIconH);
            cameraGridIconH.setOnDragListener(new OnDragListener()
			{
				@Override
				public boolean onDrag(View v, DragEvent event) {
					boolean res = true;
					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						if(event.getLocalState()!=null) // Нельзя перетягивать картинки из других программ, например, галереи
							res = true;
						else
							res = false;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					case DragEvent.ACTION_DROP:
                        if (!showActionPopupMenu(curEvent, v)) // Для термовизорных событий показываем меню действий
                            showLiveCam(curEvent, v); // Иначе показываем живое видео с камеры
                        break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
					}
					return res;
				}
			});
            cameraGridIconH.setOnItemLongClickListener(new HorizontalListView.OnItemLongClickListener()
                    {
					// Выбираем событие и начинаем перетаскивать его jpeg-картинку в центральное окно
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
						curEvent=position; // Выбираем курсором
						File file = eventFiles.get(curEvent);
						bl.SetCurFile(file.getName());
						String ts=file.getAbsolutePath();
						String tmpfile=ts.substring(0,ts.length()-3)+"mrk";
						File f =new File(tmpfile);
						if (!f.exists()) { // Если для этого события нет файла mrk, создаём его
							try {
								f.createNewFile();
								iconAdapter.notifyDataSetChanged();
							}
							catch (IOException e) {}
						}
						SetupFreshCam();
						// Погнали перетаскивать на центральное окно
						ClipData clipData = ClipData.newPlainText("fullJpeg", ts.substring(0,ts.length()-3)+"jpg"); // Картинка создается в центральном окне
						v.startDragAndDrop(clipData, new View.DragShadowBuilder(v), Boolean.TRUE, 0);
						return true;
					}
					});

			cameraGridIconH.setOnItemClickListener(new HorizontalListView.OnItemClickListener()
            {
                // Показываем выбранное событие в центральном окне
                @Override
                public void onItemClick(AdapterView<?> arg0, View v,int idx, long id) {
                    if(eventFiles!=null && eventFiles.size()>0 && idx<eventFiles.size()) {
						curEvent = idx; // Выбираем курсором
						File file = eventFiles.get(curEvent);
						bl.SetCurFile(file.getName());
						String ts = file.getAbsolutePath();
						String tmpfile = ts.substring(0, ts.length() - 3) + "mrk";
						File f = new File(tmpfile);
						if (!f.exists()) { // Если для этого события нет файла mrk, создаём его
							try {
								f.createNewFile();
								iconAdapter.notifyDataSetChanged();
							} catch (IOException e) {}
						}
						SetupFreshCam();
					}
                }
            });
        }

		// Создаём каталог для событий, если его ещё нет (первый старт)
		String extDir = this.getExternalFilesDir(null).getAbsolutePath();
		File pathObject=new File(extDir);
		// A missing folder is taken as the first run. The folder is created here so that later
		// listFiles calls have a directory to read.
		if (!pathObject.exists()){pathObject.mkdirs();bFirstStart = true;}

	    // Выводим видео с камеры
		cam = (VideoView) this.findViewById(R.id.CameraFresh);

	    // Выводим JPEG, если drag and drop прошел успешно
		mFullJpegDropped = false;
		this.fullJpeg=(ImageView)this.findViewById(R.id.FullJpeg);
		this.fullJpeg.setOnDragListener(new OnDragListener()
		{
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean res = true;
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						if (event.getLocalState() != null) // Нельзя перетягивать картинки из других программ, например, галереи
							res = true;
						else
							res = false;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					case DragEvent.ACTION_DROP:
						// The clip text is the .jpg path built in the long-click handler. Its last
						// three characters are swapped for "xml" below to find the event
						// description.
						String ts=event.getClipData().getItemAt(0).getText().toString();
						Uri data=Uri.fromFile(new File(ts));
						fullJpeg.setImageURI(data);
						// The dropped image's intrinsic size is passed to the overlay so that its
						// percentage rectangles line up with the picture as it is displayed.
						int w = fullJpeg.getDrawable().getIntrinsicWidth();
						int h = fullJpeg.getDrawable().getIntrinsicHeight();
						overlayJpeg.setAspectRatio(w,h);
						// Собираем координаты для рамок обнаружения
        	            String tmpfile=ts.substring(0,ts.length()-3)+"xml";
        	            try (FileInputStream fis = new FileInputStream(tmpfile))
        	            {
        	                List<Rect> foundRects = new XmlMessageParser().parseMotionRectangles(fis);
        	                // Rectangles are appended to the list, which SetupFreshCam clears. A
        	                // missing or unparsable XML only skips the motion frames.
        	                for(Rect r:foundRects){overlayRects.add(r);}
        	                overlayJpeg.invalidate();
        	            }
        	            catch (Exception e) { } // Нет обнаружений или нет файла - все равно, рисуем дальше!
						// Neural-network detections replace the previous list as a whole, unlike
						// motion rectangles, which are appended.
						overlayNeuroObjects = new XmlMessageParser().parseNeuroObjects(tmpfile);

						mFullJpegDropped = true;
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
				}
				return res;
			}
		});

        // Для показа рамок обнаружения используем контрол, который сохраняет пропорции и рисует callback (см. ниже)
        overlayRects = new ArrayList<Rect>();
        overlayNeuroObjects = new ArrayList<NeuroObject>();
        overlayJpeg = (OverlayViewKeepAspectRatio) findViewById(R.id.OverlayJpeg);
        overlayJpeg.addCallback(new OverlayViewKeepAspectRatio.DrawCallback () {
            @Override
            public void drawCallback(Canvas canvas) {
                Paint myPaint = new Paint();
                myPaint.setColor(0xffff0000);
                myPaint.setStyle(Paint.Style.STROKE);
                myPaint.setStrokeWidth(2);
                int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight(), l, t, r, b;
                // Label text is one twentieth of the canvas height. For example, a 600 px high
                // overlay gets 30 px text.
                myPaint.setTextSize(canvasHeight/20);
                for(Rect rct:overlayRects)
                {
                    // Percent to pixels in integer arithmetic. For example, left = 25 on an 800 px
                    // wide canvas gives 25*800/100 = 200.
                    l=Math.round(rct.left*canvasWidth/100);
                    t=Math.round(rct.top*canvasHeight/100);
                    r=Math.round(rct.right*canvasWidth/100);
                    b=Math.round(rct.bottom*canvasHeight/100);
                    canvas.drawRect(new Rect(l,t,r,b),myPaint);
                }
                // Motion rectangles are drawn in red and neural-network objects in yellow with
                // their class name.
                myPaint.setColor(0xffffff00);
                for(NeuroObject obj:overlayNeuroObjects)
                {
                    // Рисуем прямоугольник
                    myPaint.setStyle(Paint.Style.STROKE);
                    myPaint.setStrokeWidth(2);
                    l=Math.round(obj.mRect.left*canvasWidth/100);
                    t=Math.round(obj.mRect.top*canvasHeight/100);
                    r=Math.round(obj.mRect.right*canvasWidth/100);
                    b=Math.round(obj.mRect.bottom*canvasHeight/100);
                    Rect rct=new Rect(l,t,r,b);
                    canvas.drawRect(rct,myPaint);
                    // Выводим распознанный класс
                    myPaint.setStyle(Paint.Style.FILL);
                    myPaint.setStrokeWidth(1);
                    // The class label sits 5 px above the rectangle's top edge. The paint switches
                    // to FILL first so the text is solid.
                    canvas.drawText(obj.mClass, rct.left, rct.top-5, myPaint);
                }
            }
        });


    	// Других событий пока нет
		newEventsCounter = 0;
		deactivationTimer = null;

	    // Создаем сам список
		this.curEvent = 0;
		Resources res = getResources();
	    play_draw = res.getDrawable(R.drawable.play);
	    pause_draw = res.getDrawable(R.drawable.pause);
		Drawable cam_draw = res.getDrawable(R.drawable.nophoto);
	    eventFiles = new ArrayList<File>();
	    // The adapter receives the eventFiles instance itself, so every later clear/addAll is what
	    // the list view shows after notifyDataSetChanged.
	    iconAdapter = new IconicAdapter(this, R.layout.iconic, eventFiles,this.currentOrient, cam_draw, getSupportFragmentManager());
	    if(currentOrient== Configuration.ORIENTATION_LANDSCAPE) {
			cameraGridIconV.setAdapter(iconAdapter);
		} else {
			cameraGridIconH.setAdapter(iconAdapter);
		}

		Button close = (Button)findViewById(R.id.title_close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Меню действий на основе IconContextMenu
		iconContextMenu=new IconContextMenu(this,CONTEXT_MENU_ID);
		iconContextMenu.addItem(res, R.string.start_service, -1, OPTIONS_MENU_START_SERVICE);
		iconContextMenu.addDivider(res);
		iconContextMenu.addItem(res, R.string.live_video_cams, R.drawable.empty, OPTIONS_MENU_LIVE_CAMS);
		iconContextMenu.addItem(res, R.string.switches, R.drawable.empty, OPTIONS_MENU_SWITCHES);
		iconContextMenu.addItem(res, R.string.journal, R.drawable.empty, OPTIONS_MENU_JOURNAL);
		iconContextMenu.addDivider(res);
		iconContextMenu.addItem(res, R.string.prefs, R.drawable.empty, OPTIONS_MENU_PREFS);
		iconContextMenu.addItem(res, R.string.aay, R.drawable.empty, OPTIONS_MENU_AAY);
		iconContextMenu.addItem(res, R.string.delete_events, R.drawable.empty, OPTIONS_MENU_DELETE_EVENTS);
		iconContextMenu.addDivider(res);
		iconContextMenu.addItem(res, R.string.goalcity, R.drawable.empty, OPTIONS_GC_DOWNLOAD);
		iconContextMenu.addDivider(res);
		iconContextMenu.addItem(res, R.string.videomanual, R.drawable.empty, OPTIONS_MANUAL);
		iconContextMenu.addItem(res, R.string.info, R.drawable.empty, OPTIONS_MENU_INFO);
		
		iconContextMenu.setOnClickListener(iconContextMenuListerner);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
		// Listeners installed above use bl, but they can only fire after onCreate returns, by
		// which time it is set.
		bl=GoalMobileApp.getInstance().getBusinessLogic();

		String savedJpegPath;
		// Path lookup order: saved instance state first, then the launching intent's extra. The
		// extra is removed after use so that a later recreation from the same intent does not
		// select it again.
		if(savedInstanceState != null){ savedJpegPath = savedInstanceState.getString("jpegpath"); }							// поворот
		else{ savedJpegPath=null; }
		if(savedJpegPath == null){ savedJpegPath = getIntent().getStringExtra("jpegpath"); getIntent().removeExtra("jpegpath"); } // с панели или ActivePreview
		// Only the file name is kept. UpdateFilesTask looks it up among the reloaded files to set
		// curEvent.
		if(savedJpegPath != null){ bl.SetCurFile(new File(savedJpegPath).getName()); }

		// The timeout from settings is in seconds and is used for both delay and period. For
		// example, 30 gives 30000 ms. The task cancels the timer on its first run, so the activity
		// finishes once.
		if ("ru.tallevik.goalmobile2s.ACTION_TIMEOUT".equals(getIntent().getAction()) && bl.getDeactivation()) {
			deactivationTimer = new Timer();
			deactivationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Из active preview алярмом закрываем только через некоторое время, чтобы успеть увидеть
					deactivationTimer.cancel();
					finish();
				}
			}, bl.getDeactivationTimeout() * 1000, bl.getDeactivationTimeout() * 1000); // время задаётся в настройках
		}

	    // В портретной ориентации сразу перечитываем список событий
	    if(currentOrient!= Configuration.ORIENTATION_LANDSCAPE) {
			new UpdateFilesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
		// Only on a fresh start, not after recreation, is the camera list download deferred by
		// 3000 ms. onResume starts one right away in both cases.
		if (savedInstanceState == null)
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					new LiveVideoCamsDownloadTask().execute();
				}
			}, 3000);

		// Permissions

		ArrayList<String> ungrantedPermissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
			ungrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			ungrantedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED)
			ungrantedPermissions.add(Manifest.permission.RECORD_AUDIO);

		// Only the missing permissions are requested, all in one dialog. The answer arrives in
		// onRequestPermissionsResult under MY_PERMISSIONS_REQUEST.
		if (ungrantedPermissions.size() > 0) {
			String[] permissionsArr = new String[ungrantedPermissions.size()];
			for (int i = 0; i < permissionsArr.length; i++)
				permissionsArr[i] = ungrantedPermissions.get(i);
			ActivityCompat.requestPermissions(this,
					permissionsArr,
					MY_PERMISSIONS_REQUEST);
		}

		String packageName = getPackageName();

		PowerManager pm = getSystemService(PowerManager.class);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		// Seconds since the last battery-optimization prompt, measured on the boot-relative clock.
		// A stored timestamp of 0 means never asked and yields 0.
		long modifyTimeSecs = (GoalMobileApp.mIgnoreBatteryOptimizationTimestamp == 0 ? 0 : elapsedRealtime - GoalMobileApp.mIgnoreBatteryOptimizationTimestamp) / 1000;
		// 24 * 60 * 60 = 86400 s. The prompt repeats at most once a day while optimization stays
		// on. The timestamp is a static on GoalMobileApp, so it lives as long as the process.
		boolean bModifiedLongTimeAgo = modifyTimeSecs >= (24 * 60 * 60);
		if (!pm.isIgnoringBatteryOptimizations(packageName)
				&& (GoalMobileApp.mIgnoreBatteryOptimizationTimestamp == 0
				|| bModifiedLongTimeAgo)) {

			// Recorded before the dialog is shown, so cancelling still counts as asked for the
			// next 24 hours.
			GoalMobileApp.mIgnoreBatteryOptimizationTimestamp = elapsedRealtime;

			Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
			// The dialog is shown only when some activity can handle the settings action.
			if (intent.resolveActivity(getPackageManager()) != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(JpegViewActivity.this);
				builder.setTitle(R.string.warning);
				builder.setMessage(R.string.doze_disable);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This activity finishes before the settings screen opens.
						// ActivityNotFoundException is swallowed.
						JpegViewActivity.this.finish();
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		waitMsgView = (TextView) findViewById(R.id.wait_msg);

		// Google services
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// When Play services are missing or out of date, makeGooglePlayServicesAvailable lets the
		// platform offer the user a way to resolve it.
		if (resultCode != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// mActive is static and true between onStart and onStop, letting other classes tell
		// whether this screen is visible.
		mActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		mActive = false;
	}

    @Override
	protected void onResume() {
    	super.onResume();

		// Registered in onResume and removed in onPause. The progress bar shown by the camera
		// lookups is hidden only by this broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION"))
					mProgressBar.setVisibility(View.GONE);
			}
		}, new IntentFilter("ru.tallevik.goalmobile2s.CAMS_DOWNLOAD_TASK_FINISHED_ACTION"));

    	GoalMobileApp.getInstance().setUIState(true);
		// SetupFreshCam runs first with the list as it stands; the reload then replaces the list
		// and calls it again with the refreshed data.
		SetupFreshCam();
	    new UpdateFilesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		if(EventsDownloader.s_bEventArrived) { // Сбрасываем признак пришедшего события
			EventsDownloader.s_bEventArrived = false;
		}

		// установим ресиверы
		statusUpdateIntentReceiver = new StatusUpdateReceiver();
		IntentFilter statusIntentFilter = new IntentFilter("ru.tallevik.goalmobile2s.STATUS");
		JpegViewActivity.this.registerReceiver(statusUpdateIntentReceiver, statusIntentFilter);
		messageIntentReceiver = new MQTTMessageReceiver();
		IntentFilter messageIntentFilter = new IntentFilter("ru.tallevik.goalmobile2s.MSGRECVD");
		JpegViewActivity.this.registerReceiver(messageIntentReceiver, messageIntentFilter);
		Intent mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);

		// startService runs only on the first launch. bindService with BIND_AUTO_CREATE still
		// creates the service for as long as the binding lasts.
		if (bFirstStart)
			startService(mqtt_intent);
		
		bindService(mqtt_intent, serviceConnection, BIND_AUTO_CREATE);
		PlayAlarmService.setPeriodicAlarm(this, false);

		// The waiting message appears only when no events are listed and MQTTService reports it is
		// running.
		if (eventFiles.size() == 0 && MQTTService.s_bServiceRunning && waitMsgView.getVisibility()== View.INVISIBLE)
			waitMsgView.setVisibility(View.VISIBLE);

		new LiveVideoCamsDownloadTask().execute();
    }

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	
	@Override
	protected void onPause() {
    	super.onPause();

		// Unregistrations here mirror the registrations made in onResume. Both run on every
		// pause/resume cycle, so each pair must stay matched.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);

    	GoalMobileApp.getInstance().setUIState(false);

    	MobileAppWidget.mbShowAttention = false; // обработано
    	MobileAppWidget.buildViewsAndUpdateWidget(this);
    	
    	// Снимаем слушатели видео
	    cam.setTouchListener(null);
	    cam.setOnErrorListener(null);
	    
	    // Убираем ресиверы
		unregisterReceiver(statusUpdateIntentReceiver);
		unregisterReceiver(messageIntentReceiver);
	    statusUpdateIntentReceiver=null;
	    messageIntentReceiver=null;

		// Отвязываемся от сервиса
		if(mqtt_service != null)
		{
			unbindService(serviceConnection);
			mqtt_service = null;
		}

		newEventsCounter = 0;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel( EventsDownloader.s_notificationId );
		notificationManager.cancel( MQTTService.MQTT_NOTIFICATION_UPDATE );
	}
	
	
	public void SetupFreshCam()
	{
		// The pause icon is set even when there is no event to play.
		bPlaying = true;
	    ImageButton btn = (ImageButton)findViewById(R.id.btn_pause);
	    btn.setImageDrawable(pause_draw);

	    // Показываем в центральном поле видео
		if(eventFiles.size()>0 && curEvent < eventFiles.size()) // Может быть в списке нет камер на старте или мы удалили все события
		{
			// Сначала удаляем нарисованную рамку, если она была
			overlayRects.clear();
			overlayNeuroObjects.clear();
			overlayJpeg.invalidate();
			fullJpeg.setImageBitmap(null);
			mFullJpegDropped = false;

			File file = eventFiles.get(curEvent);
			cam.setTouchListener(onTouchListener);
			cam.setOnErrorListener(onErrorListener);
			// The tag carries the index that onTouch reads to open this event full screen.
			Integer integer = new Integer( curEvent );
			this.cam.setTag( integer );
			// The recording start time comes from the event XML. When it cannot be read, the
			// timestamp label keeps its previous text.
			ZonedDateTime eventDate = getFileDate(file.getAbsolutePath().replace(".mp4", ".xml"));
			if(eventDate != null) {
				String time = LocalDateTime.ofInstant(eventDate.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yy"));
				TextView timeView = (TextView) findViewById(R.id.Timestamp);
				timeView.setText(time);
			}
			TextView idxView = (TextView) findViewById(R.id.EventIdx);
			// Shows a 1-based position. For example, curEvent 0 appears as "1".
			idxView.setText(Integer.toString(curEvent+1)); // Начинаем счет с единицы

		    String ts=file.getAbsolutePath();
		    // Собираем сообщение
	        String tmpfile=ts.substring(0,ts.length()-3)+"xml";
	        FileInputStream fis = null;
	        String msg = "";
	        File fl = new File(tmpfile);
	        if (fl.exists()) {
				try {
						fis = new FileInputStream(tmpfile);
						msg = XmlMessageParser.parseMsg(fis);
					} catch (Exception e) {

					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			TextView text=(TextView)findViewById(R.id.Message);
			// An empty message, whether from a missing XML or a failed parse, hides the message
			// row completely.
			if(msg.equals(""))
			{
				text.setVisibility(TextView.GONE);
			}
			else
			{
				text.setText(msg);
				text.setVisibility(TextView.VISIBLE);
			}
			
		    if(cam.isPlaying()) {cam.stopPlayback(); } // Если текущее видео не крутится, не нужно ничего трогать! А если продолжает крутиться, то остановить и переключить на новый ролик
	        // The absolute path is parsed as a URI with no scheme, and setVideoURI is given that
	        // URI.
	        Uri data=Uri.parse(file.getAbsolutePath());
		    cam.setVideoURI(data);
			cam.start();
		}
	}
	
	public void SetupIconCams() {
		SetupIconCams(false);
	}

	/**
	 * Pass true after a reload has just finished. In portrait, an empty horizontal list otherwise
	 * starts another UpdateFilesTask, and UpdateFilesTask calls back here with true so that it
	 * cannot trigger itself again.
	 */
	public void SetupIconCams(boolean whateverList) { // список изменился
		if (popupMenu != null)
			popupMenu.dismiss();

		iconAdapter.notifyDataSetChanged();
		
		if(currentOrient== Configuration.ORIENTATION_LANDSCAPE)
		{
			cameraGridIconV.setSelection(curEvent);
		}
		else
		{
			if (cameraGridIconH.getChildCount() > 0)
				cameraGridIconH.setSelection(curEvent);
			else if (!whateverList) {
				new UpdateFilesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}

		// The waiting message is shown only when the list is empty and the service is running, and
		// hidden in every other case.
		if (eventFiles.size() == 0 && MQTTService.s_bServiceRunning) {
			if (waitMsgView.getVisibility() == View.INVISIBLE) {
				waitMsgView.setVisibility(View.VISIBLE);
			}
		}
		else if (waitMsgView.getVisibility() == View.VISIBLE)
			waitMsgView.setVisibility(View.INVISIBLE);
	}
	
	public void doPausePlay (View view) {
	    // Each branch first asks the player to pause or start, then updates bPlaying and the icon
	    // only if isPlaying now reports the new state.
	    if(bPlaying)
	    { 
	    	if(cam!=null && cam.isPlaying()) {
	    		cam.pause();
	    		if(!cam.isPlaying()) {
			    	bPlaying=false;
		    	    ImageButton btn = (ImageButton)findViewById(R.id.btn_pause);
		    	    btn.setImageDrawable(play_draw);
	    		}
	    	}
	    } else {
	    	if(cam!=null && !cam.isPlaying()) {
	    		cam.start();
	    		if(cam.isPlaying()) {
			    	bPlaying=true;
		    	    ImageButton btn = (ImageButton)findViewById(R.id.btn_pause);
		    	    btn.setImageDrawable(pause_draw);
	    		}
	    	}
	    }
	}

	public void doClose (View view) {
 	    finish();
	}

	/**
	 * Moves the list selection to the first entry, index 0.
	 */
	public void doRightShift(View view) {
	  if(currentOrient== Configuration.ORIENTATION_LANDSCAPE){
		  cameraGridIconV.setSelection(0);
	  } else {
		  cameraGridIconH.setSelection(0);
	  }
	}

	public void doLeftShift(View view) {
	  if(currentOrient== Configuration.ORIENTATION_LANDSCAPE){
		  // Moves the list selection to the last entry, index size - 1.
		  cameraGridIconV.setSelection(eventFiles.size()-1);
	  } else {
  		  cameraGridIconH.setSelection(eventFiles.size()-1);
	  }
	}

	public void doRecEvent(View view) {
		if(eventFiles!=null && eventFiles.size()>0)
		{
			// Папка для сохранения берется из настроек
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The target folder comes from the "choose_folder" preference; an empty value means
			// none is chosen.
			String root = sp.getString("choose_folder", "");
			if(root.equals(""))
			{
		 		Toast toast=Toast.makeText(this, R.string.folder_empty, Toast.LENGTH_SHORT);   	
		 		toast.setGravity(Gravity.TOP, 0, 100);
		 		toast.show();	 		
			}
			else
			{
				// A trailing slash is added if missing. For example, "events" becomes "events/"
				// before the file name is appended.
				if(!root.endsWith("/")) root=root+"/";
		    	File file=eventFiles.get(curEvent);
		    	String destTxt=root+file.getName();
		    	File destFile=new File(destTxt);
		    	// An existing copy is never overwritten. The user only gets a toast.
		    	if(destFile.exists())
		    	{
		 		   Toast toast=Toast.makeText(this, R.string.folder_exist, Toast.LENGTH_SHORT);   	
		 		   toast.setGravity(Gravity.TOP, 0, 100);
		 		   toast.show();	 		
		    	}
		    	else
		    	{
					// The current event's .mp4 is copied by CopyFileTask; its sibling files are
					// not included.
					CopyFileTask task = new CopyFileTask(this, file.getAbsolutePath(), destTxt);
					task.execute();
		    	}
			}
	  }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTIONS_MENU_AAY, 0, R.string.aay);
		menu.add(0, OPTIONS_MENU_PREFS, 0, R.string.prefs);
		menu.add(0, OPTIONS_MENU_START_SERVICE, 0, R.string.start_service).setIcon(R.drawable.red_circle);
		// Start and stop share one menu slot. onPrepareOptionsMenu shows exactly one of them
		// according to MQTTService.s_bServiceRunning.
		menu.add(0, OPTIONS_MENU_STOP_SERVICE, 0, R.string.stop_service).setIcon(R.drawable.green_circle).setVisible(false);
		menu.add(0, OPTIONS_MENU_LIVE_CAMS, 0, R.string.live_video_cams);
		menu.add(0, OPTIONS_MENU_SWITCHES, 0, R.string.switches);
		menu.add(0, OPTIONS_MENU_DELETE_EVENTS, 0, R.string.delete_events);
		menu.add(0, OPTIONS_MENU_INFO, 0, R.string.info);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_PREFS:
			startActivity(new Intent(this, Preferences.class));
			break;
		case OPTIONS_MENU_START_SERVICE:
			// Start restarts: it unbinds, stops, starts and binds again. Unbinding comes first
			// because a service still bound with BIND_AUTO_CREATE is not destroyed by stopService.
			Intent mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			if (mqtt_service != null) {
				unbindService(serviceConnection);
				mqtt_service = null;
			}
			stopService(mqtt_intent);
			mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			startService(mqtt_intent);
			bindService(mqtt_intent, serviceConnection, BIND_AUTO_CREATE);
			break;
		case OPTIONS_MENU_STOP_SERVICE:
			mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			if (mqtt_service != null) {
				unbindService(serviceConnection);
				mqtt_service = null;
			}
			stopService(mqtt_intent);
			break;
		case OPTIONS_MENU_RECONNECT:
			// Reconnecting needs a live binding. Without one the item does nothing.
			if (mqtt_service != null) {
				mqtt_service.reconnectToBroker();
			}
			break;
		case OPTIONS_MENU_INFO:
			aboutDlg = new AboutDialog(this);
			aboutDlg.setTitle(R.string.info);
			aboutDlg.show();
			break;
		case OPTIONS_MENU_CLOSE:
			finish();
			break;
		case OPTIONS_MENU_LIVE_CAMS:
			startActivity(new Intent(this, LiveCamsActivity.class));
			break;
		case OPTIONS_MENU_DELETE_EVENTS:
			deleteEvents();
			break;
		case OPTIONS_MENU_SWITCHES:
			startActivity(new Intent(this, SwitchesActivity.class));
			break;
		case OPTIONS_MENU_AAY:
			startActivity(new Intent(this, AayMenuActivity.class));
			break;
		default:
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem start = menu.findItem(OPTIONS_MENU_START_SERVICE);
		MenuItem stop = menu.findItem(OPTIONS_MENU_STOP_SERVICE);
		// Re-evaluated every time the menu opens, so the visible item follows the current service
		// state.
		start.setVisible(!MQTTService.s_bServiceRunning);
		stop.setVisible(MQTTService.s_bServiceRunning);
		return true;
	}
	
    private static FileComparator fc = new FileComparator();	
	/**
	 * Runs on the background thread of UpdateFilesTask. It lists the external files folder through
	 * the filter below, returns an empty list if the folder cannot be read, and sorts the result
	 * with the shared FileComparator.
	 */
	public static List<File> MakeFileList(String ext)
	{
		List<File> myElements = new ArrayList<File>();

		String extDir = GoalMobileApp.getInstance().getExternalFilesDir(null).getAbsolutePath();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance().getApplicationContext());
		// When "alg_breakage_show" is off, events whose XML contains the watchdog tag are hidden.
		boolean bShowTestEvents = sp.getBoolean("alg_breakage_show", true);

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File f) 
			{
				   if(ext==".mp4")
				   {
				   if(!f.getName().endsWith(ext)) return false;
				   String filter = GoalMobileApp.getInstance().getBusinessLogic().GetFilterValue();
				   // The three named filter labels select severities 1, 2 and 3. Any other label
				   // except the show-all one also selects 3, and files whose severity differs are
				   // rejected.
				   if(!filter.equals("Все события")) {
				   int cur;
				   if (filter.equals("Экстренные события")) cur = 1;
				   else if (filter.equals("Обратить внимание")) cur = 2;
				   else cur = 3;
				   int severity = getFileSeverity(f.getName());
				   if (cur != severity) return false;
				   }
				   // А также отбрасываем файлы, для которых нет в пределах видимости jpg либо xml
				   String filename=f.getAbsolutePath();

				   // Cuts the four characters ".mp4" to find siblings. For example, a.mp4 needs
				   // a.jpg and a.xml and must not have a.bad.
				   String tmpfileStr=filename.substring(0,filename.length()-4)+".jpg";
				   String xmlfileStr=filename.substring(0,filename.length()-4)+".xml";
				   File tmpfile=new File(tmpfileStr);
					   File xmlfile=new File(xmlfileStr);
					   String badfileStr=filename.substring(0,filename.length()-4)+".bad"; // Событие, которое не воспроизводится, помечено файлом .bad и игнорируется
					   File badfile=new File(badfileStr);
					   boolean bShowEvent = true; // Флаг нетестового события
					   if (!bShowTestEvents && xmlfile.exists()) {
						   FileInputStream fis = null;
						   try {
							   fis = new FileInputStream(xmlfileStr);
							   // If the XML cannot be read, bShowEvent stays true and the event is
							   // kept.
							   bShowEvent = !new XmlMessageParser().findWatchdogTag(fis);
						   } catch (Exception e) {
						   } finally {
							   if (fis != null) {
								   try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
							   }
						   }
					   }
					   return (bShowEvent && tmpfile.exists() && xmlfile.exists() && !badfile.exists());
				   }
				   else
				   {
					   
					   // Any extension other than ".mp4" is a plain suffix match, with no sibling
					   // or severity checks.
					   return f.getName().endsWith(ext);
				   }
			}
		};
	    File fileList [] = new File(extDir).listFiles(filter);
	    if(fileList==null) return myElements;
	    for (int i = 0; i < fileList.length; i++) {
	        myElements.add(fileList[i]);
	    }	
	    
	    Collections.sort(myElements, fc);	    
		return myElements;
	}
	
	/**
	 * Drops the four-character extension and splits on "_". For example, "cam_12_2.mp4" gives
	 * ["cam","12","2"] and severity 2, while "cam_2.mp4" (two parts) or a non-numeric third part
	 * gives 1.
	 */
	static int getFileSeverity(String fname) {
		int res;
		try {
			String[] p = fname.substring(0,fname.length()-4).split("_");
			if (p.length != 3) return 1;
			res = Integer.parseInt(p[2]);
		} catch (Exception e) { res = 1; }
		return res;
	}

	/**
	 * Reads the start time from the given XML file. Any failure to open or parse it yields null,
	 * which callers treat as no time.
	 */
	static ZonedDateTime getFileDate(String fname) {
		try (InputStream fis = new FileInputStream(fname)) {
			return XmlMessageParser.parseStartDateTime(fis);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Expects 6 or 7 dash-separated numeric fields: two-digit year after 2000, 1-based month
	 * (converted to the 0-based Calendar month), day, hours, minutes, then a field whose first two
	 * characters are the seconds. Anything else, or a parse error, returns null.
	 */
	static Date getFileDateByName(String fname)
	{
		try{
				   String[] tokens=fname.split("-");
				   Calendar cal;
				   if(tokens.length==6 || tokens.length==7)
				   {
					   int year=2000+Integer.parseInt(tokens[0]);
					   int month=Integer.parseInt(tokens[1])-1;
					   int day=Integer.parseInt(tokens[2]);
					   int hours=Integer.parseInt(tokens[3]);
					   int minutes=Integer.parseInt(tokens[4]);
					   String s=tokens[5];
					   int seconds=Integer.parseInt(s.substring(0,2));
					   cal =new GregorianCalendar(year,month,day,hours,minutes,seconds);
					   return cal.getTime();
				   }
		}catch(Exception e){}
		return null;	
	}

    /**
     * Icon size as a fraction of the screen side along the list. In landscape that is the height,
     * in portrait the width. For example, 1080 * 0.2 + 0.5 = 216.5, which is truncated to 216.
     */
    public int iconPx(Activity actividad, float iconPercentSize) {
	    DisplayMetrics metrics = actividad.getResources().getDisplayMetrics();
	    float value = (currentOrient== Configuration.ORIENTATION_LANDSCAPE)?metrics.heightPixels:metrics.widthPixels;
	    return (int) (value*iconPercentSize+0.5f);
    }
	
	 public static int dipToPx(Activity actividad, int dip)
	    {
	    	Resources resources = actividad.getResources();
	    	DisplayMetrics metrics = resources.getDisplayMetrics();
	    	// Rounds to the nearest pixel. For example, 48 dp at density 2.0 gives 96.5, truncated
	    	// to 96.
	    	return (int) (dip * metrics.density + 0.5f);
	    }

    public static final int THUMBNAIL_SIZE = 240;

    public static Bitmap getThumbnail(Context context, String Url) throws FileNotFoundException, IOException{
        return getThumbnail(context, Url, THUMBNAIL_SIZE);
    }

    /**
     * Decodes twice: first only the bounds, then the pixels with a power-of-two inSampleSize. For
     * example, a 1920x1080 image with size 240 gives ratio 8.0, sample 8, and a 240x135 bitmap.
     */
    public static Bitmap getThumbnail(Context context, String Url, int size) throws FileNotFoundException, IOException{
        File file = new File(Url);
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // BitmapFactory reports -1 dimensions when the stream is not a decodable image; null is
        // returned before any pixel decode.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        double ratio = (originalSize > size) ? (double) originalSize / size : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//
        // The first stream was consumed by the bounds pass and closed, so a new stream is opened
        // for the real decode.
        input = new BufferedInputStream(new FileInputStream(file));
        Bitmap bitmap=null;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        }finally{
            try {input.close();} catch (IOException e) {};
        }
        return bitmap;
    }

    public static Bitmap getBitmapForWearable(Context context, String url) throws FileNotFoundException, IOException{
        File file = new File(url);
        InputStream input = null;

        input = new BufferedInputStream(new FileInputStream(file));
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        // Sampling is driven by height alone. For example, a height of 2160 gives 2160 / 1024 = 2
        // in integer division and sample size 2.
        int originalSize = onlyBoundsOptions.outHeight;

        double ratio = (originalSize > 1024) ? originalSize / 1024 : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//
        input = new BufferedInputStream(new FileInputStream(file));
        Bitmap bitmap=null;
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        // Scales to 400 px high with the decoded aspect ratio. For example, a 1920x1080 decode
        // becomes about 711x400, and then a centred 400x400 square is cut out.
        bitmap = getResizedBitmap(bitmap, 400, (int) (((double) bitmapOptions.outWidth / (double) bitmapOptions.outHeight) * 400));
        // Вырезаем по центру квадрат 400х400
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 400, 400);
        return bitmap;
    }

    /**
     * Масштабирует bitmap до заданных высоты и ширины.
     */
    static public Bitmap getResizedBitmap(Bitmap bitmap, int destHeight, int destWidth) {
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float)destWidth/(float)sourceWidth, (float)destHeight/sourceHeight);
        return Bitmap.createBitmap(bitmap,  0, 0, sourceWidth, sourceHeight, matrix, false);
    }

    /**
     * Gets the largest power of two not above the sample ratio (at least 1),
     * to use to sub sample an image. For example, when given 2.2 or 3.6 it
     * returns 2. Smaller powers of two decode faster.
     */
    public static int getPowerOfTwoForSampleRatio(double sampleRatio) {
        // Ratios below 1 floor to 0, and highestOneBit(0) is 0, which maps to 1. For example, 8.0
        // gives 8 and 5.9 gives 4.
        int k = Integer.highestOneBit((int) Math.floor(sampleRatio));
        if (k == 0)
            return 1;
        else
            return k;
    }
    
    
	public void doMenu(View view) {
		// Position 0 holds the service entry added in onCreate. It is swapped for the start or
		// stop variant before the dialog is requested.
		iconContextMenu.removeItem(0);
		if(MQTTService.s_bServiceRunning) {
		 	iconContextMenu.insertItem(getResources(), R.string.stop_service, R.drawable.green_circle, OPTIONS_MENU_STOP_SERVICE, 0);
		}
		else {
			iconContextMenu.insertItem(getResources(), R.string.start_service, R.drawable.red_circle, OPTIONS_MENU_START_SERVICE, 0);
		}
		// showDialog makes the activity call onCreateDialog with this id, which builds the icon
		// menu.
		showDialog(CONTEXT_MENU_ID);
	}

	public void doLiveCamsSettings(View view) {
		startActivity(new Intent(view.getContext(), PreferencesLiveCams.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == CONTEXT_MENU_ID) {
	    	String title = getResources().getString(R.string.actions);
			return iconContextMenu.createMenu(title);
	    }
	    return super.onCreateDialog(id);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, OPTIONS_MENU_AAY, 0, R.string.aay);
        menu.add(0, OPTIONS_MENU_PREFS, 0, R.string.prefs);
		// Both service entries are added, and exactly one is left visible according to the running
		// flag.
		menu.add(0, OPTIONS_MENU_START_SERVICE, 0, R.string.start_service);
		menu.add(0, OPTIONS_MENU_STOP_SERVICE, 0, R.string.stop_service);
        menu.add(0, OPTIONS_MENU_LIVE_CAMS, 0, R.string.live_video_cams);
        menu.add(0, OPTIONS_MENU_SWITCHES, 0, R.string.switches);
        menu.add(0, OPTIONS_MENU_DELETE_EVENTS, 0, R.string.delete_events);
        menu.add(0, OPTIONS_MENU_INFO, 0, R.string.info);

        MenuItem start = menu.findItem(OPTIONS_MENU_START_SERVICE);
        MenuItem stop = menu.findItem(OPTIONS_MENU_STOP_SERVICE);
        start.setVisible(!MQTTService.s_bServiceRunning);
        stop.setVisible(MQTTService.s_bServiceRunning);
    }    
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case OPTIONS_MENU_START_SERVICE:
			// The same restart sequence as the options menu: unbind if bound, stop, then start and
			// bind again.
			Intent mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			if (mqtt_service != null) {
				unbindService(serviceConnection);
				mqtt_service = null;
			}
			stopService(mqtt_intent);
			mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			startService(mqtt_intent);
			bindService(mqtt_intent, serviceConnection, BIND_AUTO_CREATE);
            break;
        case OPTIONS_MENU_STOP_SERVICE:
			mqtt_intent = new Intent(JpegViewActivity.this, MQTTService.class);
			if (mqtt_service != null) {
				unbindService(serviceConnection);
				mqtt_service = null;
			}
			stopService(mqtt_intent);
            break;
        case OPTIONS_MENU_RECONNECT:
			if (mqtt_service != null) {
				mqtt_service.reconnectToBroker();
			}
			break;
        case OPTIONS_MENU_PREFS:
            Intent intent = new Intent(this, Preferences.class);
            startActivity(intent);
            break;
            
        case OPTIONS_MENU_INFO:
            aboutDlg = new AboutDialog(this);
    		aboutDlg.setTitle(R.string.info);
    		aboutDlg.show();
         	break;

         	case OPTIONS_MENU_LIVE_CAMS:
             Intent intent1 = new Intent(JpegViewActivity.this, LiveCamsActivity.class);
             startActivity(intent1);
             break;

		case OPTIONS_MENU_DELETE_EVENTS:
			deleteEvents();
			break;

			case OPTIONS_MENU_SWITCHES:
				Intent intent2 = new Intent(JpegViewActivity.this, SwitchesActivity.class);
				startActivity(intent2);
				break;

				case OPTIONS_MENU_AAY:
				Intent intent3 = new Intent(JpegViewActivity.this, AayMenuActivity.class);
				startActivity(intent3);
				break;

        default:
        }
        return super.onContextItemSelected(item);
    }   

	/**
	 * Handles the icon menu built in onCreate. It matches the options and context menus and also
	 * covers the journal and the two web links.
	 */
	private IconContextMenu.IconContextMenuOnClickListener iconContextMenuListerner = new IconContextMenu.IconContextMenuOnClickListener() {
		public void onClick(int menuId) {
			Activity parent = iconContextMenu.getParentActivity();
			switch(menuId) {	
			case OPTIONS_MENU_PREFS:
				Intent intent = new Intent(parent, Preferences.class);
		        startActivity(intent);
				break;
	         case OPTIONS_MENU_INFO:
	         	aboutDlg = new AboutDialog(parent);
	     		aboutDlg.setTitle(R.string.info);
	     		aboutDlg.show();
	         	break;
			case OPTIONS_MENU_START_SERVICE:
				Intent i = new Intent(parent, MQTTService.class);
				if (mqtt_service != null) {
					unbindService(serviceConnection);
					mqtt_service = null;
				}
				stopService(i);
				Intent mqtt_service_intent = new Intent(parent, MQTTService.class);
				startService(mqtt_service_intent);
				bindService(mqtt_service_intent, serviceConnection, BIND_AUTO_CREATE);
				// Starting the service with no events yet shows the waiting message at once,
				// instead of waiting for the next list refresh.
				if (eventFiles.size() == 0 && waitMsgView.getVisibility()== View.INVISIBLE)
					waitMsgView.setVisibility(View.VISIBLE);
				break;
			case OPTIONS_MENU_STOP_SERVICE:
				Intent i1 = new Intent(parent, MQTTService.class);
				if (mqtt_service != null) {
					unbindService(serviceConnection);
					mqtt_service = null;
				}
				stopService(i1);
				// Once the service is stopped, no events can be on their way, so the waiting
				// message is hidden.
				if (waitMsgView.getVisibility() == View.VISIBLE)
					waitMsgView.setVisibility(View.INVISIBLE);
				break;
			case OPTIONS_MENU_RECONNECT:
				if (mqtt_service != null) {
					mqtt_service.reconnectToBroker();
				}
				break;
			case OPTIONS_MENU_LIVE_CAMS:
				Intent intent1 = new Intent(parent, LiveCamsActivity.class);
				startActivity(intent1);
				break;
			case OPTIONS_MENU_DELETE_EVENTS:
				deleteEvents();
				break;
			case OPTIONS_MENU_SWITCHES:
				startActivity(new Intent(parent, SwitchesActivity.class));
				break;
			case OPTIONS_MENU_AAY:
				startActivity(new Intent(parent, AayMenuActivity.class));
				break;
			case OPTIONS_GC_DOWNLOAD:
				// Links open in whatever app handles ACTION_VIEW for the URI.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/#versia"));
				startActivity(browserIntent);
				break;
			case OPTIONS_MANUAL:
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/zw6-2kq2bJA"));
				startActivity(browserIntent);
				break;
			case OPTIONS_MENU_JOURNAL:
				startActivity(new Intent(parent, JournalActivity.class));
				break;
				default:
			}
		}
    };

	/**
	 * Opens live video for an event. It first tries an RTSP source whose name and guard match the
	 * camera found for the event. Otherwise it uses a live video server whose text form equals the
	 * camera's host. If neither matches, it restarts the camera download and shows the progress
	 * bar.
	 */
	private void showLiveCam(int eventIdx, View view) {
		// While the camera list is still downloading, lookups would use partial data. The user is
		// told to wait, and the progress bar is shown until the finished broadcast hides it.
		if (LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
			Toast toast = Toast.makeText(view.getContext(), R.string.cam_config, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();
			mProgressBar.setVisibility(View.VISIBLE);
			return;
		}
		BusinessLogic.LiveVideoCamInfo cf = findCamera(eventIdx);
		if (cf != null) {
			Boolean bFound = false;
			ArrayList<BusinessLogic.RtspSourceInfo> rtsp_sources = bl.getRtspSources();
			for (int k = 0; k < rtsp_sources.size(); k++) {
				BusinessLogic.RtspSourceInfo vs = rtsp_sources.get(k);
				// An empty URL does not count as a match, so such a source falls through to the
				// live video servers.
				if (vs.getName().equals(cf.getDescription()) && !vs.getUrl().isEmpty() && vs.getGuard().equals(cf.getGuard())) { // Если для данного события есть RTSP ссылка, используем её
					bFound = true;
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("descr", cf.getDescription());
					startActivity(intent);
					break;
				}
			}
			if(!bFound)
			{
				ArrayList<BusinessLogic.LiveVideoServerInfo> sources = bl.getLiveVideoServers();
				// The server list is read under the lock that BusinessLogic provides for it.
				synchronized (bl.getLiveVideoServersLock()) {
					for (int k = 0; k < sources.size(); k++) {
						BusinessLogic.LiveVideoServerInfo vs = sources.get(k);
						if (vs.toString().equals(cf.getHost())) {
							bFound = true;
							Intent intent = new Intent(this, LiveVideoCamActivity.class);
							intent.putExtra("cam", cf.getUrl());
							intent.putExtra("user", vs.getUser());
							intent.putExtra("pw", vs.getPw());
							intent.putExtra("descr", cf.getDescription());
							startActivity(intent);
							break;
						}
					}
				}
				if(!bFound)
				{
					new LiveVideoCamsDownloadTask().execute();
					Toast toast = Toast.makeText(view.getContext(), R.string.cam_not_found, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		} else {
			new LiveVideoCamsDownloadTask().execute();
			Toast toast = Toast.makeText(view.getContext(), R.string.cam_not_found, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The path passed on is the event's .xml file, not the image.
	 */
	private void showTermoPhoto(String sPath) {
		Intent intent = new Intent(JpegViewActivity.this, TermoActivity.class);
		intent.putExtra("path", sPath);
		startActivity(intent);
	}

	/**
	 * Returns true only when the event XML carries the thermal tag and the popup has been shown.
	 * Drop handlers call showLiveCam when it returns false.
	 */
	private boolean showActionPopupMenu(int eventIdx, View v) {
		if (eventFiles==null || eventFiles.size() == 0 || eventIdx >= eventFiles.size())
			return false;
		String sFilePath = eventFiles.get(eventIdx).getAbsolutePath();
		String tmpfileStr=sFilePath.substring(0,sFilePath.length()-3)+"xml";
		boolean bTermo=false;
		File xmlFile = new File(tmpfileStr);
		if(xmlFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tmpfileStr);
				bTermo = new XmlMessageParser().findTermoTag(fis);
			} catch (Exception e) {}
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (bTermo) {
			popupMenu = new PopupMenu(this, v);
			Menu popupMenuMenu = popupMenu.getMenu();
			popupMenuMenu.add(0, 0, 0, R.string.termo_popup1);
			popupMenuMenu.add(0, 1, 0, R.string.termo_popup2);
			popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					popupMenu = null;
				}
			});
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Item 0 opens live video and item 1 the thermal viewer. Both use the index
					// and view captured when the popup was built.
					switch (item.getItemId()) {
						case 0:
							showLiveCam(eventIdx, v);
							break;
						case 1:
							showTermoPhoto(tmpfileStr);
							break;
					}
					return true;
				}
			});
			popupMenu.show();
			return true;
		}
		return false;
	}

	/**
	 * Finds the camera whose moniker hash equals the one in the event's XML. It returns null for a
	 * bad index, a missing XML or any exception, and reads the camera list under its lock.
	 */
	public BusinessLogic.LiveVideoCamInfo findCamera(int eventIdx) {
		BusinessLogic.LiveVideoCamInfo res = null;
		try {
			if (eventFiles == null || eventFiles.size() == 0 || eventIdx >= eventFiles.size())
				return res;
			String sFilePath = eventFiles.get(eventIdx).getAbsolutePath();
			int len = sFilePath.length() - 3;
			String tmpfileStr = sFilePath.substring(0, len) + "xml";
			File xmlFile = new File(tmpfileStr);
			if (xmlFile.exists()) {
				InputStream fis = null;
				try {
					fis = new FileInputStream(tmpfileStr);
					String moniker = "";
					try {
						moniker = XmlMessageParser.parseMonikerHash(fis);
					} catch (Exception ignoredException) {
					}
					try {
						ArrayList<BusinessLogic.LiveVideoCamInfo> cams = bl.getLiveVideoCams();
						synchronized (bl.getLiveVideoCamsLock()) {
							for (int i = 0; i < cams.size(); i++) {
								BusinessLogic.LiveVideoCamInfo cam = cams.get(i);
								if (cam.getMonikerHash().equals(moniker)) {
									res = cam;
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				} catch (Exception e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ignoredException) {
		}
		return res;
	}

	public class MQTTMessageReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			String messageTopic = bundle.getString("ru.tallevik.goalmobile2s.MSGRECVD_TOPIC");

			// Ограничиваем число ожидающих обновлений списка событий
			if(newEventsCounter < 2) {
				newEventsCounter++;
				Log.d("test", "UpdateFilesTask");
				new UpdateFilesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
			return;
		}
	}

	public class StatusUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			// Shows the service's status text. onServiceConnected calls rebroadcastStatus so the
			// label is filled as soon as the binding completes.
			String response = bundle.getString("ru.tallevik.goalmobile2s.STATUS_MSG");
			TextView txt = ((TextView) findViewById(R.id.Status));
			txt.setText(response);
			return;
		}
	}

	/**
	 * After confirmation, records the deletion moment in BusinessLogic and deletes every entry in
	 * the external files folder. It then stops the video and recreates the activity so all state
	 * starts again from an empty list.
	 */
	public void deleteEvents()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.shure);
		builder.setIcon(android.R.drawable.ic_dialog_info); 
		builder.setNegativeButton(getString(R.string.my_no), null);	
		builder.setPositiveButton(getString(R.string.my_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					bl.setCheckStartDate(new Date()); // при удалении событий фиксируем момент удаления
					dialog.dismiss();
					File pathObject=new File(getExternalFilesDir(null).getAbsolutePath());
					File[] listFiles=pathObject.listFiles();
					if(listFiles==null) return;
					for(int i=0;i<listFiles.length;i++)
					{
						File ffile=listFiles[i];
						ffile.delete();
					}
					// Playback is stopped and the URI cleared before recreate, so the player no
					// longer points at a deleted file.
					if(cam.isPlaying()) {cam.stopPlayback(); } // Если текущее видео не крутится, не нужно ничего трогать!
					cam.setVideoURI(null);
					cam.invalidate();
					recreate();
				}
			});	
		builder.show();
	}

	/**
	 * Calls two methods of the input method service by name through Reflector. The first gets this
	 * window's token, the second a null view.
	 */
	private void fixInputMethodManager (){
		final Object inputMethodManager = this.getSystemService("input_method");
		Reflector.invokeMethodExceptionSafe(inputMethodManager, "windowDismissed",
		new Reflector.TypedObject(this.getWindow().getDecorView().getWindowToken(), IBinder.class));
		Reflector.invokeMethodExceptionSafe(inputMethodManager, "startGettingWindowFocus",
		new Reflector.TypedObject((View)null, View.class));
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// The timer exists only when the activity was opened with the timeout action and
		// deactivation is on.
		if (deactivationTimer != null) deactivationTimer.cancel();
		fixInputMethodManager();
	}

	public void onClickStatus(View view) {
		// The toast lists each connected event server on its own line under the "connected"
		// heading. Nothing is shown when no servers are configured.
		if (bl.getEventServersSize() > 0) 
		{
			ArrayList<String> keys=bl.getConnectedEventServers();
			String eout=getString(R.string.connected)+"\r\n";
			for(int i=0;i<keys.size();i++)
			{
				String key=keys.get(i);
				eout+=key+"\r\n";
			}
			Toast toast=Toast.makeText(this, eout, Toast.LENGTH_LONG);   	
			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();	 		
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] res) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {

				// As soon as write storage is granted, the activity relaunches in a cleared task.
				// Results for the other permissions do nothing.
				if (res.length > 0) {
					for (int i = 0; i < res.length; i++){
						if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
								&& res[i] == PackageManager.PERMISSION_GRANTED) { // Разрешение на запись дано - перезапускаем активити
							Intent intent = new Intent(this, JpegViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							return;
						}
					}
				}
			}
		}
	}

	public class UpdateFilesTask extends android.os.AsyncTask<Void, Void, List<File>> {

		@Override
		protected List<File> doInBackground(Void... voids) {
			// Only event videos are listed; MakeFileList applies the sibling, severity and
			// watchdog checks.
			return MakeFileList(".mp4");
		}

		@Override
		protected void onPostExecute(List<File> result) {
			// Balances the increment made by MQTTMessageReceiver. Reloads started elsewhere find
			// the counter at 0 and leave it there.
			if (newEventsCounter > 0)
			{
				newEventsCounter--;
			}

			eventFiles.clear();
			eventFiles.addAll(result);
			// The selection is restored by file name, not by index, because new events can shift
			// positions. It falls back to 0 when the name is gone.
			curEvent = 0;

			if(bl.GetCurFile() != null) {
				String curFileName = bl.GetCurFile();
				for (int i = 0; i < eventFiles.size(); i++) {
					if (eventFiles.get(i).getName().equals(curFileName)) {
						curEvent = i;
						break;
					}
				}
			}
			Log.d("test", "curEvent = " + curEvent);

			SetupFreshCam();
			// Passing true stops SetupIconCams from starting yet another reload.
			SetupIconCams(true);
		}
	}

	private Handler mHandler = new Handler();

	// Если видео не воспроизводится, помечаем событие файлом .bad и перечитываем список
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The .bad file makes MakeFileList skip this event from then on, and the reload
			// removes it from the list. The file is created only once, so repeated errors do not
			// queue more reloads.
			try {
				String ts = eventFiles.get(curEvent).getAbsolutePath();
				File badFile = new File(ts.substring(0, ts.length() - 3) + "bad");
				if (!badFile.exists()) {
					try {
						badFile.createNewFile();
						new UpdateFilesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// Returning true reports the error to MediaPlayer as handled.
			return true;
		}
	};

	private VideoView.OnTouchEventListener onTouchListener = new VideoView.OnTouchEventListener() {

	    @Override
		public
		void onTouch(VideoView view) {

			// Reads the index stored by SetupFreshCam rather than curEvent.
			int pos = (int) view.getTag();
			String sFilePath;
			if(eventFiles!=null && eventFiles.size()>0 && pos<eventFiles.size()) {
				if(cam.isPlaying()) {cam.stopPlayback(); } // Если текущее видео не крутится, не нужно ничего трогать!
				Intent intent = new Intent( JpegViewActivity.this, LargeViewActivity.class );
				sFilePath = eventFiles.get(pos).getAbsolutePath();
				intent.putExtra("cam", sFilePath);
				// Opening an event full screen clears the new-event flag, as onResume does.
				EventsDownloader.s_bEventArrived = false;
				startActivity(intent);
			}
		}
		
		@Override
        public void onLongPress(VideoView view) {
			// Plays the archive around the event time. It builds the URL from the camera's archive
			// URL plus a millisecond timestamp, then looks for the camera's host among the live
			// video servers.
			if (LiveVideoCamsDownloadTask.bLiveVideoCamsDownloading) {
				Toast toast = Toast.makeText(view.getContext(), R.string.cam_config, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 100);
				toast.show();
				mProgressBar.setVisibility(View.VISIBLE);
				return;
			}

			BusinessLogic.LiveVideoCamInfo lvc = findCamera(curEvent);
			if (lvc != null) {
				String arc = null;
				ZonedDateTime eventDate = getFileDate(eventFiles.get(curEvent).getAbsolutePath().replace(".mp4", ".xml"));
				if (eventDate != null && !lvc.getArchiveMonikerHash().isEmpty())
					arc = lvc.getArchiveUrl() + (eventDate.toEpochSecond() * 1000 - (bl.getArchiveTimeshift() * 1000));
				ArrayList<BusinessLogic.LiveVideoServerInfo> sources = bl.getLiveVideoServers();
				Boolean bFound = false;
				synchronized (bl.getLiveVideoServersLock()) {
					if (arc != null)
						for (int k = 0; k < sources.size(); k++) {
							BusinessLogic.LiveVideoServerInfo vs = sources.get(k);
							if (!lvc.getArchiveMonikerHash().isEmpty() && (vs.toString().equals(lvc.getHost()))) {
								bFound = true;
								Intent intent = new Intent(JpegViewActivity.this, LiveVideoCamActivity.class);
								intent.putExtra("cam", arc);
								intent.putExtra("user", vs.getUser());
								intent.putExtra("pw", vs.getPw());
								intent.putExtra("descr", "Архив: " + lvc.getDescription());
								intent.putExtra("archive", true);
								startActivity(intent);
								break;
							}
						}
				}
				if (!bFound) {
					// With an archive hash already set, or no archive cameras known, the camera
					// list is downloaded again instead of offering a choice.
					if (!lvc.getArchiveMonikerHash().isEmpty() || ( bl.getArchiveVideoCams().isEmpty())) {
						new LiveVideoCamsDownloadTask().execute();
						Toast toast = Toast.makeText(view.getContext(), R.string.archive_not_found, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 100);
						toast.show();
						mProgressBar.setVisibility(View.VISIBLE);
						return;
					}
					// Архивная камера не привязана - предлагаем выбрать её из списка
					Toast toast = Toast.makeText(view.getContext(), R.string.choose_archive_cam, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
					Context osContext = view.getContext();
					View v = findViewById(R.id.Message); // любой виджет как якорь для меню
					PopupMenu occurenceMenu = new PopupMenu(osContext, v);

					// Only archive cameras with the same guard as the live camera are offered. If
					// none match, no menu appears after the toast.
					for (BusinessLogic.ArchiveCamera cam: bl.getArchiveVideoCams()) {
						if (lvc.getGuard().equals(cam.mGuard))
							occurenceMenu.getMenu().add(cam.mDescription);
					}

					if (occurenceMenu.getMenu().size() > 0) {
						occurenceMenu.setOnMenuItemClickListener(
								new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										String camName = item.getTitle().toString();
										for (BusinessLogic.ArchiveCamera cam : bl.getArchiveVideoCams())
											if (cam.mDescription.equals(camName)) {
												lvc.setArchiveMonikerHash(cam.mMonikerHash);
												// The live-to-archive link is stored in
												// BusinessLogic and saved as JSON under "live2arch".
												// onLongPress then runs again, and this time finds
												// the archive hash.
												bl.getLive2ArchMap().put(lvc.getMonikerHash(), cam.mMonikerHash);
												String jsonString = new GsonBuilder().create().toJson(bl.getLive2ArchMap());
												SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(JpegViewActivity.this).edit();
												editor.putString("live2arch", jsonString);
												editor.apply();
												onLongPress(view); // на повторе
												break;
											}
										return true;
									}
								});
						occurenceMenu.show();
					}
					return;
				}
            } else {
				new LiveVideoCamsDownloadTask().execute();
				Toast toast = Toast.makeText(view.getContext(), R.string.archive_cam_not_found, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 100);
				toast.show();
				mProgressBar.setVisibility(View.VISIBLE);
			}
        }

		@Override
		public void onFling(VideoView view) {

			// A fling closes the dropped picture and returns to the video when one is shown;
			// otherwise it finishes the activity.
			if (mFullJpegDropped){
				SetupFreshCam();
			} else{
				finish();
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the service is asked to resend its status so the status label is filled.
			mqtt_service = (MQTTService) ((MQTTService.LocalBinder)service).getService();
			mqtt_service.rebroadcastStatus();
		}

		public void onServiceDisconnected(ComponentName className) {
			mqtt_service = null;
		}
	};

	/**
	 * These ids are shared by the options menu, the context menu and iconContextMenu.
	 */
	private static final int OPTIONS_MENU_PREFS = 0;
	private static final int OPTIONS_MENU_START_SERVICE = 1;
	private static final int OPTIONS_MENU_STOP_SERVICE = 2;
	private static final int OPTIONS_MENU_RECONNECT = 3;
	private static final int OPTIONS_MENU_INFO = 4;
	private static final int OPTIONS_MENU_CLOSE = 5;
	private static final int OPTIONS_MENU_LIVE_CAMS = 6;
	private static final int OPTIONS_MENU_DELETE_EVENTS = 7;
	private static final int OPTIONS_MENU_SWITCHES = 8;
	private static final int OPTIONS_MENU_AAY = 9;
	private static final int OPTIONS_GC_DOWNLOAD = 10;
	private static final int OPTIONS_MANUAL = 11;
	private static final int OPTIONS_MENU_JOURNAL = 12;

	/**
	 * Boxed flag set in the constructor and in onCreate, read in onResume.
	 */
	private Boolean bFirstStart;

	private StatusUpdateReceiver statusUpdateIntentReceiver;
	private MQTTService mqtt_service;
	private MQTTMessageReceiver messageIntentReceiver;
	public static final String VERSION_STR = "GOALmobile-2S v4.32";
	public static final String APP_FOLDER_FILES = "/Android/data/ru.tallevik.goalmobile2s/files/";

	/**
	 * Written by onStart and onStop of this activity.
	 */
	public static boolean mActive;
	private TextView waitMsgView;
}

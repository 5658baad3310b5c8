/*
 * Shows a camera feed by repeatedly fetching single frames over HTTP with Basic authentication and
 * drawing them in a pan-and-zoom view. In live mode the same URL is fetched each time; in archive
 * mode a skip offset moves through recorded frames, and each reply also carries the frame time.
 * Camera address and credentials come from intent extras, or, when started from a wearable, from
 * an XML file matched against the business logic's camera list once a download task finishes.
 * Playback runs mDoWork on a single-thread executor, or chains LiveVideoCamTask instances, and
 * bPlaying is the shared flag that ends either loop.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LiveVideoCamActivity extends Activity {

    private static final String TAG="LiveVideoCamActivity";
    /**
     * Decodes each downloaded frame and displays it; set from the layout in onCreate before any
     * fetch starts.
     */
    private PanZoomImageView cam;
    private String url;
    private String user;
    /**
     * Base64 of "user:pw" sent in the Authorization header; built in onCreate and rebuilt by
     * LiveVideoCamTask.
     */
    private String encoding;
    private String pw;
    private String descr;
    private BusinessLogic bl;
    /**
     * Time of the previously shown frame; a new frame with the same time stops playback.
     */
    private Date prevTime;
    private BusinessLogic.LiveVideoCamInfo lvc;
    private String xmlPath;
    private boolean bRunFromWearable;
    private CloseableHttpClient httpClient;
    /**
     * Count of consecutive failed fetches; any 200 reply resets it, and more than 10 stops
     * playback.
     */
    private int mErrors;
    /**
     * Lets the frame thread wait for each frame's UI step before it builds the next request.
     */
    private WaitNotify mSyncObj;
    /**
     * Single-thread executor that runs mDoWork; recreated in each onResume because onPause shuts
     * it down.
     */
    private ExecutorService mExecutor;

    private static final int REQUEST_RESOLVE_ERROR = 1000;
    private Activity thisActivity;

    private GoogleApiClient mGoogleApiClient = null;
    private TextView timeView;
    private NumberPicker stepView;
    private EditText stepViewOld;
    private Drawable play_draw;
    private Drawable pause_draw;
    private ImageView animImage;
    AnimationDrawable animDrawable;
    private boolean bArchive;
    /**
     * Archive frame offset sent as the skip query parameter; kept at 0 or above by doPrev and
     * reset to 0 when playback stops on an error.
     */
    private int skip;
    /**
     * Set by doNext/doPrev so the UI step stops playback after the next frame is shown.
     */
    private boolean bPlayOneFrame;
    /**
     * Volatile because the frame thread reads it in its loop condition while the UI thread and
     * buttons write it.
     */
    private volatile boolean bPlaying;
    private Handler mToastHandler;
    
    @Override
    protected void onStart() {
        super.onStart();

        // mGoogleApiClient is only built in wearable mode, so the non-wearable path must never
        // reach connect.
        if (bRunFromWearable && !mResolvingError)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        if (bRunFromWearable && !mResolvingError) {

            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;
        mErrors = 0;
        mSyncObj = new WaitNotify();
        mToastHandler = new Handler();

        bRunFromWearable = getIntent().getExtras().getBoolean("run_from_wearable", false);

        Window window = getWindow();
        // Lets the activity appear over the lock screen, wake the display and keep it on while
        // video plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bArchive = getIntent().getExtras().getBoolean("archive", false);

        // Landscape and portrait use different layouts; only the portrait one gets its buttons
        // rearranged below.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.livevideocam);
        } else {
            setContentView(R.layout.livevideocam2);
            // In portrait live mode next/prev are hidden later, so the padding goes and the pause
            // button is centered alone.
            if (!bArchive) {
               findViewById(R.id.btn_padding).setVisibility(View.GONE);
               View button = findViewById(R.id.btn_pause);
	       RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();
	       params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	       button.setLayoutParams(params);
            }
        }

        skip = 0;
        bPlayOneFrame = false;
        lvc = null;
        // In wearable mode the camera is looked up from the XML file; if the camera list is not
        // loaded yet this gives null and mHandler repeats the lookup after the download.
        if (bRunFromWearable)
        {
            xmlPath = getIntent().getExtras().getString("xml_path");
            lvc = findCamera(xmlPath);

            if (lvc != null)
            {
                ArrayList<BusinessLogic.LiveVideoServerInfo> ls = GoalMobileApp.getInstance().getBusinessLogic().getLiveVideoServers();
                    for (int i = 0; i < ls.size(); i++) {
                        BusinessLogic.LiveVideoServerInfo lvs = ls.get(i);
                    // A server belongs to the camera when its toString equals the camera host; the
                    // first match wins, and with no match url, user and pw stay null.
                    if (lvs.toString().equals(lvc.getHost())) {
                        url = lvc.getUrl();
                        user = lvs.getUser();
                        pw = lvs.getPw();
                        descr = lvc.getDescription();
                        break;
                    }
                }
            }
        }
        else {
            url = getIntent().getExtras().getString("cam");
            user = getIntent().getExtras().getString("user");
            descr = getIntent().getExtras().getString("descr");
            pw = getIntent().getExtras().getString("pw");
        }

        final Resources res = this.getResources();
        play_draw = res.getDrawable(R.drawable.play);
        pause_draw = res.getDrawable(R.drawable.pause);

        cam = (PanZoomImageView) findViewById(R.id.live_camera);
        bl = GoalMobileApp.getInstance().getBusinessLogic();
        animImage = (ImageView)findViewById(R.id.Stat1);
        animDrawable = (AnimationDrawable)animImage.getDrawable();
        timeView = (TextView)findViewById(R.id.live_camera_time);

        if (!bArchive) {
            timeView.setText(R.string.real_video);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
            findViewById(R.id.btn_prev).setVisibility(View.GONE);
        }

        stepView = (NumberPicker)findViewById(R.id.btn_step);
        // Step picker gives how many archive frames each advance moves, from 1 to 100.
        stepView.setMinValue(1);
        stepView.setMaxValue(100);
        stepView.setValue(1);
        // Blocks focus on the picker's inner text field so the soft keyboard does not open for it.
        stepView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if (!bArchive) {
            stepView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)findViewById(R.id.live_camera_title);
        // With short names on, only the text before the first "@" is shown, so "Gate@Site" becomes
        // "Gate".
        if (bl.getShortNames() && descr != null) {
            String[] tokens = descr.split("@");
            String text;
            if (tokens != null) {
                text = tokens[0];
                if (text != null) {
                    textView.setText(text);
                } else {
                    textView.setText(descr);
                }
            } else
                textView.setText(descr);
        } else {
            textView.setText(descr);
        }

        if (bRunFromWearable) {
            // The Google API client is created only for wearable launches; onStart/onStop connect
            // and disconnect it.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                            mResolvingError = false;
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.d(TAG, "onConnectionFailed: " + result);

                            // Already trying to resolve an error.
                            if (mResolvingError) {
                                return;
                            }

                            if (result.hasResolution()) {
                                try {
                                    // Set before starting the resolution screen so further
                                    // failures return early and onStart/onStop skip connect and
                                    // disconnect meanwhile.
                                    mResolvingError = true;
                                    result.startResolutionForResult(thisActivity, REQUEST_RESOLVE_ERROR);
                                } catch (IntentSender.SendIntentException e) {
                                    // Starting the resolution failed; attempt to connect again.
                                    mGoogleApiClient.connect();
                                }
                            } else {
                                // With no resolution available the flag is cleared so the next
                                // onStart tries to connect again.
                                Log.e(TAG, "Connection to Google API client has failed");
                                mResolvingError = false;
                            }
                        }
                    })
                    .build();
        }

        httpClient = GoalMobileApp.getInstance().getHttpClient();
        encoding = "";
        try {
            // Credentials are encoded in windows-1251 and then Base64 without line wrapping, since
            // the header value must be one line; for example "u:p" becomes "dTpw".
            byte[] b = (user + ":" + pw).getBytes("windows-1251");
            encoding = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so the wearable handler resolves the camera again after the new download.
        lvc = null;
        // set before the frame thread starts: it runs only while bPlaying is true
        bPlaying = true;
        // pause/play, next and prev restart the frame thread in both modes
        mExecutor = Executors.newSingleThreadExecutor();
        // In wearable mode no frame is fetched until the camera download finishes; mHandler then
        // starts LiveVideoCamTask.
        if (bRunFromWearable) {
            new LiveVideoCamsDownloadTask().execute(new Handler[]{mHandler});
        } else {
            mExecutor.execute(mDoWork);
        }
        // Posted to the view so the loading animation starts on the UI thread once the view is
        // ready.
        animImage.post(new Runnable() {
            @Override
            public void run() {
                animDrawable.start();
            }
        });
    }
    
    @Override
    protected void onPause() {
       super.onPause();
       // Clearing the flag ends mDoWork after its current pass and stops the LiveVideoCamTask
       // chain; shutdown lets that pass finish but refuses new work.
       bPlaying = false;
       if (mExecutor != null) {
          mExecutor.shutdown();
       }
    }

    /**
     * Toggles playback: pausing only clears the flag so the running loop exits after its current
     * frame, while playing clears prevTime, so the first frame is not compared with the last one
     * before the pause, and submits a new loop, which the single-thread executor queues behind a
     * loop still finishing.
     */
    public void doPausePlay(View view) {
        ImageButton button;
        if (bPlaying) {
           bPlaying = false;
           button = (ImageButton)findViewById(R.id.btn_pause);
           button.setImageDrawable(play_draw);
           animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.stop();
                }
           });
        } else {
           bPlaying = true;
           prevTime = null;
           button = (ImageButton)findViewById(R.id.btn_pause);
           button.setImageDrawable(pause_draw);
           animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.start();
                }
            });
            mExecutor.execute(mDoWork);
        }
    }

    /**
     * Moves the archive forward by the picker step, for example skip 10 with step 5 becomes 15,
     * and shows just that frame; if a loop is already running, its next pass uses the new skip and
     * then stops.
     */
    public void doNext(View view) {
        int step = stepView.getValue();
        skip += step;

        bPlayOneFrame = true;
        if (!bPlaying) {
           bPlaying = true;
           animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.start();
                }
            });
            mExecutor.execute(mDoWork);
        }
    }

    /**
     * Moves the archive back by the picker step and clamps at zero, so skip 3 with step 5 becomes
     * 0, then shows one frame as doNext does.
     */
    public void doPrev(View view) {
        int step = stepView.getValue();
        skip -= step;
        if (skip < 0) {
           skip = 0;
        }

        bPlayOneFrame = true;
        if (!bPlaying) {
           bPlaying = true;
           animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.start();
                }
            });
            mExecutor.execute(mDoWork);
        }
    }

    /**
     * One fetch result handed from the network thread to the UI step.
     */
    public class ResultData
    {
        public Bitmap bm;
        public Date time;
        public Bitmap bmFull;
        /**
         * Stays 0 when no HTTP response arrived, which keeps it out of the 500 stop check.
         */
        int statusCode;
    }

    /**
     * Frame loop: each pass fetches one frame, posts a UI step that may stop playback or advance
     * skip, then waits for that step before checking bPlaying again.
     */
    private final Runnable mDoWork = new Runnable() {
       public void run() {
          while (bPlaying) {
          ResultData result = new ResultData();

          result.bm = null;
          result.time = null;
          result.bmFull = null;
          result.statusCode = 0;
          String url1;
          // In archive mode the offset and the info flag are appended, so a url ending in "?id=1"
          // with skip 15 becomes "?id=1&skip=15&info".
          if (bArchive) {
             url1 = url + "&skip=" + skip;
          } else {
             url1 = url;
          }
          if (bArchive) {
             url1 += "&info";
          }
          HttpGet request = new HttpGet(url1);
          // The app-wide proxy configuration is applied per request when one is set.
          if (GoalMobileApp.getInstance().getProxyConfig() != null)
          {
             request.setConfig(GoalMobileApp.getInstance().getProxyConfig());
          }

          request.setHeader("Authorization", "Basic " + encoding);
          // The response is closed by try-with-resources, and the finally block aborts the request
          // after every pass, even a failed one.
          try (CloseableHttpResponse response = httpClient.execute(request)) {
             Log.i("Livecam", url1);
             Header cookie = null;
             // The cookie is only logged; it is not stored or sent back.
             if (response.containsHeader("Set-Cookie")) {
                   cookie = response.getFirstHeader("Set-Cookie");
                   Log.i("LiveVideoCamActivity", "Contains cookie:" + cookie.getName());
             }

             result.statusCode = response.getCode();
             Log.i("Livecam", Integer.toString(result.statusCode));

             if (result.statusCode == 200) {

               // A 200 reply resets the counter, so only an unbroken run of failures can stop
               // playback.
               if (mErrors > 0) {
                  mErrors = 0;
               }
               InputStream is;
               byte[] buffer1 = null;

               // The whole body is buffered first so the multipart reader can work on an in-memory
               // stream.
               buffer1 = EntityUtils.toByteArray(response.getEntity());
               if (bArchive) {
                  // The archive answer is multipart: an XML part with the frame time, then the image
                  Header header = response.getLastHeader("Content-Type");
                  is = new ByteArrayInputStream(buffer1);
                  // The boundary is taken from the Content-Type header; the first part is XML and
                  // the second part is the image.
                  MultipartInput multipart = new MultipartInput(is, header.getValue());
                  PartInput part = multipart.nextPart();
                  is = part.getInputStream();

                  try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The value attribute of the first time element is read as milliseconds
                        // since the epoch; a parse failure is only logged and leaves time null,
                        // while a missing attribute or bad number is caught by the outer catch and
                        // counts as an error.
                        Document doc = db.parse(is);
                        NodeList nl = doc.getElementsByTagName("time");
                        long ff;
                        if (nl.getLength() > 0) {
                            Node nd = nl.item(0);
                            NamedNodeMap nnm = nd.getAttributes();
                            Node nnd = nnm.getNamedItem("value");
                            ff = Long.parseLong(nnd.getNodeValue());
                            Date d = new Date(ff);
                            result.time = d;
                        }
                  } catch (ParserConfigurationException e) {
                     e.printStackTrace();
                  } catch (SAXException e) {
                     e.printStackTrace();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  PartInput part1 = multipart.nextPart();

                  // The image part is read into a buffer sized by its declared content length.
                  int nSize = part1.getContentLength();
                  int nOffset = 0;
                  byte[] buffer = new byte[nSize];
                  part1.getInputStream().read(buffer);
                  // Two bitmaps come from the same bytes: one is set on the view and the other is
                  // passed to setFullImage.
                  Bitmap bm = cam.decodeImage(buffer, nOffset);
                  result.bm = bm;
                  bm = cam.decodeFullImage(buffer, nOffset);
                  result.bmFull = bm;
              } else {
                  // In live mode the whole body is the image.
                  byte[] buffer = buffer1;
                  int nOffset = 0;
                  Bitmap bm = cam.decodeImage(buffer, nOffset);
                  result.bm = bm;
                  bm = cam.decodeFullImage(buffer, nOffset);
                  result.bmFull = bm;
              }
            } else {
                  // A non-200 reply counts as a failure; an exception does the same below.
                  mErrors++;
            }
          } catch (Exception e) {
             Log.i("Livecam", String.valueOf(e.getLocalizedMessage()));
             mErrors++;
         }
       finally {
          request.abort();
       }

         // Runs on the UI thread because it changes views and the shared playback fields.
         runOnUiThread(() -> {
           // Playback stops on a 500 reply with no image, on a frame whose time equals the
           // previous one, or on the 11th failure in a row; skip returns to 0 so the next play
           // starts from offset 0.
           if (((result.bm == null) && (result.statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR))
                    || ((prevTime != null) && (result.time != null) && (prevTime.getTime() == result.time.getTime()))
                    || (mErrors > 10)) {
                 mErrors = 0;
                 bPlaying = false;
                 ImageButton button;
                 button = (ImageButton)findViewById(R.id.btn_pause);
                 skip = 0;
                 button.setImageDrawable(play_draw);
                 animImage.post(new Runnable() {
                    @Override
                    public void run() {
                    animDrawable.stop();
                   }
                 });
                 final String msg = getString(R.string.no_video);
                 // The toast is posted through a handler, so it appears after this block ends.
                 mToastHandler.post(new Runnable()
                 {
                     public void run()
                     {
                          Toast toast = Toast.makeText(GoalMobileApp.getInstance().getApplicationContext(),msg, Toast.LENGTH_LONG);
                          toast.setGravity(Gravity.TOP, 0, 100);
                          toast.show();
                     }
                 });
             }
             // Updated even when time is null, which turns off the repeat check for the next
             // frame.
             prevTime = result.time;
             // The image is drawn only if playback was not stopped above, so a frame that
             // triggered the stop is not shown.
             if (bPlaying) {
               cam.setFullImage(result.bmFull);
               cam.setImageBitmap(result.bm);
             }
             if (result.time != null) {
               // Live frames have no time, so the label keeps its real-video text; archive times
               // show milliseconds.
               SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yy");
               String date = sdf.format(result.time);
               timeView.setText(date);
             }

             // A single step from doNext/doPrev ends playback here, before the skip advance below,
             // so skip stays where the button put it.
             if (bPlayOneFrame) {
               bPlayOneFrame = false;
               bPlaying = false;
               ImageButton button;
               button = (ImageButton)findViewById(R.id.btn_pause);
               button.setImageDrawable(play_draw);
               animImage.post(new Runnable() {
                  @Override
                  public void run() {
                  animDrawable.stop();
                 }
               });
             }
             // Still playing: advance to the next archive offset, for example skip 15 with step 5
             // makes the next request use 20.
             if (bPlaying) {
               int step = stepView.getValue();
               skip += step;
             }
             // Pairs with doWait below, so the frame thread builds its next request only after
             // this step has set skip and bPlaying.
             mSyncObj.doNotify();
         });
         mSyncObj.doWait();
       }
   }
};

    /**
     * Frame loop used by the wearable path: each task fetches one frame in doInBackground, and
     * onPostExecute applies the same stop rules and starts a new task while playing.
     */
    public class LiveVideoCamTask extends AsyncTask<Void, Void, ResultData> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created in onPreExecute, which runs on the UI thread, so toasts post to the main
            // looper.
            mToastHandler = new Handler();
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            ResultData result = new ResultData();

            result.bm = null;
            result.time = null;
            result.bmFull = null;
            result.statusCode = 0;
            CloseableHttpClient httpClient = GoalMobileApp.getInstance().getHttpClient();
            // Rebuilt here because mHandler fills user and pw only after the camera download,
            // after onCreate built the first value.
            encoding = "";
            try {
                byte[] b = (user + ":" + pw).getBytes("windows-1251");
                encoding = Base64.encodeToString(b, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            }
            String url1;
            if (bArchive) {
               url1 = url + "&skip=" + skip;
            } else {
               url1 = url;
            }
            if (bArchive) {
               url1 += "&info";
            }
            HttpGet request = new HttpGet(url1);
            if (GoalMobileApp.getInstance().getProxyConfig() != null)
            {
               request.setConfig(GoalMobileApp.getInstance().getProxyConfig());
            }

            request.setHeader("Authorization", "Basic " + encoding);
            // The fetch and parsing follow the same steps as mDoWork, including the failure
            // counting.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
               Log.i("Livecam", url1);

               result.statusCode = response.getCode();
               Log.i("Livecam", Integer.toString(result.statusCode));

               if (result.statusCode == 200) {

                 if (mErrors > 0) {
                   mErrors = 0;
                 }
                 InputStream is;
                 byte[] buffer1 = null;

                 buffer1 = EntityUtils.toByteArray(response.getEntity());
                 if (bArchive) {
                   // The archive answer is multipart: an XML part with the frame time, then the image
                   Header header = response.getLastHeader("Content-Type");
                   is = new ByteArrayInputStream(buffer1);
                   MultipartInput multipart = new MultipartInput(is, header.getValue());
                   PartInput part = multipart.nextPart();
                   is = part.getInputStream();

                   try {
                      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                      DocumentBuilder db = dbf.newDocumentBuilder();
                      Document doc = db.parse(is);
                      NodeList nl = doc.getElementsByTagName("time");
                      long ff = 0;
                      if (nl.getLength() > 0) {
                          Node nd = nl.item(0);
                          NamedNodeMap nnm = nd.getAttributes();
                          Node nnd = nnm.getNamedItem("value");
                          ff = Long.parseLong(nnd.getNodeValue());
                          Date d = new Date(ff);
                          result.time = d;
                      }
                   } catch (ParserConfigurationException e) {
                      e.printStackTrace();
                   } catch (SAXException e) {
                      e.printStackTrace();
                   } catch (IOException e) {
                      e.printStackTrace();
                   }

                   PartInput part1 = multipart.nextPart();

                   int nSize = part1.getContentLength();
                   int nOffset = 0;
                   byte[] buffer = new byte[nSize];
                   part1.getInputStream().read(buffer);
                   Bitmap bm = cam.decodeImage(buffer, nOffset);
                   result.bm = bm;
                   bm = cam.decodeFullImage(buffer, nOffset);
                   result.bmFull = bm;
               } else {
                   byte[] buffer = buffer1;
                   int nOffset = 0;
                   Bitmap bm = cam.decodeImage(buffer, nOffset);
                   result.bm = bm;
                   bm = cam.decodeFullImage(buffer, nOffset);
                   result.bmFull = bm;
                }
           } else {
             mErrors++;
           }
        } catch (Exception e) {
            Log.i("Livecam", String.valueOf(e.getLocalizedMessage()));
            mErrors++;
        } finally {
            request.abort();
        }

        return result;
    }
    @Override
    protected void onPostExecute(ResultData result) {
        // Same stop rules as the frame loop: a 500 reply with no image, a repeated frame time, or
        // more than 10 failures in a row.
        if (((result.bm == null) && (result.statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR))
                || ((prevTime != null) && (result.time != null) && (prevTime.getTime() == result.time.getTime()))
                || (mErrors > 10)) {
            mErrors = 0;
            bPlaying = false;
            ImageButton button;
            button = (ImageButton)findViewById(R.id.btn_pause);
            skip = 0;
            button.setImageDrawable(play_draw);
            animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.stop();
                }
            });
            final String msg = getString(R.string.no_video);
            mToastHandler.post(new Runnable()
            {
                public void run()
                {
                    Toast toast = Toast.makeText(GoalMobileApp.getInstance().getApplicationContext(),msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                }
            });
        }
        prevTime = result.time;
        if (bPlaying) {
            cam.setFullImage(result.bmFull);
            cam.setImageBitmap(result.bm);
        }
        if (result.time != null) {
            // This path shows the time without milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy");
            String date = sdf.format(result.time);
            timeView.setText(date);
        }

        if (bPlayOneFrame) {
            bPlayOneFrame = false;
            bPlaying = false;
            ImageButton button;
            button = (ImageButton)findViewById(R.id.btn_pause);
            button.setImageDrawable(play_draw);
            animImage.post(new Runnable() {
                @Override
                public void run() {
                   animDrawable.stop();
                }
            });
        }

        // Chains the next fetch only while playing, so clearing bPlaying ends the chain after the
        // current task.
        if (bPlaying) {
            int step = stepView.getValue();
            skip += step;
            new LiveVideoCamTask().execute();

        }
      }
    }

    /**
     * True while a Google Play services resolution screen is active; onStart and onStop then leave
     * the client alone.
     */
    private boolean mResolvingError = false;
    /**
     * Receives the download task's finish message on the thread that created the activity.
     */
    private final Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage( Message msg )
        {

            if ( msg.what == LiveVideoCamsDownloadTask.CAMS_DOWNLOAD_TASK_FINISHED )
            {
                // The XML file is read again now that the camera list has been downloaded.
                lvc = findCamera(xmlPath);
                if ( lvc != null )
                {
                    BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
                    // The servers lock is held while the list is scanned and the first task is
                    // started.
                    synchronized (bl.getLiveVideoServersLock()) {
                       ArrayList<BusinessLogic.LiveVideoServerInfo> ls = bl.getLiveVideoServers();
                       for (int i = 0; i < ls.size(); i++) {
                           BusinessLogic.LiveVideoServerInfo lvs = ls.get(i);
                           if (lvs.toString().equals(lvc.getHost())) {
                               url = lvc.getUrl();
                               user = lvs.getUser();
                               pw = lvs.getPw();
                               descr = lvc.getDescription();
                               LiveVideoCamTask task = new LiveVideoCamTask();
                               task.execute();
                               break;
                           }
                       }
                    }
                }
                else
                {
                    // If the camera still cannot be found there is nothing to show, so the
                    // activity closes.
                    finish();
                }
            }
        }
    };
    
    /**
     * Returns the camera whose moniker hash equals the one parsed from the XML file at path, or
     * null when the file is missing, no camera matches or reading fails.
     */
    public BusinessLogic.LiveVideoCamInfo findCamera(String path) {
       File f = new File(path);
       BusinessLogic.LiveVideoCamInfo lvc = null;
       if (f.exists())
       {
          InputStream is;
          String liveVideoCamMonikerHash = "";

          is = null;
          try
          {
             is = new FileInputStream(f);
             try
             {
                // A parse failure is logged and the search still runs with the initial hash value.
                liveVideoCamMonikerHash = XmlMessageParser.parseMonikerHash(is);
             }
             catch (Exception ex)
             {
                ex.printStackTrace();
             }
             try
             {
                BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
                ArrayList<BusinessLogic.LiveVideoCamInfo> ls = bl.getLiveVideoCams();
                // The scan runs under the camera-list lock; the first camera with an equal hash is
                // returned.
                synchronized (bl.getLiveVideoCamsLock()) {
                   for (int i = 0; i < ls.size(); i++) {
                       BusinessLogic.LiveVideoCamInfo info = ls.get(i);
                       if (info.getMonikerHash().equals(liveVideoCamMonikerHash)) {
                          lvc = info;
                          break;
                       }
                   }
                }
             }
             catch (Exception ex)
             {
                ex.printStackTrace();
             }
          }
          catch (Exception ex)
          {
             ex.printStackTrace();
          }
          finally
          {
             // The file stream is closed in every case once opened; a close failure is only
             // logged.
             if ( is != null )
             {
                try
                {
                  is.close();
                }
                catch (IOException ex)
                {
                  ex.printStackTrace();
                }
             }
          }
       }
       return lvc;
    }
    
    /**
     * Button callback that does nothing.
     */
    public void doClose(View view){}
    
    /**
     * Byte-pattern search in the Knuth-Morris-Pratt style, where a '*' byte in the pattern matches
     * any byte of the data.
     */
    public class KPM {
        /**
         * Returns the index in data where the first match starts, or -1 when there is none or
         * either array is null; for data "xxABCx" and pattern "A*C" it returns 2.
         */
        public int indexOf(byte[] data, int offset, int length, byte[] pattern) {
            if (data == null || pattern == null) {
                return -1;
            }

            int[] failure = computeFailure(pattern);
            int j = 0;

            // length is the end index in data, scanned up to but not including it, not a count
            // from offset.
            for (int i = offset; i < length; i++) {
                // On a mismatch j falls back through the failure table instead of rescanning data;
                // a '*' at pattern[j] never counts as a mismatch.
                while (j > 0 && !(pattern[j] == 42 || pattern[j] == data[i])) { //42='*'
                    j = failure[j - 1];
                }
                if (pattern[j] == 42 || pattern[j] == data[i]) {
                    j++;
                }
                if (j == pattern.length) {
                    // j reaching the pattern length means the match ends at i, so it started
                    // pattern.length-1 bytes earlier.
                    return i - pattern.length + 1;
                }
            }

            return -1;
        }
        /**
         * Computes the failure function using a boot-strapping process, where
         * the pattern is matched against itself.
         */
        private int[] computeFailure(byte[] pattern) {
            // failure[i] is the length of the longest proper prefix of pattern that is also a
            // suffix of pattern[0..i]; for "ABAB" the table is 0, 0, 1, 2.
            int[] failure = new int[pattern.length];
            int j = 0;

            for (int i = 1; i < pattern.length; i++) {
                while (j > 0 && pattern[j] != pattern[i]) {
                    j = failure[j - 1];
               }
               // Wildcards are compared as plain bytes here, so '*' in the table only matches
               // another '*'.
               if (pattern[j] == pattern[i]) {
                   j++;
               }
               failure[i] = j;
            }

            return failure;
        }
    }
}

/*
 * Shows one RTSP camera stream full-screen in a TextureView, with pinch zoom, one-finger panning
 * and a double-tap reset. onCreate picks the source whose name matches the "descr" extra and
 * builds its URL. After the first layout it adds the video view and its overlays. When that view's
 * SurfaceTexture becomes available, the native setupCamera and startStreaming calls start the
 * stream. The onSpsPpsPacket callback then creates a MediaCodecWrapper that decodes H.264 into the
 * view's surface, and onCompressedFrame feeds it each frame. onOutputFormatChanged records the
 * decoded size and refits the picture through reset(). The gesture code keeps mImageMatrix, which
 * is applied to the view, and mImageScreenCoords, the picture's on-screen rectangle, moving in
 * step.
 */
package ru.tallevik.eventsviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import ru.tallevik.goalmobile2s.BusinessLogic;
import ru.tallevik.goalmobile2s.GoalMobileApp;
import ru.tallevik.goalmobile2s.LiveVideoCamActivity;
import ru.tallevik.goalmobile2s.R;

public class MainActivity extends Activity implements TextureView.SurfaceTextureListener,
        MediaCodecWrapper.OutputFormatChangedListener {

    /**
     * Sizes every per-window array; with the value 1, only index 0 is ever used.
     */
    private final int NWIN = 1;
    // Used to load the 'native-lib' library on application startup.
    static {
        // The library must be loaded before any native method below is called; a load failure
        // throws when the class is initialized.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = this.getWindow();
        // These flags let the viewer appear over the lock screen, wake the display and keep it on
        // while video plays.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        bl = GoalMobileApp.getInstance().getBusinessLogic();

        Bundle extras = getIntent().getExtras();
        // The source is chosen by exact name match and the first match wins; mRtspInfo stays null
        // if none matches.
        String descr = extras.getString("descr");

        ArrayList<BusinessLogic.RtspSourceInfo> rtspSources = bl.getRtspSources();
        for(BusinessLogic.RtspSourceInfo rtspSource : rtspSources) {
            if(rtspSource.getName().equals(descr)) {
                mRtspInfo = rtspSource;
                break;
            }
        }

        mLiveCamZoomMode = false;
        mCamUrls = new String[NWIN];
        if(mRtspInfo != null) {
            if(!mRtspInfo.getUrl().startsWith("rtsp://")) {
                mCamUrls[0] = "rtsp://" + mRtspInfo.getUrl();
            } else {
                mCamUrls[0] = mRtspInfo.getUrl();
            }
        } else {
            // With no matching source, the URL is left empty and no stream is set up.
            mCamUrls[0] = "";
        }

        mFrameLayout = findViewById(R.id.frameLayout);
        // View sizes are only known after layout, so the views are added here, and the listener
        // removes itself so that this runs once. It reads mLiveViews and mDateViews, which are
        // created further down in onCreate, before any layout pass happens.
        mFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mSurfaceTexturesCounter = 0;
                mFrameLayoutWidth = mFrameLayout.getWidth();
                mFrameLayoutHeight = mFrameLayout.getHeight();

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                        (mFrameLayoutWidth, mFrameLayoutHeight, Gravity.TOP | Gravity.LEFT);
                mLiveViews[0].setLayoutParams(lp);
                mLiveViews[0].setTranslationX(0);
                mLiveViews[0].setTranslationY(0);
                // Attaching the view with this listener is what later leads to
                // onSurfaceTextureAvailable and the start of the stream.
                mLiveViews[0].setSurfaceTextureListener(MainActivity.this);
                mFrameLayout.addView(mLiveViews[0]);

                lp = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER);
                mDateViews[0].setLayoutParams(lp);
                mDateViews[0].setTextColor(Color.GREEN);
                mDateViews[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // An alpha of 0x66 gives a semi-transparent black backing behind the caption.
                mDateViews[0].setBackgroundColor(0x66000000);            // ARGB
                String name = descr;
                if(bl.getShortNames()) {
                    // With short names on, only the text before the first '@' is shown, so
                    // "Gate@server" is shown as "Gate".
                    String[] parts = name.split("@");
                    if(parts != null && parts[0] != null) {
                        mDateViews[0].setText(parts[0]);
                    } else {
                        mDateViews[0].setText(name);
                    }
                } else {
                    mDateViews[0].setText(name);
                }
                mFrameLayout.addView(mDateViews[0]);

                lp = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
                lp.setMargins(5, 5, 5, 5);
                // An animated indicator in the top-right corner.
                ImageView wait = new ImageView(MainActivity.this);
                wait.setBackgroundResource(R.drawable.wait);
                AnimationDrawable anim = (AnimationDrawable)wait.getBackground();
                anim.start();
                wait.setLayoutParams(lp);
                mFrameLayout.addView(wait);

                TextView rv = new TextView(MainActivity.this);
                lp = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER);
                rv.setLayoutParams(lp);
                rv.setTextColor(Color.GREEN);
                rv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                rv.setText(R.string.real_video);
                mFrameLayout.addView(rv);

            }
        });

        // The arrays are created after the layout listener is registered but before it runs, so
        // the listener can use them.
        mLiveViews = new TextureView[NWIN];
        mDateViews = new TextView[NWIN];
        mLiveViews[0] = new TextureView(this);
        mDateViews[0] = new TextView(this);

        mCodecWrapper = new MediaCodecWrapper[NWIN];
        mFrameWidth = 0;
        mFrameHeight = 0;

        init(this);
    }

    private void init(Context context) {
        // The gesture detectors and the matrix state must exist before the first touch event
        // reaches onTouchEvent.
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
        mDetector = new GestureDetector(context, mDoubleTapListener);
        mImageMatrix = new Matrix();
        mPanOrZoomInProgress = false;
        mZoomInProgress = false;
        mScale = 1.f;
        mTranslate = new PointF();
        mImageScreenCoords = new RectF();
    }

    private GestureDetector.SimpleOnGestureListener mDoubleTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            reset();
            return true;
        }
    };

    /**
     * Letterboxes the decoded frame into the layout at scale 1 and resets zoom and pan. For a
     * 640x480 frame in a 1080x1920 layout, aspect is 0.75 and h1 is 810, which is at most 1920. So
     * miw is 1080, mih is 810, top is 555 and left is 0. If neither branch matches, miw and mih
     * keep their earlier values.
     */
    private void reset() {
        mScale = 1.f;

        float aspect = (float)mFrameHeight / (float)mFrameWidth;
        int w1 = (int)((float)mFrameLayoutHeight / aspect);
        int h1 =  (int)((float)mFrameLayoutWidth * aspect);
        float lef = 0.f, top = 0.f;

        if (h1 <= mFrameLayoutHeight) {
            miw = mFrameLayoutWidth;
            mih = h1;

            top = (mFrameLayoutHeight - mih) / 2.f;
            lef = 0.f;
        } else if (w1 <= mFrameLayoutWidth) {
            miw = w1;
            mih = mFrameLayoutHeight;

            top = 0.f;
            lef = (mFrameLayoutWidth - miw) / 2.f;
        }

        mImageMatrix.reset();
        // A TextureView stretches its content to the view's own size, so the transform scales by
        // the fitted size over the layout size. In the example above, scaleY is 810/1920 =
        // 0.421875, which restores the frame's aspect.
        float scaleX = (float)miw / mFrameLayoutWidth;
        float scaleY = (float)mih / mFrameLayoutHeight;
        mImageMatrix.setScale(scaleX, scaleY);
        mImageMatrix.postTranslate(lef, top);
        mLiveViews[0].setTransform(mImageMatrix);

        // The rectangle records where the picture sits on screen, so the zoom and pan clamping can
        // work without reading the matrix.
        mImageScreenCoords.set(lef, top, miw + lef, mih + top);
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // While this flag is set, onTouchEvent skips one-finger panning until ACTION_UP clears
            // it.
            if (!mZoomInProgress) {
                mZoomInProgress = true;
            }

            float scaleFactor = detector.getScaleFactor();
            mScale *= scaleFactor;

            float foX = detector.getFocusX();
            float foY = detector.getFocusY();
            // Scales the rectangle about the focus point, the same way postScale changes the
            // matrix. With left at 0, focus at 540 and a factor of 2, left becomes -540.
            mImageScreenCoords.left = (mImageScreenCoords.left - foX) * scaleFactor + foX;
            mImageScreenCoords.right = (mImageScreenCoords.right - foX) * scaleFactor + foX;
            mImageScreenCoords.top = (mImageScreenCoords.top - foY) * scaleFactor + foY;
            mImageScreenCoords.bottom = (mImageScreenCoords.bottom - foY) * scaleFactor + foY;

            // Zooming out past the fitted size snaps back to the letterboxed view; reset()
            // rebuilds both the matrix and the rectangle.
            if(mScale < 1.f) {
                mScale = 1.f;
                reset();
            } else {
                mImageMatrix.postScale(scaleFactor, scaleFactor, foX, foY);
            }

            float shiftX = 0.f;
            float shiftY = 0.f;

            // An axis on which the picture is smaller than the layout is recentred. On a larger
            // axis, the picture is instead pulled so that no gap opens at an edge. For example, a
            // 2160-wide picture with left at 100 is shifted by -100.
            if(mImageScreenCoords.width() < mFrameLayoutWidth) {
                shiftX = mFrameLayoutWidth / 2 - mImageScreenCoords.centerX();
            }

            if(mImageScreenCoords.height() < mFrameLayoutHeight) {
                shiftY = mFrameLayoutHeight / 2 - mImageScreenCoords.centerY();
            }

            if(mImageScreenCoords.left > 0 && mImageScreenCoords.width() >= mFrameLayoutWidth) {
                shiftX += -mImageScreenCoords.left;
            } else if(mImageScreenCoords.right < mFrameLayoutWidth &&
                    mImageScreenCoords.width() >= mFrameLayoutWidth) {
                shiftX += mFrameLayoutWidth - mImageScreenCoords.right;
            }

            if(mImageScreenCoords.top > 0 && mImageScreenCoords.height() >= mFrameLayoutHeight) {
                shiftY += -mImageScreenCoords.top;
            } else if(mImageScreenCoords.bottom < mFrameLayoutHeight &&
                    mImageScreenCoords.height() >= mFrameLayoutHeight) {
                shiftY += mFrameLayoutHeight - mImageScreenCoords.bottom;
            }

            // The same shift goes to both the rectangle and the matrix so they stay in step.
            mImageScreenCoords.offset(shiftX, shiftY);
            mImageMatrix.postTranslate(shiftX, shiftY);

            mLiveViews[0].setTransform(mImageMatrix);

            return true;
        }
    };

    private boolean mPanOrZoomInProgress;
    private boolean mZoomInProgress;
    private float mScale;
    private float mInitScaleX;
    private float mInitScaleY;
    private PointF mTranslate;
    private Matrix mImageMatrix;
    private RectF mImageScreenCoords;

    /**
     * The fitted picture size at scale 1, as set by reset(); panning compares it times mScale
     * against the layout.
     */
    private int miw;
    private int mih;

    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("test", "action = " + ev.getAction());
        int count = ev.getPointerCount();
        // getAction() is compared without masking, so the down and up events of a second pointer
        // match no case and leave the flags unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mScale > 1.f) {
                    mLiveViews[0].setTransform(mImageMatrix);
                }
                mPanOrZoomInProgress = true;
                if (count == 1) {
                    // mTranslate holds the last touch point, and each pan step is measured from
                    // it.
                    mTranslate.set(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                mPanOrZoomInProgress = false;
                mZoomInProgress = false;
                break;
        }
        if (mPanOrZoomInProgress) {
            switch (count) {
                case 1:
                    if (!mZoomInProgress) {
                        float dx = 0.f, dy = 0.f;
                        // Panning is allowed only along an axis on which the zoomed picture is
                        // larger than the layout.
                        if (miw * mScale > mFrameLayoutWidth) {
                            dx = ev.getX() - mTranslate.x;
                        }
                        if (mih * mScale > mFrameLayoutHeight) {
                            dy = ev.getY() - mTranslate.y;
                        }

                        // Clamps the pan so that no edge moves inside the layout. With left at -50
                        // and dx at 80, dx becomes 50 and left ends at 0.
                        if (dx > 0.f) {
                            if (mImageScreenCoords.left + dx > 0.f) {
                                dx = -mImageScreenCoords.left;
                            }
                        } else if (dx < 0.f) {
                            if (mImageScreenCoords.right + dx < mFrameLayoutWidth) {
                                dx = mFrameLayoutWidth - mImageScreenCoords.right;
                            }
                        }

                        if (dy > 0.f) {
                            if (mImageScreenCoords.top + dy > 0.f) {
                                dy = -mImageScreenCoords.top;
                            }
                        } else if (dy < 0.f) {
                            if (mImageScreenCoords.bottom + dy < mFrameLayoutHeight) {
                                dy = mFrameLayoutHeight - mImageScreenCoords.bottom;
                            }
                        }

                        mImageScreenCoords.offset(dx, dy);
                        mImageMatrix.postTranslate(dx, dy);

                        // The new point becomes the reference, so the next event moves only by its
                        // own delta.
                        mTranslate.set(ev.getX(), ev.getY());
                        mLiveViews[0].setTransform(mImageMatrix);
                    }
                    break;
                case 2:
                    // Two-finger events go only to the scale detector, so the double-tap detector
                    // does not see them.
                    return mScaleDetector.onTouchEvent(ev);
            }
        }

        return mDetector.onTouchEvent(ev);
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
    /**
     * Binds window index idx to an RTSP URL and its credentials; the same index comes back as the
     * cookie in the frame callbacks.
     */
    public native int setupCamera(int idx, String rtsp, String user, String pw);
    public native int startStreaming();
    public native int stopStreaming();

    private String[] mCamUrls;

    private MediaCodecWrapper[] mCodecWrapper;
    private TextureView[] mLiveViews;
    private FrameLayout mFrameLayout;
    private TextView[] mDateViews;
    /**
     * Counts the surfaces that are ready or torn down. With one window it returns to 0 right after
     * each increment.
     */
    private int mSurfaceTexturesCounter;

    private int mFrameHeight, mFrameWidth;
    private int mFrameLayoutWidth, mFrameLayoutHeight;

    private BusinessLogic.RtspSourceInfo mRtspInfo;
    private boolean mLiveCamZoomMode;

    private BusinessLogic bl;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("EventsViewer", "onSurfaceTextureAvailable");
        // Finds which window owns this texture; a texture that belongs to no window is ignored.
        int surfIdx = -1;
        for (int i = 0; i < NWIN; i++) {
            if (mLiveViews[i].getSurfaceTexture() == surfaceTexture) {
                surfIdx = i;
                break;
            }
        }
        // With no matching source, nothing is set up or started.
        if (surfIdx >= 0 && mRtspInfo != null) {
            mSurfaceTexturesCounter++;
            setupCamera(surfIdx, mCamUrls[surfIdx], mRtspInfo.getUser(), mRtspInfo.getPw());
            // Streaming starts once every window has been set up; with NWIN at 1, that is the
            // first surface.
            if (mSurfaceTexturesCounter == 1) {
                mSurfaceTexturesCounter = 0;
                startStreaming();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        int surfIdx = -1;
        for (int i = 0; i < NWIN; i++) {
            if (mLiveViews[i].getSurfaceTexture() == surfaceTexture) {
                surfIdx = i;
                break;
            }
        }
        if (surfIdx >= 0) {
            // Streaming is stopped on the first destroyed surface, before its decoder is released.
            if (mSurfaceTexturesCounter == 0) {
                stopStreaming();
            }

            mSurfaceTexturesCounter++;
            MediaCodecWrapper mcw = mCodecWrapper[surfIdx];
            if (mcw != null) {
                mcw.stopAndRelease();
                mCodecWrapper[surfIdx] = null;
            }
            if (mSurfaceTexturesCounter == 1) {
                mSurfaceTexturesCounter = 0;
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onMessage(String str) {
        // The work runs on the UI thread. It looks for a live camera with the same moniker hash
        // and a server whose toString() equals that camera's host. On the first such pair, it
        // opens LiveVideoCamActivity with that camera's URL and the server's credentials, then
        // finishes this activity.
        runOnUiThread(() -> {
            ArrayList<BusinessLogic.LiveVideoCamInfo> liveVideoCams = bl.getLiveVideoCams();
            for (BusinessLogic.LiveVideoCamInfo liveCamInfo : liveVideoCams) {
                if(mRtspInfo.getMonikerHash().equals(liveCamInfo.getMonikerHash())) {
                    ArrayList<BusinessLogic.LiveVideoServerInfo> liveVideoServerInfos = bl.getLiveVideoServers();
                    // The server list is walked while holding the lock that BusinessLogic provides
                    // for it.
                    synchronized (bl.getLiveVideoServersLock())
                    {
                        for (int k = 0; k < liveVideoServerInfos.size(); k++) {
                            BusinessLogic.LiveVideoServerInfo liveVideoServerInfo = liveVideoServerInfos.get(k);
                            if (liveVideoServerInfo.toString().equals(liveCamInfo.getHost())) {

                                Intent intent = new Intent(this, LiveVideoCamActivity.class);
                                intent.putExtra("cam", liveCamInfo.getUrl());
                                intent.putExtra("user", liveVideoServerInfo.getUser());
                                intent.putExtra("pw", liveVideoServerInfo.getPw());
                                intent.putExtra("descr", liveCamInfo.getDescription());
                                startActivity(intent);
                                finish();

                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The cookie is the window index. Only the first SPS/PPS pair creates a decoder, and later
     * pairs are ignored. The 640x480 size is only a starting value; the decoded size arrives in
     * onOutputFormatChanged.
     */
    public void onSpsPpsPacket(int cookie, ByteBuffer sps, ByteBuffer pps) {
        if(mCodecWrapper[cookie] != null) {
            return;
        }

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        // "csd-0" and "csd-1" carry the H.264 SPS and PPS as codec-specific data.
        format.setByteBuffer("csd-0", sps);
        format.setByteBuffer("csd-1", pps);
        try {
            mCodecWrapper[cookie] = MediaCodecWrapper.fromVideoFormat(format, new Surface(mLiveViews[cookie].getSurfaceTexture()));
            mCodecWrapper[cookie].setOutputFormatChangedListener(this);
        } catch (IOException e) {
            // If creation fails, the slot stays null, so frames are refused until another SPS/PPS
            // pair arrives.
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the window has no decoder yet and 0 once the sample has been handed over.
     */
    public int onCompressedFrame(int cookie, ByteBuffer compressedData, long ptsUsec) {
        if (mCodecWrapper[cookie] == null) {
            return -1;
        }

        // Copies the caller's remaining bytes into a buffer the decoder wrapper can own; this
        // advances compressedData's position to its limit.
        ByteBuffer copy = ByteBuffer.allocate(compressedData.remaining());
        copy.put(compressedData);

        mCodecWrapper[cookie].writeSample(copy, ptsUsec);
        return 0;
    }

    @Override
    public void onOutputFormatChanged(MediaCodecWrapper sender, MediaFormat format) {
        // The decoded size replaces the zeros set in onCreate, and reset() refits the view to the
        // real aspect ratio.
        mFrameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mFrameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        reset();
    }
}

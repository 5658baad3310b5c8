package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ru.tallevik.eventsviewer.MainActivity;

/** Jobs 16 and 17: the RTSP views, against the RTSP camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RtspTest.PhoneMediaCodec.class)
public class RtspTest {
    /**
     * A phone's MediaCodec runs asynchronously when its callback is set after configure() too
     * (MediaCodecWrapper does so); Robolectric's shadow decides that in configure() only.
     */
    @Implements(MediaCodec.class)
    public static class PhoneMediaCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void native_setCallback(MediaCodec.Callback cb) {
            super.native_setCallback(cb);
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", cb != null);
        }

        /** A phone's codec may call back before start() returns: this one returns after its first callbacks. */
        @Implementation
        @Override
        protected void native_start() {
            super.native_start();
            Handler callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(this, "realCodec"), "mCallbackHandler");
            CountDownLatch handled = new CountDownLatch(1);
            callbacks.post(handled::countDown);
            try {
                handled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final String NAME = "Entrance@Director 1.Video server";
    private static final String HASH = "10dd87e3bbb26289d57b5d36554ef824";

    private final List<Process> hosts = new ArrayList<>();
    private final AtomicInteger decoded = new AtomicInteger();
    private volatile int csd0Type, csd1Type;
    private TextureView texture;

    @Before
    public void setUp() {
        // The host's part: a phone has an H.264 decoder; this one notes the SPS/PPS it is
        // configured with and counts the frames fed to it. (native-lib: see pom.xml, surefire.)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                1 << 20, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.incrementAndGet();
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        csd0Type = format.getByteBuffer("csd-0").get(4) & 0x1f;
                        csd1Type = format.getByteBuffer("csd-1").get(4) & 0x1f;
                    }
                }));
    }

    @After
    public void tearDown() {
        if (texture != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture.getSurfaceTexture());
        }
        hosts.forEach(Process::destroy);
    }

    @Test
    public void mainActivityDecodesTheCameraStream() throws Exception {
        openOnCamera();
        waitUntil(() -> decoded.get() > 0);
        assertEquals(7, csd0Type);   // SPS
        assertEquals(8, csd1Type);   // PPS
    }

    @Test
    public void doubleTapResetsZoomToFittedPicture() throws Exception {
        MainActivity a = openOnCamera();
        waitUntil(() -> !texture.getTransform(null).isIdentity());
        Matrix fitted = texture.getTransform(null);
        long t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, 180);
        touch(a, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 280);
        for (int span = 200; span <= 400; span += 100) {
            touch(a, t, MotionEvent.ACTION_MOVE, 230 - span / 2, 230 + span / 2);
        }
        touch(a, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 430);
        touch(a, t, MotionEvent.ACTION_UP, 30);
        assertNotEquals(fitted, texture.getTransform(null));
        touch(a, t + 1000, MotionEvent.ACTION_DOWN, 200);
        touch(a, t + 1050, MotionEvent.ACTION_UP, 200);
        touch(a, t + 1150, MotionEvent.ACTION_DOWN, 200);
        touch(a, t + 1200, MotionEvent.ACTION_UP, 200);
        assertEquals(fitted, texture.getTransform(null));
    }

    @Test
    public void unreachableSourceFallsBackToTheCamerasJpegView() throws Exception {
        int serverPort = TestHosts.freePort();
        setSource("127.0.0.1:" + TestHosts.freePort() + "/" + HASH + "?max", false,
                new JSONArray().put(new JSONObject().put("host", "127.0.0.1").put("port", serverPort)
                        .put("user", "admin").put("pw", "secret").put("guard", "Офис")));
        BusinessLogic bl = GoalMobileApp.getInstance().getBusinessLogic();
        ArrayList<BusinessLogic.LiveVideoCamInfo> cams = new ArrayList<>();
        cams.add(bl.new LiveVideoCamInfo("127.0.0.1:" + serverPort, "Director1.Camera1", HASH, NAME));
        bl.updateLiveVideoCams(cams, new ArrayList<>());

        MainActivity a = open(NAME);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveVideoCamActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + serverPort + "/" + HASH + "/video?jpeg", i.getStringExtra("cam"));
        assertEquals("admin", i.getStringExtra("user"));
        assertEquals("secret", i.getStringExtra("pw"));
        assertEquals(NAME, i.getStringExtra("descr"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rtspCamActivityPlaysSourceWithCredentialsAndTogglesPause() throws Exception {
        setSource("127.0.0.1:8554/" + HASH + "?max", true, new JSONArray());
        RtspCamActivity a = Robolectric.buildActivity(RtspCamActivity.class,
                new Intent().putExtra("descr", NAME)).setup().get();
        VideoView v = a.findViewById(R.id.live_camera);
        assertEquals(Uri.parse("rtsp://admin:secret@127.0.0.1:8554/" + HASH + "?max"), ReflectionHelpers.getField(v, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(v, "mHeaders");
        assertEquals("Basic YWRtaW46c2VjcmV0", headers.get("Authorization"));
        assertEquals("tcp", headers.get("rtsp_transport"));
        assertTrue(v.isPlaying());
        ImageButton button = a.findViewById(R.id.btn_pause);
        button.performClick();
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(v.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sourceDeletedMeanwhileOpensNothing() throws Exception {
        setSource("127.0.0.1:8554/" + HASH + "?max", true, new JSONArray());
        Intent deleted = new Intent().putExtra("descr", "Hall@Director 1.Video server");
        RtspCamActivity r = Robolectric.buildActivity(RtspCamActivity.class, deleted).setup().pause().get();
        r.findViewById(R.id.btn_pause).performClick();
        MainActivity a = open("Hall@Director 1.Video server");
        assertEquals("Hall@Director 1.Video server", ((TextView) ((FrameLayout) a.findViewById(R.id.frameLayout)).getChildAt(1)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Starts the stand-in camera (admin:secret) and opens MainActivity on a source pointing at it. */
    private MainActivity openOnCamera() throws Exception {
        int port = TestHosts.freePort();
        hosts.add(TestHosts.startRtspCamera(port, "admin", "secret"));
        setSource("127.0.0.1:" + port + "/" + HASH + "?max", false, new JSONArray());
        return open(NAME);
    }

    private static void setSource(String url, boolean hwPlayer, JSONArray liveServers) throws Exception {
        JSONObject source = new JSONObject().put("name", NAME).put("moniker_hash", HASH).put("url", url)
                .put("user", "admin").put("pw", "secret").put("player", hwPlayer).put("guard", "Офис");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rtsp_sources", new JSONArray().put(source).toString())
                .putString("live_video_list", liveServers.toString()).commit();
        GoalMobileApp.getInstance().reload();
    }

    /** Opens MainActivity for the source and, as the system does, makes its surface available. */
    private MainActivity open(String descr) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("descr", descr)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        texture = (TextureView) ((FrameLayout) a.findViewById(R.id.frameLayout)).getChildAt(0);
        SurfaceTexture st = new SurfaceTexture(0);
        texture.setSurfaceTexture(st);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(st, texture.getWidth(), texture.getHeight());
        return a;
    }

    private static void touch(MainActivity a, long time, int action, float... ys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150;
            coords[i].y = ys[i];
        }
        MotionEvent e = MotionEvent.obtain(time, time, action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Full-screen RTSP camera viewer. onCreate finds the source whose name equals the "descr" extra
 * and picks a layout by orientation. It also lets the window show over the lock screen and keep
 * the screen on. onResume builds the stream URI and auth headers and starts playback, onPause
 * stops it, and doPausePlay toggles it from the button. Playback happens only for a found source
 * flagged as a hardware player.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

public class RtspCamActivity extends Activity {

    private VideoView mCamView;
    private BusinessLogic businessLogic;
    private BusinessLogic.RtspSourceInfo mRtspInfo;
    private Context mContext;
    private Drawable play_draw;
    private Drawable pause_draw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        businessLogic = GoalMobileApp.getInstance().getBusinessLogic();

        Intent i = getIntent();
        Bundle extras;
        extras = i.getExtras();

        // The first source with a matching name wins. With no match, mRtspInfo stays null and
        // nothing plays.
        String descr = extras.getString("descr");

        for (BusinessLogic.RtspSourceInfo rtspInfo : businessLogic.getRtspSources()) {
            if (rtspInfo.getName().equals(descr)) {
                mRtspInfo = rtspInfo;
                break;
            }
        }

        Configuration config = getResources().getConfiguration();

        // The layout is chosen only here, so both layouts must contain the views used below.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.rtspcam);
        } else {
            setContentView(R.layout.rtspcam2);
        }

        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only a found source with the hardware player uses the VideoView. Otherwise play and pause
        // do nothing.
        if (mRtspInfo != null && mRtspInfo.getIsHwPlayer()) {
            mCamView = (VideoView) findViewById(R.id.live_camera);

            mCamView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.video_error)
                            .setTitle(R.string.error)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();

                    return true;
                }
            });
        }

        Resources res = getResources();
        // The icons are loaded once, then swapped on the pause button to show the next action.
        play_draw = res.getDrawable(R.drawable.play);
        pause_draw = res.getDrawable(R.drawable.pause);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mRtspInfo != null) {
            Map<String, String> rtspH = getRtspHeaders(mRtspInfo.getUser(), mRtspInfo.getPw());
            Uri rtspUri = Uri.parse(mRtspInfo.getUser().equals("") || mRtspInfo.getPw().equals("") ? "rtsp://" + mRtspInfo.getUrl() : "rtsp://" + mRtspInfo.getUser() + ":" + mRtspInfo.getPw() + "@" + mRtspInfo.getUrl());

            if (mRtspInfo.getIsHwPlayer()) {
                // Starting here restarts playback each time the activity returns after onPause
                // stopped it.
                mCamView.setVideoURI(rtspUri, rtspH);
                mCamView.requestFocus();
                mCamView.start();
            }
        }
    }

    @Override
    protected void onPause() {
        if (mRtspInfo != null && mRtspInfo.getIsHwPlayer()) {
            // mCamView is only looked up for hardware-player sources, so the same check guards it
            // here.
            if (mCamView.isPlaying())
                mCamView.stopPlayback();
        }

        super.onPause();
    }

    /**
     * Stopping shows the play icon and resuming shows the pause icon, so the button always shows
     * the action it will perform.
     */
    public void doPausePlay(View view) {
        if (mRtspInfo != null && mRtspInfo.getIsHwPlayer()) {
            if (mCamView.isPlaying()) {
                mCamView.stopPlayback();
                ImageButton button_pause = findViewById(R.id.btn_pause);
                button_pause.setImageDrawable(play_draw);
            } else {
                mCamView.resume();
                mCamView.start();
                ImageButton button_pause = findViewById(R.id.btn_pause);
                button_pause.setImageDrawable(pause_draw);
            }
        }
    }

    private Map<String, String> getRtspHeaders(String username, String password) {
        Map<String, String> headers = new HashMap<String, String>();
        String basicAuthValue = getBasicAuthValue(username, password);
        // The Authorization header is added even when user or password is empty. rtsp_transport
        // "tcp" travels as a header entry beside it.
        headers.put("Authorization", basicAuthValue);
        headers.put("rtsp_transport", "tcp");
        return headers;
    }

    private String getBasicAuthValue(String mUsername, String mPassword) {
        String credentials = mUsername + ":" + mPassword;
        // "user:password" is Base64-encoded without line breaks, so "a:b" gives "Basic YTpi".
        // getBytes uses the platform default charset.
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }
}

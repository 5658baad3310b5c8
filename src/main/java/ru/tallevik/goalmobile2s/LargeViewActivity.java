/*
 * Plays a video stream full screen, with its address taken from the "cam" intent extra. The window
 * can show over the lock screen, dismiss the keyguard, turn the screen on and keep it on. Playback
 * starts in onResume and stops in onPause, so each return to the activity starts the stream again.
 * A tap on the video closes the activity, and the pause button calls doPausePlay. The static
 * mActive flag is true only between onStart and onStop.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class LargeViewActivity
    extends Activity
{


    /**
     * Public and static, so it can be read without an instance; onStart sets it and onStop clears
     * it.
     */
    public static boolean mActive = false;

//-----------------------------------------------------------------------------------------Кнопка паузы
    private Drawable pause_draw; //Изображение Пауза
    private Drawable play_draw; //Изображение Плей
    /**
     * Holds the state shown by the pause button. It changes only after the video view confirms the
     * new play state.
     */
    private boolean bPlaying; //Текущее состояние
//-----------------------------------------------------------------------------------------Видеопоток
    private VideoView cam; //Камера
//-----------------------------------------------------------------------------------------Видеопоток
    private String path; //Путь
//-----------------------------------------------------------------------------------------------Жизненный цикл
//-------------------------------------------------------------------------------------------Создание
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Устанавливаем содержимое приложения из xml-файла
        Configuration config = getResources().getConfiguration();
        // The layout is picked once, from the orientation at creation. Both layouts must contain
        // btn_pause and CameraLarge, since the code finds them by id.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.largeview);
        } else {
            setContentView(R.layout.largeview2);
        }
        //Получение передаваемых параметров
        Bundle extras = getIntent().getExtras();
        //Определяем путь
        path = extras.getString("cam");
        //Подгружаем картинки на кнопку паузы
        Resources res = getResources();
        // Loaded once here; doPausePlay swaps these two images on the button.
        play_draw = res.getDrawable(R.drawable.play);
        pause_draw = res.getDrawable(R.drawable.pause);
    }
//---------------------------------------------------------------------------------------onResume
    @Override
    protected void onResume() {
        super.onResume();

        // onPause stops playback and this method sets the URI again, so the button is reset to
        // show pause.
        bPlaying = true;
        ((ImageButton) findViewById(R.id.btn_pause)).setImageDrawable(pause_draw);
        //Создаем объект камеры
        cam = (VideoView)findViewById(R.id.CameraLarge);
        cam.setVideoURI(Uri.parse(path));
        cam.setTouchListener(onTouchListener);
        cam.start();
    }
    /**
     * Only a single tap does anything: it closes the activity. Flings and long presses are
     * ignored.
     */
    private VideoView.OnTouchEventListener onTouchListener = new VideoView.OnTouchEventListener() {
        @Override public void onTouch(VideoView v) {
            finish();
        }
        @Override public void onFling(VideoView v) {
        }
        @Override public void onLongPress(VideoView v) {
        }
    };

//---------------------------------------------------------------------------------------onPause
    @Override
    protected void onPause()
    {
        super.onPause();

            //останавливаем воспроизведение видеопотока до возврата на активность или выхода из приложения
            VideoView cam = (VideoView)findViewById(R.id.CameraLarge);
            cam.stopPlayback();
    }

    /**
     * Before the first onResume, cam is null and a press does nothing. If start() has not yet made
     * isPlaying true, bPlaying stays false and the play image stays. The next press then calls
     * start again.
     */
    public void doPausePlay(View view) {
        if (bPlaying) {
            if ((cam != null) && cam.isPlaying()) {
                cam.pause();
                if (!cam.isPlaying()) {
                    bPlaying = false;
                    ImageButton btn_pause = (ImageButton) findViewById(R.id.btn_pause);
                    btn_pause.setImageDrawable(play_draw);
                }
            }
        } else {
            if ((cam != null) && !cam.isPlaying()) {
                cam.start();
                if (cam.isPlaying()) {
                    bPlaying = true;
                    ImageButton btn_pause = (ImageButton) findViewById(R.id.btn_pause);
                    btn_pause.setImageDrawable(pause_draw);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActive = false;
    }
}

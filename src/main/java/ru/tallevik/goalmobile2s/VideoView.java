/*
 * Extends the platform video view so that, once a listener is set, touch events go to a
 * GestureDetector whose single-tap, long-press and fling callbacks are passed on to that listener.
 * With no listener, touches keep the platform's own handling.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The platform VideoView that reports a tap, a long press and a fling to its listener.
 */
public class VideoView extends android.widget.VideoView {

    public interface OnTouchEventListener {
        void onTouch(VideoView view);
        void onLongPress(VideoView view);
        void onFling(VideoView view);
    }

    private OnTouchEventListener mListener;
    private final GestureDetector mDetector;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here claims the gesture; if ACTION_DOWN were not consumed, the
                // view would receive none of the later events that tap, long press and fling need.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) mListener.onTouch(VideoView.this);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) mListener.onLongPress(VideoView.this);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mListener != null) mListener.onFling(VideoView.this);
                return true;
            }
        });
    }

    public void setTouchListener(OnTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is checked on every event, so setting or clearing it mid-gesture switches
        // the handling between one event and the next.
        if (mListener == null) return super.onTouchEvent(event);
        return mDetector.onTouchEvent(event);
    }
}

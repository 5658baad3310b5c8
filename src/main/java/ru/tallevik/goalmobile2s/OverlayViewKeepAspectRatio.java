package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view that takes the largest size with the picture's aspect ratio that fits its
 * parent (as a fitCenter picture does) and draws through its callbacks, so that what they draw
 * in canvas coordinates lines up with the picture below.
 */
public class OverlayViewKeepAspectRatio extends View {

    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }

    private final List<DrawCallback> mCallbacks = new ArrayList<>();
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public OverlayViewKeepAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(DrawCallback callback) {
        mCallbacks.add(callback);
    }

    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth > 0 && mRatioHeight > 0) {
            if (width * mRatioHeight < height * mRatioWidth)
                height = width * mRatioHeight / mRatioWidth;
            else
                width = height * mRatioWidth / mRatioHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (DrawCallback callback : mCallbacks) callback.drawCallback(canvas);
    }
}

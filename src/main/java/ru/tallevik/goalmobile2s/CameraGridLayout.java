/*
 * Arranges its children in an mRows by mCols grid of equal cells, filling each row left to right
 * before the next. onMeasure limits each visible child to its cell size minus a 5-pixel margin on
 * every side. onLayout then centers each child in its cell. Children beyond rows times cols get no
 * position.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CameraGridLayout extends ViewGroup {
    private int mRows = 1;
    private int mCols = 1;
    private final int mMargin = 5;

    public CameraGridLayout(Context context) {
        super(context, null);
    }

    public CameraGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CameraGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rows and columns must be positive, because onMeasure and onLayout divide by them. The new
     * values apply on the next measure and layout pass, since this method does not request one.
     */
    public void setGridDimentions(int rows, int cols) {
        mRows = rows;
        mCols = cols;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For a 1000-pixel width and 2 columns, each child may be at most 1000 / 2 - 10 = 490
        // pixels wide.
        int width = MeasureSpec.getSize(widthMeasureSpec) / mCols - mMargin * 2;
        int height = MeasureSpec.getSize(heightMeasureSpec) / mRows - mMargin * 2;

        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children are not measured here, but onLayout still gives them a cell in child
            // order.
            if (child.getVisibility() != GONE) {
                child.measure(width, height);
            }
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = (r - l) / mCols;
        int height = (b - t) / mRows;

        // Holds one target rectangle per cell, filled in the first pass and applied in the second.
        Rect margins[][] = new Rect[mRows][mCols];
        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mCols; col++) {
                margins[row][col] = new Rect();
            }
        }

        final int count = getChildCount();

        // Center each child inside its grid cell, filling rows first
        int childno = 0;
        for (int row = 0; row < mRows; row++) {
            int top = row * height;
            for (int col = 0; col < mCols; col++) {
                int left = col * width;
                if (childno < count) {
                    View child = getChildAt(childno++);
                    int widchild = child.getMeasuredWidth();
                    int heichild = child.getMeasuredHeight();

                    // With a 500-pixel cell and a 490-pixel child, the offset is (500 - 490) / 2 =
                    // 5. A child wider than its cell gets a negative offset and overflows on both
                    // sides.
                    int margin_left = (width - widchild)/2;
                    int margin_top = (height - heichild)/2;

                    margins[row][col].set(left + margin_left, top + margin_top, margin_left + left + widchild, margin_top + top + heichild);
                }

            }
        }

        // The counter restarts so the second pass visits children in the same order as the first.
        childno = 0;
        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mCols; col++) {
                if (childno < count) {
                    View child = getChildAt(childno++);
                    Rect padding = new Rect();

                    Rect rect = margins[row][col];

                    child.layout(rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        }
    }

}

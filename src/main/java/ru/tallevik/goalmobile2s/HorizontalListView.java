package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Lays the adapter's items out left to right, each as wide as it wants and as high as the view,
 * and scrolls them by drag and fling. Only the items in sight are children. Taps and long presses
 * go to the item click and long click listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private int mFirstPos;   // adapter position of the first child
    private int mFirstLeft;  // left edge of the first child
    private int mSelection = INVALID_POSITION;
    private boolean mDataChanged;
    private final LinkedList<View> mRecycled = new LinkedList<View>();
    private GestureDetector mGesture;
    private Scroller mScroller;
    private int mLastFlingX;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.computeScrollOffset())
                return;
            int dx = mScroller.getCurrX() - mLastFlingX;
            mLastFlingX = mScroller.getCurrX();
            if (dx != 0 && !scrollStrip(dx))
                mScroller.forceFinished(true); // an end is reached
            else
                postOnAnimation(this);
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollStrip((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                mLastFlingX = 0;
                postOnAnimation(mFlingRunnable);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int i = childAt(e.getX(), e.getY());
                if (i < 0 || mDataChanged) // the children may be stale until the next layout
                    return false;
                int pos = mFirstPos + i;
                return performItemClick(getChildAt(i), pos, mAdapter.getItemId(pos));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int i = childAt(e.getX(), e.getY());
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (i < 0 || mDataChanged || listener == null)
                    return;
                int pos = mFirstPos + i;
                if (listener.onItemLongClick(HorizontalListView.this, getChildAt(i), pos, mAdapter.getItemId(pos)))
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        mScroller.forceFinished(true);
        mFirstPos = 0;
        mFirstLeft = 0;
        mSelection = INVALID_POSITION;
        removeAllViewsInLayout();
        mRecycled.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int i = mSelection - mFirstPos;
        return (i >= 0 && i < getChildCount()) ? getChildAt(i) : null;
    }

    /**
     * Scrolls so that the item at position is the leftmost one, or as near to it as the end of
     * the list allows. Out of range positions are ignored.
     */
    @Override
    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount())
            return;
        mScroller.forceFinished(true);
        mSelection = position;
        mFirstPos = position;
        mFirstLeft = 0;
        recycleAll();
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The items are not touched themselves: every gesture belongs to the strip
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGesture.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFlingRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged) {
            // All children are rebound from the adapter
            mDataChanged = false;
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            if (mFirstPos >= count) {
                mFirstPos = Math.max(count - 1, 0);
                mFirstLeft = 0;
            }
            recycleAll();
        } else if (changed) {
            // A new height needs new child measures
            recycleAll();
        }
        fill();
        invalidate();
    }

    /**
     * Moves the items dx pixels to the left (right if negative) as far as the ends allow.
     * Returns false if nothing moved.
     */
    private boolean scrollStrip(int dx) {
        if (getChildCount() == 0)
            return false;
        int oldPos = mFirstPos;
        int oldLeft = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).offsetLeftAndRight(-dx);
        fill();
        invalidate();
        return mFirstPos != oldPos || mFirstLeft != oldLeft;
    }

    /**
     * Adds the items coming into sight, keeps the strip against its ends and drops the items
     * gone out of sight. Without children it starts from mFirstPos at mFirstLeft.
     */
    private void fill() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            recycleAll();
            mFirstPos = 0;
            mFirstLeft = 0;
            return;
        }
        if (getChildCount() == 0)
            addChild(mFirstPos, mFirstLeft, true);
        fillRight(count);
        fillLeft();

        int width = getWidth();
        View last = getChildAt(getChildCount() - 1);
        if (mFirstPos + getChildCount() == count && last.getRight() < width) {
            offsetChildren(width - last.getRight());
            fillLeft();
        }
        View first = getChildAt(0);
        if (first.getLeft() > 0) {
            offsetChildren(-first.getLeft());
            fillRight(count);
        }

        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            recycle(getChildAt(0));
            mFirstPos++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width)
            recycle(getChildAt(getChildCount() - 1));
        mFirstLeft = getChildAt(0).getLeft();
    }

    private void fillRight(int count) {
        View last = getChildAt(getChildCount() - 1);
        while (last.getRight() < getWidth() && mFirstPos + getChildCount() < count)
            last = addChild(mFirstPos + getChildCount(), last.getRight(), true);
    }

    private void fillLeft() {
        View first = getChildAt(0);
        while (first.getLeft() > 0 && mFirstPos > 0) {
            mFirstPos--;
            first = addChild(mFirstPos, first.getLeft(), false);
        }
    }

    /**
     * Adds the item at position with its left edge at x (atRight) or its right edge at x.
     */
    private View addChild(int position, int x, boolean atRight) {
        View child = mAdapter.getView(position, mRecycled.poll(), this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addViewInLayout(child, atRight ? -1 : 0, lp, true);

        int height = getHeight();
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int w = child.getMeasuredWidth();
        int left = atRight ? x : x - w;
        child.layout(left, 0, left + w, height);
        return child;
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).offsetLeftAndRight(dx);
    }

    private void recycle(View child) {
        removeViewInLayout(child);
        mRecycled.add(child);
    }

    private void recycleAll() {
        while (getChildCount() > 0)
            recycle(getChildAt(getChildCount() - 1));
    }

    // Index of the child under (x, y), or -1
    private int childAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
                return i;
        }
        return -1;
    }
}

package com.misario.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A vertically scrolling grid of square cells, as wide as a column, fed by a ListAdapter. Each
 * item covers the horizontalSpan × verticalSpan cells of its LayoutParams and goes, in adapter
 * order, where those columns are filled least. Items are placed as scrolling reaches them, and
 * only visible ones keep a view; the others are handed back to the adapter as convertView.
 */
public class StaggeredGridView extends ViewGroup {

    public static final String TAG = "StaggeredGridView";

    private ListAdapter mAdapter;
    private int mColumnCount = 2;
    private int mCellSize;

    /**
     * Cells (columns, rows) of each item placed so far, by adapter position.
     */
    private final ArrayList<Rect> mItemCells = new ArrayList<>();
    /**
     * Rows filled in each column by the items placed so far.
     */
    private int[] mColumnRows = new int[mColumnCount];
    /**
     * Attached views by adapter position.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<>();
    /**
     * Views made to read an item's spans while placing it, not attached yet.
     */
    private final SparseArray<View> mPlacedViews = new SparseArray<>();
    /**
     * Detached views by view type.
     */
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<>();

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private boolean isDragging;
    private float mLastY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        reset();
    }

    /**
     * Scrolls back to the top and drops the views made by the previous adapter.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        reset();
        mScrapViews.clear();
        mScroller.forceFinished(true);
        scrollTo(0, 0);
    }

    /**
     * Detaches every view and places all items again on the next layout; the scroll position is
     * kept as far as the new content allows.
     */
    private void reset() {
        for (int i = 0; i < mActiveViews.size(); i++) {
            recycle(mActiveViews.valueAt(i));
        }
        mActiveViews.clear();
        for (int i = 0; i < mPlacedViews.size(); i++) {
            recycle(mPlacedViews.valueAt(i));
        }
        mPlacedViews.clear();
        removeAllViewsInLayout();
        mItemCells.clear();
        mColumnRows = new int[mColumnCount];
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cells are counted in columns and rows, so a new size only rescales them.
        mCellSize = (r - l - getPaddingLeft() - getPaddingRight()) / mColumnCount;
        placeUntil(getScrollY() + getHeight());
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
        layoutChildren();
    }

    /**
     * Places items until every column is filled past the given content y, below which no later
     * item can start higher.
     */
    private void placeUntil(int bottom) {
        if (mAdapter == null || mCellSize == 0) {
            return;
        }
        while (mItemCells.size() < mAdapter.getCount() && getPaddingTop() + getMinRow() * mCellSize < bottom) {
            placeNext();
        }
    }

    private void placeNext() {
        final int position = mItemCells.size();
        final View view = obtainView(position);
        final LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // A span below 1 still takes one cell, and no item is wider than the grid.
        final int hSpan = Math.min(Math.max(lp.horizontalSpan, 1), mColumnCount);
        final int vSpan = Math.max(lp.verticalSpan, 1);
        int bestColumn = 0, bestRow = Integer.MAX_VALUE;
        for (int column = 0; column + hSpan <= mColumnCount; column++) {
            int row = 0;
            for (int i = column; i < column + hSpan; i++) {
                row = Math.max(row, mColumnRows[i]);
            }
            if (row < bestRow) {
                bestRow = row;
                bestColumn = column;
            }
        }
        for (int i = bestColumn; i < bestColumn + hSpan; i++) {
            mColumnRows[i] = bestRow + vSpan;
        }
        mItemCells.add(new Rect(bestColumn, bestRow, bestColumn + hSpan, bestRow + vSpan));
        mPlacedViews.put(position, view);
    }

    /**
     * Attaches the views of visible items, detaches the others and lays out the attached ones.
     */
    private void layoutChildren() {
        if (mAdapter == null || mCellSize == 0) {
            return;
        }
        final int top = getScrollY(), bottom = top + getHeight();
        for (int i = mActiveViews.size() - 1; i >= 0; i--) {
            if (!isVisible(mItemCells.get(mActiveViews.keyAt(i)), top, bottom)) {
                final View view = mActiveViews.valueAt(i);
                removeViewInLayout(view);
                recycle(view);
                mActiveViews.removeAt(i);
            }
        }
        for (int position = 0; position < mItemCells.size(); position++) {
            final Rect cells = mItemCells.get(position);
            if (!isVisible(cells, top, bottom)) {
                continue;
            }
            View view = mActiveViews.get(position);
            if (view == null) {
                view = mPlacedViews.get(position);
                if (view != null) {
                    mPlacedViews.remove(position);
                } else {
                    view = obtainView(position);
                }
                addViewInLayout(view, -1, view.getLayoutParams(), true);
                mActiveViews.put(position, view);
            }
            final int width = cells.width() * mCellSize, height = cells.height() * mCellSize;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            final int left = getPaddingLeft() + cells.left * mCellSize, childTop = getPaddingTop() + cells.top * mCellSize;
            view.layout(left, childTop, left + width, childTop + height);
        }
        // Views made for placing items that are already off screen.
        for (int i = 0; i < mPlacedViews.size(); i++) {
            recycle(mPlacedViews.valueAt(i));
        }
        mPlacedViews.clear();
    }

    private boolean isVisible(Rect cells, int top, int bottom) {
        return getPaddingTop() + cells.top * mCellSize < bottom && getPaddingTop() + cells.bottom * mCellSize > top;
    }

    private int getMinRow() {
        int row = Integer.MAX_VALUE;
        for (int columnRow : mColumnRows) {
            row = Math.min(row, columnRow);
        }
        return row;
    }

    /**
     * Grows as scrolling places more items.
     */
    private int getMaxScrollY() {
        int row = 0;
        for (int columnRow : mColumnRows) {
            row = Math.max(row, columnRow);
        }
        return Math.max(0, getPaddingTop() + row * mCellSize + getPaddingBottom() - getHeight());
    }

    private View obtainView(int position) {
        final int viewType = mAdapter.getItemViewType(position);
        final ArrayList<View> scrap = mScrapViews.get(viewType);
        final View convertView = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        final View view = mAdapter.getView(position, convertView, this);
        ((LayoutParams) view.getLayoutParams()).viewType = viewType;
        return view;
    }

    private void recycle(View view) {
        final int viewType = ((LayoutParams) view.getLayoutParams()).viewType;
        ArrayList<View> scrap = mScrapViews.get(viewType);
        if (scrap == null) {
            mScrapViews.put(viewType, scrap = new ArrayList<>());
        }
        scrap.add(view);
    }

    private void scrollByY(int dy) {
        int y = Math.max(0, getScrollY() + dy);
        placeUntil(y + getHeight());
        y = Math.min(y, getMaxScrollY());
        if (y != getScrollY()) {
            scrollTo(0, y);
            layoutChildren();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            // A touch during a fling stops it and goes on as a drag.
            isDragging = !mScroller.isFinished();
            mScroller.forceFinished(true);
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            } else {
                mVelocityTracker.clear();
            }
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !isDragging) {
            startDragIfRequired(ev);
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    startDragIfRequired(ev);
                }
                if (isDragging) {
                    final int dy = (int) (mLastY - ev.getY());
                    scrollByY(dy);
                    // The fraction left over is carried to the next move.
                    mLastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    final int velocity = (int) -mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, Integer.MAX_VALUE);
                        postInvalidateOnAnimation();
                    }
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        return true;
    }

    private void startDragIfRequired(MotionEvent ev) {
        if (Math.abs(ev.getY() - mLastY) > mTouchSlop) {
            isDragging = true;
            mLastY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollByY(mScroller.getCurrY() - getScrollY());
            // The fling ends early at the bottom, which it cannot know in advance.
            if (getScrollY() != mScroller.getCurrY()) {
                mScroller.forceFinished(true);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Items are sized by their spans alone: horizontalSpan columns wide and verticalSpan rows
     * tall, a row being as tall as a column is wide. The height given is kept but not used.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int horizontalSpan = 1;
        public int verticalSpan = 1;
        int viewType;

        public LayoutParams(int height) {
            super(MATCH_PARENT, height);
        }
    }
}

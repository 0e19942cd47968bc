/*
 * Arranges child tiles in a fixed grid: one large square at the top left, two small squares
 * stacked on its right, and the remaining children in a row below. An adapter creates the
 * children, loads their images once the real size is known, and decides which tiles can move.
 * Touch events pass through a single tracker. Pressing a movable tile starts a long-press timer on
 * the main-thread handler, and when it fires the tile is lifted. Dragging then moves the lifted
 * tile and pulls the tile it overlaps most into its slot. On release the two are swapped in the
 * adapter and in child order, and the `indexes` array sets the drawing order throughout.
 */
package com.misario.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.misario.utils.Utils;

import java.util.Random;

/*
 * 1. 점차 떠오른다.
 * 2. 어떤 view를 잡았는지 알게 된다.
 * 3. 움직임 허용 .
 */
public class PhotoPickerView extends ViewGroup {

    public static final String TAG = "PhotoPickerView";
    private static final int MSG_LONG_PRESS = 0;


    private float mLastFocusX;
    private float mLastFocusY;

    private float mDownFocusX;
    private float mDownFocusY;

    private int mFocusItemIndex;
    private int mMovedItemIndex;

    private View mTouchedView;
    private View mFocusView;
    private View mMovedView;

    private MotionEvent mLastMotion;
    private PhotoPickerAdapter mAdapter;
    private OnItemClickListener mItemClickListener;

    /**
     * Maps each drawing position to a child index; the last entry is drawn on top and receives the
     * lifted tile, and the second-last receives the hovered drop target.
     */
    private int[] indexes = new int[]{0, 1, 2, 3, 4, 5};

    /**
     * Edge length of the large top-left tile, which is two small tiles plus one gap.
     */
    private int maxSize = 0;
    private int defSize = 0;
    private int defSpacing = 0;

    private boolean isAfterMeasure = true;
    private boolean isLongPressed = false;
    private boolean isForceCancel = false;
    /**
     * Becomes true on the first size change, so that setAdapter knows whether photos can be loaded
     * right away.
     */
    private boolean isActualMeasured = false;
    private long mLongPressTimeOut;

    private static final float FOCUSED_SCALE = 1.1f;
    /**
     * Slot rectangles captured at layout time, before any translation, so drop targets stay fixed
     * while the dragged tile moves.
     */
    private Rect[] mHitRects = new Rect[6];
    private boolean isDragging = false;
    private boolean isFirstTime = true;
    /**
     * Translation accumulated since the lift, applied to the lifted tile on each move.
     */
    private float mScrolledX;
    private float mScrolledY;

    public PhotoPickerView(Context context) {
        super(context);
        init(null);
    }

    public PhotoPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PhotoPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {

        defSize = Utils.dp(getContext(), 104);
        defSpacing = Utils.dp(getContext(), 8);
        mLongPressTimeOut = ViewConfiguration.getLongPressTimeout();


        // Required for getChildDrawingOrder to be consulted at all.
        setChildrenDrawingOrderEnabled(true);
        maxSize = defSize * 2 + defSpacing;

        // Gives the layout editor six randomly coloured placeholders to lay out.
        if (isInEditMode()) {
            Random rand = new Random();
            for (int i = 0; i < 6; i++) {
                View view = new View(getContext());
                view.setBackgroundColor(Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255)));
                addView(view);
            }
        }
    }

    /**
     * Children 0 to 2 form the top block. With 104 and 8 as sizes, maxSize is 216, so child 1 sits
     * at x 232 and child 2 at y 120 plus top padding. Each slot's hit rect is recorded for later
     * drop tests.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {


        int count = getChildCount();
        int x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth(), height = view.getMeasuredHeight();
            if (i == 0) {
                x = getPaddingStart() + defSpacing;
                y = getPaddingTop() + defSpacing;
            } else if (i == 1) {
                x = maxSize + defSpacing * 2;
                y = getPaddingTop() + defSpacing;
            } else if (i == 2) {
                x = maxSize + defSpacing * 2;
                y = defSize + defSpacing * 2 + getPaddingTop();
            } else if (i > 2) {
                // Fills the bottom row from right to left: i=3 gives col 2, i=4 gives col 1 and
                // i=5 gives col 0.
                int col = 2 - (i % 3);
                x = (defSize * col + defSpacing * col) + defSpacing;
                y = maxSize + defSpacing * 2 + getPaddingTop();
                if (col == 0) {
                    x += getPaddingStart();
                }
            }
            view.layout(x, y, x + width, y + height);
            Rect r1 = new Rect();
            view.getHitRect(r1);
            mHitRects[i] = r1;
        }
    }

    /**
     * Unless the width is AT_MOST, tile sizes come from the given width. For example, a width of
     * 360 with 8 spacing gives (360-32)/3 = 109 per small tile and 8+218 = 226 for the large one.
     * All children are then measured exactly at those sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int perSize = defSize;
        int firstSize = maxSize;
        if (widthMode != MeasureSpec.AT_MOST) {

            perSize = (widthSize - (defSpacing * 4)) / 3;
            firstSize = (defSpacing + perSize * 2);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int width = perSize, height = perSize;

            if (i == 0) {
                width = firstSize;
                height = firstSize;
            }


            int measuredWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int measuredHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            view.measure(measuredWidth, measuredHeight);
        }

        // A non-exact dimension becomes large tile plus small tile plus three gaps; with the
        // defaults this is 216+104+24 = 344.
        setMeasuredDimension(widthMode != MeasureSpec.EXACTLY ? firstSize + perSize + defSpacing * 3 : widthSize,
                heightMode != MeasureSpec.EXACTLY ? firstSize + perSize + defSpacing * 3 : heightSize);
    }

    /**
     * Recomputes the tile sizes from the final width so that onLayout positions match the sizes
     * used in onMeasure, then loads photos now that maxSize is final.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isAfterMeasure && w > 0) {
            defSize = (w - defSpacing * 4) / 3;
            maxSize = defSize * 2 + defSpacing;
        }

        isActualMeasured = true;
        loadPhotos();
    }

    /**
     * Lets a lifted or hovered tile draw above its neighbours without changing child order.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        return indexes[drawingPosition];
    }

    /**
     * Every child is asked for an image at the large tile's size, whatever its own slot size.
     */
    private void loadPhotos() {
        if (mAdapter != null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                mAdapter.loadPhoto(getChildAt(i), i, maxSize, maxSize);
            }
        }
    }

    public void setAdapter(PhotoPickerAdapter adapter) {
        this.mAdapter = adapter;

        // Replaces all existing children, so drag state that refers to old views must not outlive
        // this call.
        removeAllViews();

        if (mAdapter != null) {

            for (int i = 0; i < mAdapter.getCount(); i++) {

                addView(mAdapter.createView(i));
            }

            // Before the first size change maxSize is provisional, so loading waits for
            // onSizeChanged.
            if (isActualMeasured)
                loadPhotos();
        }

    }

    /**
     * Returns the first child whose current hit rect contains the point and whose position the
     * adapter allows to move; hit rects here include any translation or scale.
     */
    private View findView(float x, float y) {
        int count = getChildCount();
        Rect rect = new Rect();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            view.getHitRect(rect);
            if (mAdapter.canMove(i) && rect.contains((int) x, (int) y)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Every event is tracked here so the long-press timer runs even when a child would consume the
     * touch. Once a tile is lifted, the gesture is taken over unless it was cancelled for lack of
     * a valid tile.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouchEvent(ev);
        return (mFocusView != null && !isForceCancel) ? true : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackTouchEvent(ev);
    }

    /**
     * Works on the focal point, the mean of all pointers. Two fingers at (100,200) and (300,400)
     * give (200,300).
     */
    private boolean trackTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // On a pointer going up, that pointer is left out and the divisor drops by one, so the
        // focal point does not jump.
        final boolean isPointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = isPointerUp ? ev.getActionIndex() : -1;

        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();

        for (int i = 0; i < count; i++) {
            if (skipIndex == i) {
                continue;
            }
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }

        final int div = isPointerUp ? count - 1 : count;
        float x = sumX / div;
        float y = sumY / div;
        // A copy is kept because the handler reads it later, after the original event has been
        // recycled.
        mLastMotion = MotionEvent.obtain(ev);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastFocusX = x;
                mLastFocusY = y;
                mTouchedView = findView(x, y);
                if (mTouchedView != null) {
                    // send a delay pending message.
                    mHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, mLongPressTimeOut);
                } else {
                    // Returning false leaves the gesture unconsumed when no movable tile is under
                    // the finger.
                    return false; // not consumable.
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastFocusX = x;
                mLastFocusY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves do nothing until the long press has fired, and nothing after it fired
                // without finding a tile.
                if (isLongPressed && !isForceCancel) {
                    if (mFocusView == null)
                        obtainFocusView(ev);

                    if (mFocusView == null) {
                        // couldn't find a valid item.
                        return false;
                    }

                    // Moving from a last x of 100 to 130 gives dx of -30, so mScrolledX grows by
                    // 30.
                    float dx = mLastFocusX - x;
                    float dy = mLastFocusY - y;

                    mScrolledX -= dx;
                    mScrolledY -= dy;

                    mFocusView.setTranslationX(mScrolledX);
                    mFocusView.setTranslationY(mScrolledY);
                    onViewMoved();
                    isDragging = true;

                    notifyDragStart();
                }
                mLastFocusX = x;
                mLastFocusY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mLastFocusX = x;
                mLastFocusY = y;
                break;
            case MotionEvent.ACTION_UP:
                onTouchRelease();

                invalidate();

                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchRelease();

                invalidate();
                break;
        }

        // Keeps the parent from stealing the gesture, for example to scroll, while a tile is held.
        if (mFocusView != null) {
            attemptClaimDrag();
        }

        return true;
    }

    /**
     * Calls onDragStart at most once per gesture; release resets the flag.
     */
    private synchronized void notifyDragStart() {
        if (mAdapter != null && isFirstTime) {
            isFirstTime = false;

            mAdapter.onDragStart(this);
        }
    }

    /**
     * With both a lifted tile and a target, the lifted tile animates into the target's slot before
     * the data swap. Otherwise everything simply animates back.
     */
    private void onTouchRelease() {
        if (mFocusView != null && mMovedView != null && mFocusItemIndex != -1 && mMovedItemIndex != -1) {
            forceView(mMovedView, mFocusView).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // process the data here.
                    // swap the positions in the model.
                    // and swap the view indexes using removeAllViews.
                    // request the layout.

                    if (mAdapter != null && mFocusItemIndex != -1 && mMovedItemIndex != -1) {
                        // The swap runs only after the animation, with child indexes that are also
                        // adapter positions.
                        mAdapter.swap(mFocusItemIndex, mMovedItemIndex);

                        int count = getChildCount();

                        View[] views = new View[count];

                        for (int i = 0; i < count; i++) {
                            views[i] = getChildAt(i);
                        }
                        // Transforms are cleared first so the re-added views sit exactly at their
                        // new layout positions.
                        restoreViews();
                        // Children are removed and re-added in swapped order so that child index
                        // keeps matching adapter position.
                        removeAllViews();
                        View focus = views[mFocusItemIndex];
                        View move = views[mMovedItemIndex];
                        views[mFocusItemIndex] = move;
                        views[mMovedItemIndex] = focus;

                        for (View view : views) {
                            addView(view);
                        }

                        clear();
                    }
                    release();
                    requestLayout();
                    invalidate();
                }
            });
        } else {
            release();
        }
    }

    /**
     * Runs in two passes when a tile is lifted. The first animates it home, and its end listener
     * clears the references and calls release again. The second pass then resets the hovered tile,
     * notifies drag stop, cancels the pending long press and restores the default drawing order.
     */
    private void release() {
        if (mFocusView != null) {
            mFocusView.animate()
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            clear();
                            release();
                        }
                    })
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationX(0f)
                    .translationY(0f);
            return;
        }
        // Only reached once the focus view reference is null.
        if (mMovedView != null) {
            mMovedView.animate()
                    .setListener(null)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationX(0f)
                    .translationY(0f);
        }

        // onDragStop is paired with onDragStart through isFirstTime, so gestures that never
        // started a drag send no stop.
        if(mAdapter!=null && !isFirstTime){
            mAdapter.onDragStop(this);
        }

        clear();
        mScrolledX = mScrolledY = 0;
        mDownFocusX = mDownFocusY = mLastFocusX = mLastFocusY = 0;
        isDragging = isLongPressed = isForceCancel = false;
        isFirstTime = true;
        // cancel the pending long press.
        mHandler.removeMessages(MSG_LONG_PRESS);
        indexes = new int[]{0, 1, 2, 3, 4, 5};
        invalidate();
    }

    /**
     * Uses -1 as the "no item" marker that onTouchRelease checks.
     */
    private void clear() {
        mTouchedView = mFocusView = mMovedView = null;
        mFocusItemIndex = mMovedItemIndex = -1;
    }

    /**
     * Resets every child's translation and scale directly, without animation.
     */
    private void restoreViews() {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            v.setTranslationX(0f);
            v.setTranslationY(0f);
            v.setScaleX(1.0f);
            v.setScaleY(1.0f);
        }
    }


    private void onViewMoved() {
        obtainMovableView();
    }

    /**
     * Reads the first pointer of the given event, not the focal point.
     */
    @SuppressWarnings("ConstantConditions")
    private void obtainFocusView(MotionEvent event) {

        // obtain the focusable view.
        mFocusView = findView(event.getX(), event.getY());
        // Lifts only if the finger is still on the tile pressed at down; otherwise mFocusView
        // stays set but mFocusItemIndex keeps its old value.
        if (mFocusView != null && mTouchedView == mFocusView) {
            // if both are same then we should lift the view from position.

            mFocusItemIndex = indexOfChild(mFocusView);

            // Swaps the tile's drawing slot with the top slot. Starting from 0..5 with focus 2
            // gives [0,1,5,3,4,2], so child 2 draws last.
            int temp = indexes[mFocusItemIndex];

            indexes[mFocusItemIndex] = indexes[indexes.length - 1];

            indexes[indexes.length - 1] = temp;

        }
    }

    /**
     * Measures the lifted tile's current hit rect against each other movable slot. It keeps the
     * slot with the largest overlap, but only among slots covered by more than 30 percent of their
     * area.
     */
    private void obtainMovableView() {
        final int count = getChildCount();
        View target = null;
        int index = -1;
        float maxIntersectionArea = 0;
        Rect source = new Rect();
        mFocusView.getHitRect(source);
        for (int i = 0; i < count; i++) {
            if (i != mFocusItemIndex) {
                View next = getChildAt(i);
                final Rect nextRect = mHitRects[i];
                if (Rect.intersects(nextRect, source)) {
                    if (mAdapter.canMove(i)) {
                        Rect intersection = new Rect();
                        intersect(nextRect, source, intersection);
                        final float intersectionArea = intersection.width() * intersection.height();
                        float holderArea = nextRect.width() * nextRect.height();
                        if ((target == null || intersectionArea > maxIntersectionArea)) {
                            // For a 100x100 slot, a 40x100 overlap (0.4) qualifies and a 25x100
                            // overlap (0.25) does not.
                            if (intersectionArea / holderArea > 0.3f) {
                                target = next;
                                maxIntersectionArea = intersectionArea;
                                index = i;
                            }
                        }
                    }
                }
            }
        }


        // When the target changes, the previous target animates back to its slot and its
        // drawing-order swap is undone.
        if (target != mMovedView) {
            if (mMovedView != null) {
                mMovedView.animate()
                        .setListener(null)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .translationY(0)
                        .translationX(0)
                        .start();
                mFocusView.animate()
                        .setListener(null)
                        .scaleX(FOCUSED_SCALE)
                        .scaleY(FOCUSED_SCALE)
                        .start();
                // Swapping the same two entries again reverses the earlier swap.
                int temp = indexes[indexes.length - 2];

                indexes[indexes.length - 2] = indexes[mMovedItemIndex];

                indexes[mMovedItemIndex] = temp;
            }
            mMovedView = target;
            mMovedItemIndex = index;

            // The new target draws just under the lifted tile and animates into the lifted tile's
            // home slot.
            if (mMovedView != null) {

                // swap the locations
                int temp = indexes[mMovedItemIndex];

                indexes[mMovedItemIndex] = indexes[indexes.length - 2];

                indexes[indexes.length - 2] = temp;

                forceView(mFocusView, mMovedView);
            }

        }

    }

    /**
     * Moves hoveredHolder onto dragging's layout position and scales it to dragging's width.
     * getLeft and getTop ignore translation, so a dragged view still gives its home slot. A target
     * 109 wide moving into a 226-wide slot scales by about 2.07. The animator is returned so the
     * caller can add an end listener.
     */
    private ViewPropertyAnimator forceView(View dragging, View hoveredHolder) {

        final int left = dragging.getLeft();
        final int top = dragging.getTop();
        // A top-left pivot keeps the scaled view anchored at the slot's corner, so it grows right
        // and down.
        hoveredHolder.setPivotX(0);
        hoveredHolder.setPivotY(0);
        float scale = dragging.getMeasuredWidth() / (float) hoveredHolder.getMeasuredWidth();
        ViewPropertyAnimator animate = hoveredHolder.animate()
                .setListener(null)
                .scaleX(scale)
                .scaleY(scale)
                .x(left)
                .y(top);
        animate.start();
        return animate;
    }

    /**
     * Asks the parent to stop intercepting for the rest of this gesture.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }


    /**
     * Sets result to the overlap of a and b without checking that they overlap; the caller tests
     * Rect.intersects first, so the result is never empty there.
     */
    public static void intersect(Rect a, Rect b, Rect result) {
        result.set(Math.max(a.left, b.left), Math.max(a.top, b.top),
                Math.min(a.right, b.right), Math.min(a.bottom, b.bottom));
    }

    /**
     * Runs on the main looper so the long-press message can touch views directly.
     */
    private MyHandler mHandler = new MyHandler(Looper.getMainLooper());

    // handler
    private class MyHandler extends Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Fires after the system long-press timeout unless release removed it first.
                case MSG_LONG_PRESS: {

                    // activate the long press.
                    isLongPressed = true;


                    // Uses the last tracked event, so a finger that moved off its tile by now
                    // finds no focus.
                    if (mFocusView == null) {
                        obtainFocusView(mLastMotion);
                    }

                    if (mFocusView != null) {
                        mFocusView.clearAnimation();
                        mFocusView.animate()
                                .setListener(null)
                                .scaleY(FOCUSED_SCALE)
                                .scaleX(FOCUSED_SCALE);
                        notifyDragStart();

                    } else {
                        // Marks the gesture dead, so later moves are ignored and interception
                        // stays off until release.
                        isForceCancel = true;
                    }
                }
                break;
                default:

                    break;

            }
        }
    }


    public interface PhotoPickerAdapter {

        /**
         * Always receives maxSize for both w and h.
         */
        void loadPhoto(View target, int position, int w, int h);

        View createView(int index);

        int getCount();

        void swap(int from, int to);

        Object getPhoto(int index);

        void onDragStart(PhotoPickerView photoPickerLayout);

        void onDragStop(PhotoPickerView photoPickerLayout);

        /**
         * Filters both the tiles that can be lifted and the slots that can receive a drop.
         */
        boolean canMove(int index);

    }

    public interface OnItemClickListener {

        void onItemClick(View view, int index);
    }
}

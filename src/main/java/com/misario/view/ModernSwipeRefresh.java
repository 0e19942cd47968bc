/*
 * Draws a set of rotating, semi-transparent arcs around a chosen child (the accent view),
 * underneath this layout's children, and animates them between a small IDLE look and a large
 * PROGRESS look. A self-reposting runnable advances currentOffset on each tick and passes it to
 * setScaleOffset. That method turns each Arc and, while mToggleState is set, steps
 * currentToggleOffset past 1 to blend size and pacing before committing mState. setState starts
 * such a transition; with touch tracking on, a vertical drag drives the blend through
 * mScrollOffset, and a release hands it back to an animated return toward mState. FlingRunnable is
 * a separate Scroller-driven helper that reports a position to its own listener on each frame.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.Utils;

/**
 * Touch handling stays inert until canTrackTouches is true; until then every touch callback defers
 * to FrameLayout.
 */
public class ModernSwipeRefresh extends FrameLayout {

    public static final String TAG = "ModernSwipeRefresh";

    /**
     * IDLE draws every arc at minSize with pacing IDLE_DURATION; PROGRESS scales arcs from maxSize
     * with pacing PROGRESS_DURATION.
     */
    public enum State {
        IDLE, PROGRESS;
    }

    private float mTouchSlop;
    /**
     * Squared pixel distances are compared against this, so slop checks need no square root.
     */
    private float mTouchSlopSquare;

    private VelocityTracker mVelocityTracker;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    private float mDownFocusX, mDownFocusY;
    private float mLastFocusX, mLastFocusY;
    /**
     * Drag fraction of the view height, clamped to 0..1; moving the focus upward raises it.
     */
    private float mScrollOffset;
    /**
     * Private copies made with MotionEvent.obtain; each is recycled before it is replaced.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private FlingRunnable mFlingRunnable;

    /**
     * Pacing bounds for the animator: the phase grows by 1/duration per tick, so IDLE cycles about
     * half as fast as PROGRESS; mCurrentDuration always stays between the two.
     */
    private final static long IDLE_DURATION = 200, PROGRESS_DURATION = 100;

    /**
     * Last phase passed in auto mode, used to turn the next phase into a per-tick delta.
     */
    private float mScaleOffset;
    /**
     * mCurrentSize is the outset in pixels of the largest arc beyond the accent view's bounds,
     * kept within minSize..maxSize.
     */
    private int mCurrentSize, maxSize, minSize;
    private View mAccentView;
    private int mAccentViewId = -1;
    private long mCurrentDuration = PROGRESS_DURATION;

    /**
     * mToggleState is the target of a running transition and becomes null once that target is
     * committed to mState.
     */
    private State mState = State.IDLE, mToggleState;
    private boolean isRunning;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Rect viewBounds = new Rect();
    private Arc[] mArcs = new Arc[0];
    private OnScrollListener mScrollListener;
    private boolean canTrackTouches = false;
    private boolean applyAlphaFromAffectView = true;
    private boolean isScrolling = false;
    private boolean isInterceptTouch = false;
    private boolean isInterceptDisallowed = false;
    /**
     * currentOffset is the animator phase, wrapping to 0 after it exceeds 1; currentToggleOffset
     * is transition progress, where values above 1 commit the target and negative values delay it.
     */
    private float currentOffset = 0, currentToggleOffset = 0;

    public ModernSwipeRefresh(Context context) {
        super(context);
        init(null);
    }

    public ModernSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ModernSwipeRefresh(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Must run before drawing, since fillArcs derives minSize from maxSize and dispatchDraw reads
     * mArcs.
     */
    void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ModernSwipeRefresh);
            // The default of -1 means no accent view.
            mAccentViewId = ta.getResourceId(R.styleable.ModernSwipeRefresh_accentView, mAccentViewId);
            ta.recycle();
        }

        final ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        mTouchSlop = viewConfiguration.getScaledTouchSlop();
        mTouchSlopSquare = mTouchSlop * mTouchSlop;
        mMinimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

        // fillArcs then sets minSize to a fifth of this, truncated; for example 72 gives 14.
        maxSize = Utils.dp(getContext(), 36);

        fillArcs();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // With tracking off, the layout behaves like a plain FrameLayout.
        if (!canTrackTouches)
            return super.onInterceptTouchEvent(ev);

        final int action = ev.getAction();

        // Flags are reset before handleTouch sees UP or CANCEL, so an UP handled on this path
        // never ends a drag or triggers a click.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isInterceptDisallowed = false;
            release();
        }

        boolean intercept = false;
        // A child's disallow request, or a settled or pending PROGRESS state, lets the event pass.
        // The disallow flag is consumed by this one call, and the arcs are sent back toward
        // mState.
        if (isInterceptDisallowed || mState == State.PROGRESS || mToggleState == State.PROGRESS) {
            isInterceptDisallowed = false;
            release();

            cancel(mState, FlingRunnable.FlingType.SCROLL);

            return super.onInterceptTouchEvent(ev);
        } else {
            // Marks the gesture as seen through interception, so handleTouch won't treat its UP as
            // a click.
            isInterceptTouch = true;
            handleTouch(ev);

            // Once the drag passes the slop, the stream is taken from the children and later
            // events arrive in onTouchEvent.
            if (isScrolling) {
                intercept = true;
            } else {
                if (super.onInterceptTouchEvent(ev)) {
                    intercept = true;
                }
            }
        }

        return intercept;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);

        // Only a request to disallow matters: it ends any drag and is remembered for the next
        // onInterceptTouchEvent call.
        if (disallowIntercept && canTrackTouches) {
            Log.e(TAG, "requestDisallowInterceptTouchEvent");

            isInterceptDisallowed = true;
            release();

            cancel(mState, FlingRunnable.FlingType.SCROLL);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!canTrackTouches) {
            return super.onTouchEvent(ev);
        }

        Log.e(TAG, "onTouchEvent");

        handleTouch(ev);

        // Every event is consumed while tracking, so the rest of the gesture keeps reaching this
        // view.
        return true;
    }

    /**
     * Shared logic for the intercept and touch paths: tracks the pointer centroid, turns vertical
     * movement past the slop into mScrollOffset, and on UP tells a fling from a slow release. The
     * velocity tracker is created lazily here and recycled at UP or in cancel.
     */
    private void handleTouch(final MotionEvent ev) {
        final int action = ev.getAction();

        float focusX = 0;
        float focusY = 0;

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        // The lifting pointer is left out of the centroid: pointers at y 100 and 300 give 200, and
        // when the second lifts the focus becomes 100. POINTER_UP implies at least two pointers,
        // so div never reaches zero.
        final boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int pointerCount = ev.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        final int div = pointerUp ? pointerCount - 1 : pointerCount;
        focusX = sumX / div;
        focusY = sumY / div;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new pointer shifts the centroid, so both anchors are reset to keep that jump
                // from being read as movement.
                mDownFocusX = mLastFocusX = focusX;
                mDownFocusY = mLastFocusY = focusY;
            }
            break;
            case MotionEvent.ACTION_DOWN: {
                mDownFocusX = mLastFocusX = focusX;
                mDownFocusY = mLastFocusY = focusY;

                if (mCurrentDownEvent != null) {
                    mCurrentDownEvent.recycle();
                }
                // A copy is kept because the framework reuses the event object.
                mCurrentDownEvent = MotionEvent.obtain(ev);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;

                // Check the dot product of current velocities.
                // If the pointer that left was opposing another velocity vector, clear.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                final int upIndex = ev.getActionIndex();
                final int id1 = ev.getPointerId(upIndex);
                final float x1 = mVelocityTracker.getXVelocity(id1);
                final float y1 = mVelocityTracker.getYVelocity(id1);
                for (int i = 0; i < pointerCount; i++) {
                    if (i == upIndex) continue;

                    final int id2 = ev.getPointerId(i);
                    final float x = x1 * mVelocityTracker.getXVelocity(id2);
                    final float y = y1 * mVelocityTracker.getYVelocity(id2);
                    final float dot = x + y;
                    if (dot < 0) {
                        mVelocityTracker.clear();
                        break;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Positive when the focus moves up; a 250 px upward move on a 1000 px tall view
                // adds 0.25 to mScrollOffset.
                final float scrollY = mLastFocusY - focusY;

                final int deltaX = (int) (focusX - mDownFocusX);
                final int deltaY = (int) (focusY - mDownFocusY);
                // Uses truncated integer deltas; with a slop of 8 the square is 64, so a move of
                // (5, 6) gives 61 and stays a tap, while (6, 6) gives 72 and starts a drag.
                int distance = ((deltaX * deltaX) + (deltaY * deltaY));

                if (distance > mTouchSlopSquare) {
                    // On the first crossing the anchors move to the current focus, so the slop
                    // distance isn't added to the offset, and the parent is asked not to steal the
                    // rest of the gesture.
                    if (!isScrolling) {
                        isScrolling = true;
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;

                        deliverHandle();

                        notifyScrollStart();
                    } else {
                        mScrollOffset += scrollY / getMeasuredHeight();
                        mScrollOffset = Math.max(0, Math.min(mScrollOffset, 1));

                        // The drag drives the blend directly, shrinking the arcs from maxSize
                        // toward minSize as the offset rises.
                        currentToggleOffset = mScrollOffset;
                        applyCurrentToggleParams();
                        invalidate();

                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                cancel(mState, FlingRunnable.FlingType.SCROLL);

                release();
                break;
            case MotionEvent.ACTION_UP:
                final MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                State scrollType = null;

                boolean isFling = false;
                if (isScrolling) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocities are in pixels per second for the first pointer, capped at the
                    // maximum fling velocity.
                    final int pointerId = ev.getPointerId(0);

                    velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(pointerId);
                    final float velocityX = velocityTracker.getXVelocity(pointerId);

                    // A fast release on either axis counts as a fling, and its direction is judged
                    // horizontally: ending right of the down focus means PROGRESS. A slow release
                    // is judged by whether the offset passed half the height.
                    if ((Math.abs(velocityY) > mMinimumFlingVelocity)
                            || (Math.abs(velocityX) > mMinimumFlingVelocity)) {
                        isFling = true;
                        deliverHandle();

                        if (focusX > mDownFocusX)
                            scrollType = State.PROGRESS;
                        else
                            scrollType = State.IDLE;
                    } else {
                        if (Math.abs(mScrollOffset) > 0.5f) {
                            scrollType = State.PROGRESS;
                        } else {
                            scrollType = State.IDLE;
                        }
                    }
                }

                if (mPreviousUpEvent != null) {
                    mPreviousUpEvent.recycle();
                }

                mPreviousUpEvent = currentUpEvent;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                // scrollType is set only while scrolling, so this branch is a release without a
                // drag; it clicks only if the touch came through onTouchEvent and stayed inside
                // the slop.
                if ((scrollType == null) && !isScrolling) {
                    if (!isInterceptTouch) {
                        final int deltaX = (int) (focusX - mDownFocusX);
                        final int deltaY = (int) (focusY - mDownFocusY);
                        int distance = ((deltaX * deltaX) + (deltaY * deltaY));
                        if (distance < mTouchSlopSquare) {
                            performClick();
                        }
                    }
                } else {
                    // Any drag ends here by handing the blend to jumpToState, which animates back
                    // toward the settled state.
                    cancel(scrollType, (isFling) ? FlingRunnable.FlingType.FLING : FlingRunnable.FlingType.SCROLL);
                }

                release();
                break;
        }
    }

    /**
     * Resets only the gesture flags; mScrollOffset keeps its value.
     */
    private void release() {
        isScrolling = false;
        isInterceptTouch = false;
    }

    /**
     * Asks the fling helper, if one exists, to cancel, which reports onScrollCancel to its
     * listener.
     */
    private void cancelScroller() {
        if (mFlingRunnable != null) {
            mFlingRunnable.cancel();
        }
    }

    /**
     * Drops velocity data before handing control to jumpToState.
     */
    private void cancel(final State scrollType, final FlingRunnable.FlingType flingType) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        jumpToState(scrollType, flingType);
    }

    /**
     * Starts an animated transition toward scrollType unless it is already the pending target, and
     * restarts the animator if stopped. For IDLE, progress starts at minus fraction, so the
     * PROGRESS look holds until ticks lift it above 0; fraction 0.5 at pacing 100 waits about five
     * ticks.
     */
    public void setState(final State scrollType, final float fraction) {
        Log.e(TAG, "setState: " + scrollType + ", current: " + mState + ", mToggleState: " + mToggleState);

        if (mToggleState != scrollType || (mToggleState == null && mState != scrollType)) {
            mToggleState = scrollType;
            if (mToggleState == State.IDLE) {
                currentToggleOffset = -fraction;
            } else {
                currentToggleOffset = 0;
            }
        }

        startAnimation();
    }

    /**
     * Flips progress to its complement (0.3 becomes 0.7; values at or below 0 become 0) and
     * targets the opposite of the settled state.
     */
    private void toggleState() {
        currentToggleOffset = currentToggleOffset > 0 ? Math.abs(currentToggleOffset - 1) : 0;
        mToggleState = mState == State.PROGRESS ? State.IDLE : State.PROGRESS;
    }

    /**
     * Aims the transition at the settled mState with progress flipped. A drag shows maxSize minus
     * range times offset, while a PROGRESS target shows minSize plus range times progress. So the
     * flip keeps the size: with a 58 px range, a drag at 0.3 shows 55 px, and 0.7 toward PROGRESS
     * shows 54 px before growing.
     */
    private void jumpToState(final State scrollType, final FlingRunnable.FlingType flingType) {
        currentToggleOffset = currentToggleOffset > 0 ? Math.abs(currentToggleOffset - 1) : 0;
        mToggleState = mState;
    }

    /**
     * Stops ancestors from intercepting the rest of the current gesture.
     */
    private void deliverHandle() {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Counterpart of deliverHandle that lets ancestors intercept again.
     */
    private void releaseHandle() {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The accent view is looked up once inflation completes; an id of 0 or less leaves it
        // null, which turns arc drawing off.
        mAccentView = null;
        if (mAccentViewId > 0) {
            mAccentView = findViewById(mAccentViewId);
        }
    }

    private void notifyScroll() {
        if (mScrollListener != null) {
            mScrollListener.onScroll(mScrollOffset);
        }
    }

    private void notifyScrollStart() {
        if (mScrollListener != null) {
            mScrollListener.onScrollStart();
        }
    }

    private void notifyScrollFinish() {
        if (mScrollListener != null) {
            mScrollListener.onScrollFinish();
        }
    }

    /**
     * Each angle is 1.2 times the previous, truncated, because the arguments are evaluated while
     * arc still holds the previous Arc: 90, 108, 129, 154 and 184 degrees. Sizes and speeds fall
     * in steps of 0.2, and the second and fourth arcs turn the other way.
     */
    private void fillArcs() {
        final int color = Color.parseColor("#3a79d2");
        mArcs = new Arc[5];

        Arc arc;
        mArcs[0] = arc = new Arc(1, 0.6f, 90, color);
        arc.mSpeed = 1.0f;
        mArcs[1] = arc = new Arc(0.8f, 0.45f, (int) (arc.mAngle + arc.mAngle * 0.2f), color);
        arc.mSpeed = 0.8f;
        arc.direction = -1;
        mArcs[2] = arc = new Arc(0.6f, 0.34f, (int) (arc.mAngle + arc.mAngle * 0.2f), color);
        arc.mSpeed = 0.6f;
        mArcs[3] = arc = new Arc(0.4f, 0.27f, (int) (arc.mAngle + arc.mAngle * 0.2f), color);
        arc.mSpeed = 0.4f;
        arc.direction = -1;

        // background
        mArcs[4] = arc = new Arc(0.2f, 0.2f, (int) (arc.mAngle + arc.mAngle * 0.2f), color);
        arc.mSpeed = 0.2f;

        // Floor for every arc's outset; in the settled IDLE state mCurrentSize equals it, so all
        // five arcs collapse onto this size.
        minSize = (int) (maxSize * 0.2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Arcs animate only while attached; detaching removes the pending tick.
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Arcs are painted before super.dispatchDraw, so they sit under the children. Painting
        // happens only while the animator runs and the accent view isn't GONE.
        if (isRunning && mAccentView != null && mAccentView.getVisibility() != GONE) {
            final int[] location = new int[2];
            final int[] selfLocation = new int[2];
            mAccentView.getLocationInWindow(location);
            getLocationInWindow(selfLocation);
            // The window position is moved into this view's own coordinates.
            location[0] = location[0] - selfLocation[0];
            location[1] = location[1] - selfLocation[1];
            viewBounds.set(location[0], location[1], location[0] + mAccentView.getMeasuredWidth(), location[1] + mAccentView.getMeasuredHeight());

            // With applyAlphaFromAffectView set, the arcs fade together with the accent view.
            float fade = 1;
            if (applyAlphaFromAffectView) {
                fade = mAccentView.getAlpha();
            }

            // The last arc is first painted as a filled full oval around the accent bounds, then
            // again as a turning wedge in the loop below.
            final Arc bg = mArcs[mArcs.length - 1];
            mPaint.setColor(bg.mColor);
            mPaint.setAlpha((int) (bg.mAlpha * 255 * fade));
            final int backgroundSize = Math.max(minSize, (int) (mCurrentSize * bg.mSize));
            mRect.set(viewBounds.left - backgroundSize, viewBounds.top - backgroundSize, viewBounds.right + backgroundSize, viewBounds.bottom + backgroundSize);
            canvas.drawArc(mRect, 360, 360, true, mPaint);

            for (final Arc a : mArcs) {
                // Outsets scale with mCurrentSize: at 72 px the arcs extend 72, 57, 43, 28 and 14
                // px beyond the accent bounds.
                final int arcSize = Math.max(minSize, (int) (mCurrentSize * a.mSize));
                mPaint.setColor(a.mColor);
                mPaint.setAlpha((int) (a.mAlpha * 255 * fade));
                mRect.set(viewBounds.left - arcSize, viewBounds.top - arcSize, viewBounds.right + arcSize, viewBounds.bottom + arcSize);
                canvas.save();
                // Rotates by the arc's phase times 360 degrees, negated for counter-turning arcs,
                // around the oval's centre; save and restore keep it from reaching the next arc or
                // the children.
                canvas.rotate(a.mCurrentOffset * 360 * a.direction, mRect.centerX(), mRect.centerY());
                // Start angle and sweep are both mAngle, so a 90 degree arc covers 90 to 180
                // before rotation.
                canvas.drawArc(mRect, a.mAngle, a.mAngle, true, mPaint);
                canvas.restore();
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Advances arc phases and the transition for one tick. In auto mode the delta is the rise of
     * offset since the last call, or 0 on the tick where the phase wrapped. Without auto mode
     * nothing turns and progress stays put, but size and pacing are still recomputed.
     */
    public void setScaleOffset(float offset, boolean isAutoProgress) {
        float delta = 1;
        if (isAutoProgress) {
            final int count = (mArcs != null) ? mArcs.length : 0;
            if (offset < mScaleOffset) {
                delta = 0;
            } else {
                delta = offset - mScaleOffset;
            }
            for (int i = 0; i < count; i++) {
                if (mArcs[i] != null && mArcs[i].applyOffset(delta)) {
                    mArcs[i] = null;
                }
            }
            mScaleOffset = offset;
        }

        // Progress between 0 and 1 blends the two states: with minSize 14, maxSize 72 and progress
        // 0.5, either direction gives 43 px and pacing 150.
        if (mToggleState != null && currentToggleOffset <= 1) {
            final int dif = (int) ((maxSize - minSize) * currentToggleOffset);
            mCurrentSize = mToggleState == State.PROGRESS ? minSize + dif : maxSize - dif;
            mCurrentSize = Math.max(minSize, Math.min(maxSize, mCurrentSize));
            mCurrentDuration = (long) (PROGRESS_DURATION * currentToggleOffset);
            mCurrentDuration = mToggleState == State.PROGRESS ? IDLE_DURATION - mCurrentDuration : PROGRESS_DURATION + mCurrentDuration;
            mCurrentDuration = Math.max(PROGRESS_DURATION, Math.min(IDLE_DURATION, mCurrentDuration));
            if (isAutoProgress) {
                // Progress moves ten times faster than the phase: at pacing 100 the phase rises
                // 0.01 per tick, so progress rises 0.1 and a transition from 0 takes about eleven
                // ticks.
                currentToggleOffset += delta * 10;
            }
        } else {
            // Past 1 the target is committed, and the fixed look of the settled state holds until
            // another transition starts.
            if (mToggleState != null) {
                mState = mToggleState;
                mToggleState = null;
                currentToggleOffset = 0;
            }

            switch (mState) {
                case IDLE: {

                    mCurrentSize = minSize;
                    mCurrentDuration = IDLE_DURATION;
                }
                break;
                case PROGRESS: {
                    mCurrentSize = maxSize;
                    mCurrentDuration = PROGRESS_DURATION;
                }
                break;
            }
        }

        invalidate();
    }

    /**
     * Same blend as an IDLE-bound transition, driven by the drag: offset 0.25 with minSize 14 and
     * maxSize 72 gives 58 px and pacing 125.
     */
    private void applyCurrentToggleParams() {
        mCurrentSize = maxSize - (int) ((maxSize - minSize) * currentToggleOffset);
        mCurrentSize = Math.max(minSize, Math.min(maxSize, mCurrentSize));

        mCurrentDuration = (long) (PROGRESS_DURATION * currentToggleOffset);
        mCurrentDuration = PROGRESS_DURATION + mCurrentDuration;
        mCurrentDuration = Math.max(PROGRESS_DURATION, Math.min(IDLE_DURATION, mCurrentDuration));
    }

    /**
     * The isRunning guard keeps a single repost chain alive. The delay is mCurrentDuration / 60 in
     * integer milliseconds: 1 ms at pacing 100 and 3 ms at 200, after which the tick waits for the
     * next animation frame.
     */
    public void startAnimation() {
        if (!isRunning) {
            isRunning = true;

            this.invalidate();
            ViewCompat.postOnAnimationDelayed(this, mAnimatorRunnable, mCurrentDuration / 60);
        }
    }

    /**
     * Clearing the flag stops dispatchDraw from painting arcs; the pending tick is removed too.
     */
    public void stopAnimation() {
        isRunning = false;
        removeCallbacks(mAnimatorRunnable);
    }

    /**
     * Each tick raises the phase by 1 / mCurrentDuration, about 100 ticks per cycle at PROGRESS
     * pacing and 200 at IDLE. It then reposts itself with the pacing current at that moment.
     */
    private final Runnable mAnimatorRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentOffset > 1) {
                currentOffset = 0;
            } else {
                currentOffset = currentOffset + (1f / mCurrentDuration);
            }

            setScaleOffset(currentOffset, true);
            ViewCompat.postOnAnimationDelayed(ModernSwipeRefresh.this, this, mCurrentDuration / 60);
        }
    };

    /**
     * One ring of the indicator: size is a fraction of mCurrentSize, alpha a fraction of full
     * opacity, and phase a turn count that wraps after reaching 1.
     */
    private class Arc {
        private float mSpeed;
        private float mCurrentOffset;
        private float mSize;
        private int mAngle, mColor;
        private int direction = 1;
        private float mAlpha;

        public Arc(float size, float alpha, int angle, int color) {
            mSize = size;
            mAlpha = alpha;
            mAngle = angle;
            mColor = color;
        }

        /**
         * Wraps the phase to 0 before adding once it has reached 1; faster arcs take a larger
         * share of each delta.
         */
        public boolean applyOffset(float offset) {
            if (mCurrentOffset >= 1) {
                mCurrentOffset = 0;
            }
            mCurrentOffset += offset * mSpeed;
            return false;
        }
    }

    /**
     * onScrollStart fires when a drag first passes the touch slop; onScroll receives mScrollOffset
     * in 0..1.
     */
    public interface OnScrollListener {

        public void onScrollStart();

        public void onScroll(float percent);

        public void onScrollFinish();
    }

    /**
     * Steps a Scroller once per animation frame and reports each position to the listener; it
     * doesn't move the view itself.
     */
    public static class FlingRunnable implements Runnable {
        public enum FlingType {
            SCROLL, FLING, OUT_FLING
        }

        private View mView;
        private Scroller mScroller;
        private static final int NOT_SET = -1;
        private boolean isCanceled;

        private OnFlingProgressListener mListener;

        public interface OnFlingProgressListener {
            void onScroll(int currX, int currY);

            void onScrollEnd();

            void onScrollCancel();
        }

        public FlingRunnable(View view, OnFlingProgressListener listener, FlingType flingType) {
            this(view, listener,new FastOutSlowInInterpolator());
        }

        public FlingRunnable(final View view, final OnFlingProgressListener listener, Interpolator interpolator) {
            this.mView = view;
            this.mListener = listener;
            mScroller = new Scroller(view.getContext(), interpolator);
        }

        void scroll(int fromX, int fromY, int scrollX, int scrollY) {
            scroll(fromX, fromY, scrollX, scrollY, NOT_SET);
        }

        /**
         * Starts at (fromX, fromY) and ends exactly at (scrollX, scrollY), because the finals are
         * overwritten after startScroll: from y 100 with scrollY 300 ends at 300, not 400. A given
         * duration sets the length to roughly that many milliseconds, since almost no time has
         * passed.
         */
        void scroll(int fromX, int fromY, int scrollX, int scrollY, int duration) {
            mScroller.startScroll(fromX, fromY, scrollX, scrollY);
            mScroller.setFinalX(scrollX);
            mScroller.setFinalY(scrollY);
            if (duration != NOT_SET) {
                mScroller.extendDuration(duration);
            }
            ViewCompat.postOnAnimation(mView, this);
        }

        /**
         * computeScrollOffset must run before positions are read. When it reports the end,
         * onScrollEnd fires with a redraw request and no repost.
         */
        @Override
        public void run() {
            if (isCanceled) return;

            if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
                mListener.onScrollEnd();

                ViewCompat.postInvalidateOnAnimation(mView);
                return;
            }

            int currentX = mScroller.getCurrX();
            int currentY = mScroller.getCurrY();

            mListener.onScroll(currentX, currentY);

            ViewCompat.postOnAnimation(mView, this);
        }

        /**
         * isCanceled is never cleared, so after cancel or stop a later scroll on this instance
         * only posts a run that returns at once.
         */
        public void cancel() {
            isCanceled = true;
            mListener.onScrollCancel();
        }

        /**
         * Like cancel, but reports onScrollEnd instead.
         */
        public void stop() {
            isCanceled = true;
            mListener.onScrollEnd();
        }
    }
}

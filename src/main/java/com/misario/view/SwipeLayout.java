package com.misario.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame that turns a horizontal swipe into an open fraction, 0 collapsed and 1 expanded, and
 * reports it to its OnScrollListener, which draws the change (the children are not moved). A
 * swipe to the left expands, one to the right collapses; on release it settles on the nearer
 * state, or on the side of a fling. Taps still reach the children and the frame's own click
 * listener.
 */
public class SwipeLayout extends FrameLayout {

    public static final String TAG = "SwipeLayout";

    /**
     * Settle time for a full swipe; shorter distances take proportionally less.
     */
    private static final int SETTLE_DURATION = 250;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private State mState = State.Collapsed;
    private float mPercent;
    private OnScrollListener mListener;
    private ValueAnimator mAnimator;
    private VelocityTracker mVelocityTracker;

    private boolean isDragging;
    private float mDownX, mDownY;
    private float mDragStartX;
    private float mDragStartPercent;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    /**
     * The state last settled on or, while settling, the one being moved to.
     */
    public State getCurrentState() {
        return mState;
    }

    /**
     * Animates to the state unless already there or on the way; the listener hears onScrollStart
     * before this returns.
     */
    public void setStateIfRequired(State state) {
        if (mState != state) {
            if (mListener != null) {
                mListener.onScrollStart();
            }
            animateTo(state);
        }
    }

    public void toggleCurrentState() {
        setStateIfRequired(mState == State.Expanded ? State.Collapsed : State.Expanded);
    }

    /**
     * Collapses at once, without animation, for example when a recycled row is bound again.
     */
    public void forceClose() {
        stopAnimation();
        isDragging = false;
        mState = State.Collapsed;
        setPercent(0f);
        if (mListener != null) {
            mListener.onScrollFinish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            isDragging = false;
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
                if (!isDragging && startDragIfRequired(ev)) {
                    // A drag is not a tap: the pending click and pressed state are dropped.
                    final MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isDragging) {
                    setPercent(mDragStartPercent + (mDragStartX - ev.getX()) / getWidth());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    mVelocityTracker.computeCurrentVelocity(1000);
                    final float velocity = mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        animateTo(velocity < 0 ? State.Expanded : State.Collapsed);
                    } else {
                        animateTo(mPercent >= .5f ? State.Expanded : State.Collapsed);
                    }
                    return true;
                }
                break;
        }
        super.onTouchEvent(ev);
        // Kept true even when not clickable, so that a swipe started on empty space is followed.
        return true;
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, more across than along.
     */
    private boolean startDragIfRequired(MotionEvent ev) {
        final float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            isDragging = true;
            mDragStartX = ev.getX();
            mDragStartPercent = mPercent;
            // Keeps the list from scrolling while the row is swiped.
            getParent().requestDisallowInterceptTouchEvent(true);
            stopAnimation();
            if (mListener != null) {
                mListener.onScrollStart();
            }
        }
        return isDragging;
    }

    private void animateTo(State state) {
        stopAnimation();
        mState = state;
        final float target = state == State.Expanded ? 1f : 0f;
        final ValueAnimator animator = ValueAnimator.ofFloat(mPercent, target);
        animator.setDuration((long) (Math.abs(target - mPercent) * SETTLE_DURATION));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercent((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A stopped animation is already unset and reports nothing.
                if (mAnimator == animation) {
                    mAnimator = null;
                    if (mListener != null) {
                        mListener.onScrollFinish();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            final ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void setPercent(float percent) {
        mPercent = Math.max(0f, Math.min(1f, percent));
        if (mListener != null) {
            mListener.onScroll(mPercent);
        }
    }

    public enum State {
        Expanded, Collapsed
    }

    public interface OnScrollListener {
        /**
         * 0 collapsed, 1 expanded.
         */
        void onScroll(float percent);

        void onScrollStart();

        void onScrollFinish();
    }
}

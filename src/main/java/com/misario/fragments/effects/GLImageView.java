/*
 * Turns touch input on a GL texture view into pan and zoom commands for an EffectRenderer.
 * onTouchEvent passes every event to a ScaleGestureDetector, tracks velocity, and averages the
 * active pointers into one focal point. Once that point moves past the touch slop, moves become
 * fractions of the view size and go to the renderer's translate, unless a pinch is under way. On
 * lift or cancel, cancel() animates the content back by an offset taken from the renderer's bounds
 * queries, while pinch scale is clamped loosely and then animated back into range. setRenderer
 * must supply an EffectRenderer before any touch arrives, because every gesture path dereferences
 * it.
 */
package com.misario.fragments.effects;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.misario.fragments.effects.gl.EffectRenderer;
import com.misario.fragments.effects.gl.GLTextureView;

public class GLImageView extends GLTextureView {
    /**
     * Assigned in setRenderer through a cast, so a renderer that is not an EffectRenderer throws
     * ClassCastException there.
     */
    private EffectRenderer mRenderer;

    /**
     * Focal point at the last applied translation; each MOVE measures its scroll delta from here.
     */
    private float mLastFocusX, mLastFocusY;
    /**
     * Focal point when the gesture began or the pointer count last changed; the slop test measures
     * from here.
     */
    private float mDownFocusX, mDownFocusY;

    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    /**
     * Obtained lazily on the first event of a gesture, and recycled and nulled on ACTION_UP and in
     * cancel(), so each gesture starts with fresh velocity history.
     */
    private VelocityTracker mVelocityTracker;
    private FlingRunnable mFlingRunnable;

    private ScaleGestureDetector mScaleDetector;
    /**
     * isScrolling stays true from the first slop crossing until release(); isScaling is driven by
     * the scale listener and suppresses translation while a pinch runs.
     */
    private boolean isScrolling;
    private boolean isScaling;

    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    /**
     * Kept squared so the slop tests compare squared distances without a square root.
     */
    private float mTouchSlopSquare;

    private float mTouchSlop;
    public static final String TAG = "GLImageView";

    public GLImageView(Context context) {
        super(context);
        init();
    }

    public GLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(),mScaleListener);
        final ViewConfiguration configuration = ViewConfiguration
                .get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mTouchSlopSquare = mTouchSlop * mTouchSlop;
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        mRenderer = (EffectRenderer) renderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fed first, so onScaleBegin can set isScaling before the MOVE branch of the same event
        // checks it.
        mScaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        if(mVelocityTracker==null){
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        // The lifting pointer is left out of the focal average; with fingers at x=100 and x=300
        // and the second lifting, sum is 100 and div is 1, so focus stays at 100 instead of
        // jumping to the 200 midpoint.
        final boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        final int div = pointerUp?count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        switch (action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                    if(mCurrentDownEvent != null){
                        mCurrentDownEvent.recycle();
                    }
                    // Copied because the framework recycles ev after dispatch; the previous copy
                    // is recycled first so it is not leaked.
                    mCurrentDownEvent = MotionEvent.obtain(ev);
                    start();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the fingers move left or up.
                final float scrollX = mLastFocusX - focusX;
                final float scrollY = mLastFocusY - focusY;

                // Only start scrolling once the pointer has moved beyond the touch slop
                final int deltaX = (int) (focusX - mDownFocusX);
                final int deltaY = (int) (focusY- mDownFocusY);
                final int distance = (deltaX * deltaX) + (deltaY * deltaY);
                if(distance > mTouchSlopSquare){
                    if(!isScrolling){
                        // The first crossing only resets the last focus and claims the touch
                        // stream, so the distance covered inside the slop is never applied as a
                        // jump.
                        isScrolling = true;
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                        deliverHandle();
                    }else{
                        // Doubling against the size makes a drag across the full width equal 2;
                        // with width 1000, a scroll of 250 pixels gives 0.5.
                        float percentX = 2 * scrollX /(float) getWidth();
                        float percentY = 2 * scrollY /(float) getHeight();
                        Log.e(TAG,"scroll: " + scrollX + "/" + scrollY + ", percent: " + percentX + "/" + percentY);
                        if(!isScaling){
                            mRenderer.translate(this,percentX,percentY);
                        }
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel(FlingRunnable.FlingType.SCROLL);
                release();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                    // Resetting both focus pairs when a finger lands means the shift of the
                    // averaged focus counts neither as slop nor as scroll.
                    mLastFocusX = focusX;
                    mDownFocusX = focusX;
                    mLastFocusY = focusY;
                    mDownFocusY = focusY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                {
                    // Same reset as for a new pointer, so the remaining fingers continue from
                    // where the focus now is.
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
                    for (int i = 0; i < count; i++) {
                        if (i == upIndex) continue;

                        final int id2 = ev.getPointerId(i);
                        // A negative dot product means the lifting finger moved against another
                        // one, as in a pinch, so velocity is cleared to keep it from looking like
                        // a fling.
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
            case MotionEvent.ACTION_UP:
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                boolean fling = false;
                if(isScrolling){
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is read for the pointer at index 0 only.
                    final int pointerId = ev.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000,mMaximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(pointerId);
                    final float velocityX = velocityTracker.getXVelocity(pointerId);
                    // Either axis above the system minimum counts as a fling; the result only
                    // chooses the type passed to cancel().
                    if ((Math.abs(velocityY) > mMinimumFlingVelocity)
                            || (Math.abs(velocityX) > mMinimumFlingVelocity)) {
                        deliverHandle();
                        fling = true;
                    }
                }
                if(mPreviousUpEvent!=null){
                    mPreviousUpEvent.recycle();
                }
                mPreviousUpEvent = currentUpEvent;
                if(mVelocityTracker != null){
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // A scroll ends with the snap-back in cancel(); a touch that never left the slop
                // is treated as a tap and goes to performClick().
                if(isScrolling){
                    cancel(fling? FlingRunnable.FlingType.FLING : FlingRunnable.FlingType.SCROLL);
                }else{
                    final int dx = (int) (focusX - mDownFocusX);
                    final int dy = (int) (focusY- mDownFocusY);
                    final int length = (dx * dx) + (dy * dy);
                    if(length< mTouchSlopSquare){
                        performClick();
                    }
                }
                release();
                break;
        }

        return true;
    }

    private void start() {
        cancelScroller();
    }

    /**
     * Recycles the velocity tracker, then works out how far to shift the content so an edge lying
     * past the ±1 limits comes back, and animates that shift.
     */
    private void cancel(FlingRunnable.FlingType type) {
        if(mVelocityTracker != null){
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // True only when exactly one of top and bottom is out; with both or neither out, no
        // vertical correction is made.
        boolean dirCheck = (mRenderer.isOutOfTop() && !mRenderer.isOutOfBottom())
                || (!mRenderer.isOutOfTop() && mRenderer.isOutOfBottom());
        float offsetVertical = 0;
        if(dirCheck){
            // The smaller correction wins: top 1.5 and bottom -0.1 give toTop 0.5 and toBottom
            // 0.9, so the offset is 0.5.
            float toTop = mRenderer.getTop() - 1;
            float toBottom = mRenderer.getBottom() + 1;
            offsetVertical = (Math.abs(toTop)<Math.abs(toBottom)) ?  toTop : toBottom;
        }
        float offsetHorizontal = 0;
        dirCheck = (mRenderer.isOutOfLeft() && !mRenderer.isOutOfRight())
                || (!mRenderer.isOutOfLeft() && mRenderer.isOutOfRight());
        if(dirCheck){
            float toLeft = mRenderer.getLeft() + 1;
            float toRight = mRenderer.getRight() - 1;
            offsetHorizontal = (Math.abs(toLeft)<Math.abs(toRight)) ? toLeft: toRight;
        }
        final float finalXOffset = offsetHorizontal;
        final float finalYOffset = offsetVertical;
        // Runs from 0 to 1 with the default duration; each update applies only the increment since
        // the previous frame, so the increments add up to the full offsets.
        ValueAnimator animator = ValueAnimator.ofFloat(0,1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float applyedX = 0;
            float applyedY = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // With an offset of 0.5 and animated values 0.3 then 0.7, the deltas are 0.15 then
                // 0.2; Y is negated when handed to translate.
                float newApplyedX = finalXOffset * (float)valueAnimator.getAnimatedValue();
                float deltaX = newApplyedX - applyedX;

                float newApplyedY = finalYOffset * (float)valueAnimator.getAnimatedValue();
                float deltaY = newApplyedY - applyedY;

                mRenderer.translate(GLImageView.this,deltaX,-deltaY);

                applyedX = newApplyedX;
                applyedY = newApplyedY;

            }
        });

        animator.start();

    }

    private void release() {
        // Clears only the scroll flag; the parent's disallow-intercept request is reset by the
        // framework when it next sees a down, up or cancel.
        isScrolling = false;
    }


    /**
     * Asks the ancestors not to intercept, so a scrolling or flinging drag stays with this view.
     */
    private void deliverHandle() {
        ViewParent parent = getParent();
        if(parent!=null){
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void releaseHandle() {
        ViewParent parent = getParent();
        if(parent!=null){
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    private void cancelScroller() {
        if(mFlingRunnable!=null)
            mFlingRunnable.cancel();
    }

    /**
     * Each run advances the Scroller, reports the position to the listener and reposts itself on
     * the next animation frame until the scroll finishes or is cancelled.
     */
    public static class FlingRunnable implements Runnable{
        /**
         * Sentinel meaning the Scroller keeps the duration it computed itself.
         */
        private static final int NOT_SET = -1;
        public static enum FlingType{
            SCROLL, FLING, OUT_FLING
        }
        private Scroller mScroller;
        private boolean isCanceled;
        private View mView;
        private OnFlingProgressListener mListener;

        public FlingRunnable(View view, OnFlingProgressListener listener, FlingType type){
            // Always builds the Scroller with a FastOutSlowIn interpolator.
            this(view, listener, (Interpolator) new FastOutSlowInInterpolator());
        }

        public FlingRunnable(View view, OnFlingProgressListener listener, Interpolator interpolator) {
            mView = view;
            mListener = listener;
            mScroller = new Scroller(view.getContext(),interpolator);
        }

        void scroll(int currentX,int currentY,int finalX,int finalY) {
            scroll(currentX, currentY, finalX, finalY,NOT_SET);
        }

        /**
         * 执行滚动/飞滑动画
         * @param currentX 当前X值
         * @param currentY 当前Y值
         * @param finalX 最终值X
         * @param finalY 最终关注值Y
         * @param duration 如果未设置duration，则系统会基于条件计算
         */
        void scroll(int currentX,int currentY,int finalX, int finalY, int duration) {
            // startScroll reads its third and fourth arguments as distances; setFinalX and
            // setFinalY then reset the end positions, so the scroller ends at finalX and finalY.
            mScroller.startScroll(currentX,currentY,finalX,finalY);
            mScroller.setFinalX(finalX);
            mScroller.setFinalY(finalY);
            if (duration != NOT_SET)
                mScroller.extendDuration(duration);
            ViewCompat.postOnAnimation(mView,this);
        }

        @Override
        public void run() {
            if (!isCanceled) {
                // computeScrollOffset returns false once the scroll is done, so this branch runs
                // only while positions keep changing.
                if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
                    final int newX = mScroller.getCurrX();
                    final int newY = mScroller.getCurrY();
                    mListener.onScroll(newX, newY);
                    ViewCompat.postOnAnimation(mView, this);

                } else {
                    // Reported once, when the scroller completes, followed by a redraw request.
                    mListener.onScrollEnd();
                    ViewCompat.postInvalidateOnAnimation(mView);
                }
            }
        }

        public void cancel(){
            // Both cancel() and stop() block further runs; they differ only in which listener
            // callback fires.
            isCanceled = true;
            mListener.onScrollCancel();
        }

        public void stop(){
            isCanceled = true;
            mListener.onScrollEnd();
        }

        public static interface OnFlingProgressListener{
            void onScroll(int newX,int newY);
            void onScrollEnd();
            void onScrollCancel();
        }
    }



    // -- zoom
    private ValueAnimator mJumpAnimator;

    /**
     * Shared by the pinch listener, setScale and the jump animator; each of them writes it and
     * pushes it to the renderer.
     */
    private float mScale = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final float MIN_SCALE = 0.8f;
    /**
     * Bounds used during a pinch, from 0.2 up to 3.5, so the content can overshoot before
     * onScaleEnd pulls it back.
     */
    private static final float MAX_OVER_SCALE = MAX_SCALE + 0.5f;
    private static final float MIN_OVER_SCALE = 0.2f;

    /**
     * zoom and pinch
     */
    private final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it is multiplied in; 2.8
            // times 1.5 gives 4.2, which clamps to 3.5 and is then animated down to 3.0 when the
            // pinch ends.
            mScale *= detector.getScaleFactor();
            mScale = Math.max(MIN_OVER_SCALE, Math.min(MAX_OVER_SCALE, mScale));
            mRenderer.setScale(GLImageView.this,mScale);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
            // A scale between 0.8 and 3.0 is left where the pinch ended.
            if (mScale > MAX_SCALE) {
                jumpToScale(MAX_SCALE);
            } else if (mScale < MIN_SCALE) {
                jumpToScale(MIN_SCALE);
            }
        }
    };

    public void setScale(float scale){
        mScale = scale;
        mRenderer.setScale(this, scale);
    }

    private void jumpToScale(float targetScale) {
        // Any running jump is cancelled first so two animators cannot write mScale in turn.
        if (mJumpAnimator != null) {
            mJumpAnimator.cancel();
        }
        mJumpAnimator = ValueAnimator.ofFloat(mScale, targetScale);
        mJumpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing mScale each frame lets a later pinch continue from the animated value.
                mScale = (Float) animation.getAnimatedValue();
                mRenderer.setScale(GLImageView.this,mScale);
            }
        });
        mJumpAnimator.start();
    }
}

/*
 * Shows one drawable under a fixed square crop frame, letting the user pan it with one or more
 * fingers and pinch it to zoom, all through a single Matrix that onDraw concatenates before
 * drawing the image. Once both the view size and the drawable's intrinsic size are known,
 * adjustScaling resets that matrix to a centre-crop fit. onTouchEvent feeds a
 * ScaleGestureDetector, which multiplies both the matrix and mScale, and it tracks the averaged
 * finger focus to translate the matrix after movement passes touch slop. When a drag ends,
 * cancel() animates the matrix to close gaps between the image and the square and to bring mScale
 * back into 1..3.
 */
package com.misario.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class CropImageView extends View {

    public static final String TAG = "CropImageView";

    /**
     * While fingers are down a pinch may reach MIN_OVER_SCALE or MAX_OVER_SCALE (0.5 and 3.5);
     * cancel() later animates mScale back into MIN_SCALE..MAX_SCALE. All four are relative to the
     * fit scale, not absolute matrix scales.
     */
    private static final float MAX_SCALE = 3;
    private static final float MIN_SCALE = 1;
    private static final float MAX_OVER_SCALE = MAX_SCALE + 0.5f;
    private static final float MIN_OVER_SCALE = MIN_SCALE - 0.5f;

    /**
     * mViewRect covers the whole view, mSourceRect is the drawable at intrinsic size from the
     * origin, and mSquareRect is the crop frame in view coordinates, inset by half the stroke
     * width.
     */
    private final RectF mViewRect = new RectF();
    private final RectF mSourceRect = new RectF();
    private final RectF mSquareRect = new RectF();

    private Matrix mMatrix;
    private Drawable mDrawable;

    /**
     * Scratch buffer for Matrix.getValues: cancel reads indices 0 and 4 (scale) and 2 and 5
     * (translation).
     */
    private float[] mParams;

    /**
     * mScale is the product of pinch factors since the last adjustScaling, starting at 1;
     * mStableScale holds the fit scale itself.
     */
    private float mScale;
    private float mStableScale;

    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private FlingRunnable mFlingRunnable;

    Paint mFramePaint;
    private int mStrokeWidth;

    public CropImageView(Context context) {
        super(context);
        init(null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        mScale = MIN_SCALE;
        mStableScale = mScale;

        mStrokeWidth = 6;
        mMatrix = new Matrix();
        mParams = new float[9];

        if (attrs != null) {
            // Reads android:src so the image can come from layout XML; the view has no size yet,
            // so applyRects returns early and the fit waits for onSizeChanged.
            TypedArray SRC = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
            Drawable drawable = SRC.getDrawable(0);
            applyDrawable(drawable);
            SRC.recycle();
        }

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);

        mTouchSlop = configuration.getScaledTouchSlop();
        // Squared so the touch code compares squared distances without a square root; a slop of 8
        // gives 64.
        mTouchSlopSquare = mTouchSlop * mTouchSlop;

        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            // The red fill covers the whole view and shows wherever the image does not, for
            // example after zooming below the fit.
            canvas.drawRect(mViewRect, paint);
            canvas.save();
            // The matrix applies only between save and restore, so the frame drawn afterwards
            // stays fixed in view coordinates while the image moves.
            canvas.concat(mMatrix);
            mDrawable.setColorFilter(colorFilter);
            mDrawable.draw(canvas);
            canvas.restore();
            drawFrame(canvas);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(bitmap);
        applyDrawable(drawable);
    }

    public void setDrawable(Drawable drawable) {
        applyDrawable(drawable);
    }

    ColorFilter colorFilter;

    private void applyDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (mDrawable != null) {
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();
            // Bounds at intrinsic size put the drawable in the same coordinates as mSourceRect, so
            // the matrix alone maps it to the screen. A drawable without intrinsic size reports
            // -1, leaving mSourceRect empty and skipping the fit.
            mDrawable.setBounds(0, 0, width, height);
            mSourceRect.set(0, 0, width, height);
            applyRects();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int strokeWidth = mStrokeWidth >> 1;
        // For a 1080 x 1920 view with stroke 6: side is 1080, top (the horizontal leftover) stays
        // 0, left (the vertical leftover) becomes 840 >> 1 = 420, so the square is (3, 423, 1077,
        // 1497), centred with the whole stroke inside it.
        int side = Math.min(w, h);
        int top = (getWidth() - side);
        if (top > 0) {
            top = top >> 1;
        }
        int left = (getHeight() - side);
        if (left > 0) {
            left = left >> 1;
        }
        mViewRect.set(0, 0, w, h);
        mSquareRect.set(top + strokeWidth, left + strokeWidth, top + side - strokeWidth, left + side - strokeWidth);
        // Every resize re-fits the image.
        applyRects();
    }

    private void drawFrame(Canvas canvas) {
        if (mFramePaint == null) {
            mFramePaint = new Paint();
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeWidth(mStrokeWidth);
        }
        canvas.drawRect(mSquareRect, mFramePaint);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidate();
    }

    private boolean isScrolling;
    private boolean isScaling;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees each event first, so isScaling is already current when ACTION_MOVE is
        // handled below.
        mScaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        final boolean pointerUp = (maskedAction == MotionEvent.ACTION_POINTER_UP);
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;
        // Focus is the mean of the pointers still down: pointers at (100, 200) and (300, 400) give
        // (200, 300); if the second is lifting, only (100, 200) counts.
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i)
                continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // On ACTION_POINTER_UP at least two pointers are present, so div never reaches 0.
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;
                if (mCurrentDownEvent != null) {
                    mCurrentDownEvent.recycle();
                }
                mCurrentDownEvent = MotionEvent.obtain(ev);
                start();
                break;
            }
            // Resetting both last and down focus when the finger set changes keeps the jump in the
            // averaged focus from being applied as a pan, and slop is measured again from the new
            // focus.
            case MotionEvent.ACTION_POINTER_DOWN: {
                mLastFocusX = focusX;
                mDownFocusX = focusX;
                mLastFocusY = focusY;
                mDownFocusY = focusY;
                break;
            }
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
                for (int i = 0; i < count; i++) {
                    if (i == upIndex)
                        continue;
                    final int id2 = ev.getPointerId(i);
                    final float x = x1 * mVelocityTracker.getXVelocity(id2);
                    final float y = y1 * mVelocityTracker.getYVelocity(id2);
                    // Velocities (100, 0) and (-50, 10) give a dot product of -5000, so tracking
                    // restarts.
                    final float dot = x + y;
                    if (dot < 0) {
                        mVelocityTracker.clear();
                        break;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float scrollX = mLastFocusX - focusX;
                final float scrollY = mLastFocusY - focusY;
                final int deltaX = (int) (focusX - mDownFocusX);
                final int deltaY = (int) (focusY - mDownFocusY);
                int distance = (deltaX * deltaX) + (deltaY * deltaY);
                // Distance is measured from the down focus, so small jitter within the slop never
                // pans.
                if (distance > mTouchSlopSquare) {
                    // The first crossing claims the gesture from the parent and only moves the
                    // last focus up, so the slop distance itself is never applied as a pan.
                    if (!isScrolling) {
                        isScrolling = true;
                        mLastFocusX = focusX;
                        mLastFocusY = focusY;
                        deliverHandle();
                        break;
                    }
                    float xPercent  =scrollX/getWidth()*2F;
                    float yPercent = scrollY/getHeight()*2F;
                    Log.e(TAG,"scroll: "+scrollX+"/"+ scrollY+", percent: "+xPercent+"/"+yPercent);
                    // During a pinch the detector already moves the image through postScale about
                    // the focus, so focus motion does not also translate the matrix.
                    if (!isScaling) {
                        mMatrix.postTranslate(-scrollX, -scrollY);
                        invalidate();
                    }
                    mLastFocusX = focusX;
                    mLastFocusY = focusY;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gets the same snap-back as a lift.
                cancel(FlingRunnable.FlingType.SCROLL);
                release();
                break;
            case MotionEvent.ACTION_UP:
                final MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                boolean fling = false;
                if (isScrolling) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    int id = ev.getPointerId(0);
                    // Velocity is in pixels per second, capped at the system maximum; either axis
                    // above the minimum counts as a fling.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(id);
                    final float velocityX = velocityTracker.getXVelocity(id);
                    if ((Math.abs(velocityY) > mMinimumFlingVelocity) || (Math.abs(velocityX) > mMinimumFlingVelocity)) {
                        fling = true;
                        deliverHandle();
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
                // After a drag the image snaps back; without one, a lift within slop of the down
                // focus is a click, e.g. slop 8 gives 64 and a move of (5, 5) gives 50, so it
                // clicks.
                if (isScrolling) {
                    cancel(fling ? FlingRunnable.FlingType.FLING : FlingRunnable.FlingType.SCROLL);
                } else {
                    int dx = (int) (focusX - mDownFocusX);
                    int dy = (int) (focusY - mDownFocusY);
                    int distance = (dx * dx) + (dy * dy);
                    if (distance < mTouchSlopSquare) {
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

    private void release() {
        isScrolling = false;
    }

    private void applyRects() {
        // Both applyDrawable and onSizeChanged call this, so the fit runs whichever of the two
        // happens last.
        if (mViewRect.isEmpty() || mSourceRect.isEmpty()) {
            return;
        }
        adjustScaling(mViewRect, mSourceRect);
    }

    private void deliverHandle() {
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops an enclosing scroll container or pager from intercepting the rest of this
            // gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void cancelScroller() {
        if (mFlingRunnable != null) {
            mFlingRunnable.cancel();
        }
    }

    private void cancel(FlingRunnable.FlingType type) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        mMatrix.getValues(mParams);
        // Indices 2 and 5 give the screen position of the image's top-left corner; 0 and 4 give
        // its on-screen size per source pixel. All offsets come from the matrix before the
        // animated rescale.
        float xTranslate = mParams[2];
        float yTranslate = mParams[5];

        Log.e(TAG, "xTranslate: "+xTranslate+", yTranslate: "+yTranslate+", sq.top: "+ mSquareRect.top+", sq.left: "+ mSquareRect.left);
        float endX = 0, endY = 0, endS;
        // endS is how far mScale lies outside 1..3, and 0 inside that range. For example, 3.4
        // gives 0.4 and 0.7 gives -0.3.
        if (mScale < MIN_SCALE) {
            endS = mScale - MIN_SCALE;
        } else if (mScale > MAX_SCALE) {
            endS = mScale - MAX_SCALE;
        } else {
            endS = 0;
        }
        // 1. 上边贴齐
        if (mSquareRect.top < yTranslate) {
            // With square top 423, image top 440 and stroke 6, endY = 440 - 423 + 3 = 20, and the
            // animation moves the image up to 420, the outer edge of the stroke. The top check
            // wins over the bottom one; left likewise wins over right.
            endY = yTranslate - mSquareRect.top + (mStrokeWidth / 2);
        }
        // 2. 下边贴齐
        else if (yTranslate + mSourceRect.height() * mParams[4] < mSquareRect.bottom) {
            // An image bottom of 1480 above a square bottom of 1497 gives endY = 1480 - 1497 - 3 =
            // -20, so the image moves down to 1500, again the outer stroke edge.
            endY = yTranslate + mSourceRect.height() * mParams[4] - mSquareRect.bottom - (mStrokeWidth / 2);
        }
        // 3. 左边贴齐
        if (mSquareRect.left < xTranslate) {
            endX = xTranslate - mSquareRect.left + (mStrokeWidth / 2);
        }
        // 4. 右边贴齐
        else if (xTranslate + mSourceRect.width() * mParams[0] < mSquareRect.right) {
            endX = xTranslate + mSourceRect.width() * mParams[0] - mSquareRect.right - (mStrokeWidth / 2);
        }
        Log.e(TAG,"test: "+-(mSourceRect.width() - mSquareRect.width()));
        // The animator runs its fraction from 0 to 1; each update applies only the change since
        // the previous frame, so the totals equal the end values.
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        float finalEndX = endX;
        float finalEndY = endY;
        float finalEndS = endS;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // These hold the amounts already applied, not matrix values.
            float xTranslate = 0, yTranslate = 0, scale = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float curX = finalEndX * ((float) valueAnimator.getAnimatedValue());
                float dx = curX - xTranslate;
                float curY = finalEndY * ((float) valueAnimator.getAnimatedValue());
                float dy = curY - yTranslate;
                // curS is the part of endS due this frame: with mScale 3.4 and endS 0.4, a
                // fraction of 0.5 gives curS 0.2, factor 3.2 / 3.4, and mScale becomes 3.2.
                float curS = (finalEndS) * ((float) valueAnimator.getAnimatedValue()) - scale;
                float factor = (mScale - curS) / mScale;
                // Rescaling about the square's centre keeps the crop area's middle fixed while
                // mScale returns into range.
                mMatrix.postScale(factor, factor, mSquareRect.centerX(), mSquareRect.centerY());
                mScale -= curS;

                // The translation follows the scale in screen pixels, so over the whole run the
                // image moves by -finalEndX and -finalEndY.
                mMatrix.postTranslate(-dx, -dy);
                xTranslate = curX;
                yTranslate = curY;
                scale += curS;
                invalidate();
            }
        });
        animator.start();
    }

    private ScaleGestureDetector mScaleDetector;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    private float mTouchSlop;
    private float mTouchSlopSquare;

    private VelocityTracker mVelocityTracker;

    private float mLastFocusX;
    private float mLastFocusY;
    private float mDownFocusX;
    private float mDownFocusY;

    private boolean hitTest(float x, float y, PointF out) {
        // Maps a point in source coordinates to view coordinates with y measured up from the
        // source bottom: source 100 x 100, view 200 x 400 and point (50, 25) give (100, 300).
        if (!mSourceRect.contains((int) x, (int) y)) {
            return false;
        }
        float dx = x - mSourceRect.left;
        float dy = y - mSourceRect.bottom;
        float vdx = mViewRect.width() * (dx) / mSourceRect.width();
        float vdy = mViewRect.height() * (dy) / -mSourceRect.height();
        out.set(mViewRect.left + vdx, mViewRect.top + vdy);
        return true;
    }

    private final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();
            float factor = detector.getScaleFactor();
            // Clamps the running product to 0.5..3.5: with mScale 3.2 and factor 1.2, 3.84 is too
            // large, so factor becomes 3.5 / 3.2 and mScale ends at 3.5.
            if (mScale * factor > MAX_OVER_SCALE) {
                factor = MAX_OVER_SCALE / mScale;
            } else if (mScale * factor < MIN_OVER_SCALE) {
                factor = MIN_OVER_SCALE / mScale;
            }
            mScale = mScale *= factor;
            // Scaling about the gesture focus keeps the point between the fingers still on screen.
            mMatrix.postScale(factor, factor, focusX, focusY);
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // onTouchEvent reads this flag to suspend panning until onScaleEnd clears it.
            isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            isScaling = false;
            if (mScale > MAX_SCALE) {
            } else if (mScale < MIN_SCALE) {
            }
        }
    };

    private void adjustScaling(RectF viewRect, RectF sourceRect) {
        float vw = viewRect.width();
        float vh = viewRect.height();
        float sw = sourceRect.width();
        float sh = sourceRect.height();

        // Taking the larger ratio makes the image cover the view: a 1000 x 1000 image in 1080 x
        // 1920 gives scale 1.92, dx = -840 >> 1 = -420 and dy 0.
        float scale = Math.max(vw / sw, vh / sh);
        float dx = (int) (vw - sw * scale) >> 1;
        float dy = (int) (vh - sh * scale) >> 1;
        mStableScale = scale;
        // setScale discards any earlier pan and pinch, so every size or drawable change resets the
        // image position, and the pinch product starts again at 1.
        mScale = MIN_SCALE;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
    }

    /**
     * A {@link Runnable} that animates a scroll of a View, using a {@link Scroller}.
     */
    public static class FlingRunnable implements Runnable {
        private final static int NOT_SET = -1;
        private OnFlingProgressListener mListener;
        private View mView;
        private boolean isCanceled;
        private Scroller mScroller;

        public FlingRunnable(View view, OnFlingProgressListener listener,
                             FlingType type) {
            // Uses a FastOutSlowInInterpolator for the scroll.
            this(view, listener, new FastOutSlowInInterpolator());
        }

        public FlingRunnable(View view, OnFlingProgressListener listener,
                             Interpolator interpolator) {
            mView = view;
            mListener = listener;
            mScroller = new Scroller(view.getContext(), interpolator);
        }

        void scroll(int startX, int startY, int dx, int dy) {
            scroll(startX, startY, dx, dy, NOT_SET);
        }

        void scroll(int startX, int startY, int dx, int dy, int duration) {
            mScroller.startScroll(startX, startY, dx, dy);
            // The final positions are set to dx and dy themselves, so the scroll ends at (dx, dy)
            // whatever the start.
            mScroller.setFinalX(dx);
            mScroller.setFinalY(dy);

            if (duration != NOT_SET) {
                // Scroller.extendDuration sets the length to elapsed time plus the given value,
                // which right after startScroll is about that value.
                mScroller.extendDuration(duration);
            }
            // Each frame reposts this runnable, so work stays on the UI thread and follows the
            // display's frame timing.
            ViewCompat.postOnAnimation(mView, this);
        }

        @Override
        public void run() {
            // A cancel or stop sets this flag, so the next posted frame does nothing and the chain
            // ends.
            if (!isCanceled) {
                if (!mScroller.isFinished()
                        && mScroller.computeScrollOffset()) {
                    final int newX = mScroller.getCurrX();
                    final int newY = mScroller.getCurrY();
                    mListener.onScroll(newX, newY);
                    // Post On The Next Frame
                    ViewCompat.postOnAnimation(mView, this);
                } else {
                    // After the last step the listener hears the end once, and the view is
                    // invalidated on the next frame.
                    mListener.onScrollEnd();
                    ViewCompat.postInvalidateOnAnimation(mView);
                }
            }
        }

        public void cancel() {
            isCanceled = true;
            mListener.onScrollCancel();
        }

        public void stop() {
            isCanceled = true;
            mListener.onScrollEnd();
        }

        public interface OnFlingProgressListener {
            void onScrollEnd();

            void onScroll(int newX, int newY);

            void onScrollCancel();
        }

        public enum FlingType {
            SCROLL, FLING, OUT_FLING
        }
    }

}

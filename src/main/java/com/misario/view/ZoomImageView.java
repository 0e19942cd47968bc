/*
 * Custom View that draws one drawable through a transform matrix and lets the user pinch,
 * double-tap, drag and fling to zoom and pan it. configureBounds builds a base matrix from the
 * scale type and view size, stores it as the zoom-1 origin and derives the fitted display size.
 * onDraw calls it lazily whenever a new drawable or size has cleared isBoundsConfigured. Touch
 * events feed a GestureDetector or a ScaleGestureDetector whose shared listener updates
 * mScaleFactor and mDrawMatrix, and gesture pans, zooms and flings pass through fixTrans so the
 * image edges stay clamped to the view. At zoom 1, drags and flings go to an over-scroll listener
 * instead of panning, and animated zooms and flings run as runnables posted once per frame.
 */
package com.misario.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.misario.Log;
import com.misario.R;
import com.dream.android.mim.IMImageView;
import com.dream.android.mim.ImageLoadObject;
import com.dream.android.mim.RecyclingBitmapDrawable;

import giphy.MGifDrawable;

/**
 * Implements the image loader's IMImageView contract, so a loader can hand it bitmaps, drawables
 * or resources, which all end up in mDrawable.
 */
public class ZoomImageView extends View implements IMImageView {
    public final static String TAG = "ZoomImageView";
    /**
     * Bounds applied to mScaleFactor by scale(); a zoom of 1 means the drawable is shown at the
     * size its scale type fitted it to.
     */
    private final float MIN_SCALE = 0.5f;
    private final float MAX_SCALE = 3f;
    private Drawable mDrawable;
    private GestureDetector mGesture;
    private ViewGestureListener mGestureListener = new ViewGestureListener();
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * mMatrix is the reusable matrix that configureBounds writes most scale-type transforms into;
     * mDrawMatrix is what onDraw applies and may be null or a fresh matrix; mOriginMatrix holds
     * the zoom-1 transform that zoom() restarts from.
     */
    private Matrix mMatrix;
    private Matrix mDrawMatrix;
    private Matrix mOriginMatrix;
    private RectF mTempSrc = new RectF();
    private RectF mTempDst = new RectF();
    /**
     * Zoom relative to the fitted size; getDrawableWidth and getDrawableHeight multiply the match
     * sizes by it.
     */
    private float mScaleFactor = 1f;

    /**
     * Raw screen coordinates at ACTION_DOWN and the running offset from them, written by
     * onTouchEvent and read by the over-scroll logic in onScroll and onFling.
     */
    private float mStartX;
    private float mStartY;
    private float absX;
    private float absY;
    private float mPrevX;
    private float mPrevY;

    /**
     * Last zoom focus, plus the view size and fitted size from the previous configureBounds pass,
     * which let a resize while zoomed keep the same part of the image centred.
     */
    private float prevFocusX;
    private float prevFocusY;
    private float prevViewWidth;
    private float prevViewHeight;
    private float prevMatchWidth;
    private float prevMatchHeight;
    /**
     * Displayed size of the drawable at zoom 1, its intrinsic size times the base matrix scale;
     * e.g. a 1000x500 image fitted centre into a 500x500 view gives 500x250.
     */
    private float matchWidth;
    private float matchHeight;

    private ScrollState mScrollState = ScrollState.NONE;
    private FlingRunnable mFlingRunnable;

    private OnZoomChangeListener mZoomChangeListener;
    private OnOverScrollListener mOverScrollListener;
    private InternalTouchEnsurer mTouchEnsurer;

    private ScaleType mScaleType = ScaleType.FIT_CENTER;

    /**
     * blockRequest swallows requestLayout while a drawable is being swapped; isBoundsConfigured is
     * cleared by a new drawable or size and set once configureBounds finishes.
     */
    private boolean blockRequest;
    private boolean isBoundsConfigured;

    /**
     * Shared scratch buffer for Matrix.getValues; many methods overwrite it, so values must be
     * read right after it is filled.
     */
    private float[] matrixParams = new float[9];

    private float mTouchSlop;

    /**
     * Indexed by ScaleType.nativeInt - 1, so FIT_START, FIT_CENTER and FIT_END map to START,
     * CENTER and END; only those three reach the lookup in configureBounds.
     */
    private static final Matrix.ScaleToFit[] sS2FArray = new Matrix.ScaleToFit[]{Matrix.ScaleToFit.FILL,
            Matrix.ScaleToFit.START, Matrix.ScaleToFit.CENTER, Matrix.ScaleToFit.END
    };

    public ZoomImageView(Context context) {
        super(context);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * One ViewGestureListener is wired into both detectors, so tap, scroll, fling and scale
     * callbacks share its onScale, onFling and isInitial flags; the touch slop is read once for
     * the over-scroll direction test.
     */
    void init() {
        mMatrix = new Matrix();
        mOriginMatrix = new Matrix();
        mGesture = new GestureDetector(getContext(), mGestureListener);
        mGesture.setOnDoubleTapListener(mGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mGestureListener);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are configured here because the view size is only known after layout; with no
        // transform and no top or left padding the drawable is drawn directly, otherwise the
        // canvas is translated and concatenated inside a save and restore pair so later drawing is
        // unaffected.
        if (mDrawable != null) {
            if(!isBoundsConfigured){
                configureBounds();
            }
            if (mDrawMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
                mDrawable.draw(canvas);
            } else {
                int saveCount = canvas.getSaveCount();
                canvas.save();

                canvas.translate(getPaddingLeft(), getPaddingTop());
                if (mDrawMatrix != null) {
                    canvas.concat(mDrawMatrix);
                }
                mDrawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces configureBounds on the next draw, which also carries the current zoom over to the
        // new size.
        isBoundsConfigured = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing the drawable clears its callbacks and marks recycling bitmaps as no longer
        // displayed; any pending load stored under MIM_TASK_TAG is then cancelled.
        setImageDrawable(null);

        Object tag = getTag(R.id.MIM_TASK_TAG);
        if (tag != null && tag instanceof ImageLoadObject) {
            ((ImageLoadObject) tag).cancel();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawalbe) {
        // While blockRequest is set, requestLayout calls triggered by the swap are dropped, so
        // changing the image repaints the view but does not relayout it.
        blockRequest = true;
        Drawable old = mDrawable;

        mDrawable = drawalbe;
        isBoundsConfigured = false;
        // The new drawable is flagged displayed before the old one is flagged hidden; passing
        // the drawable already shown makes neither call.
        if (drawalbe != old) {
            notifyDrawable(drawalbe, true);
            notifyDrawable(old, false);
        }
        if (null != mDrawable && drawalbe != old) {
            // GIF drawables are tracked through reference callbacks and started, while other
            // drawables get this view as their callback so their invalidations redraw it.
            if(mDrawable instanceof MGifDrawable){
                ((MGifDrawable) drawalbe).addReferenceCallback(this);
                ((MGifDrawable) drawalbe).start();
            } else {
                mDrawable.setCallback(this);
            }
        }
        // The outgoing drawable is detached the same way it was attached, by removing the
        // reference callback or by clearing its callback.
        if (null != old && old != drawalbe) {
            if(old instanceof MGifDrawable){
                ((MGifDrawable) old).removeReferenceCallback(this);
            } else {
                old.setCallback(null);
            }
        }
        invalidate();
        blockRequest = false;
    }

    @Override
    public void requestLayout() {
        if (!blockRequest) {
            super.requestLayout();
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who) {
        super.unscheduleDrawable(who);
        // After the base View unschedules, a recycling bitmap drawable gets a chance to check its
        // state.
        if (who instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) who).checkState();
        }
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Every invalidation is logged at error level along with the current drawable.
        Log.e(TAG, "invalidate: " + getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    public void setImageResource(int resourceId) {
        setImageDrawable(getResources().getDrawable(resourceId));
    }

    /**
     * Focus fractions 0.5 and 0 put the zoom pivot at the horizontal centre of the top edge.
     */
    public void setZoom(float scale) {
        setZoom(scale, 0.5f, 0f);
    }

    public void setZoom(float scale, float focusX, float focusY) {
        // Only the upper bound is applied here. Without a configured drawable the factor is stored
        // and the focus cleared, and configureBounds applies it later, around the horizontal
        // centre when the fitted width is narrower than the view.
        mScaleFactor = Math.min(scale, MAX_SCALE);
        if (mDrawable != null && isBoundsConfigured) {
            // Fractions become pixels, e.g. setZoom(2) on a 600-wide view pivots at x 300, y 0.
            zoom(mScaleFactor, getWidth() * focusX, getHeight() * focusY);
            invalidate();
        } else {
            prevFocusX = 0;
            prevFocusY = 0;
        }
    }

    public void setFocus(float distanceX, float distanceY) {
        // Scroll distances point opposite to the finger, hence the negation; an axis whose zoomed
        // content fits in the view gets no drag, and fixTrans then clamps the result to the image
        // edges.
        distanceX = getFixDragTrans(-distanceX, getWidth(), getDrawableWidth());
        distanceY = getFixDragTrans(-distanceY, getHeight(), getDrawableHeight());
        mDrawMatrix.postTranslate(distanceX, distanceY);
        fixTrans();
        invalidate();
    }

    public float getZoom() {
        return mScaleFactor;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        mZoomChangeListener = listener;
    }

    public void setInternalTouchEnsurer(InternalTouchEnsurer listener) {
        mTouchEnsurer = listener;
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        mOverScrollListener = listener;
    }

    /**
     * Builds the zoom-1 matrix according to the scale type, then records the fitted size and
     * re-applies any zoom; it needs mDrawable and a laid-out size, and sets isBoundsConfigured
     * when done.
     */
    public void configureBounds() {
        if (mDrawable != null) {
            Matrix oldMatrix = new Matrix(mDrawMatrix);
            int dWidth = mDrawable.getIntrinsicWidth();
            int dHeight = mDrawable.getIntrinsicHeight();

            int vWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int vHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // fits is true when each intrinsic dimension is unknown or equals the available size,
            // so no scaling or translation is needed.
            boolean fits = (dWidth < 0 || vWidth == dWidth) && (dHeight < 0 || vHeight == dHeight);

            if (dWidth > 0 && dHeight > 0 && ScaleType.FIT_XY != mScaleType) {
                mDrawable.setBounds(0, 0, dWidth, dHeight);
                if (ScaleType.MATRIX == mScaleType) {
                    if (mMatrix.isIdentity()) {
                        mDrawMatrix = null;
                    } else {
                        mDrawMatrix = mMatrix;
                    }
                } else if (fits) {
                    mDrawMatrix = new Matrix();
                } else if (ScaleType.CENTER == mScaleType) {
                    mDrawMatrix = mMatrix;
                    // CENTER keeps the intrinsic size and centres with rounding, e.g. a 300-wide
                    // image in a 500-wide view is shifted by 100.
                    mDrawMatrix.setTranslate((int) (((vWidth - dWidth) * 0.5f) + 0.5f),
                            (int) (((vHeight - dHeight) * 0.5f) + 0.5f));
                } else if (ScaleType.CENTER_CROP == mScaleType) {
                    mDrawMatrix = mMatrix;
                    float scale;
                    float dx = 0, dy = 0;
                    // Cross-multiplying compares aspect ratios without division; the side that
                    // fills first sets the scale and the other overflows, e.g. 1000x500 in 500x500
                    // scales by 1 and shifts x by -250.
                    if (dWidth * vHeight > vWidth * dHeight) {
                        scale = (float) vHeight / (float) dHeight;
                        dx = (vWidth - dWidth * scale) * 0.5f;
                    } else {
                        scale = (float) vWidth / (float) dWidth;
                        dy = (vHeight - dHeight * scale) * 0.5f;
                    }
                    mDrawMatrix.setScale(scale, scale);
                    mDrawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

                } else if (ScaleType.CENTER_INSIDE == mScaleType) {
                    mDrawMatrix = mMatrix;
                    float scale;
                    float dx;
                    float dy;
                    // CENTER_INSIDE never enlarges: an image that already fits keeps scale 1 and
                    // is only centred.
                    if (dWidth <= vWidth && dHeight <= vHeight) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min((float) vWidth / (float) dWidth, (float) vHeight / (float) dHeight);
                    }
                    dx = (int) ((vWidth - dWidth * scale) * 0.5f + 0.5f);
                    dy = (int) ((vHeight - dHeight * scale) * 0.5f + 0.5f);
                    mDrawMatrix.setScale(scale, scale);
                    mDrawMatrix.postTranslate(dx, dy);
                } else {
                    // Generate the required transform.
                    mTempSrc.set(0, 0, dWidth, dHeight);
                    mTempDst.set(0, 0, vWidth, vHeight);
                    mDrawMatrix = mMatrix;
                    mDrawMatrix.setRectToRect(mTempSrc, mTempDst, scaleTypeToScaleToFit(mScaleType));
                }

                if (null != mDrawMatrix) {
                    mDrawMatrix.getValues(matrixParams);
                }
                // Both expressions reduce to the base scale times the intrinsic size, the fitted
                // size at zoom 1.
                matchHeight = vHeight - (vHeight - matrixParams[Matrix.MSCALE_Y] * dHeight);
                matchWidth = vWidth - (vWidth - matrixParams[Matrix.MSCALE_X] * dWidth);

                // Snapshotted before any zoom so zoom() can always restart from the unzoomed
                // transform.
                mOriginMatrix.set(mDrawMatrix);
                // When zoomed, the zoom is replayed on the new base matrix. If an earlier pass
                // left its fitted and view sizes and a positive focus, the scale is rebuilt as
                // base scale times zoom and each translation is recomputed from the old matrix,
                // keeping the image point that sat at the old view centre centred.
                if (mScaleFactor != 1f) {
                    if (prevFocusX == 0 && matchWidth < vWidth) {
                        prevFocusX = vWidth / 2;
                    }
                    zoom(mScaleFactor, prevFocusX, prevFocusY);

                    if (prevMatchHeight > 0 && prevMatchWidth > 0 && prevFocusX > 0 && prevFocusY > 0) {
                        float widthScale = matchWidth / dWidth;
                        float heightScale = matchHeight / dHeight;

                        oldMatrix.getValues(matrixParams);
                        matrixParams[Matrix.MSCALE_X] = widthScale * mScaleFactor;
                        matrixParams[Matrix.MSCALE_Y] = heightScale * mScaleFactor;

                        float transX = matrixParams[Matrix.MTRANS_X];
                        float transY = matrixParams[Matrix.MTRANS_Y];

                        translateMatrixAfterRotate(Matrix.MTRANS_X, transX, prevMatchWidth * mScaleFactor,
                                getDrawableWidth(), prevViewWidth, vWidth, dWidth);
                        translateMatrixAfterRotate(Matrix.MTRANS_Y, transY, prevMatchHeight * mScaleFactor,
                                getDrawableHeight(), prevViewHeight, vHeight, dHeight);

                        mDrawMatrix.setValues(matrixParams);
                    }
                }

                // Kept for the next pass, which uses them after a resize.
                prevMatchWidth = matchWidth;
                prevMatchHeight = matchHeight;
                prevViewWidth = vWidth;
                prevViewHeight = vHeight;
            } else {
                // Either the aspect ratio is not preserved or the intrinsic
                // dimensions are unknown, so the drawable fills the view.
                mDrawable.setBounds(0, 0, vWidth, vHeight);
                mDrawMatrix = new Matrix();
            }
            isBoundsConfigured = true;
        }
    }

    /**
     * Absolute zoom: the matrix restarts from the zoom-1 transform and is scaled around the focus,
     * unlike scale(), which multiplies the current matrix.
     */
    private void zoom(float scaleFactor, float focusX, float focusY) {
        mDrawMatrix.set(mOriginMatrix);
        mDrawMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        prevFocusX = focusX;
        prevFocusY = focusY;
        fixTrans();
    }

    /**
     * Pans only when a draw matrix exists, then stores the raw distances in the focus fields.
     */
    private void move(float distanceX, float distanceY) {
        if (mDrawMatrix != null) {
            setFocus(distanceX, distanceY);
        }
        prevFocusX = distanceX;
        prevFocusY = distanceY;
    }

    /**
     * Maps intrinsic bitmap coordinates to view coordinates from translation and current displayed
     * size only, e.g. bx 500 of a 1000-wide image displayed 2000 wide with translation -300 gives
     * x 700.
     */
    private PointF transformCoordBitmapToTouch(float bx, float by) {
        if (getDrawable() == null) {
            return new PointF(bx, by);
        }
        float px, py;
        mDrawMatrix.getValues(matrixParams);
        float imageRectWidth = getDrawable().getIntrinsicWidth();
        float imageRectHeight = getDrawable().getIntrinsicHeight();

        px = matrixParams[2] + getDrawableWidth() * (bx / imageRectWidth);
        py = matrixParams[5] + getDrawableHeight() * (by / imageRectHeight);

        return new PointF(px, py);
    }

    /**
     * Inverse matrix transformation:
     * finds bitmap coordinates of the given touched point on the ImageView
     *
     * @param x         x-coordinate of touched point in ImageView's local coordinate system
     * @param y         y-coordinate of touched point in ImageView's local coordinate system
     * @param clipToBitmap Whether or not to constraint to the resulting co-ordinates to be limited by
     *                  the bitmap size.
     * @return Coordinates of the point touched, in the coordinate system of the original drawable.
     */
    private PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        if (getDrawable() == null) {
            return new PointF(x, y);
        }
        float bx, by;
        mDrawMatrix.getValues(matrixParams);
        float imageRectWidth = getDrawable().getIntrinsicWidth();
        float imageRectHeight = getDrawable().getIntrinsicHeight();

        float translateX = matrixParams[Matrix.MTRANS_X];
        float translateY = matrixParams[Matrix.MTRANS_Y];

        // Inverse of that mapping: view x 700 with translation -300 on a 1000-wide image displayed
        // 2000 wide gives bitmap x 500.
        bx = (x - translateX) * imageRectWidth / getDrawableWidth();
        by = (y - translateY) * imageRectHeight / getDrawableHeight();
        if (clipToBitmap) {
            bx = Math.min(Math.max(x, 0), imageRectWidth);
            by = Math.min(Math.max(y, 0), imageRectHeight);
        }
        return new PointF(bx, by);
    }

    /**
     * Sets one translation in matrixParams for the new size. Content smaller than the view is
     * centred, content whose old offset was positive is centred on its overflow, and otherwise the
     * fraction of the image at the old view centre is put at the new centre. E.g. old image 1000,
     * old view 500 and translation -250 give 0.5; with new image 1200 and view 600 the translation
     * becomes -300.
     */
    private void translateMatrixAfterRotate(int axis, float trans, float prevImageSideLength, float drawableInSideLength,
                                            float prevViewSideLength, float viewSideLength, float sideLength) {
        if (drawableInSideLength < viewSideLength) {
            matrixParams[axis] = (viewSideLength - matrixParams[Matrix.MSCALE_X] * sideLength) * 0.5f;
        } else if (trans > 0) {
            matrixParams[axis] = -((drawableInSideLength - viewSideLength) * 0.5f);
        } else {
            float percentage = (Math.abs(trans) + 0.5f * prevViewSideLength) / prevImageSideLength;
            matrixParams[axis] = -((percentage * drawableInSideLength) - (viewSideLength * 0.5f));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until configureBounds has run there is no matrix to transform, so events get the default
        // View handling.
        if (!isBoundsConfigured) {
            return super.onTouchEvent(event);
        }
        // Multi-pointer events reach only the scale detector, single-pointer events only the
        // gesture detector; both run before the switch below, so onScroll and onFling read absX
        // and absY as set by the previous move event.
        if (event.getPointerCount() > 1) {
            mScaleGestureDetector.onTouchEvent(event);
        } else {
            mGesture.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling, so the finger takes over at the current
                // position.
                if (mFlingRunnable != null) {
                    mFlingRunnable.cancelFling();
                }
                mPrevX = mStartX = event.getRawX();
                mPrevY = mStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                absX = event.getRawX() - mStartX;
                absY = event.getRawY() - mStartY;
                mPrevX = event.getRawX();
                mPrevY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gesture end resets the listener flags, reports the final zoom after a pinch,
                // ends any over-scroll and unlocks the scroll direction for the next gesture.
                mGestureListener.onRelease();
                if (null != mOverScrollListener) {
                    mOverScrollListener.onOverScrollEnd();
                }
                mScrollState = ScrollState.NONE;
                break;
        }
        // The whole event stream is consumed, so later move and up events keep arriving.
        return true;
    }

    private static Matrix.ScaleToFit scaleTypeToScaleToFit(ScaleType st) {
        return sS2FArray[st.nativeInt - 1];
    }

    /**
     * Relative zoom: the factor is multiplied into mScaleFactor and, past a bound, reduced so the
     * product lands exactly on it, e.g. 2.5 times 1.5 is clamped to 3 by applying 1.2 instead;
     * already at a bound, nothing changes and the method returns early.
     */
    private void scale(float scaleFactor, float focusX, float focusY) {
        float oldScale = mScaleFactor;
        mScaleFactor *= scaleFactor;
        if (mScaleFactor > MAX_SCALE) {
            mScaleFactor = MAX_SCALE;
            scaleFactor = MAX_SCALE / oldScale;
        } else if (mScaleFactor < MIN_SCALE) {
            mScaleFactor = MIN_SCALE;
            scaleFactor = MIN_SCALE / oldScale;
        }
        if (mScaleFactor == oldScale) {
            return;
        }

        mDrawMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        // Clamps, then centres any axis that the zoomed content no longer fills.
        fixScaleTrans();
        invalidate();
        prevFocusX = focusX;
        prevFocusY = focusY;
    }

    /**
     * E.g. a 600-wide view showing content 300 wide gets x translation 150.
     */
    private void fixScaleTrans() {
        fixTrans();
        mDrawMatrix.getValues(matrixParams);
        if (getDrawableWidth() < getWidth()) {
            matrixParams[2] = (getWidth() - getDrawableWidth()) / 2;
        }

        if (getDrawableHeight() < getHeight()) {
            matrixParams[5] = (getHeight() - getDrawableHeight()) / 2;
        }
        mDrawMatrix.setValues(matrixParams);
    }

    /**
     * Shifts each axis by the correction getFixTrans returns, with getDrawableWidth and
     * getDrawableHeight as the content size, so the correction depends on mScaleFactor matching
     * the matrix scale.
     */
    private void fixTrans() {
        mDrawMatrix.getValues(matrixParams);
        float transX = matrixParams[2];
        float transY = matrixParams[5];
        RectF rect = new RectF();
        mDrawMatrix.mapRect(rect);
        float fixTransX = getFixTrans(transX, getWidth(), getDrawableWidth());
        float fixTransY = getFixTrans(transY, getHeight(), getDrawableHeight());
        if (fixTransX != 0 || fixTransY != 0) {
            mDrawMatrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Derived from the fitted size and mScaleFactor rather than read from the matrix.
     */
    public float getDrawableWidth() {
        return matchWidth * mScaleFactor;
    }

    public float getDrawableHeight() {
        return matchHeight * mScaleFactor;
    }

    /**
     * Runs on the next animation frame, or after 16 ms (1000 / 60 in integer math) on releases
     * before Jelly Bean.
     */
    private void compatPostOnAnimation(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 1000 / 60);
        }
    }

    /**
     * Animates a fling by replaying Scroller positions as translation deltas on mDrawMatrix, one
     * frame at a time, until the scroller finishes or is cancelled.
     */
    private class FlingRunnable implements Runnable {
        Scroller scroller;
        int currX, currY;

        FlingRunnable(int velocityX, int velocityY) {
            scroller = new Scroller(getContext());
            int maxX, minX, maxY, minY;
            mDrawMatrix.getValues(matrixParams);
            int startX = (int) matrixParams[2];
            int startY = (int) matrixParams[5];
            // Where zoomed content is larger than the view, translation may range from view minus
            // content up to 0; otherwise min and max equal the start, so that axis cannot move.
            if (getDrawableWidth() > getWidth()) {
                minX = getWidth() - (int) getDrawableWidth();
                maxX = 0;
            } else {
                minX = maxX = startX;
            }
            if (getDrawableHeight() > getHeight()) {
                minY = getHeight() - (int) getDrawableHeight();
                maxY = 0;
            } else {
                minY = maxY = startY;
            }

            float minVelocity = 1000;
            float delta;
            float velocity;
            // Picks the axis with the larger start translation and extends the scroller by the
            // time to cover its offset from the maximum at the fling speed, floored at 1000; e.g.
            // offset 300 at velocity 2000 adds 150 ms.
            if (startX > startY) {
                delta = startX - maxX;
                velocity = velocityX;
            } else {
                delta = startY - maxY;
                velocity = velocityY;
            }
            float duration = Math.max(minVelocity, Math.abs(velocity));
            float durationFactor = (Math.abs(delta) / duration) * 1000;
            scroller.extendDuration((int) durationFactor);
            // The fling runs at half the reported velocity.
            scroller.fling(startX, startY, velocityX / 2, velocityY / 2, minX, maxX, minY, maxY);
            currX = startX;
            currY = startY;
        }

        public void cancelFling() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // A finished scroller is dropped and the runnable stops reposting, which leaves
            // cancelFling nothing to stop.
            if (scroller.isFinished()) {
                scroller = null;
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // Scroller positions are absolute, so only the change since the last frame is
                // applied, and fixTrans keeps the result inside the edges.
                int transX = newX - currX;
                int transY = newY - currY;
                currX = newX;
                currY = newY;
                mDrawMatrix.postTranslate(transX, transY);
                fixTrans();
                invalidate();
                compatPostOnAnimation(this);
            }
        }
    }

    /**
     * Animates from fromScale to toScale over 300 ms on a decelerating curve around a fixed point,
     * reposting itself each frame.
     */
    private class AnimateZoomRunnable implements Runnable {
        final float TIME = 300f;
        final long startTime;
        final float fromScale;
        final float toScale;
        final float toX;
        final float toY;
        final DecelerateInterpolator interpolator = new DecelerateInterpolator(1.2f);

        public AnimateZoomRunnable(float fromScale, float toScale, float endX, float endY) {
            this.fromScale = fromScale;
            this.toScale = toScale;
            this.toX = endX;
            this.toY = endY;
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            float t = interpolate();
            float deltaScale = calculateDeltaScale(t);
            scale(deltaScale, toX, toY);

            if (t < 1f) {
                if (mZoomChangeListener != null) {
                    mZoomChangeListener.onZoomChanging(mScaleFactor);
                }
                compatPostOnAnimation(this);
            } else {
                // The final frame assigns toScale directly, so the stored zoom equals the target
                // when listeners are told.
                mScaleFactor = toScale;
                if (mZoomChangeListener != null) {
                    mZoomChangeListener.onZoomChanged(mScaleFactor);
                }
            }
        }

        private float interpolate() {
            float runTime = Math.min(1f, (System.currentTimeMillis() - startTime) / TIME);
            return interpolator.getInterpolation(runTime);
        }

        /**
         * scale() multiplies, so this returns the ratio from the current zoom to the interpolated
         * target; e.g. from 1 to 1.5 at t 0.5 the target is 1.25, and with current 1.1 the factor
         * is about 1.136.
         */
        private float calculateDeltaScale(float t) {
            float realScale = fromScale + t * (toScale - fromScale);
            return realScale / mScaleFactor;
        }
    }

    /**
     * Serves both detectors; onScale, onFling and isInitial track the current gesture and are
     * reset by onRelease on ACTION_UP or ACTION_CANCEL.
     */
    private class ViewGestureListener extends GestureDetector.SimpleOnGestureListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        private boolean onScale;
        private boolean onFling;
        private boolean isInitial = true;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float startZoom = mScaleFactor;
            // Toggles: a zoom above 1 animates back to 1, and 1 or below animates to 1.5, pivoting
            // on the tapped point.
            float endZoom = (mScaleFactor > 1) ? 1f : 1.5f;
            float endX = e.getX();
            float endY = e.getY();
            compatPostOnAnimation(new AnimateZoomRunnable(startZoom, endZoom, endX, endY));
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            mDrawMatrix.getValues(matrixParams);
            if (!onScale) {
                if (mScaleFactor != 1) {
                    // The first scroll of each gesture while zoomed is consumed without panning.
                    if (isInitial) {
                        isInitial = false;
                       return true;
                    }
                    setFocus(distanceX, distanceY);
                    if (mZoomChangeListener != null) {
                        mZoomChangeListener.onMove(distanceX, distanceY);
                    }
                    return true;
                } else if (null != mOverScrollListener && !onFling) {
                    if (mScrollState == ScrollState.NONE) {
                        if (Math.abs(absX) > mTouchSlop) {
                            mScrollState = ScrollState.HORIZONTAL;
                        } else if (Math.abs(absY) > mTouchSlop) {
                            mScrollState = ScrollState.VERTICAL;
                        }
                    }
                    absX = absX - mTouchSlop;
                    absY = absY - mTouchSlop;
                    mOverScrollListener.onOverScroll(absX, absY, mScrollState);
                }
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

            if (mZoomChangeListener != null) {
                mZoomChangeListener.onZoomChanging(mScaleFactor);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            onScale = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A pinch that ends below zoom 1 animates back to 1 around the view centre.
            if (mScaleFactor < 1) {
                compatPostOnAnimation(new AnimateZoomRunnable(mScaleFactor, 1f, getWidth() / 2,
                        getHeight() / 2));
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // At zoom 1 with an over-scroll listener the fling is reported instead, flag true when
            // the offset along the locked axis is positive (horizontal when no axis locked);
            // otherwise the image itself flings and the runnable is kept so the next touch can
            // cancel it.
            onFling = true;
            if (mScaleFactor == 1 && null != mOverScrollListener) {
                boolean flag = mScrollState == ScrollState.VERTICAL ? absY > 0 : absX > 0;
                mOverScrollListener.onFling(mScrollState, flag);
            } else {
                FlingRunnable runnable = new FlingRunnable((int) velocityX, (int) velocityY);
                mFlingRunnable = runnable;
                compatPostOnAnimation(runnable);
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        public void onRelease() {
            // Only a pinch reports a settled zoom here; the zoom animation reports its own.
            if (onScale && mZoomChangeListener != null) {
                mZoomChangeListener.onZoomChanged(mScaleFactor);
            }
            onScale = false;
            onFling = false;
            isInitial = true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // The touch ensurer gets view and bitmap coordinates and may consume the tap;
            // otherwise a tap is ignored during a pinch or fling and performs a click in any other
            // case.
            PointF coord = transformCoordTouchToBitmap(e.getX(), e.getY(), false);

            if (mTouchEnsurer != null
                    && mTouchEnsurer.onTouchClick(e.getX(), e.getY(), coord.x, coord.y)) {
                return true;
            }

            return onScale || onFling ? false : performClick();
        }
    }

    /**
     * Tells parents whether a drag can still pan: a positive x translation means content is offset
     * into the view; otherwise a negative direction is allowed while the left edge is off-screen,
     * a positive one until the translation reaches the overflow width.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mDrawMatrix != null) {
            mDrawMatrix.getValues(matrixParams);
            if (matrixParams[Matrix.MTRANS_X] > 0) {
                return false;
            }
            if (direction < 0) {
                boolean isRight = matrixParams[Matrix.MTRANS_X] == 0;
                return !isRight;
            } else {
                if (Math.abs(matrixParams[Matrix.MTRANS_X]) >= Math.abs(getWidth()
                        - getDrawableWidth())) {
                    return false;
                }
                return true;
            }
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Same rule vertically, comparing the y translation with the height overflow.
        if (mDrawMatrix != null) {
            mDrawMatrix.getValues(matrixParams);
            if (matrixParams[Matrix.MTRANS_Y] > 0) {
                return false;
            }
            if (direction < 0) {
                boolean isBottom = matrixParams[Matrix.MTRANS_Y] == 0;
                return !isBottom;
            } else {
                if (Math.abs(matrixParams[Matrix.MTRANS_Y]) >= Math.abs(getHeight()
                        - getDrawableHeight())) {
                    return false;
                }
                return true;
            }
        }
        return super.canScrollVertically(direction);

    }

    /**
     * Callbacks for zoom progress during a pinch or animation, the settled zoom, and pan distances
     * while zoomed.
     */
    public interface OnZoomChangeListener {
        void onZoomChanging(float scale);

        void onZoomChanged(float scale);

        void onMove(float distanceX, float distanceY);
    }

    /**
     * Marks recycling bitmap drawables as shown or hidden, recursing into every layer of a
     * LayerDrawable; other drawable types are left alone.
     */
    protected static void notifyDrawable(Drawable dr, boolean isDisplayed) {
        if (dr instanceof RecyclingBitmapDrawable) {

            ((RecyclingBitmapDrawable) dr).setIsDisplayed(isDisplayed);
        } else if (dr instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) dr;
            int N = ld.getNumberOfLayers();
            for (int i = 0; i < N; i++) {
                notifyDrawable(ld.getDrawable(i), isDisplayed);
            }
        }
    }

    /**
     * Receives drags and flings made at zoom 1 with the locked scroll direction, and every gesture
     * end.
     */
    public interface OnOverScrollListener {
        void onOverScroll(float x, float y, ScrollState scrollState);

        void onOverScrollEnd();

        void onFling(ScrollState scrollState, boolean flag);
    }

    public enum ScrollState {
        NONE, HORIZONTAL, VERTICAL
    }

    /**
     * Gets the first chance at a confirmed single tap; returning true suppresses performClick.
     */
    public interface InternalTouchEnsurer {
        boolean onTouchClick(float x, float y, float transX, float transY);
    }

    /**
     * Returns the shift that brings a translation back into range: content no larger than the view
     * must stay inside, between 0 and view minus content, and larger content must cover it,
     * between view minus content and 0. E.g. view 500 and content 1000: translation 20 returns
     * -20, and -600 returns 100.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    /**
     * A drag moves an axis only when its content overflows the view.
     */
    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * FIT_START to FIT_END double as one-based indexes into sS2FArray through nativeInt.
     */
    public static enum ScaleType {
        MATRIX(0),
        FIT_XY(1),
        FIT_START(2),
        FIT_CENTER(3),
        FIT_END(4),
        CENTER(5),
        CENTER_CROP(6),
        CENTER_INSIDE(7);

        final int nativeInt;

        ScaleType(int ni) {
            this.nativeInt = ni;
        }
    }
}

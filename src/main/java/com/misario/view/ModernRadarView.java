/*
 * Draws expanding, fading coloured rings behind its children, centred on an accent child or on
 * itself. A self-reposting runnable advances a shared offset, and setScaleOffset passes the
 * increase on to each Wave, whose offset sets the ring's size and alpha. Drawing happens in
 * dispatchDraw before the children are drawn. startAnimations rebuilds the waves and starts the
 * runnable; it is triggered when the view is attached or becomes visible. cancelAnimations stops
 * it on detach or when the view is hidden.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.misario.R;

public class ModernRadarView extends RelativeLayout {

    public static final String TAG = "ModernRadarView";
    private static final int[] WAVE_COLORS =
            new int[]{Color.parseColor("#D83649"),
                    Color.parseColor("#3A79D2"),
                    Color.parseColor("#FFAA00"),
                    Color.parseColor("#F46B39"),
                    Color.parseColor("#00CB95")};
    private static final int DURATION = 200;
    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAccentViewId = -1;
    private int mStrokeWidth = 4;
    /**
     * Last offset passed to setScaleOffset, used to compute the step for the next call.
     */
    private float mScaleOffset;
    private boolean isAnimating = false;
    private boolean isComputeByMax = false;
    private Wave[] mWaves = new Wave[0];
    private FillMode mFillMode = FillMode.Minus;
    private View mAccentView;
    private final Rect mViewBounds = new Rect();
    private final int[] mViewCoords = new int[2];
    private final int[] mSelfCoords = new int[2];
    private float currentOffset = 0f;
    /**
     * Adds .005 per tick and resets to 0 after passing 1, e.g. 1.005 becomes 0 on the next tick.
     * The runnable reposts itself on the animation timeline until isAnimating is false.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAnimating) {
                if (currentOffset > 1f)
                    currentOffset = 0f;
                else
                    currentOffset = currentOffset + .005f;
                setScaleOffset(currentOffset);
                ViewCompat.postOnAnimationDelayed(ModernRadarView.this, this, 3);
            }
        }
    };

    public ModernRadarView(Context context) {
        super(context);
        init(null);
    }

    public ModernRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ModernRadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ModernRadarView);
            mStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ModernRadarView_radarStrokeWidth, mStrokeWidth);
            mAccentViewId = typedArray.getResourceId(R.styleable.ModernRadarView_accentView, mAccentViewId);
            typedArray.recycle();
        }
        mStrokePaint.setStrokeWidth((float) mStrokeWidth);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The default -1 fails the > 0 test, so without an accent view the rings centre on this
        // view.
        mAccentView = mAccentViewId > 0 ? findViewById(mAccentViewId) : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            startAnimations();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimations();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // startAnimations is guarded by isAnimating, so repeated VISIBLE calls do not post a
        // second runnable or reset the waves.
        if (visibility == View.VISIBLE) {
            startAnimations();
        } else {
            cancelAnimations();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Visibility changes of ancestors reach this method with another changedView and are
        // ignored here.
        if (changedView == this) {
            if (visibility != View.VISIBLE) {
                cancelAnimations();
            } else {
                startAnimations();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bounds arrays and Rect are fields reused on every draw, so this method allocates
        // nothing.
        View accent = mAccentView != null ? mAccentView : this;
        accent.getLocationInWindow(mViewCoords);
        getLocationInWindow(mSelfCoords);
        // Bounds start in window coordinates and are then moved into this view's own coordinates.
        mViewBounds.set(mViewCoords[0],
                mViewCoords[1],
                mViewCoords[0] + accent.getMeasuredWidth(),
                mViewCoords[1] + accent.getMeasuredHeight());
        mViewBounds.offset(-mSelfCoords[0], -mSelfCoords[1]);
        int centerX = mViewBounds.centerX();
        int centerY = mViewBounds.centerY();
        // Example: a 400x600 view (affect size 400) with a 100x80 accent gives sourceScale .25, so
        // at wave offset .5 the ring diameter is 400 * .75 = 300. At offset 0 the ring matches the
        // accent's larger side.
        float sourceScale = (float) Math.max(mViewBounds.width(), mViewBounds.height()) / (float) getAffectSize();

        for (Wave wave : mWaves) {
            if (wave != null) {
                if (wave.isOnScreen()) {
                    float normalizedOffset = wave.getCurrentOffset();
                    float side = getAdjustSide(accent, normalizedOffset + sourceScale);
                    mCirclePaint.setColor(wave.getColor());
                    mStrokePaint.setColor(wave.getColor());
                    mCirclePaint.setAlpha(getAlpha(normalizedOffset, .2f));
                    mStrokePaint.setAlpha(getAlpha(normalizedOffset, .25f));
                    canvas.drawCircle(centerX, centerY, side / 2f, mCirclePaint);
                    canvas.drawCircle(centerX, centerY, side / 2f, mStrokePaint);
                }
            }
        }
        // The rings are drawn before the children, so they appear behind them.
        super.dispatchDraw(canvas);
    }

    public void setScaleOffset(float offset) {
        int waveCount = mWaves != null ? mWaves.length : 0;
        // When the offset goes down, as on the runnable's wrap to 0, the step is 0, so waves never
        // move backward.
        float step = (offset < mScaleOffset) ? 0f : offset - mScaleOffset;
        for (int i = 0; i < waveCount; i++) {
            if (mWaves[i] != null && mWaves[i].applyOffset(step))
                mWaves[i] = null;
        }
        mScaleOffset = offset;
        invalidate();
    }

    private float getAdjustSide(View view, float normalizedOffset) {
        return (float) getAffectSize() * normalizedOffset;
    }

    private int getAffectSize() {
        return isComputeByMax ? Math.max(getMeasuredWidth(), getMeasuredHeight()) : Math.min(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Minus fades linearly: offset .5 gives .5 * .2 * 255 = 25 for the fill. Glow rises to full at
     * .5 and falls back, so .25 and .75 both give .5. Negative results clamp to 0.
     */
    private int getAlpha(float offset, float percentAlpha) {
        float alpha = 0;
        switch (mFillMode) {
            case Glow:
                float normalizedOffset = offset / .5f;
                alpha = normalizedOffset >= 1f ? 2f - normalizedOffset : normalizedOffset;
                break;

            case Minus:
                alpha = 1f - offset;
                break;
        }
        return (int) (Math.max(alpha, 0) * percentAlpha * 255f);
    }

    private void startAnimations() {
        if (!isAnimating) {
            currentOffset = 0f;
            isAnimating = true;
            int waveCount = WAVE_COLORS.length;
            mWaves = new Wave[waveCount];
            for (int i = 0; i < waveCount; i++) {
                // With five colours, wave i starts i * .7 below zero and, after each pass,
                // restarts at -2.8. Each wave therefore reappears every 3.8 units of offset.
                mWaves[i] = new Wave(WAVE_COLORS[i], i * .7f, (waveCount - 1) * .7f);
            }
            ViewCompat.postOnAnimationDelayed(this, mAnimationRunnable, 3);
        }
    }

    private void cancelAnimations() {
        isAnimating = false;
        // Clearing the flag also stops a run that is already executing from reposting itself.
        removeCallbacks(mAnimationRunnable);
    }

    /**
     * Holds one ring's colour and offset. A negative offset is a delay before the ring appears,
     * and 0 to 1 is its visible growth.
     */
    private class Wave {
        private int mColor;
        private float mStartOffset, mCurrentOffset, mFinishOffset;

        public Wave(int color, float start, float end) {
            mColor = color;
            // Start and end are given as positive delays and stored negated.
            mCurrentOffset = mStartOffset = -start;
            mFinishOffset = -end;
        }

        public Wave(int color, float start) {
            this(color, start, start);
        }

        public boolean applyOffset(float offset) {
            // Once a ring reaches 1, it jumps back to its finish delay before the step is added.
            if (mCurrentOffset >= 1f) mCurrentOffset = mFinishOffset;
            mCurrentOffset += offset;
            return false;
        }

        public int getColor() {
            return mColor;
        }

        public float getCurrentOffset() {
            return mCurrentOffset;
        }

        public void setStartOffset(float startOffset) {
            this.mStartOffset = startOffset;
        }

        public float getStartOffset() {
            return mStartOffset;
        }

        public void setFinishOffset(float finishOffset) {
            this.mFinishOffset = finishOffset;
        }

        public float getFinishOffset() {
            return mFinishOffset;
        }

        private boolean isOnScreen() {
            // Rings are drawn only from offset 0 upward.
            return mCurrentOffset >= 0;
        }
    }

    public enum FillMode {
        Glow, Minus
    }
}

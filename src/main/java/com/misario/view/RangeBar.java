/*
 * Draws a horizontal slider with three layouts: two thumbs bounding a range (Range), a single
 * thumb with an optional secondary progress line (Seek), or a single thumb whose filled segment
 * runs from the track's midpoint (MiddleDistance). Values are stored as offsets from mMinProgress,
 * and the public setters, getters and listener callbacks convert to and from absolute values.
 * Touch handling turns an x coordinate into a value with computeRange, updates the thumb state and
 * notifies the listener. onDraw maps values back to pixels with computeThumbPosition. Colours come
 * from the theme, then from XML attributes in init, and are reapplied whenever the drawable state
 * changes.
 */
package com.misario.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.misario.R;

/**
 * 自定义范围选择 seekbar
 */
public class RangeBar extends View {

    public static final String TAG = "RangeBar";

    private Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Created only in MiddleDistance mode and null otherwise; onDraw uses it only in that mode.
     */
    private Paint mMiddlePaint;

    /**
     * Created only in Seek mode, which is the only mode that draws the secondary line.
     */
    private Paint mSecondaryProgressPaint;

    private OnRangeChangeListener mChangeListener;

    /**
     * Set only in init from the rb_mode attribute, and it decides which extra paint gets created,
     * so it must be known before the paints are set up.
     */
    private Mode mMode = Mode.Range;
    // 放大比列
    private float mThumbScale = 1.5f;
    // 当前触发放大比列
    private float mCurrentThumbScale = 1;
    // 滑动窗最小值
    private int mMinProgress;
    // 当前左侧进度条的值
    private int mLeftRange;
    // 当前右侧进度条的值
    private int mRightRange;
    // 当前进度条值的跨度
    private int mProgress;

    /**
     * Stored relative to mMinProgress like the thumb values, and drawn only when it is greater
     * than zero.
     */
    private int mSecondaryProgress;

    /**
     * Minimum gap, in value units, that trackMovement keeps between the two Range thumbs when they
     * may not cross.
     */
    private int mMinRange;
    // 控件默认最小宽度
    private int mMinWidth;

    private int mMinHeight;

    /**
     * Thumb diameter in pixels; drawThumb uses half of it as the radius.
     */
    private int mThumbHeight;
    // 基准线高度
    private int mTrackHeight;
    // 活动高度
    private int mProgressHeight;

    private int mMiddleSeekWidth;

    private int mMiddleSeekHeight;

    /**
     * Thumb, track, progress and secondary colour lists are turned into paint colours by
     * applyColorState for the current drawable state.
     */
    private ColorStateList mThumbColor;

    private ColorStateList mTrackColor;

    private ColorStateList mProgressColor;

    private ColorStateList mSecondaryProgressColor;

    /**
     * Kept so a running scale animation can be cancelled before the next one starts.
     */
    private ValueAnimator mThumbAnimator;

    /**
     * Horizontal travel in pixels a move must exceed, measured from startX, before it becomes a
     * drag.
     */
    private float mTouchSlop;

    private float startX;

    /**
     * Only read in onDraw, where it decides whether thumbs are drawn at all.
     */
    private boolean isTouchable = true;

    /**
     * Set once a move passes the touch slop, and cleared on up or cancel.
     */
    private boolean isDragging;

    /**
     * Seek mode only: also paints the side margins outside the track so the line reaches both view
     * edges.
     */
    private boolean isFillSideMargins = false;

    /**
     * When false, Range mode rejects moves that would make the thumbs cross or come closer than
     * mMinRange.
     */
    private boolean canSwipeRange;

    /**
     * 是否拖动左边seekbar
     */
    private boolean isDraggingLeft;

    public RangeBar(Context context) {
        super(context);
        init(null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Sets dp defaults, takes thumb and progress colours from colorAccent and the track colour
     * from colorControlNormal (white if missing), then lets XML attributes override them before
     * building paints.
     */
    private void init(AttributeSet attrs) {
        mMinWidth = dpToPx(24);
        mMinHeight = dpToPx(48);
        mThumbHeight = dpToPx(12);
        mTrackHeight = dpToPx(4);
        mProgressHeight = dpToPx(4);
        mMiddleSeekWidth = dpToPx(2);
        mMiddleSeekHeight = dpToPx(8);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent, R.attr.colorControlNormal});
        mThumbColor = mProgressColor = ColorStateList.valueOf(ta.getColor(0, Color.WHITE));
        mTrackColor = ColorStateList.valueOf(ta.getColor(1, Color.WHITE));
        ta.recycle();
        if (attrs != null) {
            ta = getContext().obtainStyledAttributes(attrs, R.styleable.RangeBar);
            if (ta.hasValue(R.styleable.RangeBar_rb_thumbColor)) {
                mThumbColor = ta.getColorStateList(R.styleable.RangeBar_rb_thumbColor);
            }
            if (ta.hasValue(R.styleable.RangeBar_rb_trackColor)) {
                mTrackColor = ta.getColorStateList(R.styleable.RangeBar_rb_trackColor);
            }
            if (ta.hasValue(R.styleable.RangeBar_rb_progressColor)) {
                mProgressColor = ta.getColorStateList(R.styleable.RangeBar_rb_progressColor);
            }

            if (ta.hasValue(R.styleable.RangeBar_rb_secondaryProgressColor)) {
                mSecondaryProgressColor = ta.getColorStateList(R.styleable.RangeBar_rb_secondaryProgressColor);
            }

            mThumbScale = ta.getFloat(R.styleable.RangeBar_rb_thumbScale, mThumbScale);

            // The track height is copied into mProgressHeight first, so the progress line matches
            // the track unless rb_progressHeight is given on the next line.
            mProgressHeight = mTrackHeight = ta.getDimensionPixelSize(R.styleable.RangeBar_rb_trackHeight, mTrackHeight);
            mProgressHeight = ta.getDimensionPixelSize(R.styleable.RangeBar_rb_progressHeight, mProgressHeight);
            mThumbHeight = ta.getDimensionPixelSize(R.styleable.RangeBar_rb_thumbHeight, mThumbHeight);
            mMiddleSeekWidth = ta.getDimensionPixelSize(R.styleable.RangeBar_rb_middleSeekWidth, mMiddleSeekWidth);
            mMiddleSeekHeight = ta.getDimensionPixelSize(R.styleable.RangeBar_rb_middleSeekHeight, mMiddleSeekHeight);

            isFillSideMargins = ta.getBoolean(R.styleable.RangeBar_rb_fillSideMargins, isFillSideMargins);
            // The attribute is an index into Mode.values(), so 0 selects Range and the enum order
            // must match the attribute's values.
            mMode = Mode.values()[ta.getInt(R.styleable.RangeBar_rb_mode, 0)];
            ta.recycle();
        }
        mTrackPaint.setStyle(Paint.Style.STROKE);
        // Stroke is half the height with integer division, e.g. 4dp at density 2 is 8px and gives
        // a 4px stroke.
        mTrackPaint.setStrokeWidth(mTrackHeight / 2);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressHeight / 2);

        if (mMode == Mode.MiddleDistance) {
            mMiddlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mMiddlePaint.setStrokeWidth(mMiddleSeekWidth);
        } else if (mMode == Mode.Seek) {
            mSecondaryProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSecondaryProgressPaint.setStyle(Paint.Style.STROKE);
            mSecondaryProgressPaint.setStrokeWidth(mProgressPaint.getStrokeWidth());
        }

        // Must run after the paints are created; it skips whichever mode-specific paint is still
        // null.
        applyColorState();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * seekbar 左侧值
     * mMinProgress 为0tick 表示0
     */
    public void setLeftRange(int left) {
        // Stored relative to the current minimum, so setProgress or init must come first; with min
        // 10, left 25 is stored as 15.
        this.mLeftRange = left - mMinProgress;
        invalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.mSecondaryProgress = secondaryProgress - mMinProgress;
        invalidate();
    }

    /**
     * 设置第二进度条百分比
     */
    public void setSecondaryProgressPercents(float percents) {
        // The percentage applies to the span and the result is already relative, e.g. span 200 and
        // 0.5 give 100; no redraw is requested here.
        this.mSecondaryProgress = (int) (mProgress * percents);
    }

    public int getLeftRange() {
        return mLeftRange + mMinProgress;
    }

    public void setRightRange(int right) {
        this.mRightRange = right - mMinProgress;
        invalidate();
    }

    public int getRightRange() {
        return mRightRange + mMinProgress;
    }

    /**
     * 配置seekbar
     */
    public void setProgress(int min, int max) {
        // Only the span and minimum change; existing thumb offsets are kept as they are, so their
        // absolute values shift with the new minimum.
        this.mProgress = max - min;
        this.mMinProgress = min;
        this.mSecondaryProgress = 0;
        invalidate();
    }

    public void reset() {
        // A zero span makes isParamsValid false, so computeThumbPosition returns 0 and every thumb
        // sits at the left offset.
        this.mProgress = 0;
        this.mMinProgress = 0;
        this.mLeftRange = 0;
        this.mRightRange = 0;
        invalidate();
    }

    /**
     * Range returns the width of the selection, Seek returns the absolute thumb value, and
     * MiddleDistance always returns 0.
     */
    public int getProgress() {
        switch (mMode) {
            case Range:
                return mRightRange - mLeftRange;
            case Seek:
                return mLeftRange + mMinProgress;
            case MiddleDistance:
                break;
        }
        return 0;
    }

    public void init(int min, int max, int left, int right) {
        this.mProgress = max - min;
        // The minimum is assigned before left and right are converted, because both conversions
        // subtract it.
        this.mMinProgress = min;
        this.mLeftRange = left - mMinProgress;
        this.mRightRange = right - mMinProgress;
        invalidate();
    }

    /**
     * Returns the view for chaining and does not redraw; the gap only takes effect on the next
     * drag.
     */
    public View setMinRange(int min) {
        this.mMinRange = min;
        return this;
    }

    /**
     * 是否允许左右滑块互相越过
     */
    public void setCanSwipeRange(boolean canSwipeRange) {
        this.canSwipeRange = canSwipeRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every line is drawn at vertical centre, and thumb x positions are value offsets
        // converted to pixels and shifted by the left offset.
        int center = getHeight() / 2;
        float availableWidth = getAvailableWidth();
        int leftThumbPosition = (int) (computeThumbPosition(mLeftRange) + getOffsetLeft());
        canvas.drawLine(getOffsetLeft(), center, availableWidth + getOffsetLeft(), center, mTrackPaint);
        switch (mMode) {
            case Range:
                int rightThumbPosition = (int) (computeThumbPosition(mRightRange) + getOffsetLeft());
                canvas.drawLine(leftThumbPosition, center, rightThumbPosition, center, mProgressPaint);

                if (isTouchable) {
                    drawThumb(canvas, leftThumbPosition, center, isDraggingLeft);
                    drawThumb(canvas, rightThumbPosition, center, !isDraggingLeft);
                }
                break;
            case Seek:
                // Drawn before the progress line so the primary progress paints over it.
                if (mSecondaryProgressColor != null && mSecondaryProgress > 0) {
                    canvas.drawLine(getOffsetLeft(), center, computeThumbPosition(mSecondaryProgress) + getOffsetLeft(), center, mSecondaryProgressPaint);
                }
                // The left margin uses the progress colour and the right margin the track colour,
                // unless the secondary progress has reached the full span.
                if (isFillSideMargins) {
                    canvas.drawLine(0, center, getOffsetLeft(), center, mProgressPaint);
                    canvas.drawLine(getMeasuredWidth() - getOffsetRight(), center, getMeasuredWidth(), center, mTrackPaint);

                    if (mSecondaryProgressColor != null && mSecondaryProgress == mProgress && mSecondaryProgress > 0) {
                        canvas.drawLine(getMeasuredWidth() - getOffsetRight(), center, getMeasuredWidth(), center, mSecondaryProgressPaint);
                    }
                }
                canvas.drawLine(getOffsetLeft(), center, leftThumbPosition, center, mProgressPaint);
                if (isTouchable) {
                    drawThumb(canvas, leftThumbPosition, center, isDraggingLeft);
                }
                break;
            case MiddleDistance:
                // The midpoint in value units uses integer division, e.g. span 101 gives 50; the
                // fill runs from there towards the thumb on whichever side it is.
                int midPoint = mProgress / 2;
                int midThumbPosition = computeThumbPosition(midPoint);
                if (mLeftRange > midPoint) {
                    canvas.drawLine(midThumbPosition + getOffsetLeft(), center, leftThumbPosition, center, mProgressPaint);
                } else {
                    canvas.drawLine(leftThumbPosition, center, midThumbPosition + getOffsetLeft(), center, mProgressPaint);
                }
                // Short vertical marker of height mMiddleSeekHeight, centred on the track at the
                // midpoint.
                canvas.drawLine(midThumbPosition + getOffsetLeft(), center - mMiddleSeekHeight / 2, midThumbPosition + getOffsetLeft(), center + mMiddleSeekHeight / 2, mMiddlePaint);

                if (isTouchable) {
                    drawThumb(canvas, leftThumbPosition, center, isDraggingLeft);
                }
                break;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyColorState();
    }

    /**
     * Resolves each colour list against the current drawable state, falling back to its default;
     * the middle marker reuses the track colour.
     */
    private void applyColorState() {
        int color;
        int[] states = this.getDrawableState();
        color = mThumbColor.getColorForState(states, mThumbColor.getDefaultColor());
        mThumbPaint.setColor(color);
        color = mTrackColor.getColorForState(states, mTrackColor.getDefaultColor());
        mTrackPaint.setColor(color);
        color = mProgressColor.getColorForState(states, mProgressColor.getDefaultColor());
        mProgressPaint.setColor(color);
        if (mMiddlePaint != null) {
            mMiddlePaint.setColor(mTrackPaint.getColor());
        }
        if (mSecondaryProgressPaint != null && mSecondaryProgressColor != null) {
            color = mSecondaryProgressColor.getColorForState(states, mSecondaryProgressColor.getDefaultColor());
            mSecondaryProgressPaint.setColor(color);
        }
    }

    /**
     * Radius is mThumbHeight / 2 times the scale, e.g. a 36px thumb has radius 18, or 27 at scale
     * 1.5; only the thumb being dragged uses the animated scale.
     */
    private void drawThumb(Canvas canvas, int x, int y, boolean isScale) {
        canvas.drawCircle(x, y, mThumbHeight / 2 * (isScale ? mCurrentThumbScale : 1), mThumbPaint);
    }

    /**
     * Converts a relative value to pixels from the left offset, e.g. a 300px width with span 100
     * puts value 25 at 75px.
     */
    private int computeThumbPosition(int progress) {
        if (isParamsValid()) {
            return Math.round(getAvailableWidth() / mProgress * progress);
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            width = mMinWidth;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = mMinHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets the event pass to other views.
        if (!isEnabled()) {
            return false;
        }
        int action = ev.getAction() & ev.getActionMasked();
        float eventX = ev.getX();
        switch (action) {
            // Only the start point is recorded; returning true below keeps the rest of the gesture
            // coming to this view.
            case MotionEvent.ACTION_DOWN:
                startX = eventX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    trackMovement((int) eventX);
                    return true;
                } else if (Math.abs(eventX - startX) > mTouchSlop) {
                    isDragging = true;
                    notifyRangeChangeStart(true);
                    detectDragging(eventX);
                    trackMovement((int) eventX);
                    startThumbScaleAnimation(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    startThumbScaleAnimation(false);
                    isDragging = false;
                    notifyRangeChangeFinish(true);
                } else if (MotionEvent.ACTION_CANCEL != action) {
                    detectDragging(eventX);
                    trackMovement(eventX);
                    notifyRangeChangeFinish(true);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return this.mProgress > 0;
    }

    /**
     * Detect dragging left or right thumb.
     */
    private void detectDragging(float x) {
        // In Range the left thumb is picked when x is left of it or strictly closer to it; on
        // equal distance the right thumb wins, e.g. thumbs at 100 and 200 with x at 150.
        switch (mMode) {
            case Range:
                // 左滑块位置
                float leftThumbPosition = computeThumbPosition(mLeftRange) + getOffsetLeft();
                // 右滑块位置
                float rightThumbPosition = computeThumbPosition(mRightRange) + getOffsetLeft();
                isDraggingLeft = x < leftThumbPosition || Math.abs(leftThumbPosition - x) < Math.abs(rightThumbPosition - x);
                break;
            case Seek:
            case MiddleDistance:
                isDraggingLeft = true;
                break;
        }
    }

    /**
     * Track to moving.
     */
    private void trackMovement(float x) {
        // Offset is the relative value under x, clamped to 0 through the span.
        int offset = computeRange(x);

        switch (mMode) {
            case Range:
                // Example: right at 50 with mMinRange 10 rejects a left offset of 45 because the
                // gap is only 5.
                if (!canSwipeRange) {
                    if (isDraggingLeft) {
                        if (offset >= mRightRange || Math.abs(mRightRange - offset) < mMinRange) {
                            return;
                        }
                    }
                    if (!isDraggingLeft) {
                        if (offset <= mLeftRange || Math.abs(mLeftRange - offset) < mMinRange) {
                            return;
                        }
                    }
                }
                // The listener hears only real changes, not repeated moves to the same value.
                if (isDraggingLeft && this.mLeftRange != offset) {
                    this.mLeftRange = offset;
                    notifyRangeChange(true);
                } else if (!isDraggingLeft && this.mRightRange != offset) {
                    this.mRightRange = offset;
                    notifyRangeChange(true);
                }
                // Swap if two ranges attack each other.
                int left = this.mLeftRange;
                int right = this.mRightRange;
                if (left > right) {
                    this.mLeftRange = right;
                    this.mRightRange = left;
                    isDraggingLeft = !isDraggingLeft;
                }
                break;
            case Seek:
            case MiddleDistance:
                if (this.mLeftRange != offset) {
                    this.mLeftRange = offset;
                    notifyRangeChange(true);
                    isDraggingLeft = true;
                }
                break;
        }
        // Asks the parent not to intercept the gesture so a scrolling container does not take it
        // over, and redraws even when nothing changed.
        attemptClaimDrag();
        invalidate();
    }


    private void notifyRangeChangeStart(boolean fromUser) {
        if (mChangeListener != null) {
            mChangeListener.onRangeChangeStart(this, fromUser);
        }
    }

    /**
     * Values are converted back to absolute; the single-thumb modes report the minimum as left and
     * the thumb value as right.
     */
    private void notifyRangeChange(boolean fromUser) {
        if (mChangeListener != null) {
            switch (mMode) {
                case Range:
                    mChangeListener.onRangeChange(this, mLeftRange + mMinProgress, mRightRange + mMinProgress, fromUser);
                    break;
                case Seek:
                case MiddleDistance:
                    mChangeListener.onRangeChange(this, mMinProgress, mLeftRange + mMinProgress, fromUser);

                    break;
            }
        }
    }


    private void notifyRangeChangeFinish(boolean fromUser) {
        if (mChangeListener != null) {
            switch (mMode) {
                case Range:
                    mChangeListener.onRangeChangeFinish(this, mLeftRange + mMinProgress, mRightRange + mMinProgress, fromUser);
                    break;
                case Seek:
                case MiddleDistance:
                    mChangeListener.onRangeChangeFinish(this, mMinProgress, mLeftRange + mMinProgress, fromUser);

                    break;
            }
        }
    }

    /**
     * Starts from the current scale, so reversing halfway through continues smoothly instead of
     * jumping; each frame redraws through postInvalidate.
     */
    private void startThumbScaleAnimation(boolean isEnlarge) {
        if (mThumbAnimator != null) {
            mThumbAnimator.cancel();
        }
        mThumbAnimator = ValueAnimator.ofFloat(mCurrentThumbScale, isEnlarge ? mThumbScale : 1);
        mThumbAnimator.setDuration(200);
        mThumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentThumbScale = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        mThumbAnimator.start();
    }

    /**
     * Clamps x to the track and truncates the result, e.g. left offset 27, width 300 and span 100
     * turn x 177 into ratio 0.5 and value 50; it returns 0 when no span or width exists.
     */
    private int computeRange(float x) {
        float ratio;
        if (isParamsValid()) {
            float availableWidth = getAvailableWidth();
            if (x < getOffsetLeft()) {
                ratio = 0;
            } else if (x > getWidth() - getOffsetRight()) {
                ratio = 1;
            } else {
                ratio = (x - getOffsetLeft()) / availableWidth;
            }
            return (int) (mProgress * ratio);
        }
        return 0;
    }

    /**
     * 获取当前可填充的宽度
     */
    private float getAvailableWidth() {
        // Subtracts both offsets so a thumb at full scale fits inside the view at either end.
        return getWidth() - getOffsetLeft() - getOffsetRight();
    }

    private float getOffsetLeft() {
        // Padding plus the scaled thumb radius, truncated to whole pixels, e.g. no padding with a
        // 36px thumb at 1.5 gives 27.
        return (int) (getPaddingLeft() + mThumbHeight / 2 * mThumbScale);
    }

    private float getOffsetRight() {
        return (int) (getPaddingRight() + mThumbHeight / 2 * mThumbScale);
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Guards the divisions by mProgress and by the available width in the position and value
     * conversions.
     */
    private boolean isParamsValid() {
        return this.mProgress > 0 && getAvailableWidth() > 0;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Declaration order is the attribute's index used in init, so reordering changes which mode
     * XML selects.
     */
    private enum Mode {
        Range, // 范围选择
        Seek, // 一次只可选择一个
        MiddleDistance, // 从中心点往两侧扩散选择
    }

    /**
     * Left and right are absolute values; in single-thumb modes left is always the minimum.
     */
    public interface OnRangeChangeListener {
        void onRangeChange(RangeBar rangeBar, int left, int right, boolean fromUser);

        void onRangeChangeStart(RangeBar rangeBar, boolean fromUser);

        void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean fromUser);
    }

    /**
     * Adapter with empty callbacks, so subclasses override only the events they need.
     */
    public static abstract class SimpleOnRangeChangeListener implements OnRangeChangeListener {
        @Override
        public void onRangeChange(RangeBar rangeBar, int left, int right, boolean fromUser) {

        }

        @Override
        public void onRangeChangeStart(RangeBar rangeBar, boolean fromUser) {

        }

        @Override
        public void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean fromUser) {

        }
    }
}

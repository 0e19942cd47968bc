/*
 * Draws a row of page dots for a ViewPager and keeps the filled dot in step with the pager's
 * scroll. setViewPager registers the view as the pager's page change listener. onPageScrolled then
 * stores the position and offset that onDraw uses, and may blend page colours through ColorGetter.
 * Because the view takes the pager's listener slot, callers register their own listener with
 * setOnPageChangeListener instead, and it receives every callback. The page count is read from the
 * pager's adapter on every measure and draw, and orientation chooses which axis the row runs
 * along.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import com.misario.R;
import com.misario.utils.Utils;

/**
 * One dot per page of a ViewPager: the others outlined, the current one filled and sliding with
 * the scroll. It takes the pager's page change listener and passes every callback on.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public static final String TAG = "CirclePageIndicator";

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mOrientation = LinearLayout.HORIZONTAL;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private ColorGetter mColorGetter;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius defaults to 3 dp and both colours to white; orientation keeps horizontal
        // unless the attribute is set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        mRadius = typedArray.getDimension(R.styleable.CirclePageIndicator_radius, Utils.dp(context, 3f));
        mFillPaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_fillColor, Color.WHITE));
        mStrokePaint.setColor(typedArray.getColor(R.styleable.CirclePageIndicator_strokeColor, Color.WHITE));
        mOrientation = typedArray.getInt(R.styleable.CirclePageIndicator_android_orientation, mOrientation);
        typedArray.recycle();
        // Only the stroke paint is switched to outline style; the fill paint keeps the default
        // fill style, so the current dot is solid.
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(Utils.dp(context, 1f));
    }

    /**
     * Calling it again, even with the same pager, re-reads the current page and page count.
     */
    public void setViewPager(ViewPager pager) {
        // A replaced pager has its listener cleared, and the same pager is simply registered
        // again. The pager must not be null, since it is dereferenced below.
        if (mViewPager != null && mViewPager != pager) {
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = pager;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = pager.getCurrentItem();
        mPageOffset = 0;
        // The page count may differ with a new pager, so the measured length must be recomputed.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setColorGetter(ColorGetter colorGetter) {
        mColorGetter = colorGetter;
    }

    /**
     * Without a pager or adapter the count is 0, so onDraw draws nothing and the view measures
     * only padding and stroke width.
     */
    private int getCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        // Dot centres are three radii apart; the stroke adds its width around the row.
        final int length = (int) Math.ceil(count * 2 * mRadius + Math.max(count - 1, 0) * mRadius + mStrokePaint.getStrokeWidth());
        // Example: radius 3 px, stroke 1 px and 4 pages give a length of ceil(24 + 9 + 1) = 34 and
        // a thickness of ceil(6 + 1) = 7.
        final int thickness = (int) Math.ceil(2 * mRadius + mStrokePaint.getStrokeWidth());
        final boolean isHorizontal = mOrientation == LinearLayout.HORIZONTAL;
        final int width = (isHorizontal ? length : thickness) + getPaddingLeft() + getPaddingRight();
        final int height = (isHorizontal ? thickness : length) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec override or cap the desired size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        final boolean isHorizontal = mOrientation == LinearLayout.HORIZONTAL;
        final float step = 3 * mRadius;
        // Distance from the first centre to the last. With 4 pages and radius 3, step is 9 and
        // length 27, so the first centre lies 13.5 before the middle.
        final float length = (count - 1) * step;
        // The row is centred inside the padding.
        final float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float start = (isHorizontal ? centerX : centerY) - length / 2f;
        for (int i = 0; i < count; i++) {
            drawDot(canvas, isHorizontal, start + i * step, isHorizontal ? centerY : centerX, mStrokePaint);
        }
        // Drawn after the outlines so it covers them. With page 1 and offset 0.5 it sits at start
        // + 13.5, halfway between the second and third dots.
        drawDot(canvas, isHorizontal, start + (mCurrentPage + mPageOffset) * step, isHorizontal ? centerY : centerX, mFillPaint);
    }

    /**
     * The along coordinate becomes x in a horizontal row and y in a vertical one.
     */
    private void drawDot(Canvas canvas, boolean isHorizontal, float along, float across, Paint paint) {
        if (isHorizontal) {
            canvas.drawCircle(along, across, mRadius, paint);
        } else {
            canvas.drawCircle(across, along, mRadius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mColorGetter != null) {
            // On the last page there is no next page, so its colour is blended with itself.
            final int next = position + 1 < getCount() ? position + 1 : position;
            mColorGetter.onColorBlended(ColorUtils.blendARGB(mColorGetter.getColor(position), mColorGetter.getColor(next), positionOffset));
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Only forwarded; the filled dot's place comes from setViewPager and onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Gives each page a colour; while the pager scrolls, the indicator blends the colours of the
     * two visible pages by the scroll offset and reports the result.
     */
    public interface ColorGetter {
        void onColorBlended(int color);

        int getColor(int pageIndex);
    }
}

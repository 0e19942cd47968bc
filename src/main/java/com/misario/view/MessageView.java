/*
 * Lays out two children, a primary and a secondary view picked by id from the SLayout attributes,
 * either side by side on one row or stacked with the secondary one below and right-aligned. Width
 * is capped at two thirds of the display width. onMeasure measures both children, chooses the
 * arrangement and stores it in isOneRow, and onLayout reads that flag to place them, so a layout
 * pass relies on the measure that ran before it. Both children must be present and carry
 * MarginLayoutParams, because each pass looks them up and casts their params without checks.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misario.R;

public class MessageView extends ViewGroup {

    public static final String TAG = "MessageView";
    private static final float MAX_PERCENT = 2f / 3f;
    private int idPrimary = -1;
    private int idSecondary = -1;
    /**
     * Written only by onMeasure and read by onLayout, so it always reflects the most recent
     * measure pass.
     */
    private boolean isOneRow = false;

    public MessageView(Context context) {
        super(context);
        init(null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Both ids stay -1 when no attributes are given or the attributes are missing.
     */
    void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SLayout);
            idPrimary = typedArray.getResourceId(R.styleable.SLayout_primaryView, -1);
            idSecondary = typedArray.getResourceId(R.styleable.SLayout_secondaryView, -1);
            typedArray.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View text = findViewById(idPrimary);
        View time = findViewById(idSecondary);

        MarginLayoutParams textParams = (MarginLayoutParams) text.getLayoutParams();
        MarginLayoutParams timeParams = (MarginLayoutParams) time.getLayoutParams();

        int textStartX = getPaddingLeft();
        int textStartY = getPaddingTop();

        int leftTextX = textStartX + textParams.leftMargin;
        int leftTextY = textStartY + textParams.topMargin;
        int rightTextX = leftTextX + text.getMeasuredWidth();
        int rightTextY = leftTextY + text.getMeasuredHeight();

        int timeStartX;
        int timeStartY;

        // One row: the secondary view starts right after the primary one plus its left margin and
        // is centred vertically, e.g. height 100 and time height 40 give a top of 30.
        if (isOneRow) {
            timeStartX = rightTextX + timeParams.leftMargin;
            timeStartY = getHeight() / 2 - time.getMeasuredHeight() / 2;
        } else {
            // Stacked: the secondary view is right-aligned inside the right padding and its right
            // margin, and starts below the primary view's bottom plus its own top margin.
            timeStartX = getWidth() - getPaddingRight() - time.getMeasuredWidth() - timeParams.rightMargin;
            timeStartY = rightTextY + timeParams.topMargin;
        }

        int leftTimeX = timeStartX;
        int leftTimeY = timeStartY;
        int rightTimeX = leftTimeX + time.getMeasuredWidth();
        int rightTimeY = leftTimeY + time.getMeasuredHeight();

        text.layout(leftTextX, leftTextY, rightTextX, rightTextY);
        time.layout(leftTimeX, leftTimeY, rightTimeX, rightTimeY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        maxWidth = getMaxWidth(maxWidth);

        View text = findViewById(idPrimary);
        View time = findViewById(idSecondary);

        int textVerticalMargins = getVerticalMargins(text);
        int textHorizontalMargins = getHorizontalMargins(text);
        // AT_MOST on width lets a TextView wrap to the capped width. The height size is passed but
        // ignored under UNSPECIFIED, so the child may grow as tall as its content needs.
        text.measure(MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight() - textHorizontalMargins, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom() - textVerticalMargins, MeasureSpec.UNSPECIFIED));

        int timeVerticalMargins = getVerticalMargins(time);
        int timeHorizontalMargins = getHorizontalMargins(time);
        time.measure(MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight() - timeHorizontalMargins, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom() - timeVerticalMargins, MeasureSpec.UNSPECIFIED));

        int maxSumHeight = 0;
        int maxSumWidth = 0;

        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int paddingWidth = getPaddingLeft() + getPaddingRight();

        // getLineCount reflects the measure just done, so this must follow both measure calls. The
        // comparison uses maxWidth less the horizontal padding.
        isOneRow = isOneRow(text, time, maxWidth - paddingWidth, text.getMeasuredWidth() + textHorizontalMargins, time.getMeasuredWidth() + timeHorizontalMargins);
        if (isOneRow) {
            // One row is as tall as the taller child plus the larger of the two vertical margin
            // sums; stacked, the heights and both margin sums add up.
            maxSumHeight = Math.max(text.getMeasuredHeight(), time.getMeasuredHeight()) +
                    Math.max(textVerticalMargins, timeVerticalMargins);
            maxSumWidth = text.getMeasuredWidth() + time.getMeasuredWidth();
        } else {
            maxSumHeight = text.getMeasuredHeight() + time.getMeasuredHeight() +
                    textVerticalMargins + timeVerticalMargins;
            maxSumWidth = Math.max(text.getMeasuredWidth(), time.getMeasuredWidth());
        }

        // Both children's horizontal margin sums are added in either branch, plus the horizontal
        // padding.
        setMeasuredDimension(maxSumWidth + textHorizontalMargins + timeHorizontalMargins + paddingWidth, maxSumHeight + paddingHeight);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other params makes the framework convert them through
        // generateLayoutParams(p), which keeps the MarginLayoutParams casts below valid.
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Returns fresh wrap-content margin params; width and height from p are not carried over.
        return generateDefaultLayoutParams();
    }

    /**
     * Example: maxWidth 688 after padding, text side 408 and time side 128 sum to 536, so the
     * views share a row if neither wraps to a second line.
     */
    private boolean isOneRow(View text, View time, int maxWidth, int textSide, int timeSide) {
        return !isMultipleRow(text)
                && !isMultipleRow(time)
                && maxWidth > textSide + timeSide;
    }

    /**
     * Example: a 1080 px wide display gives a cap of 720, so a spec size of 900 becomes 720 while
     * 600 stays 600.
     */
    private int getMaxWidth(int maxWidth) {
        int max = (int) (getResources().getDisplayMetrics().widthPixels * MAX_PERCENT);
        return Math.min(maxWidth, max);
    }

    private int getHorizontalMargins(View view) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        return params.leftMargin + params.rightMargin;
    }

    private int getVerticalMargins(View view) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        return params.topMargin + params.bottomMargin;
    }

    /**
     * Views other than TextView never count as multi-line.
     */
    private boolean isMultipleRow(View view) {
        return view instanceof TextView && ((TextView) view).getLineCount() > 1;
    }
}

/*
 * Paints a fill colour and two wide background drawables that scroll horizontally at different
 * speeds. The owner calls adjustScroll with a scroll distance, which moves the primary drawable by
 * the full amount and the secondary by half. onSizeChanged sizes both drawables from the view
 * width and mItemsCount, and onDraw translates the canvas by each stored scroll before drawing.
 * Until the first size change sets the bounds, only the fill colour is drawn.
 */
package com.misario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class OutScrollFrame extends View {

    public static final String TAG = "OutScrollFrame";

    public static final float PRIMARY_SCROLL_FACTOR = 1f;
    public static final float SECONDARY_SCROLL_FACTOR = 0.5f;

    private Drawable mPrimaryDrawable;
    private Drawable mSecondaryDrawable;

    private Rect mPrimaryBounds;
    private Rect mSecondaryBounds;

    private int mPrimaryScroll;
    private int mSecondaryScroll;

    /**
     * Number of view-widths the primary drawable spans.
     */
    private int mItemsCount = 4;
    private int fillColor = 0;

    public OutScrollFrame(Context context) {
        super(context);
        init();
    }

    public OutScrollFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutScrollFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(fillColor);
        if (mPrimaryBounds != null && mSecondaryBounds != null) {
            // restoreToCount(saved) undoes both saves, so the secondary drawable starts from the
            // untranslated canvas.
            int saved = canvas.save();
            if (mPrimaryDrawable != null) {
                canvas.save();
                canvas.translate(-mPrimaryScroll, 0);
                mPrimaryDrawable.setBounds(mPrimaryBounds);
                mPrimaryDrawable.draw(canvas);
                canvas.restoreToCount(saved);
            }
            if (mSecondaryDrawable != null) {
                canvas.save();
                canvas.translate(-mSecondaryScroll, 0);
                mSecondaryDrawable.setBounds(mSecondaryBounds);
                mSecondaryDrawable.draw(canvas);
                canvas.restoreToCount(saved);
            }
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mPrimaryBounds = new Rect(0, 0,
                w * mItemsCount,
                h);

        // With w = 1000 and 4 items, the primary is 4000 wide and the secondary 2500. A scroll of
        // 3000 shifts them by 3000 and 1500, so both show their last 1000 pixels together.
        mSecondaryBounds = new Rect(0, 0,
                (int) ((float) w * adjustFactor(mItemsCount)),
                h);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so wrap_content fills the space offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Does not invalidate, so a new drawable appears on the next redraw, such as after
     * adjustScroll.
     */
    public void setPrimaryDrawable(Drawable drawable) {
        mPrimaryDrawable = drawable;
    }

    public void setSecondaryDrawable(Drawable drawable) {
        mSecondaryDrawable = drawable;
    }

    public void adjustScroll(int scroll) {
        // Truncates to int: a scroll of 5 gives a secondary scroll of 2.
        mPrimaryScroll = (int) (PRIMARY_SCROLL_FACTOR * scroll);
        mSecondaryScroll = (int) (SECONDARY_SCROLL_FACTOR * scroll);
        invalidate();
    }

    private float adjustFactor(int itemCount) {
        // For 4 items this gives 2.5 widths.
        return itemCount - 1.5f;
    }

}

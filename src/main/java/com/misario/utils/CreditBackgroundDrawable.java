/*
 * GradientDrawable that first fills a rounded rectangle, then lets the gradient draw on top, then
 * overlays three translucent white circles centred on the midpoint of the left edge.
 * onBoundsChange keeps mRoundBounds in step with the drawable bounds. The corner radius comes from
 * a RoundHelper set to 6dp in both constructors.
 */
package com.misario.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

import com.misario.redesign.utils.RoundHelper;

import java.util.ArrayList;
import java.util.List;

public class CreditBackgroundDrawable extends GradientDrawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Each circle's radius is a percentage of the drawable width. They are painted in list order,
     * so the 70% circle goes over the two smaller ones and the translucent fills stack where they
     * overlap.
     */
    private final List<CircleModel> mCircleModels = new ArrayList<CircleModel>() {{
        add(new CircleModel(25, Color.parseColor("#1CFFFFFF")));
        add(new CircleModel(40, Color.parseColor("#1CFFFFFF")));
        add(new CircleModel(70, Color.parseColor("#14FFFFFF")));
    }};

    private final RoundHelper mRoundHelper = new RoundHelper();

    private final RectF mRoundBounds = new RectF();

    public CreditBackgroundDrawable(Context context) {
        super();
        initRoundHelper(context);
    }

    public CreditBackgroundDrawable(Context context, Orientation orientation, int[] colors) {
        super(orientation, colors);

        initRoundHelper(context);
    }

    private void initRoundHelper(Context context) {
        mRoundHelper.setRadius(Utils.dp(context, 6f));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mRoundBounds.set(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // RoundHelper is given the current size on every draw, before its radius is read for the
        // rounded rectangle.
        mRoundHelper.setSize(getBounds().width(), getBounds().height());
        canvas.drawRoundRect(mRoundBounds, mRoundHelper.getRadius(), mRoundHelper.getRadius(), mFillPaint);

        super.draw(canvas);

        for (CircleModel circleModel : mCircleModels) {
            drawCircle(canvas, circleModel);
        }
    }

    private void drawCircle(Canvas canvas, CircleModel circleModel) {
        int h = getBounds().height();
        int w = getBounds().width();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(circleModel.getBackgroundColor());
        // The centre is at x 0 on the vertical middle, so half of each circle lies left of the
        // bounds. The maths is integer; for example, width 200 at 25% gives radius 50, and height
        // 101 gives centre y 50.
        canvas.drawCircle(0, h / 2, w * circleModel.getPercent() / 100, mPaint);
    }

    class CircleModel {

        private int mPercent;

        private int mBackgroundColor;

        public CircleModel(int percent, int backgroundColor) {
            this.mPercent = percent;
            this.mBackgroundColor = backgroundColor;
        }

        public int getPercent() {
            return mPercent;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }
    }

}

/*
 * Fills its bounds with one colour like a ColorDrawable, but with rounded corners when the radius
 * is not zero. The rounded shape is drawn with its own Paint, so setColor, setAlpha and
 * setColorFilter pass each change to that Paint as well as to the base class.
 */
package com.misario.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class RoundedCornerBackground extends ColorDrawable {

	private Paint mPaint;
	private RectF mDrawRect = new RectF();
	private float mRadius;

	public RoundedCornerBackground(
	  int color,
	  float radius) {
		super(color);
		this.mRadius = radius;
	}

	@Override
	public void draw(Canvas canvas) {
		// A zero radius falls back to the base class's plain rectangle fill.
		if (mRadius == 0) {
			super.draw(canvas);
		} else {
			final Rect bounds = getBounds();
			// The bounds are copied into a RectF that is reused, so no rectangle is allocated for
			// each frame.
			mDrawRect.set(bounds);
			canvas.drawRoundRect(mDrawRect, mRadius, mRadius, obtainPaint());
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		obtainPaint().setColorFilter(colorFilter);
		super.setColorFilter(colorFilter);
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		// getColor is read after the base call, so the paint receives the colour with the new
		// alpha applied.
		obtainPaint().setColor(getColor());
	}

	@Override
	public void setColor(int color) {
		obtainPaint().setColor(color);
		super.setColor(color);
	}

	/**
	 * The paint is created on first use and is anti-aliased, so the curved corners come out
	 * smooth.
	 */
	private Paint obtainPaint() {
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}
		return mPaint;
	}


}

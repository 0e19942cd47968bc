/*
 * Draws an unfilled rectangle of fixed size centred in the drawable's bounds. Its colour and size
 * are read from a CameraFocusDrawable style, with defaults of a 24dp square and a 2dp white
 * stroke. The constructor fixes mRect once, and draw only shifts the canvas to centre it.
 */
package com.misario.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.misario.R;

public class SimpleFocusDrawable extends Drawable {

	public static final String TAG = "SimpleFocusDrawable";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mRect = new Rect();
	private int mWidth = 0;
	private int mHeight = 0;

	private int mStrokeColor = 0xFFFFFFFF;
	private int mStrokeWidth;

	public SimpleFocusDrawable(Context context, int resId) {
		mWidth = mHeight = Utils.dp(context, 24f);
		mStrokeWidth = Utils.dp(context, 2f);
		// Attributes missing from the style keep the defaults set above, and the TypedArray is
		// recycled once they have been read.
		final TypedArray styleArray = context.obtainStyledAttributes(resId, R.styleable.CameraFocusDrawable);
		mStrokeColor = styleArray.getColor(R.styleable.CameraFocusDrawable_rectStrokeColor, mStrokeColor);
		mWidth = styleArray.getDimensionPixelSize(R.styleable.CameraFocusDrawable_rectWidth, mWidth);
		mHeight = styleArray.getDimensionPixelSize(R.styleable.CameraFocusDrawable_rectHeight, mHeight);

		styleArray.recycle();

		mPaint.setColor(mStrokeColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);

		mRect.set(0, 0, mWidth, mHeight);
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();

		// Center the rect around x, y
		final int cX = bounds.centerX();
		final int cY = bounds.centerY();
		canvas.save();
		// For 100×100 bounds at the origin and a 48-pixel rect, the canvas moves by 26 on each
		// axis; save and restore keep this shift from affecting later drawing.
		canvas.translate(cX - (mRect.width() / 2), cY - (mRect.height() / 2));
		canvas.drawRect(mRect, mPaint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha changes only the paint; mStrokeColor keeps its original value.
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// UNKNOWN is returned because the drawable only strokes an outline and leaves the rest of
		// its area undrawn.
		return PixelFormat.UNKNOWN;
	}
}

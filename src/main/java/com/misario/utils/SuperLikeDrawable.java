package com.misario.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;

import com.misario.R;

/**
 * The super-like badge: a rounded fill with the super-like icon centered on it. The style gives
 * the fill color, the corner radius and the icon size.
 */
public class SuperLikeDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Drawable mIcon;
    private final float mCornerRadius;
    private final int mIconSize;

    public SuperLikeDrawable(Context context, @DrawableRes int iconId, @StyleRes int style) {
        mIcon = Utils.getVectorDrawable(context, iconId);
        // Without a size in the style the icon keeps its own size.
        final TypedArray styleArray = context.obtainStyledAttributes(style, R.styleable.SuperLikeDrawable);
        mPaint.setColor(styleArray.getColor(R.styleable.SuperLikeDrawable_fillColor, 0));
        mCornerRadius = styleArray.getDimension(R.styleable.SuperLikeDrawable_cornerRadius, 0f);
        mIconSize = styleArray.getDimensionPixelSize(R.styleable.SuperLikeDrawable_iconSize,
                mIcon.getIntrinsicWidth());
        styleArray.recycle();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        // The icon is square and never larger than the bounds.
        final int size = Math.min(mIconSize, Math.min(bounds.width(), bounds.height()));
        final int left = bounds.centerX() - size / 2;
        final int top = bounds.centerY() - size / 2;
        mIcon.setBounds(left, top, left + size, top + size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        mIcon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        mIcon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

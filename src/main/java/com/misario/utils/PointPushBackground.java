/*
 * Draws a translucent black shape across its bounds: a rectangle over the top 70% of the height,
 * joined with an oval that spans the full height and reaches 30% of the width past each side. The
 * paint's color is fixed in the constructor.
 */
package com.misario.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PointPushBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointPushBackground() {
        paint.setColor(Color.BLACK);
        // 255 × 0.75 truncates to an alpha of 191.
        paint.setAlpha((int) (0xff * 0.75f));
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        Path path = new Path();

        // For 100×100 bounds at the origin, the rectangle ends at y = 70, and the oval spans x
        // from −30 to 130 and y from 0 to 100.
        int height = (int) (rect.height() * 0.3f);
        path.moveTo(rect.left, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.bottom - height);
        path.lineTo(rect.left, rect.bottom - height);
        float extra = rect.width() * 0.3f;
        rect.left = rect.left - extra;
        rect.right = rect.right + extra;

        path.addOval(rect, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}

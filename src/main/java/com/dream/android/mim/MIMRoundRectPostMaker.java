/*
 * Draws the input bitmap through a shader into a new bitmap of the same size, filling only a
 * rounded rectangle, so the pixels outside the rounded corners stay transparent.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Returns a copy of the bitmap with its corners rounded to the given radius in pixels.
 */
public class MIMRoundRectPostMaker implements MIMAbstractPostMaker {

    private int mRadius;

    public MIMRoundRectPostMaker(int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap processBitmap(ImageLoadObject object, Bitmap bm) {
        Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), mRadius, mRadius, paint);
        // The result is always a new bitmap, so ImageLoadObject sees that it differs from the
        // input and recycles the input.
        return result;
    }

}

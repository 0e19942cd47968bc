/*
 * Picasso transformation that crops the source to its centred square and paints that square into a
 * new bitmap as a filled circle through a clamped BitmapShader. When built with a style resource,
 * it also rims the circle with a stroke whose width and colour come from styled attributes. key()
 * includes the stroke settings, so differently styled results are cached separately from the plain
 * "circle".
 */
package com.misario.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.misario.R;
import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    private Paint mStrokePaint;

    public CircleTransform() {
        // empty
    }

    /**
     * The stroke width and colour are read from R.styleable.CircleTransform. Both default to 0.
     */
    public CircleTransform(Context context, int styleResId) {
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        TypedArray attributes = context.obtainStyledAttributes(styleResId, R.styleable.CircleTransform);
        mStrokePaint.setStrokeWidth(attributes.getDimensionPixelSize(R.styleable.CircleTransform_circleStrokeWidth, 0));
        mStrokePaint.setColor(attributes.getColor(R.styleable.CircleTransform_circleStrokeColor, 0));
        attributes.recycle();
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // The offsets centre the crop. For example, a 300x200 source gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // Bitmap.createBitmap can hand back the source itself when the crop covers all of it, so
        // the source is recycled only when a separate bitmap was made.
        if (squaredBitmap != source) {
            source.recycle();
        }

        // The result has the same pixel config as the source.
        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(
                squaredBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;

        canvas.drawCircle(r, r, r, paint);
        if (mStrokePaint != null) {
            // The radius is reduced by half the stroke width because a stroke is centred on its
            // path. This keeps the whole ring inside the bitmap; for example, size 100 with stroke
            // 4 draws at radius 48.
            canvas.drawCircle(r, r, r - mStrokePaint.getStrokeWidth() / 2, mStrokePaint);
        }

        squaredBitmap.recycle();

        return bitmap;
    }

    @Override
    public String key() {
        if (mStrokePaint == null) {
            return "circle";
        }
        return "circle(stroke=" + mStrokePaint.getStrokeWidth() + ",color=" + mStrokePaint.getColor() + ")";
    }

}

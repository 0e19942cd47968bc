/*
 * Keeps the latest bounds and, on each draw, paints the whole frame stretched to them through a
 * bitmap shader inside a rounded rectangle.
 */
package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Stand-in for android-gif-drawable's CornerRadiusTransform (see pl.droidsonroids.gif.GifDrawable's
 * stand-in): draws the frame into the bounds with rounded corners of the given radius.
 */
public class CornerRadiusTransform implements Transform {

    private final float mCornerRadius;
    private final RectF mDstRect = new RectF();

    public CornerRadiusTransform(float cornerRadius) {
        mCornerRadius = Math.max(0, cornerRadius);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        mDstRect.set(bounds);
    }

    @Override
    public void onDraw(Canvas canvas, Paint paint, Bitmap buffer) {
        BitmapShader shader = new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, buffer.getWidth(), buffer.getHeight()), mDstRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRoundRect(mDstRect, mCornerRadius, mCornerRadius, paint);
        paint.setShader(null);
    }
}

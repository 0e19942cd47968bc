package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Stand-in for android-gif-drawable's Transform (see pl.droidsonroids.gif.GifDrawable's stand-in):
 * how the drawable draws its frame into its bounds.
 */
public interface Transform {

    void onBoundsChange(Rect bounds);

    void onDraw(Canvas canvas, Paint paint, Bitmap buffer);
}

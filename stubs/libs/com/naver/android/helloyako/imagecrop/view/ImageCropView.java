package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for ImageCropView, a library that can't be had here: it shows the image centre-cropped
 * to the view and crops to what it shows, without pan and zoom.
 */
public class ImageCropView extends AppCompatImageView {

    private Bitmap mBitmap;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * The part of the image that the view shows, at the image's own resolution.
     */
    public Bitmap getCroppedImage() {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(visible);
        visible.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return Bitmap.createBitmap(mBitmap, Math.round(visible.left), Math.round(visible.top),
                Math.round(visible.width()), Math.round(visible.height()));
    }
}

package com.dream.android.mim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a RecyclingBitmapDrawable when it starts and stops showing it.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The new drawable is counted before the old one is released, so setting the same drawable
     * again never recycles it.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        notifyDrawable(drawable, true);
        notifyDrawable(previous, false);
    }

    /**
     * ImageView forgets the current drawable before passing the bitmap on to setImageDrawable,
     * so the previous drawable is taken here.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        Drawable previous = getDrawable();
        super.setImageBitmap(bm);
        notifyDrawable(previous, false);
    }

    /**
     * ImageView swaps in a resource without going through setImageDrawable.
     */
    @Override
    public void setImageResource(int resId) {
        Drawable previous = getDrawable();
        super.setImageResource(resId);
        notifyDrawable(previous, false);
    }

    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable)
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
    }

}

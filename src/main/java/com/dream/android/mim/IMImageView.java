/*
 * Declares the image setters, by bitmap, drawable or resource id, that a target must offer.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface IMImageView {

    public void setImageBitmap(Bitmap bm);

    public void setImageDrawable(Drawable drawable);

    public void setImageResource(int resId);

}

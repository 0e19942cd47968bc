/*
 * Image view that ties an MGifDrawable to its window attachment: setting one registers this view
 * through addReferenceCallback, attaching registers it again and starts the drawable, and
 * detaching removes the registration. Other drawables are handled only by the base class.
 */
package com.misario.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dream.android.mim.IMImageView;
import com.dream.android.mim.RecyclingImageView;

import giphy.MGifDrawable;

public class GifRecyclingImageView extends RecyclingImageView implements IMImageView {

    public GifRecyclingImageView(Context context) {
        super(context);
    }

    public GifRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        if (drawable instanceof MGifDrawable) {
            ((MGifDrawable) drawable).addReferenceCallback(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getDrawable() instanceof MGifDrawable) {
            MGifDrawable drawable = (MGifDrawable) getDrawable();
            // Calling remove before add keeps a registration made earlier in setImageDrawable from
            // being stacked with this one.
            drawable.removeReferenceCallback(this);
            drawable.addReferenceCallback(this);
            drawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getDrawable() instanceof MGifDrawable) {
            MGifDrawable drawable = (MGifDrawable) getDrawable();
            drawable.removeReferenceCallback(this);
        }
    }
}

/*
 * Adapts AppCompatImageButton to the TintView interface: the constructors only pass their
 * arguments on, and a tint list given through TintView becomes the image tint, leaving the
 * background tint as it is.
 */
package com.misario.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.misario.view.TintView;

/**
 * An image button whose tint list applies to every image it shows.
 */
public class TintImageButton extends AppCompatImageButton implements TintView {

    public TintImageButton(Context context) {
        super(context);
    }

    public TintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        // The view keeps this tint and applies it to each drawable set later, so it need not be
        // set again after the image changes.
        setImageTintList(tint);
    }
}

package com.misario.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.misario.view.TintView;

/**
 * An image view whose tint list applies to every image it shows; with a fixed size, changing the
 * image skips the relayout.
 */
public class TintImageView extends AppCompatImageView implements TintView {

    private boolean hasFixedSize;
    private boolean isBlockingLayout;

    public TintImageView(Context context) {
        super(context);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        setImageTintList(tint);
    }

    /**
     * Set true when the view's size does not depend on its image, as for cards in a list.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // setImageResource and setImageBitmap also end here.
        isBlockingLayout = hasFixedSize;
        super.setImageDrawable(drawable);
        isBlockingLayout = false;
    }

    @Override
    public void requestLayout() {
        if (!isBlockingLayout) {
            super.requestLayout();
        }
    }
}

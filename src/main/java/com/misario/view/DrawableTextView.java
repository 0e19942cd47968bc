/*
 * Draws one drawable from a leftDrawable attribute at the view's left edge, vertically centred,
 * beside ordinary TextView text. getCompoundPaddingLeft widens the left padding by the drawable's
 * width plus the compound drawable padding, so the text starts after the icon.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.misario.R;
import com.misario.utils.Utils;

public class DrawableTextView extends AppCompatTextView {

    private Drawable mDrawable;

    public DrawableTextView(Context context) {
        super(context);
        init(null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
            // A value of -1 means it was not set.
            int leftDrawableId = typedArray.getResourceId(R.styleable.DrawableTextView_leftDrawable, -1);
            if (leftDrawableId != -1) {
                mDrawable = Utils.getVectorDrawable(getContext(), leftDrawableId);
            }
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            // A 100 px high canvas and a 24 px icon give 50 - 12 = 38, centring the icon.
            int translateY = canvas.getHeight()/2 - mDrawable.getIntrinsicHeight()/2;
            // The icon is drawn at x 0, the view's left edge, not after the left padding.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            canvas.save();
            canvas.translate(0, translateY);
            mDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getCompoundPaddingLeft() {
        if (mDrawable != null) {
            // Left padding 16, icon width 24 and drawable padding 8 give 48 before the text.
            return super.getCompoundPaddingLeft() + mDrawable.getIntrinsicWidth() + getCompoundDrawablePadding();
        }
        return super.getCompoundPaddingLeft();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mDrawable != null) {
            mDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected boolean isPaddingOffsetRequired() {
        return super.isPaddingOffsetRequired() || mDrawable != null;
    }
}

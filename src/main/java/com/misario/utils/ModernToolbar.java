/*
 * A Toolbar that draws its title and subtitle text in the OpenSans-Bold font from the assets, and
 * can show a logo image. Each constructor loads the font once. addView applies the font to any
 * TextView as it is added and widens it, and onLayout applies it again by matching each child's
 * text to the current title or subtitle.
 */
package com.misario.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.misario.R;

public class ModernToolbar extends Toolbar {

    private Typeface mTitleTypeface;
    private Typeface mSubTitleTypeface;

    public ModernToolbar(Context context) {
        super(context);
        init(null);
    }

    public ModernToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ModernToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet set) {
        // Both fields hold the same font; in the layout editor they stay null, so the default font
        // is used.
        mTitleTypeface = mSubTitleTypeface = resolveTypeface("fonts/OpenSans-Bold.ttf");
    }

    public void setUseLogo() {
        TintImageView view = new TintImageView(getContext());
        view.setImageResource(R.drawable.ic_logo);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The logo fills the bar, with a 16 dp end margin keeping it clear of the trailing edge.
        params.setMarginEnd((int) Utils.dp(getContext(), 16));
        addView(view, params);
    }

    private Typeface resolveTypeface(String typeface) {
        return TextUtils.isEmpty(typeface) || isInEditMode() ? null : Typeface.createFromAsset(getContext().getAssets(), typeface);
    }

    /**
     * Forces a new layout so that onLayout styles the title view again.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestLayout();
        invalidate();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof TextView) {
            TextView textView = (TextView) child;
            textView.setTypeface(mTitleTypeface);
            // Every TextView child is made full width, whether it shows the title or not.
            params.width = LayoutParams.MATCH_PARENT;
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mTitleTypeface != null || mSubTitleTypeface != null) {
            for (int i = 0, count = getChildCount(); i < count; ++i) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    // Matched by text, so a TextView whose text equals neither the title nor the
                    // subtitle is left untouched.
                    if (tv.getText().equals(getTitle())) {
                        tv.setTypeface(mTitleTypeface);
                    } else if (tv.getText().equals(getSubtitle())) {
                        tv.setTypeface(mSubTitleTypeface);
                    }
                }
            }
        }
    }

}

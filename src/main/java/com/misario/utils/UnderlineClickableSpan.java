package com.misario.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * An underlined link span whose click runs the given listener instead of opening the URL, drawn
 * in its own color when one is set.
 */
public class UnderlineClickableSpan extends URLSpan {

    private final View.OnClickListener mClickListener;
    private int mTextColor;
    private boolean hasTextColor;

    public UnderlineClickableSpan(String url, View.OnClickListener clickListener) {
        super(url);
        mClickListener = clickListener;
    }

    public UnderlineClickableSpan setTextColor(int textColor) {
        mTextColor = textColor;
        hasTextColor = true;
        return this;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (hasTextColor) {
            ds.setColor(mTextColor);
        }
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        mClickListener.onClick(widget);
    }
}

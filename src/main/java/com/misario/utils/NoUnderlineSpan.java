/*
 * Link span that draws its text without an underline and, after the standard URL click handling,
 * also calls an optional click listener given at construction.
 */
package com.misario.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class NoUnderlineSpan extends URLSpan {
    private View.OnClickListener mClickListener;

    public NoUnderlineSpan(String url) {
        super(url);
    }

    public NoUnderlineSpan(String url, View.OnClickListener clickListener) {
        super(url);
        mClickListener = clickListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
        // The one-argument constructor leaves the listener null, so only the standard URL handling
        // runs.
        if (mClickListener != null) {
            mClickListener.onClick(widget);
        }
    }
}

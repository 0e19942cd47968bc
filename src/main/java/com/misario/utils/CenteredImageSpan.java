/*
 * Image span that vertically centres its drawable on the text line. getSize reports the drawable's
 * bounds width and copies the paint's own font metrics, so the image does not change the line
 * height. draw shifts the drawable by half the difference between its height and the text height.
 * Both methods go through getCachedDrawable, which keeps the drawable behind a weak reference and
 * fetches it again from getDrawable once it has been collected.
 */
package com.misario.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {

    private WeakReference<Drawable> mDrawableRef;

    public CenteredImageSpan(final Context context, final int resourceId) {
        super(context, resourceId);
    }

    public CenteredImageSpan(final Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(
            final Paint paint, final CharSequence text,
            final int start, final int end,
            final Paint.FontMetricsInt fm) {
        final Drawable drawable = getCachedDrawable();
        final Rect rect = drawable.getBounds();
        if (fm != null) {
            final Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }
        // The advance width is the right edge of the drawable's bounds rather than the bounds
        // width.
        return rect.right;
    }

    @Override
    public void draw(@NonNull final Canvas canvas, final CharSequence text,
                     final int start, final int end, final float x,
                     final int top, final int y, final int bottom,
                     @NonNull final Paint paint) {

        final Drawable drawable = getCachedDrawable();
        canvas.save();
        final int height = drawable.getIntrinsicHeight();
        // Ascent is negative and descent positive, so this is minus the text height. For example,
        // ascent -30 and descent 8 give -38, and a 20px drawable is then moved to bottom minus its
        // bounds bottom plus (20 - 38) / 2 = -9.
        final int lineHeight = paint.getFontMetricsInt().ascent
                - paint.getFontMetricsInt().descent;
        canvas.translate(x, bottom - drawable.getBounds().bottom
                + ((height + lineHeight) / 2));
        drawable.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null) {
            d = wr.get();
        }
        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}

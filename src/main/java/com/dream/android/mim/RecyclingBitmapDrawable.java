package com.dream.android.mim;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that recycles its bitmap once no cache holds it and no view shows it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int mCacheRefCount = 0;
    private int mDisplayRefCount = 0;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Counts: each true must be matched by a false before the bitmap can be recycled.
     */
    public synchronized void setIsCached(boolean isCached) {
        if (isCached) {
            mCacheRefCount++;
        } else {
            mCacheRefCount--;
            checkState();
        }
    }

    /**
     * Counts like setIsCached, so one drawable can be shown by several views.
     */
    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            mDisplayRefCount++;
        } else {
            mDisplayRefCount--;
            checkState();
        }
    }

    public synchronized void checkState() {
        if (mCacheRefCount <= 0 && mDisplayRefCount <= 0) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

}

/*
 * Declares processBitmap, taking a load and a bitmap and returning a bitmap.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;

public interface MIMAbstractPostMaker {

    Bitmap processBitmap(ImageLoadObject object, Bitmap bm);

}

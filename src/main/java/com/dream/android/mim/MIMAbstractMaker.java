/*
 * Base class whose getBitmap builds a bitmap from a load and context.
 */
package com.dream.android.mim;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class MIMAbstractMaker {

    public abstract Bitmap getBitmap(ImageLoadObject object, Context context);

}

/*
 * Decodes the load's file path in two passes: a bounds-only decode reads the image size,
 * MIMUtils.calculateInSampleSize picks a sample size for the load's width and height, and a second
 * decode applies it. Any exception gives null.
 */
package com.dream.android.mim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MIMDefaultMaker extends MIMAbstractMaker {

    @Override
    public Bitmap getBitmap(ImageLoadObject load, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(load.getPath(), options);
            options.inSampleSize = MIMUtils.calculateInSampleSize(options, load.getWidth(), load.getHeight());
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(load.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}

/*
 * Picasso transformation that calls MIMUtils.blur on the loaded bitmap with a fixed power of 300
 * and returns that same source bitmap. key() embeds the same power, so cached results are told
 * apart by it.
 */
package com.misario.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.dream.android.mim.MIMUtils;
import com.squareup.picasso.Transformation;

public class BlurTransform
        implements Transformation {

    public static final String TAG = "BlurTransform";

    private Context mContext;

    public BlurTransform(Context context) {
        mContext = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int blurPower = 300;
        MIMUtils.blur(mContext, source, blurPower);
        return source;
    }

    @Override
    public String key() {
        return "blur" + 300;
    }
}

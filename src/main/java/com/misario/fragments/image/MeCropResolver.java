/*
 * A crop resolver that passes its callback to ICropResolver and overrides onCropped.
 */
package com.misario.fragments.image;

import android.graphics.Bitmap;

public class MeCropResolver extends ICropResolver {

    public MeCropResolver(Callback callback) {
        super(callback);
    }

    @Override
    public void onCropped(Bitmap bitmap) {

    }
}

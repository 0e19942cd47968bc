/*
 * Serves as the base for receivers of a cropped bitmap: subclasses implement onCropped and report
 * the outcome through the Callback given to the constructor.
 */
package com.misario.fragments.image;

import android.graphics.Bitmap;

public abstract class ICropResolver {

    private Callback mCallback;

    public ICropResolver(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public abstract void onCropped(Bitmap bitmap);

    public interface Callback {

        void onSuccessfulFinish();

        void onErrorFinish();

    }

}

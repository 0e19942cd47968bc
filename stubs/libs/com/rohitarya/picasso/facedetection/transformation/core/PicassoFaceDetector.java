package com.rohitarya.picasso.facedetection.transformation.core;

import android.content.Context;

/**
 * Stand-in for the face-detection Picasso transformation's set-up, a library that can't be had
 * here: it only keeps the application context that the detector would use.
 */
public class PicassoFaceDetector {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}

/*
 * Picasso transformation applying GPUImage sepia toning, with a fixed display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

public class TSepiaFilter extends TFilter {
    public TSepiaFilter(Context context) {
        // An intensity of 0.48 blends about half sepia with the original image.
        super(context, new GPUImageSepiaFilter(0.48f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#e4a45b");
    }

    @Override
    public String getName() {
        return "Sepia";
    }
}

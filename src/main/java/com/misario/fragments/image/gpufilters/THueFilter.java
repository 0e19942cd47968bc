/*
 * Picasso transformation that rotates hues through GPUImage, with a fixed display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;

public class THueFilter extends TFilter {
    public THueFilter(Context context) {
        // A hue rotation of 342 degrees is the same as shifting back by 18 degrees.
        super(context, new GPUImageHueFilter(342));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#db4f8a");
    }

    @Override
    public String getName() {
        return "Hue";
    }
}

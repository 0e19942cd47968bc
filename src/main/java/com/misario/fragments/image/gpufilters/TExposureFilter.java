/*
 * Picasso transformation that brightens images through GPUImage exposure, with a fixed display
 * color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

public class TExposureFilter extends TFilter {
    public TExposureFilter(Context context) {
        // An exposure of 0.6 is above the neutral 0.0, which lightens every pixel.
        super(context, new GPUImageExposureFilter(0.6f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#01adbf");
    }

    @Override
    public String getName() {
        return "Exposure";
    }
}

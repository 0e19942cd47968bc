/*
 * Picasso transformation that boosts saturation via GPUImage, with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class TSaturationFilter1 extends TFilter {
    public TSaturationFilter1(Context context) {
        // A saturation of 1.7 is above the neutral 1.0, whereas TSaturationFilter2 lowers it to
        // 0.48.
        super(context, new GPUImageSaturationFilter(1.7f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#ff8f00");
    }

    @Override
    public String getName() {
        return "Saturation One";
    }
}

/*
 * Picasso transformation that mutes colors via GPUImage saturation, with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class TSaturationFilter2 extends TFilter {
    public TSaturationFilter2(Context context) {
        // A saturation of 0.48 is below the neutral 1.0, roughly halving color intensity toward
        // gray.
        super(context, new GPUImageSaturationFilter(0.48f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#f7b748");
    }

    @Override
    public String getName() {
        return "Saturation 2";
    }
}

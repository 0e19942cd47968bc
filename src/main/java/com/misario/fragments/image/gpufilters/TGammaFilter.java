/*
 * Picasso transformation applying GPUImage gamma correction, with a fixed display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;

public class TGammaFilter extends TFilter {
    public TGammaFilter(Context context) {
        // A gamma of 1.47 exceeds the neutral 1.0, which darkens midtones.
        super(context, new GPUImageGammaFilter(1.47f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#1462e4");
    }

    @Override
    public String getName() {
        return "Gamma";
    }
}

/*
 * Picasso transformation that tints images toward a single color via GPUImage, with a fixed
 * display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;

public class TMonochromeFilter extends TFilter {
    public TMonochromeFilter(Context context) {
        // Full intensity of 1 with an RGBA tint of 0.6, 0.45 and 0.3 and alpha 1.0, so red
        // outweighs green, which outweighs blue.
        super(context, new GPUImageMonochromeFilter(1f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#ab8457");
    }

    @Override
    public String getName() {
        return "Monochrome";
    }
}

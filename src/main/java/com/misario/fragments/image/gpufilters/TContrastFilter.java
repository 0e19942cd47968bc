/*
 * Picasso transformation that raises image contrast through GPUImage, with a fixed display color
 * and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class TContrastFilter extends TFilter {
    public TContrastFilter(Context context) {
        // A contrast of 1.66 sits above the neutral 1.0, so the output has more contrast.
        super(context, new GPUImageContrastFilter(1.66f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#6240d1");
    }

    @Override
    public String getName() {
        return "Contrast";
    }
}

/*
 * Picasso transformation that reduces color depth through GPUImage posterize, with a fixed display
 * color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;

public class TPosterizeFilter extends TFilter {
    public TPosterizeFilter(Context context) {
        // Six color levels, so each channel is quantized to six steps.
        super(context, new GPUImagePosterizeFilter(6));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#ff5757");
    }

    @Override
    public String getName() {
        return "Posterize";
    }
}

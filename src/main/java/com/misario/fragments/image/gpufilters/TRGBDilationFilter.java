/*
 * Picasso transformation applying GPUImage RGB dilation, which spreads bright values per channel,
 * with a fixed display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageRGBDilationFilter;

public class TRGBDilationFilter extends TFilter {
    public TRGBDilationFilter(Context context) {
        // The no-argument constructor uses the library's default radius.
        super(context, new GPUImageRGBDilationFilter());
    }

    @Override
    public int getColor() {
        return Color.parseColor("#ff8547");
    }

    @Override
    public String getName() {
        return "RGB Dilation";
    }
}

/*
 * Wraps the GPUImage library's dilation filter as a TFilter and gives it a fixed grey swatch
 * colour and a display name for the filter list.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;

public class TDilationFilter extends TFilter {
    public TDilationFilter(Context context) {
        // Uses the library's default dilation radius; no parameters are passed.
        super(context, new GPUImageDilationFilter());
    }

    @Override
    public int getColor() {
        return Color.parseColor("#acacac");
    }

    @Override
    public String getName() {
        return "Pilation";
    }
}

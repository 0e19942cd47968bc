/*
 * Wraps GPUImage's color balance filter as a Picasso transformation with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;

public class TColorBalanceFilter extends TFilter {
    public TColorBalanceFilter(Context context) {
        // No arguments are passed, so the library's default shift values are used.
        super(context, new GPUImageColorBalanceFilter());
    }

    @Override
    public int getColor() {
        return Color.parseColor("#00c08b");
    }

    @Override
    public String getName() {
        return "Color balance";
    }
}

/*
 * Picasso transformation that adjusts white balance via GPUImage, with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class TWhiteBalanceFilter extends TFilter {
    public TWhiteBalanceFilter(Context context) {
        // A temperature of 4400 is below the library's 5000 default, which shifts the color
        // temperature, and a tint of 0 leaves the green-magenta axis untouched.
        super(context, new GPUImageWhiteBalanceFilter(4400f, 0f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#4287e8");
    }

    @Override
    public String getName() {
        return "White Balance";
    }
}

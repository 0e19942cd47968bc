/*
 * Picasso transformation wrapping GPUImage's tone curve filter, with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class TToneCurveFilter extends TFilter {
    public TToneCurveFilter(Context context) {
        // No curves are supplied, so the library's default identity curves leave tones unchanged.
        super(context, new GPUImageToneCurveFilter());
    }

    @Override
    public int getColor() {
        return Color.parseColor("#8fb72f");
    }

    @Override
    public String getName() {
        return "Tone Curve";
    }
}

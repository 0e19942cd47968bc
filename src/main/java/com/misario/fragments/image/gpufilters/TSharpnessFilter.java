/*
 * Picasso transformation that sharpens images through GPUImage, with a fixed display color and
 * label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class TSharpnessFilter extends TFilter {
    public TSharpnessFilter(Context context) {
        // A sharpness of 0.96 is above the neutral 0.0, which strengthens edges.
        super(context, new GPUImageSharpenFilter(0.96f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#f6a800");
    }

    @Override
    public String getName() {
        return "Sharpness";
    }
}

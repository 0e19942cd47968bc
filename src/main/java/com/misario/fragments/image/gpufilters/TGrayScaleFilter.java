/*
 * Picasso transformation that desaturates images with GPUImage's grayscale filter, with a fixed
 * display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

public class TGrayScaleFilter extends TFilter {
    public TGrayScaleFilter(Context context) {
        // The grayscale filter takes no parameters.
        super(context, new GPUImageGrayscaleFilter());
    }

    @Override
    public int getColor() {
        return Color.parseColor("#909090");
    }

    @Override
    public String getName() {
        return "Gray Scale";
    }
}

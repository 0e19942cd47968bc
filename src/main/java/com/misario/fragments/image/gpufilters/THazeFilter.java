/*
 * Picasso transformation that adds GPUImage haze, with a fixed display color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;

public class THazeFilter extends TFilter {
    public THazeFilter(Context context) {
        // The arguments are distance and slope, and both are set to 0.168.
        super(context, new GPUImageHazeFilter(0.168f,0.168f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#008c5f");
    }

    @Override
    public String getName() {
        return "Haze";
    }
}

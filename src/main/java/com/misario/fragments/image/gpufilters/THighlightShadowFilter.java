/*
 * Picasso transformation wrapping GPUImage's highlight and shadow adjustment, with a fixed display
 * color and label.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;

public class THighlightShadowFilter extends TFilter {
    public THighlightShadowFilter(Context context) {
        // Shadows and highlights are both 1: highlights at 1 stays unchanged, while shadows at 1
        // brightens dark areas.
        super(context, new GPUImageHighlightShadowFilter(1f,1f));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#7888ef");
    }

    @Override
    public String getName() {
        return "Highlight Shadow";
    }
}

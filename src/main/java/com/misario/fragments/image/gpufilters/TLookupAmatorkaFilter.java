/*
 * Picasso transformation that recolors images through a lookup-table bitmap loaded from app
 * resources.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.misario.R;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class TLookupAmatorkaFilter extends TFilter {
    /**
     * One lookup filter is shared by every instance, so all instances render with whichever bitmap
     * was set most recently.
     */
    final private static GPUImageLookupFilter amatorka = new GPUImageLookupFilter();

    public TLookupAmatorkaFilter(Context context) {
        super(context, amatorka);
        // The table is decoded again on each construction and replaces the bitmap on the shared
        // filter.
        amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
    }

    @Override
    public int getColor() {
        return Color.parseColor("#d83649");
    }

    @Override
    public String getName() {
        return "Armatoka";
    }
}

/*
 * Base for the GPU filter effects: each subclass hands one configured GPUImage filter to the
 * Picasso GPU transformation and supplies a display color and name, and collectEffects assembles
 * the ordered choices.
 */
package com.misario.fragments.image.gpufilters;

import android.content.Context;

import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.wasabeef.picasso.transformations.gpu.GPUFilterTransformation;

public abstract class TFilter extends GPUFilterTransformation {

    public TFilter(Context context, GPUImageFilter filter) {
        super(context, filter);
    }

    /**
     * Subclasses return a constant color parsed from hex and a fixed label, independent of the
     * wrapped filter.
     */
    public abstract int getColor();
    public abstract String getName();

    /**
     * Builds fresh instances on every call and returns 20 entries typed as Transformation, so
     * reading color or name needs a cast.
     */
    public static List<Transformation> collectEffects(Context context){
        List<Transformation> out = new ArrayList<Transformation>();

        // Slot 0 is null, meaning no effect, so callers must skip it before applying or casting.
        out.add(null);
        out.add(new TLookupAmatorkaFilter(context));
        out.add(new TSaturationFilter1(context));
        out.add(new TSaturationFilter2(context));
        out.add(new TGrayScaleFilter(context));
        out.add(new THueFilter(context));
        out.add(new TMonochromeFilter(context));
        out.add(new TSepiaFilter(context));
        out.add(new TContrastFilter(context));
        out.add(new TWhiteBalanceFilter(context));

        out.add(new TColorBalanceFilter(context));
        out.add(new TExposureFilter(context));
        out.add(new TGammaFilter(context));
        out.add(new THazeFilter(context));
        out.add(new TDilationFilter(context));
        out.add(new THighlightShadowFilter(context));

        out.add(new TPosterizeFilter(context));
        out.add(new TRGBDilationFilter(context));
        out.add(new TSharpnessFilter(context));
        out.add(new TToneCurveFilter(context));

        return out;
    }

}

/*
 * Finds the dark colors of a bitmap: it samples pixels on a grid, counts each exact color whose
 * lightness from MIMUtils is below a cutoff, and returns those colors sorted by count, least
 * frequent first.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MIMColorAnalyzer {

    public static final String TAG = MIMColorAnalyzer.class.getSimpleName();

    /**
     * Sampling step in pixels for rows and columns; 3 reads one pixel in nine. It must be
     * positive, as zero never advances the loops.
     */
    private int accuracy = 3;
    /**
     * Only colors strictly below this lightness are counted.
     */
    private double lightness = 0.5d;

    public MIMColorAnalyzer() {
    }

    public MIMColorAnalyzer(int accuracy, double lightness) {
        this.accuracy = accuracy;
        this.lightness = lightness;
    }

    public MIMColorAnalyzer setAccuracy(int accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public MIMColorAnalyzer setLigtness(double lightness) {
        this.lightness = lightness;
        return this;
    }

    /**
     * Returns null for a null bitmap or after any exception, and an empty array when no sampled
     * pixel passes the cutoff.
     */
    public Integer[] analyze(Bitmap bm) {
        if (bm != null) {
            try {
                int w = bm.getWidth();
                int h = bm.getHeight();
                final HashMap<Integer, AtomicInteger> colors = new HashMap<Integer, AtomicInteger>();
                for (int i = 0; i < h; i += accuracy)
                    for (int j = 0; j < w; j += accuracy) {
                        int color = bm.getPixel(j, i);
                        double mColorLightness = MIMUtils.getColorLightness(color);
                        if (mColorLightness < lightness) {
                            if (!colors.containsKey(color))
                                colors.put(color, new AtomicInteger(1));
                            else
                                colors.get(color).incrementAndGet();
                        }
                    }
                ArrayList<Integer> intColors = new ArrayList<Integer>();
                intColors.addAll(colors.keySet());
                // Ascending by count, so the most frequent color ends last; e.g. counts A=5 and
                // B=2 give [B, A].
                Collections.sort(intColors, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        AtomicInteger aa = colors.get(a);
                        AtomicInteger ba = colors.get(b);
                        if (aa == null)
                            return ba != null ? 1 : 0;
                        if (aa != null && ba != null) {
                            return aa.get() - ba.get();
                        }
                        return 0;
                    }
                });
                return intColors.toArray(new Integer[intColors.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}

/*
 * Renders a heart out of particles rebuilt from parallel offset tables whenever the drawable's
 * bounds change, and draws and steps each particle on every frame. The offsets are scaled to the
 * current width and centred on the bounds, and each particle takes one of two reds. While
 * animating, each draw ends by requesting the next one. swapMode switches between the particles'
 * two stepping methods and rebuilds them when beat mode is re-entered.
 */
package com.misario.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class HeartDrawable extends Drawable {

    private static final int cColorL = Color.parseColor("#d95c69");
    private static final int cColorR = Color.parseColor("#aa2741");

    /**
     * Parallel tables with one entry per particle. fill takes the count from radius, so xc, yc and
     * color must be at least as long; a color of 1 picks cColorR, any other value cColorL.
     */
    private static final int[] radius = new int[]{73, 44, 30, 33, 30, 30, 30, 43, 43, 43, 20, 56, 35, 20, 30, 51, 20, 75, 75, 30, 20, 30, 52, 34, 40, 30, 20, 34, 30, 31, 55, 45, 58, 30, 30, 38, 24, 53, 20, 41, 41, 21, 47, 62, 30, 21, 21, 41};
    private static final int[] xc = new int[]{-138, -10, -53, -90, -139, -177, -127, -167, -87, -38, -11, -55, -96, 9, 26, 46, 53, 44, 106, 99, 123, 86, 128, 157, 165, 166, 143, 111, 72, 142, 102, 47, -2, 5, 25, 70, 38, -3, -11, -35, -54, -85, -85, -66, -127, -109, -112, -144};
    private static final int[] yc = new int[]{-113, -24, -25, -22, -3, -3, -41, -53, -77, -67, -102, -126, -156, -74, -46, -3, -62, -119, -38, -99, -86, -162, -136, -91, -46, -7, 13, 24, 36, 44, 74, 73, 34, 78, 108, 117, 142, 154, 111, 84, 136, 123, 83, 25, 74, 45, 14, 38};
    private static final int[] color = new int[]{1, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0};

    private Rect mLastBounds = new Rect();
    private Particle[] mParticles;

    private int mAlpha;

    private boolean isBeatMode = true;
    private boolean isAnimating = true;

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Rebuilt on the first draw and on any bounds change so positions follow the new size;
        // mLastBounds holds the copy compared against next time.
        if (mParticles == null || !bounds.equals(mLastBounds)) {
            fill(bounds);
            mLastBounds.set(bounds);
        }

        canvas.save();
        for (Particle p : mParticles) {
            p.draw(canvas);
            if (isBeatMode) {
                p.updateBeat();
            } else {
                p.update();
            }
        }
        canvas.restore();

        // Invalidating from inside draw keeps frames coming without a separate timer.
        if (isAnimating) {
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public void swapMode() {
        isBeatMode = !isBeatMode;
        // Leaving beat mode keeps the particles where they are, while entering it restarts them
        // from fresh positions, but only once bounds are known.
        if (isBeatMode && !mLastBounds.isEmpty()) {
            fill(mLastBounds);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    private void fill(Rect bounds) {
        int w = bounds.width(), h = bounds.height();
        float pixels = 75;
        // kb works out to 1020 / w: for w = 340, kb = 3 and ks = 1.41, so radius 73 becomes 24 px
        // and xc -138 becomes a start offset of about -98 px from the centre.
        float kb = pixels / (w * 25f / 340f);
        float xo = bounds.left + w / 2f;
        float yo = bounds.top + h / 2;
        // scale of the start positions relative to the heart shape
        float ks = 0.47f * kb;

        final int count = radius.length;
        mParticles = new Particle[radius.length];

        for (int i = 0; i < count; i++) {
            // The last two coordinate pairs use the raw offsets and the offsets divided by 1.05,
            // so unlike the radius and start position they do not scale with the bounds' width.
            mParticles[i] = new Particle((int) (radius[i] / kb), (int) (HeartDrawable.xc[i] / ks + xo), (int) (HeartDrawable.yc[i] / ks + yo), color[i] == 1 ? cColorR : cColorL, (int) (HeartDrawable.xc[i] / 1f + xo), (int) (HeartDrawable.yc[i] / 1f + yo), (int) (HeartDrawable.xc[i] / 1.05f + xo), (int) (HeartDrawable.yc[i] / 1.05f + yo));
        }
    }
}

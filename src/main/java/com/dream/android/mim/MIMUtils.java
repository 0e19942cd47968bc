package com.dream.android.mim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static bitmap helpers shared by the makers, the caches and the app.
 */
public class MIMUtils {

    /**
     * The largest radius ScriptIntrinsicBlur accepts in one pass.
     */
    private static final int MAX_BLUR_RADIUS = 25;

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * ones, e.g. 4000x3000 toward 1000x1000 gives 2 (2000x1500). A size of 0 or less gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Returns a new width x height bitmap: the source scaled until it covers both sides, centred,
     * and the overflow cut off. The source is left as it is.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Turns a url into a file-safe name: the hex MD5 of its text. Returns null if MD5 is missing.
     */
    public static String makePathFromUrl(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * HSL lightness from 0 (black) to 1 (white): the mean of the largest and smallest channel.
     */
    public static double getColorLightness(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return (max + min) / 2d / 255d;
    }

    /**
     * Blurs an ARGB_8888 bitmap in place. Radii above 25 are applied as several passes of at most
     * 25 each, e.g. 60 runs 25, 25 and 10.
     */
    public static void blur(Context context, Bitmap bitmap, int radius) {
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        while (radius > 0) {
            int pass = Math.min(radius, MAX_BLUR_RADIUS);
            script.setRadius(pass);
            script.setInput(input);
            script.forEach(output);
            Allocation temp = input;
            input = output;
            output = temp;
            radius -= pass;
        }
        input.copyTo(bitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
    }

}

/*
 * Produces a Bitmap for the image loader from either an http(s) URL or a content URI, decoded at a
 * reduced sample size close to the requested width and height. A network image is fetched twice:
 * once to read only its bounds and once to decode it. A local image is opened twice: once for
 * ImageHelper to read the EXIF orientation, and once for obtain to decode, after which the bitmap
 * is rotated. Any result still larger than the target is center-cropped to it.
 */
package com.misario.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.misario.Log;
import com.dream.android.mim.ImageLoadObject;
import com.dream.android.mim.MIMAbstractMaker;
import com.dream.android.mim.MIMInternetMaker;
import com.dream.android.mim.MIMUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import maestro123.easyapp.ImageHelper;

public class MIMSplitMaker extends MIMAbstractMaker {

    public static final String TAG = MIMSplitMaker.class.getSimpleName();

    /**
     * Used only to open network streams.
     */
    private MIMInternetMaker internetMaker = new MIMInternetMaker();

    @Override
    public Bitmap getBitmap(ImageLoadObject load, Context context) {
        Bitmap bitmap;
        String path = load.getPath();
        try {
            if (path.startsWith("https:") || path.startsWith("http:")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = load.getConfig();
                options.inJustDecodeBounds = true;
                // The bounds pass consumes the stream, so a fresh one is opened for the real
                // decode.
                InputStream boundsStream = internetMaker.getNetworkStream(load.getPath());
                try {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                } finally {
                    closeStream(boundsStream);
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = MIMUtils.calculateInSampleSize(options, load.getWidth(), load.getHeight());
                InputStream networkStream = internetMaker.getNetworkStream(load.getPath());
                try {
                    bitmap = BitmapFactory.decodeStream(networkStream, null, options);
                } finally {
                    closeStream(networkStream);
                }
            } else {
                Uri uri = Uri.parse(path);
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                InputStream secondStream = null;
                try {
                    ImageHelper helper = new ImageHelper(inputStream);
                    secondStream = context.getContentResolver().openInputStream(uri);
                    bitmap = obtain(secondStream, load);
                    bitmap = ImageHelper.rotateImageExif(bitmap, helper.getOrientation(), true);
                } finally {
                    closeStream(inputStream);
                    closeStream(secondStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException gives null, the same result as an image that can't be decoded.
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        Bitmap result = bitmap;
        com.misario.Log.e(TAG, "origin size: " + bitmap.getWidth() + "/" + bitmap.getHeight() + ", target size: " + load.getWidth() + "/" + load.getHeight());
        // Cropping applies only when both target sizes are positive and the bitmap exceeds either
        // of them: 1000x800 with a 500x500 target is cropped, while 400x300 stays as is. The
        // uncropped bitmap is recycled, so it must not be used afterwards.
        if (load.getWidth() > 0 && load.getHeight() > 0 && (bitmap.getWidth() > load.getWidth() || bitmap.getHeight() > load.getHeight())) {
            result = MIMUtils.scaleCenterCrop(bitmap, load.getWidth(), load.getHeight());
            bitmap.recycle();
        }

        return result;
    }

    private Bitmap obtain(InputStream inputStream, ImageLoadObject load) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        // The mark limit lets reset rewind to the start after the bounds pass, at the cost of
        // buffering the whole stream as it is read.
        bufferedInputStream.mark(Integer.MAX_VALUE);
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPreferredConfig = load.getConfig();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bufferedInputStream, null, options);
        options.inJustDecodeBounds = false;
        bufferedInputStream.reset();

        options.inPreferredConfig = load.getConfig();
        options.inSampleSize = MIMUtils.calculateInSampleSize(options, load.getWidth(), load.getHeight());

        return BitmapFactory.decodeStream(bufferedInputStream, null, options);
    }

    /**
     * Accepts null and swallows close errors, so a failing close doesn't hide the decode result.
     */
    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

}

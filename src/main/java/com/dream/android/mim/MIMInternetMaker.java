package com.dream.android.mim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the load's http(s) path, subsampled toward the load's width and height.
 */
public class MIMInternetMaker extends MIMAbstractMaker {

    /**
     * Opens the stream twice: the first pass reads only the bounds to pick inSampleSize, and the
     * second decodes. Any failure yields null.
     */
    @Override
    public Bitmap getBitmap(ImageLoadObject load, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = load.getConfig();
        options.inJustDecodeBounds = true;
        try {
            decode(load.getPath(), options);
            options.inSampleSize = MIMUtils.calculateInSampleSize(options, load.getWidth(), load.getHeight());
            options.inJustDecodeBounds = false;
            return decode(load.getPath(), options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public InputStream getNetworkStream(String url) throws IOException {
        return new URL(url).openConnection().getInputStream();
    }

    private Bitmap decode(String url, BitmapFactory.Options options) throws IOException {
        InputStream in = getNetworkStream(url);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

}

package com.misario.fragments.camera;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns the camera's JPEG bytes into an upright picture of at most maxSize pixels a side, mirrored
 * when asked, saves it under the public Pictures folder and reports the path to the camera
 * listener.
 */
public class TakePictureTask extends AsyncTask<byte[], Void, String> {

    public interface OnPictureTaskFinishListener {
        void onPictureTaskFinish();
    }

    private final CameraView.CameraListener mListener;
    private final OnPictureTaskFinishListener mFinishListener;
    private final int mJpegRotation;
    private final int mMaxSize;
    private final boolean isMirror;

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE of the saved picture.
     */
    private int mOrientation;

    public TakePictureTask(CameraView.CameraListener listener, OnPictureTaskFinishListener finishListener, int jpegRotation, int maxSize, boolean mirror) {
        mListener = listener;
        mFinishListener = finishListener;
        mJpegRotation = jpegRotation;
        mMaxSize = maxSize;
        isMirror = mirror;
    }

    /**
     * Returns the saved file's path, or null when it could not be written.
     */
    @Override
    protected String doInBackground(byte[]... params) {
        byte[] data = params[0];

        // The bounds pass lets the decode subsample to no less than maxSize, saving memory on
        // large sensors.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= mMaxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        float scale = Math.min(1f, (float) mMaxSize / Math.max(decoded.getWidth(), decoded.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(mJpegRotation);
        if (isMirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap picture = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (picture != decoded) {
            decoded.recycle();
        }
        mOrientation = picture.getWidth() > picture.getHeight() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            picture.recycle();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null && mListener != null) {
            mListener.onCapture(path, mJpegRotation, mOrientation);
        }
        mFinishListener.onPictureTaskFinish();
    }
}

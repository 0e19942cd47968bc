/*
 * Sends a bitmap as a multipart POST, with an optional JSON text part placed before the image. If
 * scaling is on and either side is larger than the limit, the bitmap is shrunk first, keeping its
 * aspect ratio. It is then JPEG-encoded in memory. The built entity is wrapped so that upload
 * progress comes back to this object, which passes it on to every listener that has not yet been
 * garbage collected.
 */
package com.misario.core.network;

import android.graphics.Bitmap;
import android.net.Uri;

import com.misario.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import maestro123.easyapp.network.ProgressHttpEntityWrapper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class BasePhotoUploadRequest extends BaseRequest implements ProgressHttpEntityWrapper.ProgressListener {

    /**
     * The longest allowed side in pixels. It is a float so the ratio divisions below are done in
     * floating point.
     */
    private static final float MAX_PHOTO_SIZE = 1200f;

    private Bitmap mSource;
    private boolean mScale;
    /**
     * Listeners are held weakly, so this request does not keep them alive. Cleared references are
     * skipped during callbacks but never removed from the list.
     */
    private final ArrayList<WeakReference<ProgressHttpEntityWrapper.ProgressListener>> mListenersReferences = new ArrayList<>();

    public BasePhotoUploadRequest(Uri.Builder builder, Bitmap bitmap, String tag, boolean scale) {
        super(builder.build().toString(), Method.Post, tag);
        this.mSource = bitmap;
        this.mScale = scale;
    }

    public BasePhotoUploadRequest addListener(ProgressHttpEntityWrapper.ProgressListener listener) {
        mListenersReferences.add(new WeakReference<>(listener));
        return this;
    }

    @Override
    public void onWriteData(HttpEntityEnclosingRequestBase entity, String json_data) throws Exception {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (json_data != null) {
            multipartEntityBuilder.addTextBody("json_request", json_data);
        }
        // Scaling needs a bitmap, the scale flag, and at least one side over 1200.
        if (mSource != null && mScale && (mSource.getWidth() > MAX_PHOTO_SIZE || mSource.getHeight() > MAX_PHOTO_SIZE)) {
            Bitmap initialSource = mSource;
            int width;
            int height;
            // Landscape pins the width, for example 3000x2000 gives a ratio of 0.4 and 1200x800.
            // Portrait or square pins the height, for example 1000x1500 gives a ratio of 0.8 and
            // 800x1200.
            if (initialSource.getWidth() > initialSource.getHeight()) {
                float ratio = MAX_PHOTO_SIZE / mSource.getWidth();
                height = (int) (mSource.getHeight() * ratio);
                width = (int) MAX_PHOTO_SIZE;
            } else {
                float ratio = MAX_PHOTO_SIZE / mSource.getHeight();
                width = (int) (mSource.getWidth() * ratio);
                height = (int) MAX_PHOTO_SIZE;
            }
            // mSource now points at the scaled copy, and the original bitmap from the constructor
            // is recycled. The caller must not use that bitmap after the upload.
            mSource = Bitmap.createScaledBitmap(mSource, width, height, false);
            initialSource.recycle();
        }
        if (mSource != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mSource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Encoded at JPEG quality 100 and sent as an octet-stream part named "file".
            multipartEntityBuilder.addBinaryBody("file", bos.toByteArray(), ContentType.APPLICATION_OCTET_STREAM, "file.jpeg");
        }
        // This object is the wrapper's progress listener and forwards each callback to the
        // registered listeners.
        ProgressHttpEntityWrapper progressEntityWrapper = new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), this);
        entity.setEntity(progressEntityWrapper);
    }

    @Override
    public void transferred(long transferred, long total, float percent) {
        Log.e(TAG, "transferred: " + transferred + "/" + total);
        for (WeakReference<ProgressHttpEntityWrapper.ProgressListener> reference : mListenersReferences) {
            ProgressHttpEntityWrapper.ProgressListener listener = reference.get();
            if (listener != null) {
                listener.transferred(transferred, total, percent);
            }
        }
    }
}

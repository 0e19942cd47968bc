/*
 * Uploads a photo given by a Uri as a multipart POST. The image is decoded, rotated according to
 * its orientation metadata, optionally shrunk so its longest side is at most 1200, and sent as a
 * JPEG part followed by the optional JSON part. File Uris are decoded directly from their path;
 * other Uris are read twice through the content resolver, once for bounds and once to decode with
 * a sample size. The orientation is read from a third stream. Failures set an ApiError and return
 * before any entity is attached. Progress is recorded and passed to listeners, and the timeouts
 * are three times the base values.
 */
package com.misario.core.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.misario.core.Amr;
import com.dream.android.mim.MIMUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import maestro123.easyapp.ImageHelper;
import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ProgressHttpEntityWrapper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MessagePhotoUploadRequest extends BaseRequest implements ProgressHttpEntityWrapper.ProgressListener {

    private static final int MAX_PHOTO_SIZE = 1200;

    private Uri mSource;
    private boolean mScale;
    /**
     * Unlike the weak references in BasePhotoUploadRequest, listeners here are held strongly for
     * the life of the request.
     */
    private final ArrayList<ProgressHttpEntityWrapper.ProgressListener> mListeners = new ArrayList<>();

    public MessagePhotoUploadRequest(Uri.Builder builder, Uri uri, String tag, boolean scale) {
        super(builder.build().toString(), Method.Post, tag);
        this.mSource = uri;
        this.mScale = scale;
    }

    public MessagePhotoUploadRequest addListener(ProgressHttpEntityWrapper.ProgressListener listener) {
        mListeners.add(listener);
        return this;
    }

    @Override
    public void onWriteData(HttpEntityEnclosingRequestBase entity, String json_data) throws Exception {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            if (mSource != null) {
                Bitmap bitmap = null;
                // A Uri with no scheme makes getScheme() return null, so the equals call throws,
                // and that lands in the generic catch as ApiError.Unknown.
                if (mSource.getScheme().equals("file")) {
                    // File Uris are decoded at full size, with no bounds pass or sample size.
                    bitmap = BitmapFactory.decodeFile(mSource.getPath());
                } else {
                    BufferedInputStream in = null;
                    try {
                        in = new BufferedInputStream(Amr.get().getContext().getContentResolver().openInputStream(mSource));
                        // The mark's read limit is the number of bytes available right now. The
                        // reset below succeeds only if the bounds pass stayed inside that limit.
                        in.mark(in.available());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The bounds-only pass fills in outWidth and outHeight without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(in, null, options);
                        options.inJustDecodeBounds = false;
                        // MIMUtils works out the sample size from the measured bounds and a
                        // 4048x4048 target.
                        options.inSampleSize = MIMUtils.calculateInSampleSize(options, 4048, 4048);
                        try {
                            in.reset();
                        } catch (Throwable e) {
                            // Stream can't be rewound, reopen it for the full decode
                            in.close();
                            in = new BufferedInputStream(Amr.get().getContext().getContentResolver().openInputStream(mSource));
                        }
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        // Closes whichever stream is current, which is the reopened one if the
                        // reset failed.
                        if (in != null) in.close();
                    }
                }
                if (bitmap != null) {
                    ImageHelper helper;
                    // A separate stream is opened only for the orientation metadata and is closed
                    // by try-with-resources. This also happens for file Uris.
                    try (InputStream orientationStream = Amr.get().getContext().getContentResolver().openInputStream(mSource)) {
                        helper = new ImageHelper(orientationStream);
                    }
                    int orientation = helper.getOrientation();
                    Bitmap fixedBitmap = ImageHelper.rotateImageExif(bitmap, orientation, true);
                    // Same scaling rule as in BasePhotoUploadRequest. For example, a 4000x3000
                    // image gives a ratio of 0.3 and 1200x900, and a 900x1600 image gives a ratio
                    // of 0.75 and 675x1200.
                    if (mScale && (fixedBitmap.getWidth() > MAX_PHOTO_SIZE || fixedBitmap.getHeight() > MAX_PHOTO_SIZE)) {
                        int width;
                        int height;
                        if (fixedBitmap.getWidth() > fixedBitmap.getHeight()) {
                            float ratio = (float) MAX_PHOTO_SIZE / fixedBitmap.getWidth();
                            width = MAX_PHOTO_SIZE;
                            height = (int) (fixedBitmap.getHeight() * ratio);
                        } else {
                            float ratio = (float) MAX_PHOTO_SIZE / fixedBitmap.getHeight();
                            width = (int) (fixedBitmap.getWidth() * ratio);
                            height = MAX_PHOTO_SIZE;
                        }
                        Bitmap resized = Bitmap.createScaledBitmap(fixedBitmap, width, height, false);
                        fixedBitmap.recycle();
                        fixedBitmap = resized;
                    }
                    String name = "file.jpeg";
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        fixedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // The bitmap is freed as soon as it is compressed. The isRecycled guard
                        // avoids recycling it twice.
                        if (!fixedBitmap.isRecycled()) fixedBitmap.recycle();
                        multipartEntityBuilder.addBinaryBody("file", bos.toByteArray(), ContentType.APPLICATION_OCTET_STREAM, name);
                    } finally {
                        bos.close();
                    }
                }
            }
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
            setError(new ApiError("err_image_not_found", "err_image_not_found"));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            setError(ApiError.Unknown);
            return;
        }
        // The JSON part is added after the file part, and only if the image step did not fail.
        if (json_data != null) {
            multipartEntityBuilder.addTextBody("json_request", json_data);
        }
        ProgressHttpEntityWrapper progressEntityWrapper = new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), this);
        entity.setEntity(progressEntityWrapper);
    }

    /**
     * The last reported progress is kept so forceNotify can send it again.
     */
    private long mTotal;
    private long mNum;

    @Override
    public void transferred(long transferred, long total, float percent) {
        this.mNum = transferred;
        this.mTotal = total;
        for (ProgressHttpEntityWrapper.ProgressListener listener : mListeners) {
            listener.transferred(transferred, total, percent);
        }
    }

    @Override
    public int getSoTimeout() {
        // Both timeouts become 180000 ms for uploads.
        return super.getSoTimeout() * 3;
    }

    @Override
    public int getConnectionTimeout() {
        return super.getConnectionTimeout() * 3;
    }

    /**
     * Sends the last recorded progress to the listeners again. Before any transfer both values are
     * 0, so the percent is 0f/0f, which is NaN.
     */
    public void forceNotify() {
        transferred(mNum, mTotal, (float) mNum / (float) mTotal);
    }
}

/*
 * Every constructor reads its source into one byte array and hands it to the byte-array
 * constructor, which checks the GIF signature and decodes a single Bitmap; drawing, sizing and
 * transforms all use that one frame, and after recycle draw paints nothing.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif 1.2.19), whose native
 * decoder (libpl_droidsonroids_gif.so, an Android library) cannot load on the JVM under
 * Robolectric. Only the members the app calls: it reads the GIF from any of the sources, refuses
 * data that is not a GIF with an IOException as the library does, and shows its first frame,
 * decoded by BitmapFactory, without animating it; start and stop only mark it running.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Bitmap mFrame;
    private boolean mRunning;
    private boolean mRecycled;
    private Transform mTransform;

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        this(resolver.openInputStream(uri));
    }

    public GifDrawable(AssetFileDescriptor fd) throws IOException {
        this(fd.createInputStream());
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(assets.open(assetName));
    }

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(res.openRawResource(id));
    }

    public GifDrawable(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public GifDrawable(FileDescriptor fd) throws IOException {
        this(new FileInputStream(fd));
    }

    public GifDrawable(String filePath) throws IOException {
        this(new FileInputStream(filePath));
    }

    public GifDrawable(ByteBuffer buffer) throws IOException {
        this(bytes(buffer));
    }

    public GifDrawable(InputStream stream) throws IOException {
        this(bytes(stream));
    }

    public GifDrawable(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 6 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            throw new IOException("not a GIF file");
        }
        mFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (mFrame == null) {
            throw new IOException("the GIF cannot be decoded");
        }
    }

    private static byte[] bytes(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }

    @Override
    public void start() {
        mRunning = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning && !mRecycled;
    }

    public boolean isPlaying() {
        return isRunning();
    }

    public boolean canPause() {
        return true;
    }

    public void recycle() {
        mRunning = false;
        mRecycled = true;
        mFrame.recycle();
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    public long getAllocationByteCount() {
        return mRecycled ? 0 : mFrame.getAllocationByteCount();
    }

    public void setTransform(Transform transform) {
        mTransform = transform;
        if (transform != null) {
            transform.onBoundsChange(getBounds());
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mTransform != null) {
            mTransform.onBoundsChange(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRecycled) {
            return;
        }
        if (mTransform != null) {
            mTransform.onDraw(canvas, mPaint, mFrame);
        } else {
            canvas.drawBitmap(mFrame, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

package com.misario.fragments.effects.gl;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a bitmap through a chain of android.media.effect effects: the dynamic ones (the chosen
 * filter) first, then the stable ones (contrast, brightness). The result is drawn fitted to the
 * view, zoomed and moved in clip space (the view spans -1..1 on both axes), or read back at the
 * image's size by save().
 */
public class EffectRenderer implements GLTextureView.Renderer {

    public interface OnRenderDrawListener {
        /**
         * Called on the GL thread at the first frame after the GL set-up, or after the listener
         * was set; effects can be created from getEffectFactory() here.
         */
        void onInitialize();

        void onDraw();

        /**
         * Called on the GL thread with the processed image at its full size.
         */
        void onScreenShotTacked(Bitmap screenShot);
    }

    private final List<Effect> mDynamicEffects = new ArrayList<>();
    private final List<Effect> mStableEffects = new ArrayList<>();

    /**
     * [0] holds the image; the effects write to [1] and [2] in turn.
     */
    private final int[] mTextures = new int[3];

    private EffectContext mEffectContext;
    private TextureRenderer mTexRenderer;
    private OnRenderDrawListener mListener;

    private Bitmap mBitmap;
    private boolean isBitmapChanged;
    private boolean isListenerInitialized;

    private int mImageWidth;
    private int mImageHeight;
    private int mViewWidth;
    private int mViewHeight;

    private float mScale = 1;
    private float mTransX;
    private float mTransY;

    public EffectRenderer(Bitmap bitmap) {
        mBitmap = bitmap;
        isBitmapChanged = bitmap != null;
    }

    public void setBitmap(Bitmap bitmap, GLTextureView view) {
        mBitmap = bitmap;
        isBitmapChanged = true;
        view.requestRender();
    }

    public void setOnRenderDrawListener(OnRenderDrawListener listener) {
        mListener = listener;
        isListenerInitialized = false;
    }

    /**
     * Valid on the GL thread once the surface was created.
     */
    public EffectFactory getEffectFactory() {
        return mEffectContext.getFactory();
    }

    public synchronized void addDynamicEffect(Effect effect) {
        mDynamicEffects.add(effect);
    }

    public synchronized void clearDynamicEffects() {
        mDynamicEffects.clear();
    }

    /**
     * Adding an effect that is already stable does nothing, so the set-up can run again.
     */
    public synchronized void addStableEffect(Effect effect) {
        if (!mStableEffects.contains(effect)) {
            mStableEffects.add(effect);
        }
    }

    /**
     * Redraws after the effects or their parameters changed.
     */
    public void applyChanges(GLTextureView view) {
        view.requestRender();
    }

    /**
     * Moves the image by the given clip-space distances; positive values move it left and up.
     */
    public void translate(GLTextureView view, float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        view.requestRender();
    }

    public void setScale(GLTextureView view, float scale) {
        mScale = scale;
        view.requestRender();
    }

    /**
     * Reads the processed image back on the GL thread and hands it to onScreenShotTacked. Before
     * the view has a GL context (never, on a host without OpenGL ES such as the JVM), it hands on
     * the image as it is.
     */
    public void save(GLTextureView view) {
        if (mEffectContext == null) {
            mListener.onScreenShotTacked(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
            return;
        }
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap result = renderToBitmap();
                if (mListener != null) {
                    mListener.onScreenShotTacked(result);
                }
            }
        });
    }

    // Edges of the drawn image in clip space, as TextureRenderer.setRenderToFit places it.

    public float getLeft() {
        float stretch = getStretch();
        return stretch > 1 ? -1 / stretch * mScale - mTransX : -(mScale + mTransX);
    }

    public float getRight() {
        float stretch = getStretch();
        return stretch > 1 ? 1 / stretch * mScale - mTransX : mScale - mTransX;
    }

    public float getBottom() {
        float stretch = getStretch();
        return stretch > 1 ? -(mScale - mTransY) : -(stretch * mScale - mTransY);
    }

    public float getTop() {
        float stretch = getStretch();
        return stretch > 1 ? mScale + mTransY : stretch * mScale + mTransY;
    }

    // "Out" means the edge has moved inside the view, leaving a gap on that side.

    public boolean isOutOfLeft() {
        return getLeft() > -1;
    }

    public boolean isOutOfRight() {
        return getRight() < 1;
    }

    public boolean isOutOfTop() {
        return getTop() < 1;
    }

    public boolean isOutOfBottom() {
        return getBottom() > -1;
    }

    private float getStretch() {
        return ((float) mViewWidth / mViewHeight) / ((float) mImageWidth / mImageHeight);
    }

    @Override
    public void onSurfaceCreated() {
        mEffectContext = EffectContext.createWithCurrentGlContext();
        mTexRenderer = new TextureRenderer();
        mTexRenderer.init();
        GLES20.glGenTextures(mTextures.length, mTextures, 0);
        isBitmapChanged = mBitmap != null;
        isListenerInitialized = false;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        mTexRenderer.updateViewSize(width, height);
    }

    @Override
    public void onDrawFrame() {
        if (mListener != null && !isListenerInitialized) {
            isListenerInitialized = true;
            mListener.onInitialize();
        }
        loadTextureIfChanged();
        if (mImageWidth == 0) {
            // Nothing to show yet: the background of TextureRenderer, #1a1a1a.
            GLES20.glClearColor(26 / 255f, 26 / 255f, 26 / 255f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }
        int texture = applyEffects();
        mTexRenderer.setRenderToFit(mImageWidth, mImageHeight, mViewWidth, mViewHeight, mScale, mTransX, mTransY);
        mTexRenderer.renderTexture(texture, GLES20.GL_TEXTURE_2D);
        if (mListener != null) {
            mListener.onDraw();
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        mTexRenderer.tearDown();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
        synchronized (this) {
            mStableEffects.clear();
        }
        mEffectContext.release();
        mEffectContext = null;
        mImageWidth = 0;
        mImageHeight = 0;
    }

    /**
     * Applies the effects to the image and reads the result back at the image's size. GL thread
     * only, after onSurfaceCreated.
     */
    Bitmap renderToBitmap() {
        loadTextureIfChanged();
        int texture = applyEffects();

        int[] frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        ByteBuffer pixels = ByteBuffer.allocateDirect(mImageWidth * mImageHeight * 4).order(ByteOrder.nativeOrder());
        // The texture's first row is the bitmap's first row, so the read-back is upright.
        GLES20.glReadPixels(0, 0, mImageWidth, mImageHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);

        Bitmap bitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    private void loadTextureIfChanged() {
        if (!isBitmapChanged) {
            return;
        }
        isBitmapChanged = false;
        Bitmap bitmap = mBitmap;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Images of any size need clamping and no mipmaps under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
    }

    /**
     * Returns the texture that holds the result: the image itself when there are no effects.
     */
    private synchronized int applyEffects() {
        int input = mTextures[0];
        int output = mTextures[1];
        List<Effect> chain = new ArrayList<>(mDynamicEffects);
        chain.addAll(mStableEffects);
        for (Effect effect : chain) {
            effect.apply(input, mImageWidth, mImageHeight, output);
            input = output;
            output = output == mTextures[1] ? mTextures[2] : mTextures[1];
        }
        return input;
    }
}

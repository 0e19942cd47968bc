package com.misario.fragments.effects.gl;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.misario.fragments.effects.variant.EffectsUtils;
import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that applies one effect of EffectsUtils (by its menu id) to the bitmap,
 * rendering offscreen in a GL context of its own on Picasso's worker thread.
 */
public class PixelBufferTransformation implements Transformation {

    private final int mEffectId;

    public PixelBufferTransformation(int effectId) {
        mEffectId = effectId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        EGLDisplay display = GLTextureView.initDisplay();
        EGLConfig config = GLTextureView.chooseConfig(display, EGL14.EGL_PBUFFER_BIT, 2);
        EGLContext context = GLTextureView.createContext(display, config, 2);
        // The renderer draws into textures of its own, so the surface only has to exist.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        GLTextureView.makeCurrent(display, surface, context);

        EffectRenderer renderer = new EffectRenderer(source);
        try {
            renderer.onSurfaceCreated();
        } catch (RuntimeException e) {
            // The effects can't run without OpenGL ES (as on a JVM host): the image stays as it is.
            GLTextureView.release(display, surface, context);
            return source;
        }
        Effect effect = EffectsUtils.initEffect(null, renderer, mEffectId);
        if (effect != null) {
            renderer.addDynamicEffect(effect);
        }
        Bitmap result = renderer.renderToBitmap();
        if (effect != null) {
            effect.release();
        }
        renderer.onSurfaceDestroyed();
        GLTextureView.release(display, surface, context);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "PixelBufferTransformation" + mEffectId;
    }
}

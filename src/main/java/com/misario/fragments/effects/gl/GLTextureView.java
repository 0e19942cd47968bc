package com.misario.fragments.effects.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that renders with OpenGL ES like GLSurfaceView: while its surface exists, a GL
 * thread holds an EGL context on it and calls the renderer there, on request or continuously.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Called on the GL thread with the view's EGL context current.
     */
    public interface Renderer {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        /**
         * The context is still current here, so GL objects can be deleted.
         */
        void onSurfaceDestroyed();
    }

    private Renderer mRenderer;
    private int mClientVersion = 2;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;

    private HandlerThread mGLThread;
    private Handler mGLHandler;

    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    private final Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEglSurface == null) {
                return;
            }
            mRenderer.onDrawFrame();
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
            if (mRenderMode == RENDERMODE_CONTINUOUSLY) {
                requestRender();
            }
        }
    };

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        requestRender();
    }

    /**
     * Draws one frame on the GL thread. Requests that arrive before that frame is drawn are merged
     * into it; without a surface there is nothing to draw.
     */
    public void requestRender() {
        Handler handler = mGLHandler;
        if (handler != null) {
            handler.removeCallbacks(mDrawRunnable);
            handler.post(mDrawRunnable);
        }
    }

    /**
     * Runs the event on the GL thread, with the context current. Events are dropped while the view
     * has no surface.
     */
    public void queueEvent(Runnable event) {
        Handler handler = mGLHandler;
        if (handler != null) {
            handler.post(event);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        mGLThread = new HandlerThread("GLTextureView");
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                mEglDisplay = initDisplay();
                EGLConfig config = chooseConfig(mEglDisplay, EGL14.EGL_WINDOW_BIT, mClientVersion);
                mEglContext = createContext(mEglDisplay, config, mClientVersion);
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, config, surface, new int[]{EGL14.EGL_NONE}, 0);
                makeCurrent(mEglDisplay, mEglSurface, mEglContext);
                mRenderer.onSurfaceCreated();
                mRenderer.onSurfaceChanged(width, height);
                mDrawRunnable.run();
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.onSurfaceChanged(width, height);
            }
        });
        requestRender();
    }

    /**
     * Waits until the GL thread has let go of the surface, because the TextureView releases it
     * right after this returns.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        final HandlerThread thread = mGLThread;
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.onSurfaceDestroyed();
                release(mEglDisplay, mEglSurface, mEglContext);
                mEglSurface = null;
            }
        });
        mGLHandler = null;
        mGLThread = null;
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // EGL set-up, shared with PixelBufferTransformation's offscreen rendering.

    static EGLDisplay initDisplay() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        return display;
    }

    /**
     * An RGBA8888 config for the given surface type (EGL_WINDOW_BIT or EGL_PBUFFER_BIT).
     */
    static EGLConfig chooseConfig(EGLDisplay display, int surfaceType, int clientVersion) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, surfaceType,
                EGL14.EGL_RENDERABLE_TYPE, clientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        return configs[0];
    }

    static EGLContext createContext(EGLDisplay display, EGLConfig config, int clientVersion) {
        int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attributes, 0);
    }

    /**
     * Throws when the context cannot be made current, which is where any failed set-up step
     * shows.
     */
    static void makeCurrent(EGLDisplay display, EGLSurface surface, EGLContext context) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * The display is not terminated: other GL users of this process share it.
     */
    static void release(EGLDisplay display, EGLSurface surface, EGLContext context) {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }
}

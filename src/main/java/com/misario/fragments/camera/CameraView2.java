/*
 * Shows a portrait camera preview in a SurfaceView child, using the front camera if the device has
 * one and the back camera otherwise. Each surface size change or configuration change calls
 * startCamera, which opens the camera if needed, sets picture and preview sizes, resizes the
 * surface to the measured width with a matching height, fixes the display rotation at 90 degrees
 * and starts the preview. Destroying the surface releases the camera, and any open or preview
 * failure is reported through onInitializeFail.
 */
package com.misario.fragments.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.misario.Log;

import java.io.IOException;
import java.util.List;

public class CameraView2 extends FrameLayout implements
    SurfaceHolder.Callback {

    public static final String TAG = "CameraView2";

    public interface CameraListener {
        void onInitializeFail();
    }

    // camera
    private Camera.Parameters mParameters    = null;
    private Camera mCamera                   = null;
    /**
     * Chosen once in init and never changed afterwards.
     */
    private int mCurrentCameraId;

    // surface
    private CameraListener mListener         = null;
    private SurfaceView mSurfaceView         = null;
    private SurfaceHolder mSurfaceHolder     = null;

    public CameraView2(Context context) {
        super(context);
        init();
    }
    public CameraView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public CameraView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {

        CameraHolder holder = CameraHolder.getInstance();
        mCurrentCameraId =
            holder.isHaveFrontCamera() ?
            holder.getFrontCameraId() :
            holder.getBackCameraId();

        mSurfaceView = new SurfaceView(getContext());
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        addView(mSurfaceView);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reconfigures the already open camera, so sizes follow the new configuration.
        startCamera();
        Log.e(TAG, "onConfigurationChanged: " + newConfig.orientation + ", " + newConfig.screenWidthDp + "/" + newConfig.screenHeightDp + ", " + getMeasuredWidth() + "/" + getMeasuredHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.e(TAG, "surfaceChanged: " + width + ", " + height);

        startCamera();
    }

    /**
     * Nothing happens here; the camera is opened from surfaceChanged, which follows surface
     * creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera as well as stopping it, so the next startCamera reopens it.
        stopCamera();
    }


    public void startCamera() {

        if (mCamera == null) {
            try {
                mCamera = Camera.open(mCurrentCameraId);
                // If opening by id yields null, Camera.open() with no argument is tried instead.
                if (mCamera == null) {
                    mCamera = Camera.open();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "startCamera: open failed: " + e.getMessage());
                mCamera = null;
            }
        }

        // Reached when both opens fail; the listener is told and no sizing is attempted.
        if (mCamera == null) {
            notifyInitializeFail();
            return;
        }

        mParameters = mCamera.getParameters();

        int height = getMeasuredHeight();

        CameraUtils.setCameraPictureSize(getContext(), mParameters);
        Camera.Size pictureSize = mParameters.getPictureSize();

        // calc preview size
        List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = CameraUtils.getOptimalPreviewSize(sizes, height, (double)pictureSize.width / (double)pictureSize.height);
        mParameters.setPreviewSize(optimalSize.width, optimalSize.height);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = getMeasuredWidth();
        // The preview is landscape but shown rotated 90 degrees, so its ratio is inverted: width
        // 1080 with a 1280x720 preview gives a height of 1920.
        params.height = (int)((float) params.width * ((float)optimalSize.width/optimalSize.height));

        mSurfaceView.setLayoutParams(params);
        // The preview is stopped before the new parameters are set because the preview size cannot
        // change while it runs.
        mCamera.stopPreview();
        mCamera.setDisplayOrientation(90);
        mCamera.setParameters(mParameters);

        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        }
        catch (IOException e) {
            e.printStackTrace();
            notifyInitializeFail();
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void setCameraListener(CameraListener listener) {
        mListener = listener;
    }

    /**
     * Tolerates a missing listener, so failures before setCameraListener are silently dropped.
     */
    private void notifyInitializeFail() {
        if (mListener != null) {
            mListener.onInitializeFail();
        }
    }
}

/*
 * Hosts an android.hardware.Camera preview in a SurfaceView child, sizes that surface to fit this
 * layout, and hands captured JPEG bytes to a TakePictureTask. create() opens the camera (only with
 * permission granted and outside edit mode) and enables an orientation listener;
 * prepareCameraIfRequired() stops the preview, applies picture and preview sizes and restarts it;
 * destroy() releases everything. Surface callbacks, onMeasure, attach/detach and the public
 * pause/resume methods all route through these, coordinated by the isInitialized, isPrepared,
 * isStarted, isPaused and isWaitingFocus flags. A capture can wait for autofocus, giving up the
 * wait after three failed focus results.
 */
package com.misario.fragments.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.misario.Log;
import com.misario.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout implements
    SurfaceHolder.Callback,
    TakePictureTask.OnPictureTaskFinishListener,
    Camera.AutoFocusCallback
{

    public static final String TAG = "CameraView";
    /**
     * Number of failed autofocus results in a row after which a waiting capture goes ahead as if
     * focus had succeeded.
     */
    private static final int MAX_NOT_SUCCESSFUL_COUNT = 3;

    public enum CameraState {
        Front,
        Back
    }

    public interface CameraListener {
        void onAutoFocusStart();
        void onAutoFocusEnd();
        void onPrepareControls();
        void onInitializeFail();
        void onOrientationChange(int orientation);
        void onCapture(String path, int jpegRotation, int orientation);
    }

    // state
    private CameraState mCameraState                        = CameraState.Front;

    // camera params
    private CameraHolder.FlashState[] mCameraFlashStates    = null;
    /**
     * Null when CameraHolder reports no flash states; otherwise moved through its cycle by
     * changeFlashlightMode.
     */
    private CameraHolder.FlashState mCurrentFlashState      = null;
    private String mCurrentFocusMode                        = null;

    // core components
    private CameraListener mListener                        = null;
    private Camera.Parameters mCameraParams                 = null;
    private Camera mCamera                                  = null;
    private Camera.CameraInfo mCameraInfo                   = null;
    private TakePictureTask mTakePictureTask                = null;
    private SurfaceView mSurfaceView                        = null;
    private SurfaceHolder mSurfaceHolder                    = null;
    private OrientationEventListener mOrientationListener   = null;

    // states flags
    private boolean isPaused                                = false;
    private boolean isStarted                               = false;
    private boolean isFocused                               = false;
    private boolean isPrepared                              = false;
    private boolean isInitialized                           = false;
    private boolean isWaitingFocus                          = false;
    private boolean isPermissionGranted                     = false;

    // opt
    private boolean haveAnyFocus                            = false;
    private boolean haveAutoFocus                           = false;
    private boolean haveAreaFocus                           = false;

    // orientation
    private int mJpegRotation                               = 0;
    private int mCurrentCameraId                            = 0;
    private int mDisplayRotation                            = 0;
    private int mDisplayOrientation                         = 0;
    private int mCameraDisplayOrientation                   = 0;
    /**
     * Starts at -1, the value of OrientationEventListener.ORIENTATION_UNKNOWN, which
     * isPortraitMode treats as portrait until the first real reading arrives.
     */
    private int mOrientation                                = -1;
    /**
     * Reset to zero by any successful focus result, so only failures in a row count toward the
     * limit.
     */
    private int mNotSuccessfulFocusCount                    = 0;

    // target size from measure()
    private int mTargetWidth;
    /**
     * Size last used by prepareCamera; prepareCameraIfRequired compares the current size against
     * it to decide whether to reconfigure.
     */
    private int mTargetHeight;

    // configure
    private boolean waitFocusBeforeTakePicture              = false;
    /**
     * With this false, orientation changes only notify the listener and never restart the preview.
     */
    private boolean restartDuringOrientationChange          = false;
    /**
     * When true, the display size from CameraUtils is used instead of this view's measured size.
     */
    private boolean useScreenSizeForMeasurePreview          = false;

    public CameraView(Context context) {
        super(context);
        init();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Turns off clipping so the surface view can be laid out at the sizes prepareCamera computes
     * without being cut to this layout's padding or bounds.
     */
    void init() {
        setClipChildren(false);
        setClipToPadding(false);
        mSurfaceView = new SurfaceView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.drawColor(Color.parseColor("#1a1a1a"));
            }
        };
        mSurfaceHolder = mSurfaceView.getHolder();
        // Registering this view as the callback lets surface creation, size changes and
        // destruction drive starting, reconfiguring and releasing the camera.
        mSurfaceHolder.addCallback(this);
        addView(mSurfaceView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * surface view
     */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // startCamera does nothing when no camera is open or the view is paused, so an early
        // surface is harmless.
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reconfigures only if the camera is open and the measured size changed or isPrepared was
        // cleared.
        prepareCameraIfRequired();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
        // The camera is released here as well as stopped, so the next create, from onMeasure or
        // performResume, reopens it.
        destroy();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Tries to open the camera on every measure pass until it succeeds; create itself returns
        // early without permission or in edit mode.
        if(!isInitialized || mCamera == null) {
            create();
        }
        prepareCameraIfRequired();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // Clearing isPrepared makes the next prepareCameraIfRequired reconfigure even if the
        // measured size is unchanged.
        isPrepared = false;
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        create();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }

    @Override
    public void onPictureTaskFinish() {
        // Clearing the task lets takePicture run again; the preview is restarted because
        // Camera.takePicture leaves it stopped.
        mTakePictureTask = null;
        startCamera();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        Log.e(TAG, "success: " + success + ", isWaitingFocus: " + isWaitingFocus);

        // Example: while a capture waits, two failures keep isFocused false and report
        // onAutoFocusStart; the third is forced to success, reports onAutoFocusEnd and takes the
        // picture.
        if (success) {
            mNotSuccessfulFocusCount = 0;
        }
        else {
            mNotSuccessfulFocusCount++;
            if (isWaitingFocus && mNotSuccessfulFocusCount >= MAX_NOT_SUCCESSFUL_COUNT) {
                success = true;
            }
        }

        isFocused = success;

        if (mListener != null) {
            // An unfocused result is reported as onAutoFocusStart and a focused one as
            // onAutoFocusEnd.
            if (!isFocused) {
                mListener.onAutoFocusStart();
            }
            else {
                mListener.onAutoFocusEnd();
            }
        }

        // isWaitingFocus is cleared before takePicture so a later focus callback cannot trigger a
        // second capture.
        if (isWaitingFocus && isFocused && mCamera != null) {
            isWaitingFocus = false;
            takePicture();
        }
    }

    /**
     * functionality
     */

    public void setCameraListener(CameraListener listener) {
        mListener = listener;
    }

    public void setPermissionGranted(boolean granted) {
        // Only a change rebuilds the camera; when permission is revoked, destroy releases the
        // camera and create then does nothing.
        if (granted != isPermissionGranted) {
            isPermissionGranted = granted;
            destroy();
            create();
        }
    }

    public void changeCamera() {
        // The camera is reopened from scratch with the toggled state; openCamera falls back to the
        // back camera when there is no front one.
        mCameraState = mCameraState == CameraState.Front ? CameraState.Back : CameraState.Front;
        destroy();
        create();
    }

    public void capture() {
        Log.e(TAG, "capture");
        // Defers the shot only when autofocus is available, not yet focused and waiting is
        // configured; a repeated call while already waiting does nothing.
        if (haveAutoFocus && !isFocused && waitFocusBeforeTakePicture) {
            if (!isWaitingFocus) {
                isWaitingFocus = true;
                mCamera.autoFocus(this);
            }
        }
        else {
            takePicture();
        }
    }

    private void takePicture() {

        Log.e(TAG, "takePicture");

        // Allows one picture at a time: a call made while a task exists is ignored until
        // onPictureTaskFinish or a failure clears it.
        if (mCamera == null || mTakePictureTask != null) {
            return;
        }

        // Recomputes mJpegRotation from the current device orientation just before the task
        // captures it.
        applyPictureRotation();

        // init task
        mTakePictureTask = new TakePictureTask(
            mListener,
            this,
            mJpegRotation,
            1024,
            shouldMirrorResult()
        );

        // prepare camera callback
        Camera.PictureCallback callback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.e(TAG, "onPictureTaken");
                // The camera delivers the JPEG bytes here and they go to the task built above.
                mTakePictureTask.execute(data);
            }
        };

        try {
            // Only the JPEG callback is supplied; the raw and postview callbacks are null and the
            // shutter callback only logs.
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    Log.e(TAG, "onShutter");
                }
            }, null, null, callback);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed takePicture cancels and drops the task so the next capture is not blocked
            // by the guard above.
            if (mTakePictureTask != null) {
                mTakePictureTask.cancel(true);
            }
            mTakePictureTask = null;
        }
    }

    /**
     * Cycles Disable → Auto → Enable → Disable when more than two flash states exist, or Disable →
     * Enable → Disable otherwise, applies the mode and returns the new state; returns null when
     * there are no flash states or no camera.
     */
    public CameraHolder.FlashState changeFlashlightMode() {
        if (mCameraFlashStates != null && mCamera != null) {
            if (mCurrentFlashState == CameraHolder.FlashState.Disable) {
                if (mCameraFlashStates.length > 2) {
                    mCurrentFlashState = CameraHolder.FlashState.Auto;
                    mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                else {
                    mCurrentFlashState = CameraHolder.FlashState.Enable;
                    mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
            }
            else if (mCurrentFlashState == CameraHolder.FlashState.Auto) {
                mCurrentFlashState = CameraHolder.FlashState.Enable;
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            else {
                mCurrentFlashState = CameraHolder.FlashState.Disable;
                mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            // The new flash mode takes effect immediately on the open camera.
            mCamera.setParameters(mCameraParams);
            return mCurrentFlashState;
        }
        return null;
    }

    /**
     * camera
     */

    public Camera getCamera() {
        return mCamera;
    }

    public CameraHolder.FlashState getCurrentFlashState() {
        return mCurrentFlashState;
    }

    public void performPause() {
        Log.e(TAG, "performPause");
        // isPaused stops surface and orientation callbacks from restarting the preview; the camera
        // stays open until destroy.
        isPaused = true;
        stopCamera();
    }

    public void performResume() {
        Log.e(TAG, "performResume");
        isPaused = false;
        // An open camera just resumes its preview; otherwise it is opened and configured from
        // scratch.
        if (isInitialized && mCamera != null) {
            startCamera();
        }
        else {
            create();
            prepareCameraIfRequired();
        }
    }

    private void openCamera() {
        CameraHolder holder = CameraHolder.getInstance();
        // Uses the front camera only when front is selected and the device has one; otherwise the
        // back camera id.
        mCurrentCameraId =
            mCameraState == CameraState.Front && holder.isHaveFrontCamera() ?
            holder.getFrontCameraId() :
            holder.getBackCameraId();

        try {
            mCamera = Camera.open(mCurrentCameraId);
        }
        catch (RuntimeException exception) {
            exception.printStackTrace();
            if (mListener != null) {
                mListener.onInitializeFail();
            }
            return;
        }

        mCameraInfo = holder.getCameraInfo(mCurrentCameraId);
        mCameraParams = mCamera.getParameters();
        mCameraFlashStates = holder.collectFlashStates(mCameraParams);
        // Starts in Auto when more than two flash states exist, Disable when fewer, and null when
        // none.
        mCurrentFlashState =
            mCameraFlashStates != null ? mCameraFlashStates.length > 2 ?
                                         CameraHolder.FlashState.Auto :
                                         CameraHolder.FlashState.Disable :
                                         null;

        // Only continuous-picture focus enables the focus flags; with it, startCamera calls
        // autoFocus and capture may wait for focus.
        boolean needSet =
            mCameraParams.getSupportedFocusModes()
            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        if (needSet) {
            mCurrentFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

            // prepare focus
            mCameraParams.setFocusMode(mCurrentFocusMode);
            haveAnyFocus = true;
            haveAutoFocus = true;
            haveAreaFocus = false;
        }
        else {
            haveAnyFocus = false;
            haveAutoFocus = false;
            haveAreaFocus = false;
        }

        // Parameters are written back only when the focus mode was changed above.
        if (needSet) {
            mCamera.setParameters(mCameraParams);
        }

        if (mListener != null) {
            mListener.onPrepareControls();
        }

        isInitialized = true;
        // A new camera has no sizes set yet, so isPrepared is cleared to make
        // prepareCameraIfRequired configure it.
        isPrepared = false;
    }

    /**
     * Reconfigures only with an open camera and a positive size, and only when unprepared or the
     * size changed; the preview is stopped around the change because preview size cannot change
     * while previewing.
     */
    private void prepareCameraIfRequired() {

        Log.e(TAG, "prepareCameraIfRequired");

        int width;
        int height;

        if (useScreenSizeForMeasurePreview) {
            Point point = CameraUtils.getDefaultDisplaySize(getContext());
            width = point.x;
            height = point.y;
        }
        else {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        if (mCamera != null && (!isPrepared || mTargetWidth != width || mTargetHeight != height) && width > 0 && height > 0) {
            stopCamera();
            prepareCamera(width, height);
            startCamera();
        }
    }

    /**
     * Sets picture and preview sizes on the camera, then sizes the surface view to the preview's
     * aspect ratio so it fits the target. Example: target 1080x1920 and preview 1280x720 give a
     * swapped 720x1280, scaled to 1080x1920; target 1080x1800 instead gives 1080x1920, too tall,
     * so it becomes 1012x1800.
     */
    private void prepareCamera(int w, int h) {

        mTargetWidth = w;
        mTargetHeight = h;

        Log.e(TAG, "prepareCamera: " + mTargetWidth + "/" + mTargetHeight);

        // prepare size and ratio
        CameraUtils.setCameraPictureSize(getContext(), mCameraParams);
        Camera.Size pictureSize = mCameraParams.getPictureSize();
        Log.e(TAG, "picture size: " + pictureSize.width + "/" + pictureSize.height);

        // calc preview size
        List<Camera.Size> sizes = mCameraParams.getSupportedPreviewSizes();
        // The preview size is chosen from the supported sizes using the target height and the
        // picture's width-to-height ratio, so preview and photo share a shape.
        Camera.Size optimalSize = CameraUtils.getOptimalPreviewSize(sizes, mTargetHeight, (double)pictureSize.width / (double)pictureSize.height);

        // set preview size
        if (!mCameraParams.getPreviewSize().equals(optimalSize)) {
            mCameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
        }

        Log.e(TAG, "optimalSize: " + optimalSize.width + "/" + optimalSize.height);

        // set rect to focus
        if (haveAnyFocus && !haveAutoFocus && haveAreaFocus) {
            // The area is centred on half the picture's width and height with a 48dp size; 1000 is
            // the highest weight Camera.Area accepts.
            Rect tapRect = CameraUtils.calculateFocusArea((int) (pictureSize.width/2), (int) pictureSize.height/2, pictureSize.width, pictureSize.height, Utils.dp(getContext(), 48f), 1f);
            Camera.Area rectArea = new Camera.Area(tapRect, 1000);
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(rectArea);
            mCameraParams.setFocusAreas(areas);
        }

        mCamera.setParameters(mCameraParams);

        // Marked only after the parameters are applied, so a failure in setParameters leaves the
        // camera to be reconfigured next time.
        isPrepared = true;

        // prepare surface view size
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        // Preview sizes are landscape, so for a portrait target their width and height are swapped
        // before scaling.
        if (mTargetWidth < mTargetHeight) {
            params.width = optimalSize.height;
            params.height = optimalSize.width;
        }
        else {
            params.width = optimalSize.width;
            params.height = optimalSize.height;
        }

        // First scales to fill the target width keeping the ratio, then, if that overflows the
        // height, scales down to fit the height instead.
        if (params.width != mTargetWidth) {
            params.height = (int)((float) (params.height * mTargetWidth)/params.width);
            params.width = mTargetWidth;

            if (params.height > mTargetHeight) {
                params.width = (int)((float) (params.width * mTargetHeight)/params.height);
                params.height = mTargetHeight;
            }
        }
        Log.e(TAG, "setParams: " + params.width + "/" + params.height);
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Does nothing with no camera or while paused; orientation is recomputed on every start so the
     * preview matches the current display rotation.
     */
    public void startCamera() {
        Log.e(TAG, "startCamera: " + mCamera);
        if (mCamera != null && !isPaused) {
            try {

                defineOrientation();

                Log.e(TAG, "setDisplayOrientation: " + mDisplayOrientation);
                mCamera.setDisplayOrientation(mCameraDisplayOrientation);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();

                // Starts a focus run whose result goes to onAutoFocus; a failure here is logged
                // without stopping the preview.
                if (haveAutoFocus) {
                    try {
                        mCamera.autoFocus(this);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                isStarted = true;
            }
            catch (Exception e) {
                // isStarted stays false when setting the display or starting the preview fails,
                // and the listener is told initialization failed.
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onInitializeFail();
                }
            }
        }
    }

    /**
     * Stops the preview but keeps the camera open; any capture waiting for focus is dropped.
     */
    public void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            isStarted = false;

            isWaitingFocus = false;
        }
    }

    /**
     * Opens and configures the camera only with permission granted, outside edit mode and when no
     * camera is open; the orientation listener is built once and re-enabled on each create.
     */
    public void create() {

        Log.e(TAG, "create: isPermissionGranted = " + isPermissionGranted + ", camera: " + mCamera);

        if (!isInEditMode() && isPermissionGranted && mCamera == null) {

            Log.e(TAG, "create");

            if (mOrientationListener == null) {
                mOrientationListener = new OrientationEventListener(getContext()) {
                    @Override
                    public void onOrientationChanged(int orientation) {

                        if (orientation == ORIENTATION_UNKNOWN) {
                            return;
                        }

                        // Only a change in the rounded orientation notifies the listener, so small
                        // wobbles within the same rounded value send nothing.
                        int newOrientation = CameraUtils.roundOrientation(orientation, mOrientation);
                        if (newOrientation != mOrientation) {

                            mOrientation = newOrientation;
                            if (mListener != null) {
                                mListener.onOrientationChange(mOrientation);
                            }

                            // restart camera
                            if (isInitialized && mCamera != null && restartDuringOrientationChange) {
                                isPrepared = false;
                                stopCamera();
                                prepareCameraIfRequired();
                            }
                        }
                    }
                };
            }

            Log.e(TAG, "orientationListener enable: " + isEnabled());

            mOrientationListener.enable();

            if (!isInitialized || mCamera == null) {
                openCamera();
            }

            prepareCameraIfRequired();
        }
    }

    /**
     * Stops the preview, disables the orientation listener, releases the camera and clears the
     * state flags so the next create starts from scratch.
     */
    public void destroy() {
        Log.e(TAG, "destroy");
        stopCamera();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (mCamera != null) {
            try {
                if (isStarted && haveAnyFocus) {
                    mCamera.cancelAutoFocus();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.release();
            this.mCamera = null;
            isPrepared = false;
            isInitialized = false;
            isWaitingFocus = false;
        }
    }

    /**
     * helpers
     */

    private boolean isPortraitMode() {
        // The explicit unknown check is needed because -1 % 180 is -1, not 0; 0 and 180 count as
        // portrait, 90 and 270 do not.
        return mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN || mOrientation % 180 == 0;
    }

    /**
     * Only mCameraDisplayOrientation is passed to the camera by startCamera; the other two values
     * are kept in fields.
     */
    private void defineOrientation() {
       mDisplayRotation = CameraUtils.getDisplayRotation(getContext());
       mDisplayOrientation = CameraUtils.getDisplayOrientation(mDisplayRotation, mCurrentCameraId);
       mCameraDisplayOrientation = CameraUtils.getDisplayOrientation(mCameraInfo, mDisplayRotation);
    }

    /**
     * Combines the camera info with the latest device orientation to get the rotation recorded for
     * the JPEG.
     */
    private void applyPictureRotation() {
        defineOrientation();
        mJpegRotation = CameraUtils.getJpegRotation(mCameraInfo, mOrientation, isPortraitMode());
    }

    /**
     * True when the open camera is the front one, so the task mirrors front-camera pictures.
     */
    private boolean shouldMirrorResult() {
        return mCurrentCameraId == CameraHolder.getInstance().getFrontCameraId();
    }
}

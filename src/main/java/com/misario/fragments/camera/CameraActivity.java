/*
 * Full-screen camera screen on the legacy Camera API: it asks for the camera permission, opens the
 * front or back camera, shows a live preview on a SurfaceView, and writes each JPEG shot to a
 * cache file that is then shown in an image view. The surface callbacks drive the camera
 * lifecycle. Creation or resize calls prepareCamera, which opens the device through obtainCamera
 * when none is held. Destruction releases it through destroyCamera. mCamera is the shared handle
 * every control checks or uses; switching lenses runs destroyCamera then prepareCamera, and a
 * failed open ends in finishNotSuccessful. An orientation listener keeps mOrientation current so
 * each shot's JPEG rotation follows how the device is held.
 */
package com.misario.fragments.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.BaseImmersiveActivity;
import com.misario.utils.ReqCode;
import com.misario.utils.TintImageButton;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.view.inner.InnerBuilder;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends BaseImmersiveActivity implements View.OnClickListener {

    public static final String TAG = "CameraActivity";

    private static final int REQ_CAMERA_PERMISSION = 0;

    /**
     * One listener instance is shared by the back, flash and switch buttons.
     */
    private TouchScaleListener mScaleListener = new TouchScaleListener();

    private SurfaceView mSurfaceView;
    private TintImageButton btnBack, btnFlashLight, btnChangeCamera, btnTakePicture;

    private View mTakePictureFrame;
    private ImageView mPreviewImage;
    private Camera mCamera;
    /**
     * Id of the open camera, set by openCamera and read when computing JPEG and display rotation.
     */
    private int mCameraId;
    /**
     * Flash states for the open camera, or null when flash cannot be toggled, in which case the
     * flash button does nothing; apart from the null check, only its length is read.
     */
    private FlashState[] mFlashStates = null;
    private FlashState mCurrentFlashState = null;
    /**
     * Which lens to open next; it starts as Front, so a device with a front camera opens that one
     * first.
     */
    private CameraState mCameraState = CameraState.Front;
    private int mJpegRotation = 0;
    private OrientationEventListener mOrientationListener;
    private int mDisplayRotation = 0;
    private int mDisplayOrientation = 0;
    /**
     * The orientation actually passed to setDisplayOrientation.
     */
    private int mCameraDisplayOrientation = 0;
    /**
     * Copy of the last ACTION_UP on the preview; any other touch action recycles it.
     */
    private MotionEvent mLastMotion;
    /**
     * Latest rounded device orientation in degrees, or ORIENTATION_UNKNOWN until the sensor
     * reports.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    private boolean haveFrontCamera = false;
    /**
     * Set while a capture is in flight so that repeated shutter taps are ignored until the JPEG
     * callback, onPause or destroyCamera clears it.
     */
    private boolean mTakingPicture = false;

    /**
     * The full set has three entries and the single set two; flash cycling in onClick branches on
     * array length, so with two entries Disable goes straight to Enable.
     */
    private static FlashState[] FULL_FLASH_STATES = new FlashState[]{FlashState.Enable, FlashState.Disable, FlashState.Auto};
    private static FlashState[] SINGLE_FLASH_STATES = new FlashState[]{FlashState.Enable, FlashState.Enable};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_view);
        // Runs before the views are bound, so haveFrontCamera is known before any surface callback
        // opens a camera.
        initialize();

        mPreviewImage = findViewById(R.id.preview_image);

        btnBack = findViewById(R.id.btn_back);
        btnFlashLight = findViewById(R.id.btn_flashlight);
        btnChangeCamera = findViewById(R.id.btn_change_camera);

        btnBack.setOnClickListener(this);
        btnFlashLight.setOnClickListener(this);
        btnChangeCamera.setOnClickListener(this);

        btnBack.setOnTouchListener(mScaleListener);
        btnFlashLight.setOnTouchListener(mScaleListener);
        btnChangeCamera.setOnTouchListener(mScaleListener);

        mTakePictureFrame = findViewById(R.id.btn_take_picture_frame);
        btnTakePicture = findViewById(R.id.btn_take_picture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored when no camera is open or a previous capture is still
                // pending.
                if (mCamera == null || mTakingPicture) return;
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                // Rotation comes from the camera's facing and mounting plus the last sensor
                // reading, and is written into the parameters before capture so the saved JPEG
                // reflects the orientation at the moment of the tap.
                mJpegRotation = CameraUtils.getJpegRotation(info, mOrientation);
                Log.e(TAG, "setJpegRotation: " + mJpegRotation);
                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(mJpegRotation);
                mCamera.setParameters(params);
                mTakingPicture = true;
                // The shutter and raw callbacks are empty; only the third callback, which receives
                // the JPEG bytes, handles the result.
                mCamera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {

                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {

                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Cleared first, so a failed write still lets the user shoot again.
                        mTakingPicture = false;
                        try {
                            // Each shot gets its own file in the cache directory, named from the
                            // current time with a .tmp suffix. The stream is closed in finally
                            // even if the write throws.
                            File outputFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".tmp", getCacheDir());
                            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                            try {
                                outputStream.write(data);
                            } finally {
                                outputStream.close();
                            }
                            mPreviewImage.setVisibility(View.VISIBLE);
                            // Picasso loads the file scaled to fit inside the preview view.
                            Picasso.get().load(outputFile).fit().centerInside().into(mPreviewImage);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        btnTakePicture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While pressed, the shutter shrinks and its frame grows; both are restored on
                // release or cancel.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.9f).scaleY(0.9f).setInterpolator(new FastOutSlowInInterpolator()).start();
                        mTakePictureFrame.animate().scaleX(1.3f).scaleY(1.3f).setInterpolator(new FastOutSlowInInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1).scaleY(1).setInterpolator(new FastOutSlowInInterpolator()).start();
                        mTakePictureFrame.animate().scaleX(1).scaleY(1).setInterpolator(new FastOutSlowInInterpolator()).start();
                        break;
                }
                // Returns false so that the click listener still receives the tap.
                return false;
            }
        });

        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Only this callback asks for the permission. If it is missing, the request goes
                // out and the camera is opened from onRequestPermissionsResult instead.
                if (verifyPermission()) {
                    prepareCamera();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                // Checks the permission without requesting it, so a resize never shows a second
                // dialog. prepareCamera reuses the open camera and reattaches the preview to the
                // surface.
                if (ActivityCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    prepareCamera();
                }
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Releasing here lets the next surface creation or lens switch open the camera
                // again through prepareCamera.
                destroyCamera();
            }

        });
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The framework recycles the event after dispatch, so a private copy is
                        // obtained to keep it.
                        mLastMotion = MotionEvent.obtain(event);
                        break;
                    default:
                        if (mLastMotion != null) {
                            mLastMotion.recycle();
                            mLastMotion = null;
                        }
                }
                return false;
            }
        });
        // Older platforms require this for camera preview surfaces; later ones ignore it and set
        // the type automatically.
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.e(TAG, "onOrientationChanged: " + orientation);
                // Unknown readings, such as when the device lies flat, keep the last known
                // orientation.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounded against the previous value rather than stored raw.
                mOrientation = CameraUtils.roundOrientation(orientation, mOrientation);
            }
        };
        // On devices that cannot detect orientation, mOrientation stays unknown.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOrientationListener != null) {
            // Stops the sensor updates, which would otherwise outlive the activity.
            mOrientationListener.disable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            // Stopping the preview drops a pending picture callback, so the shutter is freed here.
            mTakingPicture = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            // Restarts the preview after onPause stopped it. If the camera was released with the
            // surface, nothing happens here and surface creation reopens it.
            mCamera.startPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // An empty result array, as delivered for an interrupted request, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This only opens and configures the camera; the preview is started by
                // prepareCamera from a surface callback or by onResume.
                obtainCamera();
            } else {
                // No rationale after a denial is read as a permanent denial, so a dialog offers
                // the system settings as the only way to grant access.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(CameraActivity.this, Manifest.permission.CAMERA)) {
                    // denied permanently
                    new InnerBuilder(this).title(R.string.camera_access_denied_title).message(R.string.camera_access_denied_message).immediately().confirmText(R.string.settings_plain_text).onConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openSystemSettings(getApplicationContext(), ReqCode.SETTINGS_PERMISSION);
                        }
                    }).dismissText(R.string.cancel_plain_text).show();
                }
                // Every denial ends the screen as cancelled, whether or not the dialog was shown.
                finishNotSuccessful();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finishNotSuccessful();
                break;
            case R.id.btn_flashlight:
                // Nothing happens when the camera lacks both on and off flash modes.
                if (mFlashStates == null) break;
                // With three states the cycle is Disable, Auto, Enable, Disable; with two it is
                // Disable, Enable, Disable. Any other value, including null, becomes Disable.
                if (mCurrentFlashState == FlashState.Disable) {
                    mCurrentFlashState = (mFlashStates.length > 2 ? FlashState.Auto : FlashState.Enable);
                } else if (mCurrentFlashState == FlashState.Auto) {
                    mCurrentFlashState = FlashState.Enable;
                } else {
                    mCurrentFlashState = FlashState.Disable;
                }

                updateFlashButtonState();

                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(mCurrentFlashState == FlashState.Enable ? Camera.Parameters.FLASH_MODE_ON :
                        (mCurrentFlashState == FlashState.Auto ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF));

                mCamera.setParameters(params);

                break;
            case R.id.btn_change_camera:
                // Toggles the lens and reopens the camera; openCamera falls back to the default
                // camera if no front camera opens.
                mCameraState = mCameraState == CameraState.Front ? CameraState.Back : CameraState.Front;
                destroyCamera();
                prepareCamera();
                break;
        }
    }

    private boolean verifyPermission() {
        boolean success;
        // Returns true when the permission is held. Otherwise it sends the request and returns
        // false, leaving the camera to onRequestPermissionsResult.
        if (success = (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
            return false;
        }
    }

    private void prepareCamera() {
        // Opens the camera lazily. The second null check covers a failed open, after which
        // obtainCamera has already started finishing the activity.
        if (mCamera == null) obtainCamera();
        if (mCamera == null) return;
        try {
            // Any IOException while attaching the surface ends the screen as cancelled.
            mCamera.setDisplayOrientation(mCameraDisplayOrientation);
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            finishNotSuccessful();
        }
    }

    private void obtainCamera() {
        Camera old = mCamera;
        mCamera = openCamera(mCameraState == CameraState.Front);
        if (mCamera != null) {
            try {
                // Flash and focus are set up first, then the picture size, then a preview size
                // chosen from the supported list for the surface height and the picture's
                // width-to-height ratio. For example, a 4000x3000 picture gives a target ratio of
                // 1.333.
                prepareFlashStates();
                prepareFocusStates();
                updateFlashButtonState();
                prepareDisplayOrientation();
                Camera.Parameters params = mCamera.getParameters();
                CameraUtils.setCameraPictureSize(this, params);
                Camera.Size pictureSize = params.getPictureSize();
                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
                int surfaceHeight = mSurfaceView.getMeasuredHeight();
                Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(previewSizes, surfaceHeight, (double) pictureSize.width / pictureSize.height);
                // setPreviewSize is called only when the chosen size differs from the current one.
                if (!params.getPreviewSize().equals(previewSize)) {
                    params.setPreviewSize(previewSize.width, previewSize.height);
                }
                mCamera.setDisplayOrientation(mCameraDisplayOrientation);
                mCamera.setParameters(params);
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
                finishNotSuccessful();
            }
        } else {
            // No camera could be opened at all.
            finishNotSuccessful();
        }
    }

    private void prepareDisplayOrientation() {
        mDisplayRotation = CameraUtils.getDisplayRotation(this);
        // mDisplayOrientation uses the real display rotation, while the value applied to the
        // camera is computed for rotation 0.
        mDisplayOrientation = CameraUtils.getDisplayOrientation(mDisplayRotation, mCameraId);
        mCameraDisplayOrientation = CameraUtils.getDisplayOrientation(0, mCameraId);
    }

    private void destroyCamera() {
        if (mCamera != null) {
            // The preview is stopped before release. Clearing mCamera lets prepareCamera open a
            // fresh camera, and the pending-capture flag and stored touch are reset along with it.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mTakingPicture = false;
        if (mLastMotion != null) {
            mLastMotion.recycle();
            mLastMotion = null;
        }
    }

    private void initialize() {
        CameraInfo info = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        int cameraId;
        // Stops at the first front-facing camera; only whether one exists is kept.
        for (cameraId = 0; cameraId < cameraCount; cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                haveFrontCamera = true;
                break;
            }
        }
    }

    private Camera openCamera(boolean forceFrontCamera) {
        CameraInfo info = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        int cameraId;
        Camera camera = null;
        // Tries each front camera in id order, keeps the first one that opens and records its id.
        if (forceFrontCamera && haveFrontCamera) {
            for (cameraId = 0; cameraId < cameraCount; cameraId++) {
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open(cameraId);
                        mCameraId = cameraId;
                        break;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                        mCamera = null;
                        // A failed front open disables later front attempts, so switching back to
                        // Front then opens the default camera.
                        haveFrontCamera = false;
                    }
                }
            }
        }
        if (camera == null) {
            try {
                // Camera.open() with no id opens the first back-facing camera, and mCameraId is
                // recorded as 0 for it. If this also fails, the exception is printed and null is
                // returned.
                camera = Camera.open();
                mCameraId = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return camera;
    }

    private void prepareFlashStates() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        // Flash counts as toggleable only when both on and off are supported; support for auto
        // adds the third state.
        if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mFlashStates = FULL_FLASH_STATES;
                } else {
                    mFlashStates = SINGLE_FLASH_STATES;
                }
            } else {
                mFlashStates = null;
            }
        } else {
            mFlashStates = null;
        }
        // A newly opened camera with flash always starts with flash off. Without flash,
        // mCurrentFlashState keeps its previous value.
        if (mFlashStates != null) mCurrentFlashState = FlashState.Disable;
    }

    private void prepareFocusStates() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Auto focus is set only when listed; otherwise the camera's default focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
        }
    }

    private void updateFlashButtonState() {
        // Both null and Disable show the flash-off icon.
        btnFlashLight.setImageResource(mCurrentFlashState == FlashState.Enable ? R.drawable.ic_flash_on : (mCurrentFlashState == FlashState.Auto ? R.drawable.ic_flash_auto : R.drawable.ic_flash_off));
    }

    private void finishNotSuccessful() {
        // Always reports a cancel; no successful result is set here.
        setResult(RESULT_CANCELED);
        finishWithTransitions();
    }

    private enum CameraState {
        Front, Back
    }

    private enum FlashState {
        Disable, Enable, Auto
    }

}

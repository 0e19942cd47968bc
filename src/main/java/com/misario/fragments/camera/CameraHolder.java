package com.misario.fragments.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's cameras, read once: the first front and back camera ids, camera infos and the
 * flash states a camera offers.
 */
@SuppressWarnings("deprecation")
public class CameraHolder {

    public enum FlashState {
        Disable,
        Enable,
        Auto
    }

    private static CameraHolder sInstance;

    /**
     * -1 while the device has no camera facing that way.
     */
    private int mFrontCameraId = -1;
    private int mBackCameraId = -1;

    public static synchronized CameraHolder getInstance() {
        if (sInstance == null) {
            sInstance = new CameraHolder();
        }
        return sInstance;
    }

    private CameraHolder() {
        int count = Camera.getNumberOfCameras();
        for (int cameraId = 0; cameraId < count; cameraId++) {
            Camera.CameraInfo info = getCameraInfo(cameraId);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mFrontCameraId == -1) {
                mFrontCameraId = cameraId;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && mBackCameraId == -1) {
                mBackCameraId = cameraId;
            }
        }
    }

    public boolean isHaveFrontCamera() {
        return mFrontCameraId != -1;
    }

    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    public int getBackCameraId() {
        return mBackCameraId;
    }

    public Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /**
     * Returns {Disable, Enable}, or {Disable, Auto, Enable} when auto flash is supported too, or
     * null when the camera cannot switch its flash on and off.
     */
    public FlashState[] collectFlashStates(Camera.Parameters params) {
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_ON) || !modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            return null;
        }
        List<FlashState> states = new ArrayList<>();
        states.add(FlashState.Disable);
        if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            states.add(FlashState.Auto);
        }
        states.add(FlashState.Enable);
        return states.toArray(new FlashState[0]);
    }
}

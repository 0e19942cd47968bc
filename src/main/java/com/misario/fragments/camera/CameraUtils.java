package com.misario.fragments.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Sizes, rotations and focus areas for android.hardware.Camera. Angles are in degrees.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * Preview sizes whose ratio differs from the wanted one by more than this are skipped while
     * any size is within it.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * A device orientation must move this far past the 45-degree boundary before it rounds to the
     * next quarter turn, so it does not flicker near the boundary.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Picks the largest picture size whose ratio is nearest to the screen's.
     */
    public static void setCameraPictureSize(Context context, Camera.Parameters params) {
        Point display = getDefaultDisplaySize(context);
        double screenRatio = (double) Math.max(display.x, display.y) / Math.min(display.x, display.y);
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            minDiff = Math.min(minDiff, Math.abs(getRatio(size) - screenRatio));
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (Math.abs(getRatio(size) - screenRatio) <= minDiff + 0.01
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        params.setPictureSize(best.width, best.height);
    }

    /**
     * The size whose height is nearest to targetHeight among those of the given ratio
     * (width / height), or among all sizes when none has that ratio.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int targetHeight, double ratio) {
        Camera.Size optimal = findNearestHeight(sizes, targetHeight, ratio);
        if (optimal == null) {
            optimal = findNearestHeight(sizes, targetHeight, -1);
        }
        return optimal;
    }

    /**
     * A ratio below 0 accepts every size.
     */
    private static Camera.Size findNearestHeight(List<Camera.Size> sizes, int targetHeight, double ratio) {
        Camera.Size optimal = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (ratio >= 0 && Math.abs(getRatio(size) - ratio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimal = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        return optimal;
    }

    private static double getRatio(Camera.Size size) {
        return (double) size.width / size.height;
    }

    public static int getJpegRotation(Camera.CameraInfo info, int orientation) {
        return getJpegRotation(info, orientation, true);
    }

    /**
     * The clockwise rotation that makes a picture upright for the given device orientation. While
     * the orientation is unknown, portrait stands for 0 degrees and landscape for 90.
     */
    public static int getJpegRotation(Camera.CameraInfo info, int orientation, boolean portrait) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            orientation = portrait ? 0 : 90;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /**
     * Rounds a sensor reading to 0, 90, 180 or 270, keeping the previous value until the reading
     * is clearly closer to another quarter turn.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int distance = Math.abs(orientation - orientationHistory);
            distance = Math.min(distance, 360 - distance);
            changeOrientation = distance >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getDisplayOrientation(int degrees, int cameraId) {
        return getDisplayOrientation(CameraHolder.getInstance().getCameraInfo(cameraId), degrees);
    }

    /**
     * The value for Camera.setDisplayOrientation that shows the preview upright on a display
     * rotated by degrees. The front camera's preview is mirrored, so its angle is inverted.
     */
    public static int getDisplayOrientation(Camera.CameraInfo info, int degrees) {
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * A square of areaSize * coefficient pixels centred on (x, y) in a width x height frame,
     * mapped to the camera's -1000..1000 area space and clamped to it.
     */
    public static Rect calculateFocusArea(int x, int y, int width, int height, int areaSize, float coefficient) {
        int half = (int) (areaSize * coefficient / 2);
        return new Rect(
                toAreaSpace(x - half, width),
                toAreaSpace(y - half, height),
                toAreaSpace(x + half, width),
                toAreaSpace(y + half, height));
    }

    private static int toAreaSpace(int value, int size) {
        return Math.max(-1000, Math.min(1000, value * 2000 / size - 1000));
    }

    public static Point getDefaultDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point;
    }
}

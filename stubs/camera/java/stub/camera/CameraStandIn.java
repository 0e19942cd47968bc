// Stand-in for the device's camera, for tests only: a Robolectric shadow of android.hardware.Camera
// on Robolectric's own (ShadowCamera), whose takePicture hands over no picture. This one takes it
// as a device does: of the scene a test puts before the lens, as the sensor is mounted (turned by
// the camera's orientation), at the picture size the app chose, encoded as JPEG.
package stub.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * With @Config(shadows = CameraStandIn.class), a picture is taken of {@link #scene}: the preview
 * stops, and the shutter and JPEG callbacks come later on the caller's looper, as the camera's
 * event handler sends them.
 */
@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    /** What the lens sees, upright for a phone held in portrait. */
    public static Bitmap scene;

    @RealObject private Camera camera;
    private int displayOrientation;

    /**
     * Turns the preview on the display only; ShadowCamera writes it into the camera's info too,
     * where a device keeps how its sensor is mounted.
     */
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getLastOpenedCameraId(), info); // the app has one camera open at a time
        Matrix sensor = new Matrix();
        sensor.postRotate(-info.orientation);
        Bitmap frame = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), sensor, true);
        Camera.Size size = getParameters().getPictureSize();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(frame, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 95, picture);
        stopPreview();
        new Handler(Looper.myLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(picture.toByteArray(), camera);
        });
    }
}

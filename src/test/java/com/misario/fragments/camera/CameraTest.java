/*
 * Tests taking a profile selfie end to end, with Robolectric's native graphics and CameraStandIn
 * as the camera shadow. The profile edit screen's empty photo slot opens a menu, Selfie starts
 * CameraActivity2, the shutter writes a JPEG that ImageProcessActivity crops, and its effects page
 * uploads it and returns results back up to the camera screen. Cameras are declared through
 * ShadowCamera before any activity is built. The second test checks, in landscape, how the preview
 * surface is sized against the preview size the camera reports.
 */
package com.misario.fragments.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.activity.CameraActivity2;
import com.misario.activity.ImageProcessActivity;
import com.misario.fragments.effects.ImageEffectsFragment;
import com.misario.activity.ProfileEditActivity;
import com.misario.core.Amr;
import com.misario.fragments.MenuDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.backend.Backend;
import stub.camera.CameraStandIn;

/**
 * A selfie for the profile: the edit screen's empty photo slot, the camera screen's shutter, and
 * the picture cropped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class CameraTest extends AppTest {

    private static void settle() {
        // Runs the paused main looper's tasks due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void addCamera(int id, int facing, int orientation) {
        // Registers a camera under id with its facing and sensor orientation in degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The pure colour a JPEG pixel stands for. */
    private static int near(int pixel) {
        // Each channel above 128 becomes 255, else 0, so JPEG noise maps back to a pure colour:
        // (250, 3, 10) gives pure red.
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }

    @Test
    public void aSelfieIsTakenUprightAndMirroredThenCroppedAndAddedToTheProfile() throws Exception {
        // A phone with a back and a front camera, both mounted sideways as usual.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The back camera's sensor is turned 90 degrees and the front one 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend backend = TestBackend.get();
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("fname", "Eva");
        fields.put("gender", "F");
        fields.put("birthday", "1994-03-01");
        fields.put("latitude", 71 + Math.random());
        fields.put("longitude", 30.0);
        // One photo already, so child 1 of the picker is the first empty slot and the upload below
        // makes two.
        fields.put("photos", Arrays.asList("#f2cc8f"));
        String me = backend.addUser(fields);
        SignedIn.as(me);
        // The edit screen is built only once the user's photos have loaded.
        Wait.until(() -> Amr.get().getCurrentUser().getPhotos() != null);

        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().visible().get();
        settle();
        ((ViewGroup) edit.findViewById(R.id.photo_picker)).getChildAt(1).performClick();
        settle();
        // The menu dialog is a child of the edit activity's first fragment.
        MenuDialogFragment menu = (MenuDialogFragment) edit.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(MenuDialogFragment.TAG);
        RecyclerView items = menu.getView().findViewById(R.id.list);
        // Clicks every row whose text is Selfie; the loop does not stop at the first.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (ViewTexts.of(items.getChildAt(i)).contains("[Selfie]")) items.getChildAt(i).performClick();
        }
        // The camera screen is built from the intent the edit screen started.
        CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class, SignedIn.started(edit, CameraActivity2.class)).setup().visible().get();
        // The first time, the user lets the app use the camera; the front one shows its preview.
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        // The camera screen asks for camera access before opening a camera.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is applied first, so a check of the permission after the result also passes.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Clears activities started so far, so later reads see only those started after this
        // point.
        shadowOf(camera).clearNextStartedActivities();
        settle();
        // Camera 1, the front one, was opened for the selfie.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(((CameraView) camera.findViewById(R.id.camera)).getCamera()).isPreviewing());

        // Before the lens: red at the top left, green at the top right, blue below.
        Bitmap scene = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A 300x400 scene: red at the top left, green at the top right, blue below y 200.
        Canvas canvas = new Canvas(scene);
        Paint paint = new Paint();
        canvas.drawColor(Color.BLUE);
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 150, 200, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(150, 0, 300, 200, paint);
        // The camera shadow takes the picture from this scene when the shutter is pressed.
        CameraStandIn.scene = scene;
        camera.findViewById(R.id.btn_take_picture).performClick();
        // The intent for the crop screen that the shutter led to; it names the picture's file.
        Intent crop = SignedIn.started(camera, ImageProcessActivity.class);

        // A selfie is kept as the preview showed it: mirrored.
        Bitmap picture = BitmapFactory.decodeFile(Uri.parse(crop.getStringExtra("imagePath")).getPath());
        int w = picture.getWidth(), h = picture.getHeight();
        // Taller than wide: the picture was turned upright from the sideways sensor.
        assertTrue(h > w);
        // The quarter points sit in the top-left and top-right quadrants; green on the left and
        // red on the right mean the picture is mirrored, and blue stays at the bottom.
        assertEquals(Color.GREEN, near(picture.getPixel(w / 4, h / 4)));
        assertEquals(Color.RED, near(picture.getPixel(3 * w / 4, h / 4)));
        assertEquals(Color.BLUE, near(picture.getPixel(w / 2, 3 * h / 4)));

        // Cropped, given effects and uploaded, it closes the crop screen and then the camera screen.
        ImageProcessActivity process = Robolectric.buildActivity(ImageProcessActivity.class, crop).setup().visible().get();
        settle();
        // Finishing the crop opens the effects fragment, which this waits for.
        process.findViewById(R.id.btn_done).performClick();
        Wait.until(() -> {
            settle();
            return process.getSupportFragmentManager().findFragmentByTag(ImageEffectsFragment.TAG) != null;
        });
        View effects = process.getSupportFragmentManager().findFragmentByTag(ImageEffectsFragment.TAG).getView();
        // Waits until the effects list has at least one row before tapping done.
        Wait.until(() -> {
            settle();
            ViewGroup effectList = effects.findViewById(R.id.list);
            return effectList != null && effectList.getChildCount() > 0;
        });
        effects.findViewById(R.id.btn_done).performClick();
        Wait.until(() -> {
            settle();
            // Waits for the crop screen to finish after the upload.
            return process.isFinishing();
        });
        assertTrue(backend.requests().contains("POST /2.3/photo/upload"));
        // The first photo plus the uploaded one.
        assertEquals(2, ((List<?>) backend.userSnapshot(me).get("photos")).size());
        // Robolectric does not pass results between activities, so the crop screen's result is
        // handed to the camera screen by hand.
        shadowOf(camera).receiveResult(crop, shadowOf(process).getResultCode(), shadowOf(process).getResultIntent());
        assertTrue(camera.isFinishing());
        // The camera screen closes with RESULT_OK after a successful crop.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    @Config(qualifiers = "land")
    public void aLandscapePreviewTooTallForTheScreenKeepsTheCamerasAspectRatio() throws Exception {
        // The back camera's 4:3 preview, scaled to the 470 px wide screen, would be 352 px high
        // where the screen has 320.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Granted up front so the camera opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SignedIn.as(TestBackend.get().addUser("Eva", "F", "1994-03-01", 71 + Math.random(), 30.0));
        CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class,
                CameraActivity2.createIntent(RuntimeEnvironment.getApplication(), null, true, false)).setup().visible().get();
        settle();
        CameraView view = camera.findViewById(R.id.camera);
        // The preview size the camera reports, whose ratio the surface must keep.
        Camera.Size preview = view.getCamera().getParameters().getPreviewSize();
        // The view's first child is the preview surface.
        ViewGroup.LayoutParams surface = view.getChildAt(0).getLayoutParams();
        // The surface fills the screen's height instead of overflowing it.
        assertEquals(view.getHeight(), surface.height);
        // Width over height matches the preview's within 0.01; for 4:3 at 320 px high, the width
        // is about 427 px.
        assertEquals((float) preview.width / preview.height, (float) surface.width / surface.height, 0.01f);
    }
}

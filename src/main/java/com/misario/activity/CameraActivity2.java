/*
 * Drives a camera screen as CameraView's listener and as the click handler of its buttons.
 * createView wires the view and the four buttons, then either tells the view the camera permission
 * is held or requests it. onResume and onPause are forwarded to the view. Its callbacks set up the
 * flash and switch buttons and hand each captured file on to the processing screen, whose
 * RESULT_OK ends this one. A denied permission, a failed camera start or the back button end it
 * with RESULT_CANCELED.
 */
package com.misario.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.misario.R;
import com.misario.fragments.camera.CameraHolder;
import com.misario.fragments.camera.CameraView;

import java.io.File;

/**
 * Takes a photo with CameraView (the front camera unless backCamera) and passes it on to
 * ImageProcessActivity, which crops and uploads it; finishes with RESULT_OK once that succeeded.
 */
public class CameraActivity2 extends BaseImmersiveActivity implements CameraView.CameraListener, View.OnClickListener {

    /**
     * Extra keys filled by createIntent; createView reads the camera choice, and onCapture passes
     * the other two on to ImageProcessActivity.
     */
    public static final String EXTRA_REPLACE_HASH = "replaceHash";
    public static final String EXTRA_BACK_CAMERA = "backCamera";
    public static final String EXTRA_WITH_EFFECTS = "withEffects";

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to pick out this
     * screen's own answers.
     */
    private static final int REQ_CAMERA_PERMISSION = 0;
    private static final int REQ_PROCESS_IMAGE = 7004;

    /**
     * Looked up in createView; onResume and onPause check mCameraView for null before forwarding
     * to it.
     */
    private CameraView mCameraView;
    private ImageView btnFlashLight;
    private View btnChangeCamera;

    /**
     * Example: createIntent(ctx, null, true, false) opens on the back camera and passes a null
     * hash and false as the effects flag to the processing screen.
     */
    public static Intent createIntent(Context context, String replaceHash, boolean backCamera, boolean withEffects) {
        Intent intent = new Intent(context, CameraActivity2.class);
        intent.putExtra(EXTRA_REPLACE_HASH, replaceHash);
        intent.putExtra(EXTRA_BACK_CAMERA, backCamera);
        intent.putExtra(EXTRA_WITH_EFFECTS, withEffects);
        return intent;
    }

    @Override
    protected void createView(@Nullable Bundle savedInstanceState) {
        super.createView(savedInstanceState);
        setContentView(R.layout.camera_view2);

        mCameraView = findViewById(R.id.camera);
        btnFlashLight = findViewById(R.id.btn_flashlight);
        btnChangeCamera = findViewById(R.id.btn_change_camera);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_take_picture).setOnClickListener(this);
        btnFlashLight.setOnClickListener(this);
        btnChangeCamera.setOnClickListener(this);

        mCameraView.setCameraListener(this);
        // The view starts on the front camera, so a single changeCamera call here switches to the
        // back one before any permission is set.
        if (getIntent().getBooleanExtra(EXTRA_BACK_CAMERA, false)) {
            mCameraView.changeCamera();
        }
        // When the permission is already held, the view is told at once; otherwise
        // onRequestPermissionsResult either grants the view the permission or ends the screen.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraView.setPermissionGranted(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraView != null) {
            mCameraView.performResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraView != null) {
            mCameraView.performPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // An empty grantResults counts as a denial, as does any first entry that is not
            // granted; either way the caller gets RESULT_CANCELED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCameraView.setPermissionGranted(true);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finishWithTransitions();
            }
        }
    }

    /**
     * A cancelled crop leaves the camera open for another shot.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the processing screen's RESULT_OK is passed up, with no data of its own, so callers
        // learn only that a photo went through.
        if (requestCode == REQ_PROCESS_IMAGE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finishWithTransitions();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id not listed does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                setResult(Activity.RESULT_CANCELED);
                finishWithTransitions();
                break;
            case R.id.btn_take_picture:
                mCameraView.capture();
                break;
            case R.id.btn_flashlight:
                // changeFlashlightMode returns the new state, and that state picks the button's
                // icon, or hides the button when it is null.
                updateFlashButton(mCameraView.changeFlashlightMode());
                break;
            case R.id.btn_change_camera:
                mCameraView.changeCamera();
                break;
        }
    }

    @Override
    public void onAutoFocusStart() {
    }

    @Override
    public void onAutoFocusEnd() {
    }

    /**
     * A camera was opened: the flash button shows only when it has a flash, the switch button
     * only when there is a front camera to switch to.
     */
    @Override
    public void onPrepareControls() {
        updateFlashButton(mCameraView.getCurrentFlashState());
        btnChangeCamera.setVisibility(CameraHolder.getInstance().isHaveFrontCamera() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onInitializeFail() {
        // A camera that cannot start ends the screen the same way a denied permission does.
        setResult(Activity.RESULT_CANCELED);
        finishWithTransitions();
    }

    @Override
    public void onOrientationChange(int orientation) {
    }

    /**
     * ImageProcessActivity reads its source through a content resolver, so the file goes as a
     * file:// uri.
     */
    @Override
    public void onCapture(String path, int jpegRotation, int orientation) {
        // The replace hash and effects flag are copied from this screen's own extras; jpegRotation
        // and orientation are not passed on.
        startActivityForResult(ImageProcessActivity.createIntent(this,
                Uri.fromFile(new File(path)).toString(),
                getIntent().getStringExtra(EXTRA_REPLACE_HASH),
                getIntent().getBooleanExtra(EXTRA_WITH_EFFECTS, false)), REQ_PROCESS_IMAGE);
    }

    /**
     * Maps a flash state to the button: null hides it, Enable shows the on icon, Auto the auto
     * icon, and any other state the off icon.
     */
    private void updateFlashButton(CameraHolder.FlashState state) {
        if (state == null) {
            btnFlashLight.setVisibility(View.GONE);
            return;
        }
        btnFlashLight.setVisibility(View.VISIBLE);
        btnFlashLight.setImageResource(state == CameraHolder.FlashState.Enable ? R.drawable.ic_flash_on
                : (state == CameraHolder.FlashState.Auto ? R.drawable.ic_flash_auto : R.drawable.ic_flash_off));
    }
}

/*
 * Crops a picked image and uploads it as a profile photo, with an optional filter stage when the
 * launching intent asks for effects. mState selects the fragment: ImageCropFragment reports a
 * cropped bitmap to onPhotoCrop, which either uploads it at once or saves it as a temp JPEG with
 * SaveCropBitmapTask and then shows ImageEffectsFragment, whose result arrives in
 * onEffectsProcessDone. uploadPhoto either replaces the photo named by EXTRA_REPLACE_HASH or adds
 * a new one, and it shows numeric progress through mProgressListener. One of two listeners then
 * merges the returned Photo into the stored MeProfile and finishes with RESULT_OK, while
 * isPhotoUploading blocks repeat uploads and changes what back does.
 */
package com.misario.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeProfile;
import com.misario.core.model.Photo;
import com.misario.fragments.effects.ImageEffectsFragment;
import com.misario.fragments.image.EIL;
import com.misario.fragments.image.ImageCropFragment;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import maestro.fastline.data.json.FastlineJson;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.network.ProgressHttpEntityWrapper;

import me.itangqi.waveloadingview.WaveLoadingView;

import org.json.JSONObject;

public class ImageProcessActivity extends BaseFragmentActivity implements ImageCropFragment.OnPhotoCropListener, ImageEffectsFragment.OnEffectsProcessDone {

    public static final String TAG = "ImageProcessActivity";

    /**
     * Hash of an existing photo to replace; when non-empty the upload takes the replace path and
     * the hash doubles as the request tag.
     */
    public static final String EXTRA_REPLACE_HASH = "replaceHash";
    public static final String EXTRA_WITH_EFFECTS = "withEffects";

    public static Intent createIntent(Context context, String imagePath, boolean withEffects) {
        Intent intent = new Intent(context, ImageProcessActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra(EXTRA_WITH_EFFECTS, withEffects);
        return intent;
    }

    public static Intent createIntent(Context context, String imagePath, String replaceHash, boolean withEffects) {
        Intent intent = createIntent(context, imagePath, withEffects);
        intent.putExtra(EXTRA_REPLACE_HASH, replaceHash);
        return intent;
    }

    public static enum State {ApplyCrop, ApplyFilter}

    /**
     * getFragmentTag, createFragment and shouldAnimateTransaction all read this, so it must be set
     * before applyFragment is called.
     */
    private State mState = State.ApplyCrop;

    private View mProgressParent, mProgress;
    private TextView txtPercent;
    private WaveLoadingView mLoadingView;
    /**
     * True from the start of uploadPhoto until a listener clears it; it drops repeat uploads and
     * makes back leave with RESULT_OK.
     */
    private boolean isPhotoUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        mProgressParent = findViewById(R.id.progress_parent);
        mProgress = findViewById(R.id.progress);
        txtPercent = findViewById(R.id.txt_percent);
        mLoadingView = findViewById(R.id.loading_view);
    }

    @Override
    public void onBackPressed() {
        // In the filter stage back returns to cropping instead of leaving, unless an upload is
        // running.
        if (mState == State.ApplyFilter && !isPhotoUploading) {
            mState = State.ApplyCrop;
            applyFragment();
        } else {
            // Leaving mid-upload still reports RESULT_OK; the success listeners check isDestroyed
            // only before finishing, not before storing the profile.
            if (isPhotoUploading) {
                setResult(Activity.RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    @Override
    public String getFragmentTag() {
        return mState == State.ApplyCrop ? ImageCropFragment.TAG : ImageEffectsFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return mState == State.ApplyCrop ? ImageCropFragment.create(getIntent()) : new ImageEffectsFragment();
    }

    @Override
    protected boolean shouldAnimateTransaction() {
        // Animates both the move to the filter stage and the way back from it, while the effects
        // fragment is still attached.
        return mState == State.ApplyFilter || getSupportFragmentManager().findFragmentByTag(ImageEffectsFragment.TAG) != null;
    }

    @Override
    public void onPhotoCrop(Bitmap bmp) {
        if (getIntent().getBooleanExtra(EXTRA_WITH_EFFECTS, false)) {
            // mState switches before the save completes, so a back press during the save already
            // sees the filter stage; a null path falls back to ApplyCrop without showing the
            // effects fragment.
            mState = State.ApplyFilter;
            setProgressVisibility(true);
            // The task recycles bmp once written, so the bitmap cannot be used again here.
            new SaveCropBitmapTask(getFilesDir().getAbsolutePath(), new SaveCropBitmapTask.OnCompleteListener() {
                @Override
                public void onComplete(String path) {
                    if (!isDestroyed()) {
                        setProgressVisibility(false);
                        if (path == null) {
                            mState = State.ApplyCrop;
                            return;
                        }
                        applyFragment();
                    }
                }
            }).execute(bmp);
        } else {
            uploadPhoto(bmp);
        }
    }

    @Override
    public void onPhotoCropCancel() {
        setResult(Activity.RESULT_CANCELED);
        // In the crop stage this leaves the activity, keeping the RESULT_CANCELED just set.
        onBackPressed();
    }

    @Override
    public void onEffectsProcessDone(final Bitmap processed) {
        // Posted to the UI thread because uploadPhoto changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadPhoto(processed);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped on configuration changes, when the activity is recreated rather than gone.
        if (!isChangingConfigurations()) {
            EIL.get().destroy();
        }
    }

    public void setProgressVisibility(boolean visible) {
        setProgressVisibility(visible, false);
    }

    /**
     * Numeric mode shows the wave view and percent text and hides the plain spinner, and
     * non-numeric mode does the reverse. Hiding in numeric mode resets both to 0 so the next
     * upload starts from zero. AnimHelper.doAlpha performs the fade in every case.
     */
    public void setProgressVisibility(boolean visible, boolean isNumeric) {
        if (visible) {
            mLoadingView.setVisibility(isNumeric ? View.VISIBLE : View.GONE);
            txtPercent.setVisibility(isNumeric ? View.VISIBLE : View.GONE);
            mProgress.setVisibility(isNumeric ? View.GONE : View.VISIBLE);
        } else {
            if (isNumeric) {
                mLoadingView.setProgressValue(0);
                txtPercent.setText("0%");
            }
        }

        AnimHelper.doAlpha(mProgressParent, visible);
    }

    private void uploadPhoto(final Bitmap processed) {
        // A second call while a request is running is dropped.
        if (isPhotoUploading) {
            return;
        }

        isPhotoUploading = true;
        setProgressVisibility(true, true);

        if (mLoadingView != null) {
            mLoadingView.setProgressValue(0);
        }

        if (txtPercent != null) {
            txtPercent.setText("0%");
        }

        // A non-empty hash replaces that photo and is kept as the request tag for
        // mReplaceRequestListener; null or empty uploads a new photo.
        String replaceHash = getIntent().getStringExtra(EXTRA_REPLACE_HASH);

        if (!TextUtils.isEmpty(replaceHash)) {
            AmrApi.UploadPhoto(processed, replaceHash, null)
                    .addListener(mProgressListener)
                    .setTag(replaceHash)
                    .async(mReplaceRequestListener);

        } else {
            AmrApi.UploadPhoto(processed, null, null)
                    .addListener(mProgressListener)
                    .async(mUploadRequestListener);
        }
    }

    private ProgressHttpEntityWrapper.ProgressListener mProgressListener = new ProgressHttpEntityWrapper.ProgressListener() {
        @Override
        public void transferred(long num, long totalBytes, final float percent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // percent is a fraction: 0.437 gives p = 43, shown as "43%" and set on the
                    // wave view.
                    int p = (int) (percent * 100);
                    txtPercent.setText(String.format("%d%%", p));
                    mLoadingView.setProgressValue(p);
                }
            });
        }
    };

    private final ApiRequest.OnRequestEventListener mReplaceRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest req, JSONObject response) {
            // The tag set in uploadPhoto names the replaced photo; it is matched by hash and
            // swapped in place, so the new photo keeps the old one's list position.
            final String hash = (String) req.getTag();
            final MeProfile meProfile = Amr.get().getCurrentUser();
            final ArrayList<Photo> photos = meProfile.getPhotos();
            final Photo newPhoto = FastlineJson.fromJson(Photo.class, response);
            final int size = photos.size();
            boolean isLargeReplaced = false;
            Photo oldPhoto;
            // Only the first match is replaced; if none matches, the list is stored unchanged and
            // the new photo is not added.
            for (int i = 0; i < size; i++) {
                oldPhoto = photos.get(i);
                if (oldPhoto.getHash().equals(hash)) {
                    isLargeReplaced = isAvatarPhoto(meProfile, oldPhoto);
                    photos.remove(i);
                    photos.add(i, newPhoto);
                    break;
                }
            }
            // If the replaced photo was the avatar, the profile's small and large URLs move to the
            // new photo.
            if (isLargeReplaced) {
                meProfile.setPhotoS(newPhoto.getPhotoS());
                meProfile.setPhotoL(newPhoto.getPhotoL());
            }
            meProfile.setPhotos(photos);

            Amr.get().storeProfile(meProfile, true);

            // The profile is stored even if the activity was destroyed meanwhile; only the finish
            // is skipped.
            if (!isDestroyed()) {
                setResult(RESULT_OK);
                finishWithTransitions();
            }
        }

        @Override
        public void onRequestFail(ApiRequest req, ApiError error) {
            super.onRequestFail(req, error);
            ErrorKeys.showError(Amr.get().getContext(), error);
        }

        @Override
        public void release(ApiRequest req) {
            super.release(req);
            // Clears the numeric progress and isPhotoUploading on the UI thread, so back and a new
            // upload work normally again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressParent != null) {
                        setProgressVisibility(false, true);
                        isPhotoUploading = false;
                    }
                }
            });
        }

        // Treats the photo as the avatar when either its large or small URL equals the profile's;
        // a matching photoL counts even if the small URLs differ.
        private boolean isAvatarPhoto(MeProfile meProfile, Photo oldPhotoModel) {
            String oldPhotoS = meProfile.getPhotoS();
            String oldPhotoL = meProfile.getPhotoL();
            String modelPhotoS = oldPhotoModel.getPhotoS();
            String modelPhotoL = oldPhotoModel.getPhotoL();

            return (oldPhotoL != null && oldPhotoL.equals(modelPhotoL)) || (oldPhotoS != null && oldPhotoS.equals(modelPhotoS));
        }
    };

    private ApiRequest.OnRequestEventListener mUploadRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest req, JSONObject response) {
            final MeProfile meProfile = Amr.get().getCurrentUser();
            // A profile without photos holds no list (the JSON mapper leaves an empty one null).
            final ArrayList<Photo> photos = meProfile.getPhotos() != null ? meProfile.getPhotos() : new ArrayList<Photo>();

            final Photo photo = FastlineJson.fromJson(Photo.class, response);
            // An order of 0 counts as unset and is replaced with Utils.getNextPhotoOrder of the
            // profile's photos.
            if (photo.getOrder() == 0) {
                photo.setOrder(Utils.getNextPhotoOrder(meProfile.getPhotos()));
            }
            photos.add(photo);

            // The first photo of a profile with no resolvable picture also becomes its avatar.
            if (TextUtils.isEmpty(Utils.resolvePhoto(meProfile))) {
                meProfile.setPhotoS(photo.getPhotoS());
                meProfile.setPhotoL(photo.getPhotoL());
            }
            meProfile.setPhotos(photos);

            Amr.get().storeProfile(meProfile, true);
            Analytics.Event(Analytics.PHOTO_UPLOAD);

            if (!isDestroyed()) {
                isPhotoUploading = false;
                setResult(Activity.RESULT_OK);
                finishWithTransitions();
            }
        }

        @Override
        public void onRequestFail(ApiRequest req, ApiError error) {
            super.onRequestFail(req, error);
            ErrorKeys.showError(Amr.get().getContext(), error);
        }

        @Override
        public void release(ApiRequest req) {
            super.release(req);
            // Same reset as the replace listener's release.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressParent != null) {
                        setProgressVisibility(false, true);
                        isPhotoUploading = false;
                    }
                }
            });
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.crop_activity_view;
    }

    /**
     * Writes a bitmap to temp.jpeg in the given directory on a background thread. It reports the
     * file path, or null on failure, to the listener on the UI thread.
     */
    public static class SaveCropBitmapTask extends AsyncTask<Bitmap, String, String> {

        public interface OnCompleteListener {
            void onComplete(String path);
        }

        private String mDir;
        private OnCompleteListener mListener;

        public SaveCropBitmapTask(String dir, OnCompleteListener listener) {
            mDir = dir;
            mListener = listener;
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // The fixed name means each save overwrites the previous one.
            final File file = new File(mDir, "temp.jpeg");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // Failures are logged and null is returned instead of the path.
                if (!params[0].compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap is recycled whether or not the write worked, so callers hand over
                // ownership.
                if (params[0] != null && !params[0].isRecycled()) {
                    params[0].recycle();
                }
            }

            return file.getPath();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (mListener != null) {
                mListener.onComplete(path);
            }
        }
    }
}

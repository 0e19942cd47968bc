/*
 * Lets the user pick a photo with PhotoSelectFragment, which is built from this activity's intent,
 * including the "loaderClass" extra that names the photo loader. The picked image's largest URL
 * goes back to the caller as the result. With EXTRA_CROP set, picking a photo opens
 * ImageProcessActivity, and this activity finishes only when that crop returns RESULT_OK.
 */
package com.misario.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.misario.core.Analytics;
import com.misario.fragments.image.FBPhotoLoader;
import com.misario.fragments.image.ImageObject;
import com.misario.fragments.image.PhotoSelectFragment;
import com.misario.fragments.image.VKPhotoLoader;
import com.misario.utils.ReqCode;

public class PhotoSelectActivity extends BaseFragmentActivity implements
		PhotoSelectFragment.OnPhotoSelectListener {

	public static final String TAG = PhotoSelectActivity.class.getSimpleName();

	public static final String EXTRA_IMAGE_PATH = "imagePath";
    public static final String EXTRA_CROP = "crop";

	public static Intent createIntent(Context context, String extraLoderClass) {
		Intent intent = new Intent(context, PhotoSelectActivity.class);
		intent.putExtra("loaderClass", extraLoderClass);
		return intent;
	}

    /**
     * Crop mode also carries "replaceHash", which onPhotoSelect forwards to ImageProcessActivity.
     */
    public static Intent createCropIntent(Context context, String extraLoderClass, String replaceFileHash) {
        Intent intent = createIntent(context, extraLoderClass);
        intent.putExtra(EXTRA_CROP, true);
        intent.putExtra("replaceHash", replaceFileHash);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String extraLoaderClass = getIntent().getStringExtra("loaderClass");
            if (!TextUtils.isEmpty(extraLoaderClass)) {
                // The loader name is compared with the canonical names of the VK and FB loaders
                // only for screen analytics; any other name logs nothing.
                if (VKPhotoLoader.class.getCanonicalName().equals(extraLoaderClass)) {
                    Analytics.Screen("Select VK Photos", savedInstanceState);
                } else if (FBPhotoLoader.class.getCanonicalName().equals(extraLoaderClass)) {
                    Analytics.Screen("Select FB Photos", savedInstanceState);
                }
            }
        }

    }

	@Override
	public String getFragmentTag() {
		return PhotoSelectFragment.TAG;
	}

	@Override
	public Fragment createFragment() {
		return PhotoSelectFragment.create(getIntent());
	}

	@Override
	public void onBackPressed() {
		// Back leaves only when the fragment exists and its canGoBack() is true; otherwise the
		// press is ignored.
		PhotoSelectFragment fragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag());
		if (fragment != null && fragment.canGoBack()) {
			super.onBackPressed();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ReqCode.PHOTO_CROP: crop request started from onPhotoSelect
        if (requestCode == ReqCode.PHOTO_CROP && resultCode == Activity.RESULT_OK) {
            finishWithTransitions();
        }
    }

    @Override
	public void onPhotoSelect(ImageObject imageObject) {
        // The result is set before branching, so a RESULT_OK with the path is already in place
        // whichever way the activity finishes.
        boolean crop = getIntent().getBooleanExtra(EXTRA_CROP, false);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_IMAGE_PATH, imageObject.getMaxUrl());
        intent.putExtra(EXTRA_CROP, crop);
		setResult(Activity.RESULT_OK, intent);
        if (crop) {
            startActivityForResult(ImageProcessActivity.createIntent(
                    this, imageObject.getMaxUrl(),
                    getIntent().getStringExtra("replaceHash"),
                    true
            ), ReqCode.PHOTO_CROP);
        } else {
            // This goes through the overridden onBackPressed, so finishing still depends on the
            // fragment's canGoBack().
            onBackPressed();
        }
	}

}

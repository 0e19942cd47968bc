/*
 * Shows UpdateAppFragment, created from this activity's intent, and returns false from both the
 * location-requirement and version-verification hooks.
 */
package com.misario.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.misario.fragments.login.UpdateAppFragment;

public class UpdateAppActivity extends BaseFragmentActivity {

    /**
     * The boolean goes in the "large" extra, which reaches UpdateAppFragment.create because the
     * fragment is built from this intent.
     */
    public static Intent createIntent(Context context, boolean largeIcon) {
        Intent intent = new Intent(context, UpdateAppActivity.class);
        intent.putExtra("large", largeIcon);
        return intent;
    }

    @Override
    public String getFragmentTag() {
        return UpdateAppFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return UpdateAppFragment.create(getIntent());
    }

    @Override
    protected boolean isRequiredLocation() {
        return false;
    }

    @Override
    protected boolean isVersionVerifyAvailable() {
        return false;
    }
}

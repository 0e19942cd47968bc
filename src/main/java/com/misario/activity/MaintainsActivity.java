/*
 * Shows MaintenanceFragment in the base single-fragment activity and returns false from both the
 * location-requirement and version-verification hooks.
 */
package com.misario.activity;

import androidx.fragment.app.Fragment;

import com.misario.fragments.login.MaintenanceFragment;

public class MaintainsActivity extends BaseFragmentActivity {


    @Override
    public String getFragmentTag() {
        return MaintenanceFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return new MaintenanceFragment();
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

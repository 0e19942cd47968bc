/*
 * Hosts a LocationResolveFragment on a screen that requires location, and finishes with RESULT_OK
 * once the base activity reports that location is alive, so whoever started it learns that
 * location is now available.
 */
package com.misario.activity.login;

import androidx.fragment.app.Fragment;

import com.misario.activity.BaseFragmentActivity;
import com.misario.fragments.login.LocationResolveFragment;

public class LocationResolveActivity extends BaseFragmentActivity {

    public static final String TAG = "LocationResolveActivity";

    @Override
    public String getFragmentTag() {
        return LocationResolveFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return new LocationResolveFragment();
    }

    @Override
    public void onLocationAlive() {
        // The base handling runs first; only then is the result set and the activity closed.
        super.onLocationAlive();

        // return success
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showLocationErrorScreen(int type, int status) {
        // intentionally empty: no separate error screen is shown here
    }

    @Override
    protected boolean isRequiredLocation() {
        // Unlike the other login screens, this one requires location.
        return true;
    }

}

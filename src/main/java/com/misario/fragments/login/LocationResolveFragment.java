/*
 * Shows a screen asking for the device location and closes a LocationResolveActivity host with
 * RESULT_OK once a location is available. When permissions are missing, the action button asks for
 * them again or opens the system settings through Utils.openSystemSettings. When permissions are
 * granted, it shows the location-settings resolution dialog or opens the location source settings.
 * Availability is rechecked on every resume, so the screen closes once the user comes back from
 * any of those screens with location working. A non-null location update also closes it, and the
 * required_fine argument changes only the texts.
 */
package com.misario.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.activity.login.LocationResolveActivity;
import com.misario.core.Analytics;
import com.misario.fragments.BaseInfoFragment;
import com.misario.utils.LocationHelper;
import com.misario.utils.Utils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationResolveFragment extends BaseInfoFragment implements BaseActivity.LocationRequiredView {

    public static final String TAG = "LocationResolveFragment";
    /**
     * Argument key; when it is true, both the description and the secondary description show the
     * improve-location text.
     */
    public static final String ARG_REQUIRED_FINE = "required_fine";

    /**
     * Stores the flag in the fragment arguments, which Android keeps when it recreates the
     * fragment, unlike a constructor parameter.
     */
    public static LocationResolveFragment create(boolean isRequiredFine) {
        LocationResolveFragment res = new LocationResolveFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_REQUIRED_FINE, isRequiredFine);
        res.setArguments(args);
        return res;
    }

    private boolean isRequiredFine = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, such as when the fragment is built without create, fall back to
        // false.
        isRequiredFine = getArguments() != null && getArguments().getBoolean(ARG_REQUIRED_FINE);
        Analytics.Screen("No Location Available", savedInstanceState);
    }

    @Override
    public int getImage() {
        return R.drawable.ic_location;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.where_are_you_plain_text);
    }

    @Override
    public CharSequence getDescription() {
        return getString(isRequiredFine ? R.string.improve_location_label : R.string.need_location_text);
    }

    @Override
    public CharSequence getSecondaryDescription() {
        // The secondary line is null unless isRequiredFine is set, and then it repeats
        // improve_location_label.
        return isRequiredFine ? getString(R.string.improve_location_label) : null;
    }

    @Override
    public CharSequence getActionText() {
        return getString(R.string.get_location);
    }

    @Override
    public void onLocationUpdateError() {

    }

    @Override
    protected void onActionClick(View v) {
        super.onActionClick(v);
        LocationHelper helper = LocationHelper.get(v.getContext());
        // LocationHelper.REQUIRED_PERMISSIONS must hold at least two entries. If either one still
        // shows a rationale, the permission is requested again. Otherwise the system settings are
        // opened under LocationHelper.REQ_CODE_LOCATION_RESOLVER_FORCE.
        if (helper.isPermissionNotGranted()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), LocationHelper.REQUIRED_PERMISSIONS[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), LocationHelper.REQUIRED_PERMISSIONS[1])) {
                // The request goes through the activity, so the result arrives in the activity's
                // onRequestPermissionsResult, not in this fragment.
                ActivityCompat.requestPermissions(getActivity(), LocationHelper.REQUIRED_PERMISSIONS, LocationHelper.REQ_CODE_LOCATION_PERMISSIONS);
            } else {
                Utils.openSystemSettings(v.getContext(), LocationHelper.REQ_CODE_LOCATION_RESOLVER_FORCE);
            }
        } else {
            Status status = helper.getSettingsStatus();
            // RESOLUTION_REQUIRED means a system dialog can switch location on in place; that
            // dialog's result goes to the activity, not this fragment.
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    // The resolution dialog reports under REQ_CODE_LOCATION_RESOLVER. If it cannot
                    // be sent, this falls back to the location source settings under
                    // REQ_CODE_LOCATION_RESOLVER_FORCE.
                    status.startResolutionForResult(getActivity(), LocationHelper.REQ_CODE_LOCATION_RESOLVER);
                } catch (IntentSender.SendIntentException e) {
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationHelper.REQ_CODE_LOCATION_RESOLVER_FORCE);
                }
            } else {
                // Any other status code, including success, opens the location source settings.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationHelper.REQ_CODE_LOCATION_RESOLVER_FORCE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after the permission dialog or a settings screen closes, so closing
        // does not depend on their results reaching this fragment.
        if (LocationHelper.get(getContext()).isLocationAvailable()) {
            close(true);
        }
    }

    /**
     * Only a LocationResolveActivity host is given RESULT_OK and finished; in any other host the
     * call does nothing.
     */
    private void close(boolean addAnimation) {
        if (getActivity() instanceof LocationResolveActivity) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Null locations are ignored; any non-null location closes the screen.
        if (location != null) {
            close(true);
        }
    }
}

package com.misario.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.activity.login.LocationResolveActivity;
import com.misario.activity.login.PreLoginActivity;
import com.misario.billing.BillingManager;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.fragments.dialogs.PromoSubmitDialog;
import com.misario.utils.LocationHelper;
import com.misario.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

import maestro123.easyapp.network.ApiError;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of every screen: signed-in user, app version and location checks, back press delegation
 * and the forwarding of activity and permission results to billing and location.
 */
public abstract class BaseActivity extends AppCompatActivity implements LocationHelper.LocationCallback {

    /**
     * app/status values this class acts on; any other status lets the screen run.
     */
    public static final String APP_STATUS_UPDATE_REQUIRED = "UR";
    public static final String APP_STATUS_UPDATE_AVAILABLE = "UA";
    public static final String APP_STATUS_MAINTENANCE = "MT";

    private static final int REQ_CODE_LOCATION_ERROR = 7000;

    public interface OnBackPressListener {

        /**
         * Return true when the press was consumed.
         */
        boolean onBackPressed();
    }

    /**
     * A fragment of this activity that gets the locations the activity receives.
     */
    public interface LocationRequiredView {

        void onLocationUpdate(Location location);

        void onLocationUpdateError();
    }

    public interface ToolbarDelegate {

        CharSequence getToolbarTitle();

        boolean canGoBack();

        boolean shouldChangeToolbarAppearance();
    }

    private final ArrayList<OnBackPressListener> mBackPressListeners = new ArrayList<>();

    private boolean isLocationAttached = false;

    private final Amr.OnVersionVerifyListener mVersionVerifyListener = new Amr.OnVersionVerifyListener() {
        @Override
        public void onVersionVerifyFinish(String status) {
            if (Amr.get().isVersionDisplayed()) {
                return;
            }
            if (APP_STATUS_MAINTENANCE.equals(status)) {
                // The maintenance screen waits for the server and then opens the main screen again.
                startActivity(new Intent(BaseActivity.this, MaintainsActivity.class));
                finish();
            } else if (APP_STATUS_UPDATE_REQUIRED.equals(status)) {
                // The required update replaces this screen, so back leaves the app.
                Amr.get().setVersionDisplayed(true);
                startActivity(UpdateAppActivity.createIntent(BaseActivity.this, false));
                finish();
            } else if (APP_STATUS_UPDATE_AVAILABLE.equals(status)
                    && !Utils.getCurrentVersion(BaseActivity.this).equals(Amr.get().getSkipVersion())) {
                Amr.get().setVersionDisplayed(true);
                startActivity(UpdateAppActivity.createIntent(BaseActivity.this, true));
            }
        }

        @Override
        public void onVersionVerifyError(ApiError error) {

        }
    };

    private final Amr.OnPromoSubmitListener mPromoSubmitListener = new Amr.OnPromoSubmitListener() {
        @Override
        public void onPromoSubmit(String notification, int creditsAmount, int plan, String period) {
            PromoSubmitDialog.display(getSupportFragmentManager(), notification, creditsAmount, plan, period);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * createView and handleIntent run only when the user check passes.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (useCustomTransition()) {
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
        if (!verifyUser()) {
            return;
        }
        createView(savedInstanceState);
        handleIntent(getIntent());
    }

    /**
     * Builds the content of the screen. Runs from onCreate once the user check has passed.
     */
    protected void createView(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Receives the launch intent after createView, and every intent that reaches onNewIntent.
     * Returns true when the intent was handled.
     */
    protected boolean handleIntent(@Nullable Intent intent) {
        return Analytics.handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Returns false, after sending the user to PreLoginActivity and finishing, when this screen
     * needs a signed-in user and nobody is signed in.
     */
    public boolean verifyUser() {
        if (shouldVerifyUser() && !Amr.get().isLoggedIn()) {
            Intent intent = new Intent(this, PreLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    public boolean shouldVerifyUser() {
        return true;
    }

    protected boolean isVersionVerifyAvailable() {
        return true;
    }

    /**
     * While true, the activity follows the location from onStart to onStop and shows the location
     * error screen when no location can be had.
     */
    protected boolean isRequiredLocation() {
        return true;
    }

    public boolean useCustomTransition() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Amr.get().attach(mPromoSubmitListener);
        if (isVersionVerifyAvailable()) {
            Amr.get().attach(mVersionVerifyListener);
            Amr.get().verifyVersion(mVersionVerifyListener);
        }
        if (isRequiredLocation()) {
            attachLocation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Amr.get().detach(mPromoSubmitListener);
        Amr.get().detach(mVersionVerifyListener);
        if (isLocationAttached) {
            isLocationAttached = false;
            LocationHelper.get(this).detach(this);
        }
    }

    //region Back press
    public void addOnBackPressListener(OnBackPressListener listener) {
        mBackPressListeners.add(listener);
    }

    public void removeOnBackPressListener(OnBackPressListener listener) {
        mBackPressListeners.remove(listener);
    }

    /**
     * Offers the press to the listeners, the last added first, and returns true once one consumes
     * it.
     */
    public boolean delegateBackPress() {
        for (int i = mBackPressListeners.size() - 1; i >= 0; i--) {
            if (mBackPressListeners.get(i).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!delegateBackPress()) {
            super.onBackPressed();
            if (isFinishing() && useCustomTransition()) {
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        }
    }

    public void finishWithTransitions() {
        finish();
        if (useCustomTransition()) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }
    }
    //endregion

    //region Results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the result to billing, then to location. Returns true when one of them owned the
     * request code.
     */
    protected boolean dispatchActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data)
                || LocationHelper.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationHelper.get(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion

    //region Location
    private void attachLocation() {
        isLocationAttached = true;
        LocationHelper.get(this).attach(this);
    }

    /**
     * Asks for a fresh location now, also on screens that do not require one; it reaches the
     * LocationRequiredView fragments.
     */
    public void forceRequestLocation() {
        if (!isLocationAttached) {
            attachLocation();
        }
        LocationHelper.get(this).forceRequest();
    }

    @Override
    public void requestPermissions(int requestId, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestId);
    }

    @Override
    public void onServicesNotAvailable(ConnectionResult connectionResult) {
        dispatchLocationUpdateError();
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, LocationHelper.REQ_CODE_GOOGLE_CLIENT_RESOLVER);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        showLocationErrorScreen(R.string.where_are_you_plain_text, R.string.need_location_text);
    }

    /**
     * The system dialog that turns location on is offered once; after the user cancelled it, the
     * error screen is shown instead.
     */
    @Override
    public void onSettingsNotAvailable(Status settingsStatus, boolean isFromCancel) {
        dispatchLocationUpdateError();
        if (!isFromCancel && settingsStatus.hasResolution()) {
            try {
                settingsStatus.startResolutionForResult(this, LocationHelper.REQ_CODE_LOCATION_RESOLVER);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        showLocationErrorScreen(R.string.where_are_you_plain_text, R.string.improve_location_label);
    }

    @Override
    public void onLocationPermissionNotGranted() {
        dispatchLocationUpdateError();
        showLocationErrorScreen(R.string.where_are_you_plain_text, R.string.need_location_text);
    }

    /**
     * A null location (none known yet, or cleared) is not passed on.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocationRequiredView) {
                ((LocationRequiredView) fragment).onLocationUpdate(location);
            }
        }
    }

    /**
     * Called when the location becomes available after it was not.
     */
    @Override
    public void onLocationAlive() {
    }

    private void dispatchLocationUpdateError() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocationRequiredView) {
                ((LocationRequiredView) fragment).onLocationUpdateError();
            }
        }
    }

    /**
     * Opens LocationResolveActivity, where the user can grant the permission or turn location on.
     * The title and message name the problem for screens that show it themselves.
     */
    public void showLocationErrorScreen(@StringRes int title, @StringRes int message) {
        startActivityForResult(new Intent(this, LocationResolveActivity.class), REQ_CODE_LOCATION_ERROR);
    }
    //endregion
}

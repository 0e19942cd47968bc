/*
 * Keeps one app-wide tracker of the device location on top of the Google Play services fused
 * location provider, and reports to a single attached LocationCallback. get builds the instance
 * and connects the GoogleApiClient. onConnected and attach run verifySettings, whose result either
 * starts tracking or reports unavailable settings. The host screen must forward onActivityResult
 * and onRequestPermissionsResult, so that resolution dialogs and permission prompts feed back into
 * the same flow. Each new location passes through setLastLocation, which checks permission, sends
 * rounded coordinates to the server for a logged-in user and posts the update to the callback on
 * the main thread; the flags isTracking, isVerifyingSettings and isPermissionNotGranted, together
 * with mSettingsStatus, decide which step runs next.
 */
package com.misario.utils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.misario.Log;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.concurrent.TimeUnit;

import maestro.fastline.data.json.JsonBuilder;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = LocationHelper.class.getSimpleName();

    /**
     * Either permission is enough, because checkIfPermissionNotGranted reports "missing" only when
     * both are denied; this pair is what the callback is asked to request.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Updates come about every 10 s (10000 ms) but may arrive as often as every 1000 ms, and only
     * after the device has moved at least SMALLEST_DISPLACEMENT metres.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 10;
    public static final float SMALLEST_DISPLACEMENT = 10.0f;

    /**
     * Request codes the host passes back through onActivityResult; each one selects a branch
     * there.
     */
    public static final int REQ_CODE_GOOGLE_CLIENT_RESOLVER = 9100;
    public static final int REQ_CODE_LOCATION_RESOLVER = 9101;
    public static final int REQ_CODE_LOCATION_RESOLVER_FORCE = 9102;
    public static final int REQ_CODE_LOCATION_PERMISSIONS = 1;

    /**
     * Message codes for uiHandler: MSG_UPDATE delivers the current location to the callback, and
     * MSG_FORCE_REQUEST retries forceRequest while no location is known.
     */
    private static final int MSG_UPDATE = 0;
    private static final int MSG_FORCE_REQUEST = 1;

    private static volatile LocationHelper instance;

    /**
     * The method is synchronized on the class, so the inner double check only repeats that guard.
     * The application context of the first caller is kept, so no Activity is held by the
     * singleton.
     */
    public static synchronized LocationHelper get(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                    instance.initialize(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the main looper, so callback methods reached through it run on the UI thread.
     * MSG_UPDATE reads mLastKnownLocation when it is delivered, so several queued changes show
     * only the newest value.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE: {
                    if (mCallback != null) {
                        mCallback.onLocationUpdate(mLastKnownLocation);
                    }
                    break;
                }
                case MSG_FORCE_REQUEST: {
                    // Ends the once-per-second retry chain started in forceRequest as soon as any
                    // location has been stored.
                    if (mLastKnownLocation == null) {
                        forceRequest();
                    }
                    break;
                }
            }
        }
    };

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mSettingsRequest;
    /**
     * Null until the first settings check returns; isLocationAvailable treats null as available.
     */
    private Status mSettingsStatus;

    /**
     * Kept after a failed connection so that a later attach can report it; cleared when the
     * resolution activity returns OK.
     */
    private ConnectionResult mConnectionResult;
    private Location mLastKnownLocation;
    /**
     * Only one callback at a time: attach replaces it, and detach clears it only when given that
     * same object.
     */
    private LocationCallback mCallback;

    private boolean isTracking = false;
    /**
     * Stops verifySettings from starting a second check while one is pending; it is reset in the
     * result handler's finally block.
     */
    private boolean isVerifyingSettings = false;
    private boolean isPermissionNotGranted = false;

    /**
     * Reads the permission state first, then builds the client and the requests only once; later
     * calls only refresh mContext and the permission flag. The balanced-power request is wrapped
     * into the settings request that verifySettings checks.
     */
    public void initialize(final Context context) {
        mContext = context;
        isPermissionNotGranted = checkIfPermissionNotGranted();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mLocationRequest = new LocationRequest();
            mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            mSettingsRequest = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true)
                    .addLocationRequest(mLocationRequest)
                    .build();

            // connect is asynchronous; onConnected or onConnectionFailed continues the flow.
            mGoogleApiClient.connect();
        }
    }

    /**
     * Order matters. A stored connection failure is reported first. Otherwise, on a connected
     * client, the condition also refreshes isPermissionNotGranted by assignment and asks the
     * callback for permissions if they are missing. In every other case the settings check runs,
     * which starts tracking on success.
     */
    public void attach(LocationCallback callback) {
        mCallback = callback;
        if (mConnectionResult != null) {
            mCallback.onServicesNotAvailable(mConnectionResult);
        } else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && (isPermissionNotGranted = checkIfPermissionNotGranted())) {
            callback.requestPermissions(REQ_CODE_LOCATION_PERMISSIONS, REQUIRED_PERMISSIONS);
        } else {
            verifySettings();
        }
    }

    public void detach(LocationCallback callback) {
        detach(callback, false);
    }

    /**
     * Detaching a callback that is not the current one changes nothing; detaching the current one
     * clears it and stops tracking.
     */
    public void detach(LocationCallback callback, boolean disconnect) {
        if (mCallback == callback) {
            mCallback = null;
            stopTracking();
        }
    }

    /**
     * Returns true when the request code belongs to this helper, so the host can skip its own
     * handling.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Re-reads the permission state only if it was flagged missing, then checks the
            // settings again.
            case REQ_CODE_LOCATION_RESOLVER_FORCE: {
                if (isPermissionNotGranted) {
                    isPermissionNotGranted = checkIfPermissionNotGranted();
                }
                verifySettings();
                return true;
            }
            case REQ_CODE_LOCATION_RESOLVER: {
                switch (resultCode) {
                    // If mSettingsStatus still holds a non-success code, startTracking hands over
                    // to verifySettings. The status is then set to code 0,
                    // LocationSettingsStatusCodes.SUCCESS, so that later startTracking calls pass
                    // the settings check; forceRequest tries for a cached fix right away.
                    case RESULT_OK: {
                        startTracking();
                        forceRequest();
                        mSettingsStatus = new Status(0);
                        verifySettings();
                        break;
                    }
                    // isFromCancel is true here because the user dismissed the resolution screen,
                    // not because a check failed.
                    case RESULT_CANCELED: {
                        if (mCallback != null) {
                            mCallback.onSettingsNotAvailable(mSettingsStatus, true);
                        }
                        break;
                    }
                }
                return true;
            }
            case REQ_CODE_GOOGLE_CLIENT_RESOLVER: {
                switch (resultCode) {
                    // Reconnects after the user resolved the Play services problem, and forgets
                    // the stored failure so that attach no longer reports it.
                    case RESULT_OK: {
                        if (mGoogleApiClient == null) {
                            initialize(mContext);
                        } else {
                            mGoogleApiClient.connect();
                        }
                        mConnectionResult = null;
                        break;
                    }
                    case RESULT_CANCELED: {
                        if (mCallback != null) {
                            mCallback.onSettingsNotAvailable(mSettingsStatus, true);
                        }
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for this helper's code even when grantResults is empty, which happens when the
     * prompt was interrupted; in that case nothing else is done.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_CODE_LOCATION_PERMISSIONS) {
            if (grantResults.length != 0) {
                // Either fine or coarse location is enough, as in checkIfPermissionNotGranted.
                if (!checkIfPermissionNotGranted()) {
                    isPermissionNotGranted = false;
                    startTracking();
                } else {
                    if (mCallback != null) {
                        mCallback.onLocationPermissionNotGranted();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * While tracking is on, this only re-registers. Otherwise permission is checked first, then a
     * known non-success settings status sends control to verifySettings instead. Once both pass,
     * updates are registered and the cached fused location is delivered at once, so the callback
     * doesn't wait for the first update.
     */
    @SuppressLint("MissingPermission")
    public void startTracking() {
        if (isTracking) {
            reRequestLocationUpdates();
            return;
        }
        if (checkIfPermissionNotGranted()) {
            setPermissionNotGranted();
            return;
        }
        if (mSettingsStatus != null && mSettingsStatus.getStatusCode() != LocationSettingsStatusCodes.SUCCESS) {
            verifySettings();
            return;
        }
        isTracking = true;
        isPermissionNotGranted = false;

        reRequestLocationUpdates();
        Location cacheLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        setLastLocation(cacheLocation, "startTracking");
    }

    @SuppressLint("MissingPermission")
    private void reRequestLocationUpdates() {
        if (isTracking) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Also cancels any pending forceRequest retry; updates are removed only on a connected client.
     */
    public void stopTracking() {
        isTracking = false;
        uiHandler.removeMessages(MSG_FORCE_REQUEST);
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Re-posts the cached location even when it is unchanged, because setLastLocation doesn't skip
     * calls tagged forceRequest. With no cached fix while tracking, it re-registers and schedules
     * itself again after 1000 ms through MSG_FORCE_REQUEST, until a location exists or
     * stopTracking clears the message.
     */
    @SuppressLint("MissingPermission")
    public void forceRequest() {
        if (checkIfPermissionNotGranted()) {
            setPermissionNotGranted();
            return;
        }
        if (!mGoogleApiClient.isConnected()) {
            return;
        }
        Location cacheLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        setLastLocation(cacheLocation, "forceRequest");

        if (cacheLocation == null && isTracking) {
            reRequestLocationUpdates();
            uiHandler.sendEmptyMessageDelayed(MSG_FORCE_REQUEST, 1000);
        }
    }

    /**
     * Flags the permission as missing, stops tracking and asks the callback to show the prompt;
     * the answer returns through onRequestPermissionsResult.
     */
    private void setPermissionNotGranted() {
        isPermissionNotGranted = true;
        stopTracking();
        if (mCallback != null) {
            mCallback.requestPermissions(REQ_CODE_LOCATION_PERMISSIONS, REQUIRED_PERMISSIONS);
        }
    }

    public Status getSettingsStatus() {
        return mSettingsStatus;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each connection re-checks the settings, and on success that starts tracking.
        verifySettings();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Stored so that a callback attached later still learns of the failure.
        mConnectionResult = connectionResult;
        if (mCallback != null) {
            mCallback.onServicesNotAvailable(connectionResult);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location, "onLocationChanged");
    }

    /**
     * True only when both fine and coarse location are denied.
     */
    public boolean checkIfPermissionNotGranted() {
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionNotGranted() {
        return isPermissionNotGranted;
    }

    /**
     * Available means the permission is not flagged missing, and the settings were either not yet
     * checked or last reported SUCCESS.
     */
    public boolean isLocationAvailable() {
        return !isPermissionNotGranted
                && (mSettingsStatus == null ||
                mSettingsStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
    }

    /**
     * While tracking without permission, this returns null and clears the stored location. If no
     * location was stored, it prompts for permission directly; otherwise setLastLocation(null)
     * reaches the same prompt through its own check. When not tracking, the stored value is
     * returned as is.
     */
    public Location getLastLocation() {
        Location lastLocation = mLastKnownLocation;
        if (isTracking && checkIfPermissionNotGranted()) {
            lastLocation = null;
            if (mLastKnownLocation == null) {
                setPermissionNotGranted();
            }
        }
        if (!isSameLocation(lastLocation, mLastKnownLocation)) {
            setLastLocation(lastLocation, "getLastLocation");
        }
        return lastLocation;
    }

    /**
     * The result handler replaces mSettingsStatus only at its end, so isLocationAvailable inside
     * it still reflects the previous check.
     */
    public synchronized void verifySettings() {
        if (isVerifyingSettings) {
            return;
        }
        isVerifyingSettings = true;
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mSettingsRequest).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                try {
                    // An unchanged status while tracking needs no action; the finally block still
                    // clears isVerifyingSettings.
                    if (status.equals(mSettingsStatus) && isTracking) {
                        return;
                    }
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS: {
                            startTracking();
                            // Because mSettingsStatus still holds the previous value,
                            // onLocationAlive fires only if location was unavailable before this
                            // success (the previous status was not SUCCESS, or the permission is
                            // flagged missing).
                            if (!isLocationAvailable()) {
                                if (mCallback != null) {
                                    mCallback.onLocationAlive();
                                }
                            }
                            break;
                        }
                        // The callback receives the status so that it can start the resolution;
                        // the outcome returns through onActivityResult.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            stopTracking();
                            if (mCallback != null) {
                                mCallback.onSettingsNotAvailable(status, false);
                            }
                            break;
                        }
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                            stopTracking();
                            if (mCallback != null) {
                                mCallback.onSettingsNotAvailable(status, false);
                            }
                            break;
                        }
                    }

                    // Clears the location only on the change from available to unavailable, since
                    // mSettingsStatus still holds the previous value here.
                    if (isLocationAvailable() && status.getStatusCode() != LocationSettingsStatusCodes.SUCCESS) {
                        setLastLocation(null, "settings verify");
                    }

                    mSettingsStatus = status;

                } finally {
                    isVerifyingSettings = false;
                }
            }
        });
    }

    /**
     * who labels the caller in the log and lets forceRequest bypass the duplicate check.
     */
    private void setLastLocation(Location location, String who) {
        com.misario.Log.e(TAG, "setLastLocation: " + location + ", who: " + who);
        if (isSameLocation(location, mLastKnownLocation) && !"forceRequest".equals(who)) {
            return;
        }
        // The permission is re-checked on every call, so a revoked permission turns any fix into
        // null and triggers a new prompt.
        if (checkIfPermissionNotGranted()) {
            location = null;
            setPermissionNotGranted();
        }
        if (location != null) {
            if (Amr.get().isLoggedIn()) {
                // Rounded to six decimals; for example 52.1234567 × 1000000 = 52123456.7, which
                // rounds to 52123457 and divides back to 52.123457. The values are sent
                // asynchronously, and only for a logged-in user.
                String lat = String.valueOf((double) Math.round(location.getLatitude() * 1000000) / 1000000);
                String lon = String.valueOf((double) Math.round(location.getLongitude() * 1000000) / 1000000);
                AmrApi.MeEdit(JsonBuilder.Create()
                        .Value("latitude", lat)
                        .Value("longitude", lon)
                        .build()).async();
            }
        }

        mLastKnownLocation = location;
        postLocationChanged();
    }

    /**
     * Removing before sending merges a burst of changes into one pending MSG_UPDATE.
     */
    private void postLocationChanged() {
        uiHandler.removeMessages(MSG_UPDATE);
        uiHandler.sendEmptyMessage(MSG_UPDATE);
    }

    /**
     * Two locations count as equal when both are null, or when both have the same latitude and
     * longitude. Accuracy, time and altitude are ignored, so a new fix at the same spot is not
     * delivered again.
     */
    private boolean isSameLocation(Location location0, Location location1) {
        return location0 == null && location1 == null ||
                (location0 != null && location1 != null && location0.getLatitude() == location1.getLatitude() &&
                        location0.getLongitude() == location1.getLongitude());
    }

    /**
     * Implemented by the screen that uses the helper; requestPermissions comes from
     * IPermissionsRequestReceiver and is called with REQ_CODE_LOCATION_PERMISSIONS.
     */
    public interface LocationCallback extends IPermissionsRequestReceiver {

        void onServicesNotAvailable(ConnectionResult connectionResult);

        /**
         * isFromCancel is true when the user cancelled a resolution activity, and false when a
         * settings check itself reported the problem.
         */
        void onSettingsNotAvailable(Status settingsStatus, boolean isFromCancel);

        void onLocationPermissionNotGranted();

        void onLocationUpdate(Location location);

        /**
         * Called after a successful settings check that follows a period when location was
         * unavailable.
         */
        void onLocationAlive();

    }

}

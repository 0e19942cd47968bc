package com.misario.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.utils.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LocationGateTest extends AppTest {

    @Test
    public void withLocationOffTheGateShowsAndAFixClosesItAndReachesTheServer() throws Exception {
        // Location is allowed, but no location service answers yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The gate is built from the intent main issued, so it receives the extras main gave it.
        Intent gate = SignedIn.startMainUntil("u_dan", LocationResolveActivity.class);
        ActivityController<LocationResolveActivity> controller = Robolectric.buildActivity(LocationResolveActivity.class, gate).setup();
        LocationResolveActivity activity = controller.get();
        assertEquals(activity.getString(R.string.where_are_you_plain_text),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The device's location service reports a fix.
        Location fix = new Location("fused");
        fix.setLatitude(38.701234);
        fix.setLongitude(-9.151234);
        // The fix enters through LocationHelper.get(activity), the path a provider callback would
        // take.
        LocationHelper.get(activity).onLocationChanged(fix);
        // The pause and resume cycle runs before the assertions, letting the screen act on the new
        // fix and finish.
        controller.pause().resume();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Backend backend = TestBackend.get();
        // The upload happens asynchronously, so the test waits until the stored latitude equals
        // the fix as a Double; the longitude is then compared within 1e-9.
        Wait.until(() -> Double.valueOf(38.701234).equals(backend.userSnapshot("u_dan").get("latitude")));
        assertEquals(-9.151234, (Double) backend.userSnapshot("u_dan").get("longitude"), 1e-9);
    }
}

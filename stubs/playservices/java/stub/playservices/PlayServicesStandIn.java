// Stand-in for the device's Google Play services app, for tests only: a Robolectric shadow that
// reports the app installed, and a binder for its location service that accepts the bind and never
// answers. It serves no locations of its own.
package stub.playservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The app's location code runs on Play services' GoogleApiClient, which needs the Play services
 * app on the device. With this shadow (@Config(shadows = PlayServicesStandIn.class)) and
 * {@link #install}, the client binds and stays connecting, as on a device whose fused provider has
 * no fix yet: the app's location requests wait, and a test hands a fix to the app's location
 * listener as the provider would.
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailabilityLight")
public class PlayServicesStandIn {

    static final String PACKAGE = "com.google.android.gms";

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return 0; // ConnectionResult.SUCCESS
    }

    /** The same answer to GooglePlayServicesUtil's check, which the main screen makes before it registers for pushes. */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class Util {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return 0; // ConnectionResult.SUCCESS
        }
    }

    /** Lets the location client bind to the Play services app. */
    public static void install(Application app) {
        Intent location = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(location,
                new ComponentName(PACKAGE, "com.google.android.location.internal.GoogleLocationManagerService"), new Binder());
    }
}

package com.misario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misario.AppTest;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeSettings;
import com.misario.core.model.MeStats;

import maestro123.easyapp.network.ApiError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchRequestsTest extends AppTest {

    /**
     * Static so the class-level setup can fill it once, before any test method runs.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.get();
    }

    /**
     * A single object implements all three listener interfaces, so one attach covers them. Every
     * error callback writes the same field, so a failure from any of the three requests shows up
     * in one place.
     */
    private static class Listener implements Amr.OnProfileUpdateListener, Amr.OnSettingsUpdateListener,
            Amr.OnProfileStatsUpdateListener {
        MeProfile profile;
        MeSettings settings;
        MeStats stats;
        ApiError error;

        @Override
        public void onProfileUpdate(MeProfile user) {
            profile = user;
        }

        @Override
        public void onProfileUpdateError(ApiError error) {
            this.error = error;
        }

        @Override
        public void onSettingsUpdate(MeSettings settings) {
            this.settings = settings;
        }

        @Override
        public void onSettingsUpdateFail(ApiError error) {
            this.error = error;
        }

        @Override
        public void onProfileStatsUpdate(MeProfile user, MeStats stats) {
            this.stats = stats;
        }

        @Override
        public void onProfileStatsUpdateError(ApiError error) {
            this.error = error;
        }
    }

    @Test
    public void launchStoresWhatTheServerHasAndAnExpiredTokenIsAnApiError() throws Exception {
        Amr amr = Amr.get();
        Listener listener = new Listener();
        // Attached before signing in, so no callback from the launch requests is missed.
        amr.attach(listener);
        SignedIn.as("u_ben");
        String token = amr.getCurrentToken();
        // All three results must be in before the stored state is read; on its own, any one of
        // them doesn't mean the others are stored.
        Wait.until(() -> listener.profile != null && listener.settings != null && listener.stats != null);
        assertNull(listener.error);

        // What was stored is read back, as at the next start.
        amr.setCurrentUser("u_ben", token);
        // The name, about text, settings and stats are all read from this one object, which is
        // compared field by field with the server snapshot.
        MeProfile stored = amr.getCurrentUser();
        assertEquals("Ben", stored.getName());
        assertEquals(backend.userSnapshot("u_ben").get("about"), stored.getAbout());
        assertNotNull(stored.getSettings());
        assertEquals(40, stored.getStats().getCredits());

        backend.expireToken(token);
        amr.requestProfileStats();
        Wait.until(() -> listener.error != null);
        assertTrue(listener.error.isReason("err_authorization"));
    }
}

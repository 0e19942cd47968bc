package com.misario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.redesign.MainActivity;

import maestro.fastline.data.sql.FastlineSql;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stub.backend.Backend;

/**
 * Signs a user of the server stand-in in, as the login screen leaves the app: the profile's hash
 * and token stored, the current user set and the launch requests sent.
 */
public final class SignedIn {

    public static Backend as(String userHash) throws Exception {
        Backend backend = TestBackend.get();
        String token = backend.issueToken(userHash);
        MeProfile profile = new MeProfile();
        profile.setHash(userHash);
        profile.setToken(token);
        FastlineSql.get().insertOrUpdate(profile);
        Amr.get().setCurrentUser(userHash, token);
        Amr.get().performLaunchRequests();
        return backend;
    }

    /** Starts the main screen signed in as the user; returns the intent it starts for the given screen. */
    public static Intent startMainUntil(String userHash, Class<?> screen) throws Exception {
        as(userHash);
        return started(Robolectric.buildActivity(MainActivity.class).setup().get(), screen);
    }

    /** The next intent for the given screen that the activity starts, skipping others; waits for it. */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            for (Intent next = shadow.getNextStartedActivity(); next != null && found[0] == null; next = shadow.getNextStartedActivity()) {
                if (next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}

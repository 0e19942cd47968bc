package com.misario;

import com.misario.core.Amr;
import com.misario.core.model.MeProfile;

import maestro.fastline.data.sql.FastlineSql;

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
}

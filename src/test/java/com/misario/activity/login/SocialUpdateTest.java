package com.misario.activity.login;

import android.preference.PreferenceManager;

import com.misario.R;
import com.misario.Wait;
import com.misario.redesign.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import stub.playservices.PlayServicesStandIn;
import stub.social.FacebookGraph;

/**
 * The social update worker, which the main screen runs a day after the last sync.
 */
@RunWith(RobolectricTestRunner.class)
// Play services for the main screen's own check too. A configuration of its own also gives the
// test its own stand-ins, so the sign-up that SocialSignInTest checks stays that class's first.
@Config(shadows = {PlayServicesStandIn.class, PlayServicesStandIn.Util.class})
public class SocialUpdateTest extends SocialSignIn {

    private long count(String request) {
        return backend.requests().stream().filter(request::equals).count();
    }

    @Test
    public void aDayAfterTheLastSyncTheMainScreenSendsFacebookFriendsAndLikesAgain() throws Exception {
        signIn(R.id.login_fb, com.facebook.login.LoginDialogStandIn::accept);
        imported(FacebookGraph.FIRST_NAME);
        long friends = count("PUT /2.3/friend/list");
        long groups = count("PUT /2.3/group/list");
        // The sign-in synced; a day on, with both permissions granted, the social update worker runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastSocialSyncTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> count("PUT /2.3/friend/list") > friends && count("PUT /2.3/group/list") > groups);
    }
}

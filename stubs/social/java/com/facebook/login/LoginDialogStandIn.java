// Stand-in for Facebook's sign-in dialog, for tests only: it answers the FacebookActivity that the
// SDK started with a token of the social stand-in's one user, as the dialog does when the user
// accepts. It sits in the SDK's package to build the SDK's own result.
package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;

import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import stub.social.FacebookGraph;

public final class LoginDialogStandIn {

    /** Accepts the dialog that the host activity started last. */
    public static void accept(Activity host) {
        ShadowActivity shadow = shadowOf(host);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new IllegalStateException("no sign-in dialog started: " + (started == null ? null : started.intent));
        }
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        long now = System.currentTimeMillis();
        long days60 = 60L * 24 * 3600 * 1000;
        AccessToken token = new AccessToken(FacebookGraph.TOKEN, request.getApplicationId(), FacebookGraph.USER_ID,
                FacebookGraph.PERMISSIONS, null, null, AccessTokenSource.WEB_VIEW, new Date(now + days60), new Date(now),
                new Date(now + days60), "facebook");
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}

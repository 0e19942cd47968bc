// Stand-in for VK's sign-in dialog, for tests only: it answers the VKServiceActivity that the SDK
// started with a token of the social stand-in's one user, as the dialog does when the user
// accepts. It sits in the SDK's package to hand the token to the SDK as its dialog does.
package com.vk.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

import stub.social.VkApi;

public final class LoginDialogStandIn {

    /** Accepts the dialog that the host activity started last. */
    public static void accept(Activity host) {
        ShadowActivity shadow = shadowOf(host);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !VKServiceActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new IllegalStateException("no sign-in dialog started: " + (started == null ? null : started.intent));
        }
        Intent answer = new Intent().putExtra("extra-token-data",
                "access_token=" + VkApi.TOKEN + "&expires_in=0&user_id=" + VkApi.USER_ID + "&email=" + VkApi.EMAIL + "&https_required=1");
        VKSdk.processActivityResult(host, Activity.RESULT_OK, answer, null);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }
}

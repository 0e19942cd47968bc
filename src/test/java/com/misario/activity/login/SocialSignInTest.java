/*
 * Runs the full sign-in twice for each social network through SocialSignIn.signIn. The first pass
 * must send a signup request, import the user's data and show friends on my profile. The second
 * pass, with the same social user, must log in without a new signup. Each method starts from a new
 * instance, so the latitude counter begins at its initial value for every test.
 */
package com.misario.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import stub.playservices.PlayServicesStandIn;
import stub.social.FacebookGraph;
import stub.social.VkApi;

/**
 * Sign-in from the first screen: the sign-in dialog answers with the social stand-in's user, the
 * server stand-in signs it up and in, and the device's location provider hands a fix when the
 * login asks for one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.class)
public class SocialSignInTest extends SocialSignIn {

    @Test
    public void facebookSignsANewUserUpAndInThenSignsItInAgain() throws Exception {
        List<String> first = signIn(R.id.login_fb, com.facebook.login.LoginDialogStandIn::accept);
        // Passing the request list as the message makes a failure show which calls were actually
        // made.
        assertTrue(first.toString(), first.contains("POST /2.3/authorization/signup"));
        Map<String, Object> user = imported(FacebookGraph.FIRST_NAME);
        // signIn adds 0.0001 to latitude before sending the fix, so after one sign-in the stored
        // value must be 52.520008 + 0.0001 = 52.520108, within 1e-6.
        assertEquals(latitude, (Double) user.get("latitude"), 1e-6);
        myProfileShowsFriends();

        List<String> again = signIn(R.id.login_fb, com.facebook.login.LoginDialogStandIn::accept);
        // The second sign-in finds the server user created by the first, so signup must be absent
        // and login present.
        assertFalse(again.toString(), again.contains("POST /2.3/authorization/signup"));
        assertTrue(again.contains("POST /2.3/authorization/login"));
    }

    @Test
    public void vkSignsANewUserUpAndInThenSignsItInAgain() throws Exception {
        List<String> first = signIn(R.id.login_vk, com.vk.sdk.LoginDialogStandIn::accept);
        assertTrue(first.toString(), first.contains("POST /2.3/authorization/signup"));
        Map<String, Object> user = imported(VkApi.FIRST_NAME);
        // The VK import must also have filled the user's groups; the Facebook test checks the
        // stored latitude at this point.
        assertFalse(((List<?>) user.get("groups")).isEmpty());
        myProfileShowsFriends();

        List<String> again = signIn(R.id.login_vk, com.vk.sdk.LoginDialogStandIn::accept);
        assertFalse(again.toString(), again.contains("POST /2.3/authorization/signup"));
        assertTrue(again.contains("POST /2.3/authorization/login"));
    }
}

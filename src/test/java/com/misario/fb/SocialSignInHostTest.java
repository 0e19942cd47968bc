package com.misario.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.misario.AppTest;
import com.misario.Wait;
import com.misario.fb.callback.FBProfileCallback;
import com.misario.fb.model.FBUser;
import com.misario.utils.Utils;
import com.misario.vk.VKManager;
import com.misario.vk.model.VKProfile;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.social.FacebookGraph;
import stub.social.SocialStandIn;
import stub.social.VkApi;

/**
 * The sign-in services as the run reaches them: graph.facebook.com and api.vk.com map to this
 * machine, where the stand-in answers over TLS with a certificate the run trusts. The app's own
 * request code and parsers yield the stand-in's users.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInHostTest extends AppTest {

    private SocialStandIn social;

    @Before
    public void startStandIn() throws Exception {
        social = SocialStandIn.start();
    }

    @After
    public void signOut() {
        FBManager.INSTANCE.logout();
        VKManager.INSTANCE.logout();
    }

    @Test
    public void facebookProfileComesFromTheStandIn() throws Exception {
        // What the SDK stores after its login dialog.
        long day = 24L * 3600 * 1000;
        AccessToken.setCurrentAccessToken(new AccessToken(FacebookGraph.TOKEN, FacebookSdk.getApplicationId(),
                FacebookGraph.USER_ID, FacebookGraph.PERMISSIONS, null, null, AccessTokenSource.CHROME_CUSTOM_TAB,
                new Date(System.currentTimeMillis() + 60 * day), new Date(), new Date(System.currentTimeMillis() + 90 * day), "facebook"));

        // Null until a callback runs, then true on success or false on error, so the wait ends
        // either way and the assertion tells which case happened.
        AtomicReference<Boolean> done = new AtomicReference<>();
        FBManager.INSTANCE.getMyProfileInfo(null, new FBProfileCallback() {
            @Override
            public void onFBProfileComplete() {
                done.set(true);
            }

            @Override
            public void onFBProfileError() {
                done.set(false);
            }
        });
        Wait.until(() -> done.get() != null);
        assertTrue(done.get());

        FBUser user = FBManager.INSTANCE.getUser();
        assertEquals(FacebookGraph.USER_ID, user.getId());
        assertEquals(FacebookGraph.FIRST_NAME, user.getFname());
        assertEquals(FacebookGraph.LAST_NAME, user.getLname());
        assertEquals(FacebookGraph.EMAIL, user.getEmail());
        assertEquals(FacebookGraph.ABOUT, user.getAbout());
        assertEquals(1, user.getSex());
        // The birthday is formatted with Locale.US and a fixed pattern, so the comparison doesn't
        // depend on the default locale.
        assertEquals("1994-04-21", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(user.getBirthday()));
        // The field list travels URL-encoded, with %2C for each comma, and the request must go to
        // /v8.0/me.
        assertTrue(social.requests().stream().anyMatch(r -> r.startsWith("GET graph.facebook.com /v8.0/me?")
                && r.contains("fields=id%2Cfirst_name%2Clast_name%2Cbirthday%2Cgender%2Cemail%2Cabout")));
        // The network id as LoginFragment.verifyUser sends it: AES/ECB/PKCS7Padding, which a device's
        // providers have and which Robolectric's test environment registers (BouncyCastle).
        assertTrue(Utils.encrypt(user.getId()).matches("([0-9A-F]{32})+"));
    }

    @Test
    public void vkProfileComesFromTheStandIn() throws Exception {
        // What the SDK stores after its login: the token of the login result, saved where it reads it.
        VKSdk.logout();
        Map<String, String> login = new HashMap<>();
        login.put(VKAccessToken.ACCESS_TOKEN, VkApi.TOKEN);
        // An expiry of 0 is how the VK SDK marks a token that doesn't expire, so the token stays
        // valid throughout the test.
        login.put(VKAccessToken.EXPIRES_IN, "0");
        login.put(VKAccessToken.USER_ID, VkApi.USER_ID);
        login.put(VKAccessToken.EMAIL, VkApi.EMAIL);
        // save stores the token where the SDK's login check reads it, which the next assertion
        // confirms.
        VKAccessToken.tokenFromParameters(login).save();
        assertTrue(VKSdk.isLoggedIn());

        AtomicReference<Boolean> done = new AtomicReference<>();
        // The callback is done.set, so whatever flag the manager passes lands in done, and the
        // wait ends on either outcome.
        VKManager.INSTANCE.getProfileInfo(null, done::set);
        Wait.until(() -> done.get() != null);
        assertTrue(done.get());

        VKProfile user = VKManager.INSTANCE.getUser();
        assertEquals(VkApi.USER_ID, user.getId());
        assertEquals(VkApi.FIRST_NAME, user.getFirstName());
        assertEquals(VkApi.LAST_NAME, user.getLastName());
        assertEquals(VkApi.SEX, user.getSex());
        assertEquals(VkApi.BDATE, user.getBirthdate());
        assertEquals(VkApi.ABOUT, user.getAbout());
        // VK's users.get is sent as a POST, so it appears in the log under that method with no
        // query string.
        assertTrue(social.requests().contains("POST api.vk.com /method/users.get"));
    }
}

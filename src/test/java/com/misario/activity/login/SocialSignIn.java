package com.misario.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.AppTest;
import com.misario.R;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.activity.MeProfileActivity;
import com.misario.core.Amr;
import com.misario.fb.FBManager;
import com.misario.fragments.login.LoginFragment;
import com.misario.fragments.login.PreLoginFragment;
import com.misario.redesign.MainActivity;
import com.misario.utils.LocationHelper;
import com.misario.vk.VKManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stub.backend.Backend;
import stub.playservices.PlayServicesStandIn;
import stub.social.SocialStandIn;

/**
 * Base of the tests that sign in from the first screen: the sign-in dialog answers with the social
 * stand-in's user, the server stand-in signs it up and in, and the device's location provider
 * hands a fix when the login asks for one.
 */
public abstract class SocialSignIn extends AppTest {

    protected Backend backend;
    protected double latitude = 52.520008;

    @Before
    public void startServices() throws Exception {
        SocialStandIn.start();
        backend = TestBackend.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlayServicesStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void signOut() {
        FBManager.INSTANCE.logout();
        VKManager.INSTANCE.logout();
    }

    /** The signed-in user on the server, once its friends, groups and photos have come in. */
    protected Map<String, Object> imported(String name) throws Exception {
        String hash = Amr.get().getCurrentUserHash();
        Wait.until(() -> backend.requests().containsAll(List.of("PUT /2.3/friend/list", "PUT /2.3/group/list"))
                && !((List<?>) backend.userSnapshot(hash).get("photos")).isEmpty());
        Map<String, Object> user = backend.userSnapshot(hash);
        assertEquals(name, user.get("name"));
        return user;
    }

    /** Once the server holds the user's friends, opens my profile and waits until it shows them. */
    protected void myProfileShowsFriends() throws Exception {
        String hash = Amr.get().getCurrentUserHash();
        Wait.until(() -> !((List<?>) backend.userSnapshot(hash).get("friends")).isEmpty());
        int count = ((List<?>) backend.userSnapshot(hash).get("friends")).size();
        MeProfileActivity profile = Robolectric.buildActivity(MeProfileActivity.class).setup().visible().get();
        RecyclerView friends = profile.findViewById(R.id.friend_list);
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return friends.isShown() && friends.getAdapter().getItemCount() == count && friends.getChildCount() > 0;
        });
    }

    /** Signs in from a new first screen; returns the server requests it made. */
    protected List<String> signIn(int button, Consumer<Activity> dialog) throws Exception {
        int before = backend.requests().size();
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(PreLoginFragment.TAG);
        activity.findViewById(button).performClick();
        dialog.accept(activity);
        latitude += 0.0001;
        boolean[] located = {false};
        Wait.until(() -> {
            if (!located[0] && ((Enum<?>) login.getCurrentState()).name().startsWith("LOGIN")) {
                // The login waits for a fix: the device's location provider reports where it is.
                Location fix = new Location("fused");
                fix.setLatitude(latitude);
                fix.setLongitude(13.404954);
                LocationHelper.get(activity).onLocationChanged(fix);
                located[0] = true;
            }
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(activity.isFinishing());
        List<String> requests = backend.requests();
        return requests.subList(before, requests.size());
    }

}

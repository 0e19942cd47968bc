/*
 * Checks what the app shows at start. With nobody signed in, MainActivity finishes at once and
 * starts PreLoginActivity, which must show its sign-in fragment with the Facebook and VK buttons.
 * Signed in, MainActivity must request the user's settings, stats, radar and matches, open on the
 * middle of five tabs and show each tab's page. The account page must show the user, and its
 * buttons must start the profile editor, start a mail chooser or open the settings overlay. The
 * signed-in tests go through startSignedInAs, which waits until the user's profile has loaded
 * before building the activity.
 */
package com.misario.redesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.misario.AppTest;
import com.misario.R;
import com.misario.activity.login.PreLoginActivity;
import com.misario.fragments.login.PreLoginFragment;

import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.activity.MeProfileActivity;
import com.misario.core.Amr;
import com.misario.fragments.SettingsFragment;
import com.misario.fragments.ShoutoutFragment;
import com.misario.fragments.account.AccountFragment;
import com.misario.fragments.chats.ChatsFragment;
import com.misario.fragments.radar.RadarFragment;
import com.misario.redesign.components.account.AccountPageFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void withNobodySignedInTheSignInScreenShowsItsButtons() {
        // The launcher finishes in onCreate, where Android goes no further with it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        // The redirect is read from the shadow's record of started activities.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreLoginActivity.class.getName(), next.getComponent().getClassName());

        // Builds the sign-in screen from the very intent the launcher sent.
        PreLoginActivity preLogin = Robolectric.buildActivity(PreLoginActivity.class, next).setup().get();
        assertNotNull(preLogin.getSupportFragmentManager().findFragmentByTag(PreLoginFragment.TAG));
        View facebook = preLogin.findViewById(R.id.login_fb);
        View vk = preLogin.findViewById(R.id.login_vk);
        assertTrue(facebook.isShown() && vk.isShown());
        // The Facebook button's label must have been filled in, not left empty.
        assertTrue(((TextView) preLogin.findViewById(R.id.txt_login_fb)).getText().length() > 0);
    }

    private static MainActivity startSignedInAs(String userHash) throws Exception {
        SignedIn.as(userHash);
        // Building the screen before the user's name and settings have loaded would let it read an
        // empty user.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void signedInTheMainScreenShowsItsTabsAndEachOpensItsPage() throws Exception {
        MainActivity main = startSignedInAs("u_anna");
        // containsAll passes whatever the order of the requests and whatever others were made.
        assertTrue(TestBackend.get().requests().containsAll(Arrays.asList("GET /2.3/me/settings",
                "GET /2.3/me/stats", "GET /2.3/search/radar", "GET /2.3/match/list")));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(5, tabs.getTabCount());
        // The pager opens on index 2, the radar page.
        assertEquals(2, pager.getCurrentItem());
        Class<?>[] pages = {AccountPageFragment.class, AccountFragment.class, RadarFragment.class,
                ShoutoutFragment.class, ChatsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            tabs.getTabAt(i).select();
            // Idling the main looper applies the tab change before the pager is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(pages[i], page.getClass());
            // The page must be both resumed and shown on screen.
            assertTrue(page.isResumed() && page.getView().isShown());
        }
    }

    @Test
    public void theAccountPageShowsTheUserAndItsButtonsLeadOn() throws Exception {
        MainActivity main = startSignedInAs("u_anna");
        ViewPager pager = main.findViewById(R.id.view_pager);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        AccountPageFragment page = (AccountPageFragment) pager.getAdapter().instantiateItem(pager, 0);
        // The title is the user's name followed by the female label string in brackets.
        assertEquals("Anna (" + main.getString(R.string.female) + ")", page.txtTitle.getText().toString());
        // A non-null drawable shows the user's photo was set on the image.
        assertNotNull(page.image.getDrawable());

        main.findViewById(R.id.btn_edit_profile).performClick();
        assertEquals(MeProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_support).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Support opens a chooser that wraps a mailto intent.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());

        main.findViewById(R.id.btn_settings).performClick();
        // Lets the settings fragment's transaction run before the overlay frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay_frame) instanceof SettingsFragment);
    }
}

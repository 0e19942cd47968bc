/*
 * Tests the account tab of the main screen against the test backend, on a 360x900 dp screen whose
 * billing service answers unpaid. openAccount adds a user with a fixed name, gender, birthday and
 * place plus the caller's fields, signs them in and returns the AccountFragment of tab 1. Its
 * helpers settle, tapRow, windows and idle are static and package-visible so PurchaseTest can use
 * them too. Tests find rows by their visible text, then check which dialog, sheet or full-screen
 * fragment opened, and what the backend's request log and user snapshots hold.
 */
package com.misario.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.core.Amr;
import com.misario.fragments.PurchaseCreditsSheet;
import com.misario.fragments.dialogs.PlusBenefitsDialog;
import com.misario.redesign.MainActivity;
import com.misario.utils.Utils;
import com.misario.view.ModernButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stub.backend.Backend;
import stub.billing.PlayBillingStandIn;

/**
 * The account tab: credits and plan from the server stand-in, and the screen each row opens. The
 * device has the Play Store (its billing service is the stand-in, answering unpaid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayBillingStandIn.Device.class, qualifiers = "w360dp-h900dp")
public class AccountTest extends AppTest {

    /** The hash of the user that openAccount signed in. */
    static String sMe;

    /**
     * Runs the paused main looper's tasks due within the next second, so clicks and posted work
     * finish before checks.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Signs a new user in with the given fields and opens the main screen on the account tab. */
    static AccountFragment openAccount(Map<String, Object> fields) throws Exception {
        Backend backend = TestBackend.get();
        // These puts overwrite any same keys in the caller's map, which is changed in place;
        // callers pass only extras such as credits or plan.
        fields.put("fname", "Iris");
        fields.put("gender", "F");
        fields.put("birthday", "1994-03-01");
        // Latitude is random between 30 and 31 so users of different tests are unlikely to share a
        // spot.
        fields.put("latitude", 30.0 + Math.random());
        fields.put("longitude", 12.0);
        // The hash is kept in sMe for later backend snapshots.
        sMe = backend.addUser(fields);
        SignedIn.as(sMe);
        // The activity is built only once the current user's stats have loaded.
        Wait.until(() -> Amr.get().getCurrentUser().getStats() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        // Searches only the activity's top-level fragments; an AccountFragment nested deeper would
        // not be found and the method throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) return (AccountFragment) f;
        }
        throw new AssertionError("no account page");
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ViewGroup list, String text) {
        // Scans only direct children of list and clicks the first match, then settles so the
        // screen it opens is there on return.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The bracketed match takes a whole text, so "5 credits" does not match a row showing
            // "25 credits".
            if (ViewTexts.of(list.getChildAt(i)).contains("[" + text + "]")) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        // The message lists every text of the list, to show which rows were there.
        throw new AssertionError(text + " not in " + ViewTexts.of(list));
    }

    /** The texts of all the app's windows: activities, dialogs and in-app popups. */
    static String windows() {
        // The window manager's shadow lists the root view of each window added, so dialogs and
        // popups outside the activity are included.
        Object windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        StringBuilder texts = new StringBuilder();
        for (View window : ((ShadowWindowManagerImpl) windows).getViews()) texts.append(ViewTexts.of(window));
        return texts.toString();
    }

    static boolean idle(ModernButton button) {
        // True only in the Idle state, which the tests use to know a button has come back from
        // loading.
        return button.getState() == ModernButton.State.Idle;
    }

    @Test
    public void showsCreditsAndPlanAndEachRowOpensItsScreen() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("credits", 25);
        // With credits 25 and plan 1, the list is expected to show "25 credits" and "Plus member".
        fields.put("plan", 1);
        AccountFragment account = openAccount(fields);
        ViewGroup list = account.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(list).contains("[25 credits]") && ViewTexts.of(list).contains("[Plus member]"));
        // The offer to get Plus is hidden for a member.
        assertEquals(View.GONE, account.getView().findViewById(R.id.amoretto_plus_frame).getVisibility());

        // Dialogs and sheets are looked for among the account fragment's children, full-screen
        // pages in the activity's manager.
        FragmentManager children = account.getChildFragmentManager();
        FragmentManager overlays = account.getActivity().getSupportFragmentManager();
        tapRow(list, "Plus member");
        assertNotNull(children.findFragmentByTag(PlusBenefitsDialog.TAG));
        tapRow(list, "25 credits");
        assertNotNull(children.findFragmentByTag(CreditsDescriptionDialog.TAG));
        tapRow(list, "Purchase credits");
        assertNotNull(children.findFragmentByTag(PurchaseCreditsSheet.TAG));
        tapRow(list, "Promo code");
        assertTrue(overlays.findFragmentByTag(PromoSubmitFragment.TAG) instanceof PromoSubmitFragment);
        tapRow(list, "Invite friends");
        assertTrue(overlays.findFragmentByTag(PointsInviteFragment.TAG) instanceof PointsInviteFragment);
        tapRow(list, "Confirm email");
        assertTrue(overlays.findFragmentByTag(PointsEmailFragment.TAG) instanceof PointsEmailFragment);
    }

    @Test
    public void aKnownPromoCodeAddsCreditsAndAnUnknownOneShowsItsError() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("credits", 5);
        // Starts with 5 credits, so a code worth 10 should give 15.
        AccountFragment account = openAccount(fields);
        ViewGroup list = account.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(list).contains("[5 credits]"));
        tapRow(list, "Promo code");
        View promo = account.getActivity().getSupportFragmentManager().findFragmentByTag(PromoSubmitFragment.TAG).getView();
        ((EditText) promo.findViewById(R.id.edit)).setText("NOPE42");
        promo.findViewById(R.id.action_button).performClick();
        // The error may be shown in a separate window, so all windows are searched.
        Wait.until(() -> windows().contains("[This promo code is not valid.]"));

        ((EditText) promo.findViewById(R.id.edit)).setText("WELCOME10");
        promo.findViewById(R.id.action_button).performClick();
        // 5 + 10 = 15 credits, shown in the list once the code is applied.
        Wait.until(() -> ViewTexts.of(list).contains("[15 credits]"));
        assertTrue(windows().contains("[Promo code WELCOME10 applied: +10 credits]"));
        // assertEquals(Object, Object) compares the Integer 15 with the stored value, so the
        // backend must hold it as an Integer.
        assertEquals(15, TestBackend.get().userSnapshot(sMe).get("credits"));
    }

    @Test
    public void inviteSharesTheReferralCodeAndTheEmailIsSentResentAndChanged() throws Exception {
        Backend backend = TestBackend.get();
        AccountFragment account = openAccount(new HashMap<>());
        MainActivity main = (MainActivity) account.getActivity();
        ViewGroup list = account.getView().findViewById(R.id.list);
        tapRow(list, "Invite friends");
        View invite = main.getSupportFragmentManager().findFragmentByTag(PointsInviteFragment.TAG).getView();
        // The raw code as the backend stored it; the screen shows it formatted.
        String code = (String) backend.userSnapshot(sMe).get("code");
        assertTrue(ViewTexts.of(invite).contains("[Your promo code: " + Utils.formatReferralCode(code) + "]"));
        invite.findViewById(R.id.invite_layout).performClick();
        // The next started activity is a chooser; the share intent is its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The raw, unformatted code must appear in the shared text with a space on each side.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" " + code + " "));

        // Back closes the invite page so the list can be tapped again.
        main.onBackPressed();
        settle();
        tapRow(list, "Confirm email");
        View email = main.getSupportFragmentManager().findFragmentByTag(PointsEmailFragment.TAG).getView();
        EditText edit = email.findViewById(R.id.edit);
        ModernButton send = email.findViewById(R.id.action_button);
        // Baseline of email PUTs, so the later counts are relative to it.
        int puts = Collections.frequency(backend.requests(), "PUT /2.3/me/email");
        // An address the screen must not accept: the send button stays disabled.
        edit.setText("iris@example");
        assertFalse(send.isEnabled());
        // The keyboard's send action must not submit either; the PUT count below stays the same.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        assertEquals(puts, Collections.frequency(backend.requests(), "PUT /2.3/me/email"));

        edit.setText("iris@example.com");
        // First PUT: puts + 1.
        send.performClick();
        // Each answer is awaited on the screen (its buttons back from loading) before the next tap.
        Wait.until(() -> "iris@example.com".equals(backend.userSnapshot(sMe).get("email")) && idle(send));
        // The resend button only appears on the state shown after a successful send.
        ModernButton resend = email.findViewById(R.id.btn_resend);
        resend.performClick();
        // Resend sends the address again: puts + 2.
        Wait.until(() -> Collections.frequency(backend.requests(), "PUT /2.3/me/email") == puts + 2 && idle(resend));
        email.findViewById(R.id.btn_change_email).performClick();
        settle();
        Map<String, Object> other = new HashMap<>();
        other.put("gender", "M");
        other.put("email", "taken@example.com");
        // Another user already holds and has confirmed this address.
        backend.confirmEmail(backend.addUser(other));
        edit.setText("taken@example.com");
        // Third PUT, which the backend refuses for the taken address.
        send.performClick();
        TextView error = email.findViewById(R.id.txt_error);
        // The refusal's message is shown under the field.
        Wait.until(() -> "This email is already in use.".contentEquals(error.getText()));
        edit.setText("iris.b@example.com");
        send.performClick();
        Wait.until(() -> "iris.b@example.com".equals(backend.userSnapshot(sMe).get("email")));
        // Send, resend, the taken address and the new address make four PUTs: puts + 4.
        assertEquals(puts + 4, Collections.frequency(backend.requests(), "PUT /2.3/me/email"));
    }
}

/*
 * Tests buying credits and the Plus plan, and restoring purchases, through the account tab that
 * AccountTest.openAccount opens. Two switches decide a purchase: PlayBillingStandIn.setAnswerPaid
 * for the device's store and backend.setBillingPaid for the order check. The @After method sets
 * both back to false, so each test starts unpaid whatever the one before it set. A store payment
 * is completed with payOnStoreScreen, and each test counts POST /2.3/order requests to tell
 * whether an order was sent.
 */
package com.misario.fragments.account;

import static com.misario.fragments.account.AccountTest.openAccount;
import static com.misario.fragments.account.AccountTest.settle;
import static com.misario.fragments.account.AccountTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misario.AppTest;
import com.misario.R;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.core.Amr;
import com.misario.fragments.PurchaseCreditsSheet;
import com.misario.fragments.SettingsFragment;
import com.misario.fragments.dialogs.AmrPlusDialog;
import com.misario.redesign.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stub.backend.Backend;
import stub.billing.PlayBillingStandIn;

/**
 * Purchases through Play's billing service (the stand-in), validated by the server stand-in's
 * order endpoint: unpaid by default; paid only where the test sets both to paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayBillingStandIn.Device.class, qualifiers = "w360dp-h900dp")
public class PurchaseTest extends AppTest {

    private Backend backend;

    @Before
    public void server() throws Exception {
        // A fresh reference each test, also used by the @After reset.
        backend = TestBackend.get();
    }

    @After
    public void unpaid() {
        // Both switches go back to unpaid so a failing test cannot leave later tests paid.
        PlayBillingStandIn.setAnswerPaid(false);
        backend.setBillingPaid(false);
    }

    private int orders() {
        // Number of order requests in the backend's log so far.
        return Collections.frequency(backend.requests(), "POST /2.3/order");
    }

    /** Answers the purchase screen that the app opened as the store's screen does: paid. */
    private static void payOnStoreScreen(Activity main) {
        // The purchase screen the app launched through an IntentSender; null if none was launched.
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // The intent saved in that sender's pending intent is handed back as the result data.
        Intent paid = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Delivers RESULT_OK with the launch's own request code, so the app treats it as the
        // answer to that purchase.
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK, paid);
    }

    @Test
    public void creditsAreListedAndOnlyAPaidPurchaseIsOrderedAndCredited() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("credits", 5);
        AccountFragment account = openAccount(fields);
        ViewGroup list = account.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(list).contains("[5 credits]"));
        tapRow(list, "Purchase credits");
        PurchaseCreditsSheet sheet = (PurchaseCreditsSheet) account.getChildFragmentManager().findFragmentByTag(PurchaseCreditsSheet.TAG);
        ViewGroup products = sheet.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(products).contains("[200 Credits ]"));
        // The products must appear in this order: 50 credits for $4.99, then 200 for $14.99.
        assertTrue(ViewTexts.of(products), ViewTexts.of(products).matches("\\[50 Credits ].*\\[\\$4\\.99].*\\[200 Credits ].*\\[\\$14\\.99]"));

        int before = orders();
        // Store unpaid: no purchase screen is launched, no order is sent and credits stay at 5.
        tapRow(products, "$4.99");
        assertNull(shadowOf(account.getActivity()).getLastIntentSenderRequest());
        settle();
        assertEquals(before, orders());
        assertEquals(5, Amr.get().getCurrentUser().getStats().getCredits());

        PlayBillingStandIn.setAnswerPaid(true);
        backend.setBillingPaid(true);
        // Paid on both sides: the store screen is answered and one order is sent.
        tapRow(products, "$4.99");
        payOnStoreScreen(account.getActivity());
        // 5 + 50 = 55 credits once the order is accepted.
        Wait.until(() -> ViewTexts.of(list).contains("[55 credits]"));
        assertEquals(before + 1, orders());
        // The sheet has closed or is closing after the purchase.
        assertTrue(sheet.isRemoving() || !sheet.isAdded());
    }

    @Test
    public void plusListsItsPlanAndOnlyAPaidSubscriptionIsOrderedAndShown() throws Exception {
        AccountFragment account = openAccount(new HashMap<>());
        ViewGroup list = account.getView().findViewById(R.id.list);
        // The Get Plus frame shows only for a user without Plus, so this waits until stats say so.
        Wait.until(() -> account.getView().findViewById(R.id.amoretto_plus_frame).getVisibility() == View.VISIBLE);
        account.getView().findViewById(R.id.btn_get_plus).performClick();
        settle();
        AmrPlusDialog plus = (AmrPlusDialog) account.getChildFragmentManager().findFragmentByTag(AmrPlusDialog.TAG);
        View getPlus = plus.getView().findViewById(R.id.btn_get_plus);
        // The button shows the plan's price once the store has listed it.
        Wait.until(() -> ViewTexts.of(getPlus).equals("[GET PLUS - $9.99 / month]"));

        int before = orders();
        getPlus.performClick();
        settle();
        // Unpaid: no store screen, no order, and the user keeps the regular plan.
        assertNull(shadowOf(account.getActivity()).getLastIntentSenderRequest());
        assertEquals(before, orders());
        assertTrue(Amr.get().getCurrentUser().getStats().isRegularSubscription());

        PlayBillingStandIn.setAnswerPaid(true);
        backend.setBillingPaid(true);
        getPlus.performClick();
        payOnStoreScreen(account.getActivity());
        // After the paid order the list shows membership and the frame is hidden again.
        Wait.until(() -> ViewTexts.of(list).contains("[Plus member]"));
        assertEquals(before + 1, orders());
        assertEquals(View.GONE, account.getView().findViewById(R.id.amoretto_plus_frame).getVisibility());
    }

    @Test
    public void restorePurchasesSendsWhatTheStoreHoldsToValidation() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("credits", 5);
        AccountFragment account = openAccount(fields);
        MainActivity main = (MainActivity) account.getActivity();
        ViewGroup list = account.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(list).contains("[5 credits]"));
        // The store takes the payment, the server does not accept it: the purchase stays owned.
        PlayBillingStandIn.setAnswerPaid(true);
        int before = orders();
        tapRow(list, "Purchase credits");
        PurchaseCreditsSheet sheet = (PurchaseCreditsSheet) account.getChildFragmentManager().findFragmentByTag(PurchaseCreditsSheet.TAG);
        ViewGroup products = sheet.getView().findViewById(R.id.list);
        Wait.until(() -> ViewTexts.of(products).contains("[$4.99]"));
        tapRow(products, "$4.99");
        payOnStoreScreen(main);
        // One order is sent, and the backend refuses it.
        Wait.until(() -> orders() == before + 1);
        settle();
        // Credits stay at 5 because the order was not accepted.
        assertEquals(5, Amr.get().getCurrentUser().getStats().getCredits());

        // The backend now accepts orders, so resending the owned purchase can succeed.
        backend.setBillingPaid(true);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ViewPager pages = main.findViewById(R.id.view_pager);
        // Instantiating page 0 makes btn_settings exist on the activity before it is clicked.
        pages.getAdapter().instantiateItem(pages, 0);
        settle();
        main.findViewById(R.id.btn_settings).performClick();
        settle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        settings.getView().findViewById(R.id.restore_purchase_btn).performClick();
        // Waits for the restore's toast, which comes after the order answer.
        Wait.until(() -> main.getString(R.string.purchase_was_restored).equals(ShadowToast.getTextOfLatestToast()));
        // Restore sends the owned purchase once more: before + 2.
        assertEquals(before + 2, orders());
        // 5 + 50 = 55, credited only now.
        assertEquals(55, Amr.get().getCurrentUser().getStats().getCredits());
    }
}

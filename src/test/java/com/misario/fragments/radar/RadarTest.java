/*
 * Exercises the radar tab of swipe cards under Robolectric against the backend from TestBackend.
 * Each test seeds a user with newSearcher and candidates with man, then calls openRadar, which
 * signs in, builds MainActivity and waits for cards. Votes are made by synthetic swipes or button
 * taps and checked on the backend with voteOf. settle runs the looper and draws the list so
 * animations and layout have finished. First-time explainer dialogs are found by tag in the radar
 * fragment's child manager; tests that want no explainer turn the first-time flags off through
 * Amr.
 */
package com.misario.fragments.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.AppConfig;
import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.core.Amr;
import com.misario.activity.ChatActivity;
import com.misario.core.model.ProfileInfoContainerModel;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.activity.AmrProfileActivity;
import com.misario.fragments.FlagFragment;
import com.misario.fragments.user.AmrProfileFragment;
import com.misario.fragments.user.MatchScreenFragment;
import com.misario.redesign.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.Backend;

/**
 * The radar tab of a new user of the server stand-in, with users of its own at a place of their
 * own (so other tests' votes do not reach them).
 */
@RunWith(RobolectricTestRunner.class)
public class RadarTest extends AppTest {

    /**
     * Shared across the class's tests; each newSearcher takes the next value for a latitude of its
     * own.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    private Backend backend;
    private String me;
    private double latitude;
    private MainActivity main;
    private RadarFragment radar;
    private RecyclerView cards;
    /**
     * Set by openProfile, so the profile's result can later be passed back to the main screen for
     * the same request.
     */
    private ShadowActivity.IntentForResult opened;

    /** A new user at a new place, searching for men there. */
    private void newSearcher() throws Exception {
        backend = TestBackend.get();
        // Ranges never overlap: the first call gives −58 to −57, the second −56 to −55.
        latitude = -60 + PLACES.incrementAndGet() * 2 + Math.random();
        me = backend.addUser("Ida", "F", "1995-06-01", latitude, 20);
    }

    /** A man nearby, the nearer the smaller the step, with the given number of photos. */
    private String man(String name, String birthday, int step, int photos) {
        // Field values given to the backend's addUser.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("fname", name);
        fields.put("gender", "M");
        fields.put("birthday", birthday);
        // Step 1 is 0.01 north of the searcher, step 2 is 0.02, so the lower the step, the nearer
        // the card comes.
        fields.put("latitude", latitude + step * 0.01);
        fields.put("longitude", 20.0);
        // Takes the first photos entries, so photos must be from 0 to 3 or subList throws.
        fields.put("photos", Arrays.asList("#3d405b", "#81b29a", "#e07a5f").subList(0, photos));
        return backend.addUser(fields);
    }

    private void openRadar() throws Exception {
        SignedIn.as(me);
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Index 2 of the pager is the radar page.
        radar = (RadarFragment) pager.getAdapter().instantiateItem(pager, 2);
        cards = radar.getView().findViewById(R.id.cards_recycler_view);
        Wait.until(() -> cards.getChildCount() > 0);
    }

    private String topHash() {
        // The hash of the item at adapter position 0, the top card.
        return ((ProfileInfoContainerModel) ((com.misario.redesign.components.radar.RadarAdapter) cards.getAdapter()).getItemAtPosition(0)).getHash();
    }

    private View topCard() {
        // Throws if position 0 is not laid out, so callers wait for the cards first.
        return cards.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Drags the top card sideways by dx pixels and lets it go. */
    private void swipe(float dx) {
        float x = cards.getWidth() / 2f, y = cards.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each a tenth of dx further; for dx = 500, the finger is at +50,
        // +100 … +500.
        for (int i = 1; i <= 10; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // Released 16 ms after the last move, at the full distance.
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /** Lets the animations end, and draws the cards' frame after them, as the screen would. */
    private void settle() {
        // Two seconds of looper time for animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Skipped before the cards exist or have a size; a bitmap of width 0 cannot be created.
        if (cards != null && cards.getWidth() > 0) {
            cards.draw(new Canvas(Bitmap.createBitmap(cards.getWidth(), cards.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private DialogFragment dialog(String tag) {
        // Settles first, so a dialog just asked for is in the manager; returns null when none has
        // the tag.
        settle();
        return (DialogFragment) radar.getChildFragmentManager().findFragmentByTag(tag);
    }


    /**
     * Depth-first search for the first ListView in a view tree; null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void waitForVote(String on, String value) throws Exception {
        // Compares the expected value to the vote, so a missing vote keeps the wait going.
        Wait.until(() -> value.equals(backend.voteOf(me, on)));
    }

    @Test
    public void theCardsShowNameAgeAndPhotosCount() throws Exception {
        newSearcher();
        man("Ola", "1990-02-03", 1, 3);
        man("Per", "1999-12-24", 2, 1);
        openRadar();
        Wait.until(() -> cards.getAdapter().getItemCount() == 2);
        TextView title = topCard().findViewById(R.id.txt_title);
        // The title is the name and a two-digit age.
        assertTrue(title.getText().toString().matches("Ola, \\d\\d"));
        assertEquals("3 photos", ((TextView) topCard().findViewById(R.id.txt_photos_count)).getText().toString());
    }

    @Test
    public void votesBySwipeAndButtonReachTheServerAndTheFirstOfEachKindIsExplainedOnce() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1), per = man("Per", "1991-02-03", 2, 1);
        String tor = man("Tor", "1992-02-03", 3, 1), ulf = man("Ulf", "1993-02-03", 4, 1);
        openRadar();
        Wait.until(() -> cards.getAdapter().getItemCount() == 4);
        // Ola, at step 1, is nearest, so his card comes first.
        assertEquals(ola, topHash());

        // The first like is explained and waits for the user's word.
        swipe(cards.getWidth());
        // A right swipe the full width of the list is a like, and the first like opens its
        // explainer.
        DialogFragment explainer = dialog("FirstTimeLikeDialog");
        assertNotNull(explainer);
        // Until the explainer is confirmed, the card stays on top and no vote counts.
        assertEquals(ola, topHash());
        explainer.getDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        waitForVote(ola, "L");
        assertEquals(per, topHash());

        // The second one is not.
        swipe(cards.getWidth());
        assertNull(dialog("FirstTimeLikeDialog"));
        waitForVote(per, "L");

        // A left swipe is a dislike; Tor is the top card by now.
        swipe(-cards.getWidth());
        dialog("FirstTimeDislikeDialog").getDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        waitForVote(tor, "D");

        assertEquals(ulf, topHash());
        // The super-like button on the card; its explainer names Ulf in its title.
        topCard().findViewById(R.id.super_like_image_parent).performClick();
        explainer = dialog("FirstTimeSuperLikeDialog");
        assertTrue(((TextView) explainer.getDialog().findViewById(R.id.title)).getText().toString().contains("Ulf"));
        explainer.getDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        waitForVote(ulf, "S");
    }

    @Test
    public void undoBringsBackTheLastDislikedCardForAnotherVote() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1), per = man("Per", "1991-02-03", 2, 1);
        openRadar();
        Wait.until(() -> cards.getAdapter().getItemCount() == 2);
        // Flags turned off so no like or dislike explainer shows; undo still gets its own
        // explainer.
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Dislike, false);
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        swipe(-cards.getWidth());
        waitForVote(ola, "D");
        assertEquals(per, topHash());

        View undo = radar.getView().findViewById(R.id.btn_undo);
        // The undo button is at full scale while there is a dislike to take back, and shrinks to 0
        // once it is used.
        assertEquals(1f, undo.getScaleX(), 0f);
        undo.performClick();
        dialog("FirstTimeUndoDialog").getDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals(ola, topHash());
        assertEquals(0f, undo.getScaleX(), 0f);

        // The vote on the card brought back replaces the dislike.
        swipe(cards.getWidth());
        // The like replaces the earlier "D" for Ola on the backend.
        waitForVote(ola, "L");
    }

    @Test
    public void aMutualLikeShowsTheMatchScreenWhoseButtonOpensTheChat() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1);
        // Ola has already liked the user, so her like makes a match.
        backend.addVote(ola, me, "L");
        openRadar();
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        swipe(cards.getWidth());
        // The match screen is found in the main activity's manager and opens at once after the
        // swipe.
        Fragment match = main.getSupportFragmentManager().findFragmentByTag(MatchScreenFragment.TAG);
        assertNotNull(match);
        waitForVote(ola, "L");

        match.getView().findViewById(R.id.send_message_layout).performClick();
        Intent chat = SignedIn.started(main, ChatActivity.class);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ola, chat.getStringExtra("chatUser"));
    }

    @Test
    public void theMatchScreenWaitingForItsLikeIgnoresTheResultsOfOtherLikes() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1), per = man("Per", "1991-02-03", 2, 1), tor = man("Tor", "1992-02-03", 3, 1);
        backend.addVote(ola, me, "L");
        openRadar();
        Wait.until(() -> cards.getAdapter().getItemCount() == 3);
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        DialogFragment wait;
        // The like for Ola reaches a server that does not answer yet, so the match screen's "send
        // message" waits for it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Only the swipe below uses this address; it is restored straight after, so the later
            // votes reach the backend.
            AppConfig.API_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/2.3/";
            swipe(cards.getWidth());
            AppConfig.API_URL = backend.getBaseUrl();
            Fragment match = main.getSupportFragmentManager().findFragmentByTag(MatchScreenFragment.TAG);
            // Drops earlier intents, so the null check below sees only what starts from here on.
            shadowOf(main).clearNextStartedActivities();
            match.getView().findViewById(R.id.send_message_layout).performClick();
            settle();
            // The match screen's progress dialog, waiting for Ola's vote.
            wait = (DialogFragment) match.getChildFragmentManager().findFragmentByTag("voteAwaitProgressDialog");
            assertTrue(wait.getDialog().isShowing());

            // Meanwhile a like for Per succeeds and one for Tor, who has left, fails: it still waits.
            backend.setAccountState(tor, "removed");
            Amr.get().vote(per, Amr.PointsAction.Like);
            Amr.get().vote(tor, Amr.PointsAction.Like);
            // Both votes have finished, Per's succeeding and Tor's failing.
            Wait.until(() -> !Amr.get().isVotePending(per) && !Amr.get().isVotePending(tor));
            settle();
            assertEquals("L", backend.voteOf(me, per));
            // Ola's vote is still pending, so the progress dialog stays up and no chat starts.
            assertTrue(Amr.get().isVotePending(ola));
            assertTrue(match.isAdded() && wait.isAdded());
            assertSame(wait.getDialog(), ShadowDialog.getLatestDialog());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // The connection then drops, and the failed like for Ola ends the wait.
        Wait.until(() -> !wait.isAdded());
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.err_match_await_title), error.getTitleView().getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void outOfLikesShowsTheLimitDialogAndItsResetSpendsCredits() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1);
        // The user starts with no likes left and 50 credits.
        backend.useUp(me, "like");
        backend.setCredits(me, 50);
        openRadar();
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        swipe(cards.getWidth());
        // Without likes, the swipe leaves Ola's card on top and sends no vote.
        assertEquals(ola, topHash());
        assertNull(backend.voteOf(me, ola));

        // The limit dialog's tag is OutOfSimple.TAG followed by the action.
        dialog(OutOfSimple.TAG + Amr.PointsAction.Like).getDialog().findViewById(R.id.btn_reset).performClick();
        DialogFragment reset = dialog(RadarFragment.RESET_LIMITS_LIKE_CONFIRM_DIALOG);
        Button confirm = reset.getDialog().findViewById(R.id.btn_ok);
        // The confirm button is enabled only after some delay, so the test waits for it.
        Wait.until(confirm::isEnabled);
        confirm.performClick();
        // The reset costs one credit here: 50 − 1 = 49.
        Wait.until(() -> Integer.valueOf(49).equals(backend.userSnapshot(me).get("credits")));
        assertTrue(backend.requests().contains("POST /2.3/credit/balance_resetting"));

        // The app must see a like available again before the next swipe counts.
        Wait.until(() -> Amr.get().isEnoughPoints(Amr.PointsAction.Like));
        swipe(cards.getWidth());
        waitForVote(ola, "L");
    }

    @Test
    public void aLikeTheServerRefusesForTheLimitBringsItsCardBack() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1);
        // Five more men at steps 2 to 6, making six cards with Ola first.
        for (int step = 2; step <= 6; step++) man("Man" + step, "1990-02-03", step, 1);
        openRadar();
        Wait.until(() -> cards.getAdapter().getItemCount() == 6);
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        // The likes run out on the server after the app counted them.
        backend.useUp(me, "like");
        swipe(cards.getWidth());
        Wait.until(() -> dialog(OutOfSimple.TAG + Amr.PointsAction.Like) != null);
        assertNull(backend.voteOf(me, ola));
        // All six cards remain, Ola's brought back on top.
        assertEquals(6, cards.getAdapter().getItemCount());
        assertEquals(ola, topHash());
    }

    /** Taps the top card; returns the profile screen it opens, once loaded. */
    private AmrProfileActivity openProfile(String name) throws Exception {
        // Taps the card's photo pager, which starts the profile screen for a result.
        topCard().findViewById(R.id.view_pager).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AmrProfileActivity.class.getName(), opened.intent.getComponent().getClassName());
        AmrProfileActivity profile = Robolectric.buildActivity(AmrProfileActivity.class, opened.intent).setup().get();
        TextView title = profile.findViewById(R.id.title);
        // The title starts with the name only after the profile has loaded.
        Wait.until(() -> title.getText().toString().startsWith(name));
        return profile;
    }

    @Test
    public void aTapOnACardOpensTheProfileWhoseMenuReportsTheUser() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 3);
        // Shared entries: friend 1002 and group 77, one each, hence "(1)" in both titles.
        backend.setSocial(me, "VK", Arrays.asList("1001", "1002"), Arrays.asList("77"));
        backend.setSocial(ola, "VK", Arrays.asList("1002", "1003"), Arrays.asList("77", "78"));
        openRadar();
        AmrProfileActivity profile = openProfile("Ola");
        // One page for each of Ola's three photos.
        assertEquals(3, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(((TextView) profile.findViewById(R.id.friends_title)).getText().toString().endsWith("(1)"));
        assertTrue(((TextView) profile.findViewById(R.id.groups_title)).getText().toString().endsWith("(1)"));

        profile.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is a popup window; its list is searched for in its content view.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The first item of the menu leads to the report reasons.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = profile.getSupportFragmentManager().findFragmentByTag(AmrProfileFragment.TAG);
        RecyclerView reasons = page.getChildFragmentManager().findFragmentByTag(FlagFragment.TAG).getView().findViewById(R.id.list);
        // Picks the first reason; the positive button of the dialog that follows sends the flag.
        reasons.getChildAt(0).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Wait.until(() -> backend.requests().contains("POST /2.3/user/" + ola + "/flag"));
    }

    @Test
    public void theProfilesLikeButtonVotesOnItsCard() throws Exception {
        newSearcher();
        String ola = man("Ola", "1990-02-03", 1, 1);
        openRadar();
        AmrProfileActivity profile = openProfile("Ola");
        Amr.get().setIsFirstTimeAction(Amr.PointsAction.Like, false);
        profile.findViewById(R.id.btn_like).performClick();
        // The like button closes the profile.
        assertTrue(profile.isFinishing());
        // Hands the profile's result to the main screen, as a finished activity would, under the
        // same request intent.
        shadowOf(main).receiveResult(opened.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        settle();
        // The liked card has left the radar, and its vote reaches the backend.
        assertEquals(0, cards.getAdapter().getItemCount());
        waitForVote(ola, "L");
    }
}

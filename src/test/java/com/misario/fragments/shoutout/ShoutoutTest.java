/*
 * Robolectric tests that drive the shoutouts tab of MainActivity against the Backend from
 * TestBackend.get(). Each test first seeds users and shoutouts through withShoutouts and shoutBy
 * and signs in, then openTab selects tab 3, takes the ShoutoutFragment from the pager and waits
 * for rows. Time moves only through settle, which idles the main looper, polled inside Wait.until.
 * The checks read the backend's request log and user snapshots, Amr's state and the rendered view
 * texts. The fields carry state between helpers, so withShoutouts must run before shoutBy and
 * openTab.
 */
package com.misario.fragments.shoutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.activity.AmrProfileActivity;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.ChatProvider;
import com.misario.core.model.MeShoutout;
import com.misario.fragments.FlagFragment;
import com.misario.fragments.ShoutoutFilters;
import com.misario.fragments.ShoutoutFragment;
import com.misario.fragments.ShoutoutPostFragment;
import com.misario.fragments.TextFlagFragment;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.redesign.MainActivity;
import com.misario.view.RangeBar;

import maestro.fastline.data.sql.FastlineSql;
import maestro123.easyapp.overlay.TipsOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.Backend;
import stub.backend.Store;

/**
 * The shoutouts tab of a new user of the server stand-in, with shoutouts of men of its own place.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutoutTest extends AppTest {

    /**
     * Static because JUnit builds a new instance per test. Each withShoutouts call moves the place
     * 2 degrees north, plus a random fraction below 1: the first call lands in [32, 33) and the
     * second in [34, 35). Places of different tests therefore never overlap in latitude.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    private Backend backend;
    private double latitude;
    private MainActivity main;
    private ShoutoutFragment shouts;
    private RecyclerView list;
    /**
     * Index into backend.requests() where this test's own requests start. It stays 0 unless a test
     * sets it, so requests() would then count the whole log.
     */
    private int firstRequest;

    /** A new user with a photo whose place has the given number of men's shoutouts, the last the newest. */
    private List<String> withShoutouts(int count) throws Exception {
        backend = TestBackend.get();
        // For example, the third call gives 30 + 3 * 2 = 36 plus a fraction, so the user sits
        // between 36 and 37.
        latitude = 30 + PLACES.incrementAndGet() * 2 + Math.random();
        Map<String, Object> fields = new HashMap<>();
        fields.put("fname", "Ida");
        fields.put("gender", "F");
        fields.put("birthday", "1995-06-01");
        fields.put("latitude", latitude);
        fields.put("longitude", 40.0);
        fields.put("photos", Arrays.asList("#f2cc8f"));
        String me = backend.addUser(fields);
        List<String> authors = new ArrayList<>();
        // Authors are returned in posting order, so index 0 wrote the oldest shoutout. The clock
        // step between posts keeps their timestamps distinct, which makes the feed order fixed.
        for (int i = 0; i < count; i++) {
            authors.add(shoutBy("Man" + i, "Shout number " + i));
            backend.advanceClock(2);
        }
        SignedIn.as(me);
        // The filter test reads the user's settings later, so both the name and the settings must
        // have arrived before any screen is built.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
        return authors;
    }

    /**
     * Adds a man born 1990 at 0.01 degrees north of the current place and posts one shoutout for
     * him. It depends on latitude, which withShoutouts sets, and returns the new user's hash.
     */
    private String shoutBy(String name, String text) {
        String man = backend.addUser(name, "M", "1990-01-01", latitude + 0.01, 40);
        backend.postShoutout(man, text);
        return man;
    }

    private void openTab() throws Exception {
        // A test may build the activity itself or reset main to null to get a fresh one; otherwise
        // the existing activity is reused.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        }
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Tab and page 3 are the shoutouts page. The adapter hands back the fragment for that
        // position so its list can be read.
        shouts = (ShoutoutFragment) pager.getAdapter().instantiateItem(pager, 3);
        list = shouts.getView().findViewById(R.id.list);
        // Polls until at least one row is laid out, idling each time so that responses posted to
        // the main looper get handled. With no shoutouts at all this waits until Wait gives up,
        // which is why the filter test posts its shoutouts before calling it.
        Wait.until(() -> {
            settle();
            return list.getChildCount() > 0;
        });
    }

    private static void settle() {
        // Runs every task posted to the paused main looper and the delayed ones due within one
        // simulated second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }


    @Test
    public void theFeedListsShoutoutsLoadsMoreOnScrollAndPicksUpANewOne() throws Exception {
        withShoutouts(30);
        openTab();
        // Thirty exist, but the first page holds 20, with the newest (number 29) as the top row.
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(ViewTexts.of(list.getChildAt(0)).contains("[Shout number 29]"));

        // Reaching the last row loads the next page: 20 + 10 = 30.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Wait.until(() -> {
            settle();
            return list.getAdapter().getItemCount() == 30;
        });

        // The feed asks for changes each minute.
        backend.advanceClock(2);
        shoutBy("Fresh", "A brand new shout");
        Wait.until(() -> {
            // Twenty seconds per poll, so the minute's change request comes within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            return list.getAdapter().getItemCount() == 31;
        });
        assertTrue(backend.requests().contains("GET /2.3/shoutout/change_list"));
        // The list sits at its bottom when the new shoutout arrives, and the new-posts indicator
        // is expected to show.
        assertTrue(shouts.getView().findViewById(R.id.more_posts_parent).isShown());
        list.scrollToPosition(0);
        settle();
        assertTrue(ViewTexts.of(list.getChildAt(0)).contains("[A brand new shout]"));

        // More new ones than one poll brings (50): the next poll follows at once for the rest.
        for (int i = 0; i < 51; i++) {
            backend.advanceClock(2);
            shoutBy("Crowd" + i, "Crowd shout " + i);
        }
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            return list.getAdapter().getItemCount() == 82;
        });
    }

    @Test
    public void aShoutoutsReplyOpensTheChatAndItsProfileButtonTheAuthorsProfile() throws Exception {
        // Only one shoutout exists, so its author is index 0 and row 0.
        String author = withShoutouts(1).get(0);
        openTab();
        list.getChildAt(0).findViewById(R.id.btn_reply).performClick();
        // SignedIn.started yields the Intent that main started for ChatActivity; chatUser carries
        // the author's hash.
        Intent chat = SignedIn.started(main, ChatActivity.class);
        assertEquals(author, chat.getStringExtra("chatUser"));

        // The chat, which has no match yet, stays open and keeps the shoutout; a text sent there
        // reaches the author.
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().visible().get();
        // Waits for the message history to load before typing, so the send happens on a ready
        // chat.
        Wait.until(() -> backend.requests().contains("GET /2.3/message/list"));
        settle();
        ((EditText) chatScreen.findViewById(R.id.edit_text)).setText("Hi from the chat");
        chatScreen.findViewById(R.id.btn_send).performClick();
        // Passes only once the local message is both stored and marked approved by the server.
        // String.valueOf lets any text type compare to the string.
        Wait.until(() -> ChatProvider.get().getMessages(author).stream()
                .anyMatch(m -> "Hi from the chat".equals(String.valueOf(m.getText())) && m.isServerApproved()));
        assertTrue(backend.requests().contains("POST /2.3/message"));
        settle();
        assertFalse(chatScreen.isFinishing());
        // Replying does not remove the shoutout from the feed.
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.btn_profile).performClick();
        Intent profile = SignedIn.started(main, AmrProfileActivity.class);
        assertEquals(author, profile.getStringExtra("user_hash"));
    }

    private long flags() {
        // Counts flag posts over the whole shared log, so tests compare against a baseline taken
        // beforehand rather than an absolute number.
        return backend.requests().stream().filter(r -> r.startsWith("POST /2.3/shoutout/") && r.endsWith("/flag")).count();
    }

    @Test
    public void aShoutoutIsReportedWithAListedReasonAndWithAText() throws Exception {
        withShoutouts(2);
        openTab();
        long before = flags();
        list.getChildAt(0).findViewById(R.id.btn_report).performClick();
        settle();
        FlagFragment flag = (FlagFragment) shouts.getChildFragmentManager().findFragmentByTag(FlagFragment.TAG);
        RecyclerView reasons = flag.getView().findViewById(R.id.list);
        // Picks the first listed reason; the MaterialDialog that follows must be confirmed before
        // the flag is sent.
        reasons.getChildAt(0).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Wait.until(() -> flags() == before + 1);

        // The last reason asks for the user's own words, ten characters at least.
        list.getChildAt(0).findViewById(R.id.btn_report).performClick();
        settle();
        flag = (FlagFragment) shouts.getChildFragmentManager().findFragmentByTag(FlagFragment.TAG);
        reasons = flag.getView().findViewById(R.id.list);
        // The last row of the reason list is the one that opens TextFlagFragment.
        reasons.getChildAt(reasons.getAdapter().getItemCount() - 1).performClick();
        settle();
        View text = ((TextFlagFragment) shouts.getChildFragmentManager().findFragmentByTag(TextFlagFragment.TAG)).getView();
        ((EditText) text.findViewById(R.id.edit)).setText("Too short");
        assertFalse(text.findViewById(R.id.btn_report).isEnabled());
        ((EditText) text.findViewById(R.id.edit)).setText("Selling something, not looking");
        text.findViewById(R.id.btn_report).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Wait.until(() -> flags() == before + 2);
    }

    private static void tap(View bar, float fraction) {
        // The tap lands at that fraction of the bar's width, e.g. 0.6 of a 500-pixel bar gives x =
        // 300, at y = 10.
        float x = bar.getWidth() * fraction;
        long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // UP follows DOWN 50 ms later at the same point, which makes a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void theFiltersAreSavedAndTheFeedReloadsByThem() throws Exception {
        // Creates only the signed-in user and sets latitude; the authors below are added by hand.
        withShoutouts(0);
        // A man and a woman born 1996 at 0.01 degrees away, the two expected to remain after
        // filtering.
        String[] kept = {backend.addUser("Near", "M", "1996-06-01", latitude + 0.01, 40), backend.addUser("Woman", "F", "1996-06-01", latitude + 0.01, 40)};
        String older = backend.addUser("Older", "M", "1981-06-01", latitude + 0.01, 40);
        // 0.3 degrees of latitude is about 33 km, outside the distance limit set below, which must
        // be under 30.
        String far = backend.addUser("Far", "M", "1996-06-01", latitude + 0.3, 40);
        for (String author : Arrays.asList(kept[0], kept[1], older, far)) {
            backend.postShoutout(author, "Shout of " + author);
        }
        openTab();
        // Three of the four shoutouts show under the user's default filters.
        Wait.until(() -> {
            settle();
            return list.getAdapter().getItemCount() == 3;
        });
        shouts.onMenuItemClick(new RoboMenuItem(R.id.shoutout_filters));
        settle();
        View filters = main.getSupportFragmentManager().findFragmentByTag(ShoutoutFilters.TAG).getView();
        filters.findViewById(R.id.radio_both).performClick();
        RangeBar age = filters.findViewById(R.id.age_range_bar);
        RangeBar distance = filters.findViewById(R.id.distance_range_bar);
        tap(age, 0.6f);
        tap(distance, 0.3f);
        settle();
        // Asserts windows rather than exact values, since the value a tap yields depends on the
        // bar's laid-out width.
        assertTrue(age.getRightRange() < 45 && age.getRightRange() > 30);
        assertTrue(distance.getLeftRange() < 30 && distance.getLeftRange() > 2);
        // Counts the list requests so far, so the reload after saving shows up as a larger count.
        int lists = (int) backend.requests().stream().filter("GET /2.3/shoutout/list"::equals).count();
        filters.findViewById(R.id.fab).performClick();
        Wait.until(() -> {
            // The saved settings must hold gender "B" and the exact values the bars show.
            Map<?, ?> saved = (Map<?, ?>) backend.userSnapshot(Amr.get().getCurrentUserHash()).get("settings");
            return "B".equals(saved.get("shoutout_target_gender")) && saved.get("shoutout_age_to").equals(age.getRightRange())
                    && saved.get("shoutout_distance_limit").equals(distance.getLeftRange());
        });
        Wait.until(() -> {
            settle();
            return backend.requests().stream().filter("GET /2.3/shoutout/list"::equals).count() > lists
                    && list.getAdapter().getItemCount() == 2;
        });
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(ViewTexts.of(list.getChildAt(i)));
        }
        // The shown texts serve as the failure message.
        assertTrue(shown.toString(), shown.stream().allMatch(t -> t.contains(kept[0]) || t.contains(kept[1])));
    }

    /** Requests of this test (the server serves every test) that start so. */
    private long requests(String request) {
        List<String> all = backend.requests();
        // Uses startsWith, so "POST /2.3/shoutout" also matches any longer path with that prefix,
        // such as a flag post.
        return all.subList(firstRequest, all.size()).stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void theUserPostsEditsAndDeletesAShoutoutAndEmptyOrBlockedTextIsRefused() throws Exception {
        withShoutouts(1);
        // Set after seeding and before the tab opens, so only the app's own requests count.
        firstRequest = backend.requests().size();
        openTab();
        View card = shouts.getView().findViewById(R.id.my_shoutout_parent);
        // The user has no shoutout of their own yet, so the card is hidden.
        assertFalse(card.isShown());
        shouts.getView().findViewById(R.id.fab_post).performClick();
        settle();
        View panel = main.getSupportFragmentManager().findFragmentByTag(ShoutoutPostFragment.TAG).getView();
        assertTrue(panel.findViewById(R.id.shoutout_post_parent).isShown());
        EditText text = panel.findViewById(R.id.edt_shoutout_post);
        View post = panel.findViewById(R.id.btn_post);
        // Text that is only spaces keeps the post button disabled.
        text.setText("   ");
        assertFalse(post.isEnabled());

        // A suggestion chip fills the text.
        RecyclerView suggestions = panel.findViewById(R.id.suggestions_list);
        String suggestion = ViewTexts.of(suggestions.getChildAt(0));
        suggestions.getChildAt(0).performClick();
        // ViewTexts.of wraps each text in brackets, as the other checks show, so the chip must
        // equal the field's text in brackets.
        assertEquals(suggestion, "[" + text.getText() + "]");
        assertTrue(post.isEnabled());
        post.performClick();
        Wait.until(() -> {
            settle();
            return card.isShown();
        });
        // Exactly one post since firstRequest; no other request in this test has that prefix.
        assertEquals(1, requests("POST /2.3/shoutout"));
        assertTrue(ViewTexts.of(card).contains(suggestion));
        assertFalse(panel.findViewById(R.id.shoutout_post_parent).isShown());

        // Edit: the text comes prefilled; a blocked word is refused and selected.
        card.findViewById(R.id.btn_edit).performClick();
        settle();
        // Editing opens the same panel with the posted text already in place.
        assertEquals(suggestion, "[" + text.getText() + "]");
        text.setText("Cheap spam here");
        post.performClick();
        Wait.until(() -> {
            settle();
            // In "Cheap spam here", "spam" spans offsets 6 to 10, so the selection marks the
            // refused word.
            return text.getSelectionStart() == 6 && text.getSelectionEnd() == 10;
        });
        // The refused edit leaves the card's old text unchanged.
        assertTrue(ViewTexts.of(card).contains(suggestion));
        text.setText("Coffee at the park tonight?");
        post.performClick();
        Wait.until(() -> {
            settle();
            return ViewTexts.of(card).contains("[Coffee at the park tonight?]");
        });

        card.findViewById(R.id.btn_edit).performClick();
        settle();
        panel.findViewById(R.id.btn_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Wait.until(() -> {
            settle();
            return !card.isShown();
        });
        // The delete request is sent only once, even though the card hides before the stored copy
        // is gone.
        assertEquals(1, requests("DELETE /2.3/shoutout/"));
        // Once the server confirms, the stored shoutout goes too, so a restart does not bring it back.
        Wait.until(() -> FastlineSql.get().list(MeShoutout.class).isEmpty());
    }

    private TipsOverlay tips() {
        // Looks only at direct children of the decor view and returns null when none is a
        // TipsOverlay.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TipsOverlay) {
                return (TipsOverlay) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theFirstVisitShowsTheTipsOverlayOnce() throws Exception {
        withShoutouts(1);
        // Built here so that the state before the tab opens can be checked; openTab then reuses
        // this activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        // The shoutouts page is started beside the radar, which shows no tips.
        assertNull(tips());
        openTab();
        settle();
        TipsOverlay overlay = tips();
        // The flag is already cleared while the overlay is still on screen, which is what keeps a
        // later visit from showing it.
        assertFalse(Amr.get().displayShoutoutTips());
        overlay.findViewById(android.R.id.button1).performClick();
        settle();
        overlay.findViewById(android.R.id.button1).performClick();
        settle();
        // After two steps the overlay shows the post hint text.
        assertTrue(ViewTexts.of(overlay).contains(main.getString(R.string.sc_shoutout_post)));
        overlay.findViewById(android.R.id.button1).performClick();
        settle();
        assertNull(tips());

        main.finish();
        // Clearing main makes openTab build a new MainActivity, so the second visit starts from
        // scratch.
        main = null;
        openTab();
        settle();
        assertNull(tips());
    }

    private static View confirmReset(Fragment host, String tag) throws Exception {
        settle();
        // Finds the DialogFragment by tag in the host's child manager and waits until its OK
        // button is enabled. The caller does the click.
        View ok = ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.btn_ok);
        Wait.until(ok::isEnabled);
        return ok;
    }

    @Test
    public void outOfShoutoutsTheResetPostsWithCreditsAndAskedAgainWhenTheyRanOut() throws Exception {
        withShoutouts(1);
        String me = Amr.get().getCurrentUserHash();
        // No free shoutouts are left, but 50 credits pay for a reset.
        backend.useUp(me, "shoutout");
        backend.setCredits(me, 50);
        firstRequest = backend.requests().size();
        openTab();
        // Waits until the app knows the points are short, so the post button leads to the out-of
        // dialog.
        Wait.until(() -> !Amr.get().isEnoughPoints(Amr.PointsAction.Shoutout));
        shouts.getView().findViewById(R.id.fab_post).performClick();
        settle();
        ((DialogFragment) shouts.getChildFragmentManager().findFragmentByTag(OutOfSimple.TAG + Amr.PointsAction.Shoutout))
                .getDialog().findViewById(R.id.btn_reset).performClick();
        // Confirms the paid reset in the fragment's own dialog, which opens the post panel.
        confirmReset(shouts, ShoutoutFragment.RESET_CONFIRM_DIALOG_TAG).performClick();
        settle();
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag(ShoutoutPostFragment.TAG);
        ((EditText) panel.getView().findViewById(R.id.edt_shoutout_post)).setText("Paid with credits");

        // The credits went elsewhere meanwhile: the server refuses and the reset is asked again.
        backend.setCredits(me, 0);
        panel.getView().findViewById(R.id.btn_post).performClick();
        Wait.until(() -> {
            settle();
            return panel.getChildFragmentManager().findFragmentByTag("shoutoutResetConfirm") != null;
        });
        // Restored before the second confirmation so that the retry can be paid.
        backend.setCredits(me, 50);
        confirmReset(panel, "shoutoutResetConfirm").performClick();
        // With 50 set, one paid post leaves 50 minus Store.SHOUTOUT_CREDITS.
        Wait.until(() -> Integer.valueOf(50 - Store.SHOUTOUT_CREDITS).equals(backend.userSnapshot(me).get("credits")));
        Wait.until(() -> {
            settle();
            return ViewTexts.of(shouts.getView().findViewById(R.id.my_shoutout_parent)).contains("[Paid with credits]");
        });
        // Two posts: the refused one and the paid retry.
        assertEquals(2, requests("POST /2.3/shoutout"));
    }
}

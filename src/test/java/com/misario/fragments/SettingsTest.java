/*
 * Drives the settings screen of the main activity under Robolectric against the test backend.
 * openSettings adds a fresh user, signs them in, opens the first tab, makes its page exist, taps
 * the settings button and keeps the fragment's view in settings. Each test then clicks controls,
 * runs the main looper forward with settle, and checks the backend's request log and user
 * snapshots, the app's user state, or the intents and dialogs shown. Every test must call
 * openSettings first, since backend, me, latitude, main and settings are only set there.
 */
package com.misario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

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
import com.misario.activity.login.PreLoginActivity;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.core.model.ProfileInfoContainerModel;
import com.misario.fragments.radar.RadarFragment;
import com.misario.redesign.MainActivity;
import com.misario.redesign.components.radar.RadarAdapter;
import com.misario.view.RangeBar;

import maestro.fastline.data.sql.FastlineSql;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import stub.backend.Backend;

/**
 * The settings screen, opened from the account page's settings button, for a new user of the
 * server stand-in at a place of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Static, so it keeps counting across all tests in the run; each openSettings call takes the
     * next number and gets its own latitude band.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    private Backend backend;
    private String me;
    private double latitude;
    private MainActivity main;
    private View settings;

    private void openSettings() throws Exception {
        backend = TestBackend.get();
        // The first call gives -30 + 1 * 2 = -28 plus a random fraction in [0, 1), so -28 to -27;
        // the second gives -26 to -25. Bands are 2 degrees apart and 1 degree wide, so users from
        // different openings never share a latitude.
        latitude = -30 + PLACES.incrementAndGet() * 2 + Math.random();
        me = backend.addUser("Ida", "F", "1995-06-01", latitude, 140);
        SignedIn.as(me);
        // The activity is built only after the current user has both a name and settings loaded.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Lets the tab change and anything it posted finish before the pager is read.
        settle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Instantiating page 0 makes its view exist now, so btn_settings can be found on the
        // activity below.
        pager.getAdapter().instantiateItem(pager, 0);
        settle();
        main.findViewById(R.id.btn_settings).performClick();
        settle();
        // A null here means the settings button did not add a fragment under SettingsFragment.TAG.
        settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG).getView();
    }

    private static void settle() {
        // Runs the paused main looper's queued tasks, including ones posted up to one second
        // ahead, so posted work and short delays finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View bar, float fraction) {
        // For fraction 0.6 on a 500 px wide bar, x is 300; y is fixed at 10 px from the top.
        float x = bar.getWidth() * fraction;
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN then an UP 50 ms later at the same point, so the bar sees one tap and not a drag;
        // the final 0 is the meta state.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private long radarRequests() {
        // Counts radar search GETs in the backend's request log; comparing the count before and
        // after the save shows whether a new search was sent.
        return backend.requests().stream().filter(r -> r.startsWith("GET /2.3/search/radar")).count();
    }

    /** The last dialog of the screen's own (the main screen may add Play services' dialog after it). */
    private static MaterialDialog lastMaterialDialog() {
        // Settles first so that dialogs opened by posted work are already in the shown list.
        settle();
        // reduce((a, b) -> b) keeps the last matching dialog; get() throws if no MaterialDialog
        // was shown.
        return (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog).reduce((a, b) -> b).get();
    }

    private static void confirm() {
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void genderAgeDistanceAndSwitchesAreSavedAndTheRadarReloadsByThem() throws Exception {
        openSettings();
        // Both new users turn 25 today and sit 0.01 degrees of latitude (about 1.1 km) from Ida;
        // they differ only in gender, so the female filter should leave Eva alone on the radar.
        String born = LocalDate.now().minusYears(25).toString();
        String eva = backend.addUser("Eva", "F", born, latitude + 0.01, 140);
        backend.addUser("Ola", "M", born, latitude + 0.01, 140);
        settings.findViewById(R.id.radio_female).performClick();
        RangeBar age = settings.findViewById(R.id.age_seekbar);
        RangeBar distance = settings.findViewById(R.id.search_distance_seekbar);
        // The taps put the thumbs at 60% and 30% of each bar's width; the values they give depend
        // on the bars' scales, so the checks below use open windows rather than exact numbers.
        tap(age, 0.6f);
        tap(distance, 0.3f);
        // Each checkbox is clicked once; the save check below expects false for all three
        // afterwards.
        settings.findViewById(R.id.sound_checkbox).performClick();
        settings.findViewById(R.id.vibrate_checkbox).performClick();
        settings.findViewById(R.id.super_like_push_checkbox).performClick();
        settle();
        assertTrue(age.getRightRange() < 45 && age.getRightRange() > 30);
        assertTrue(distance.getLeftRange() < 60 && distance.getLeftRange() > 2);
        // Radar request count before the save, for the reload check below.
        long radars = radarRequests();
        settings.findViewById(R.id.fab).performClick();
        Wait.until(() -> {
            // Polls the stored settings until every field matches. age_to and distance_limit are
            // compared with equals against the bars' values, so the stored numbers must have the
            // same boxed type as getRightRange and getLeftRange return.
            Map<?, ?> saved = (Map<?, ?>) backend.userSnapshot(me).get("settings");
            return "F".equals(saved.get("target_gender")) && saved.get("age_to").equals(age.getRightRange())
                    && saved.get("distance_limit").equals(distance.getLeftRange()) && Boolean.FALSE.equals(saved.get("device_sound"))
                    && Boolean.FALSE.equals(saved.get("device_vibration")) && Boolean.FALSE.equals(saved.get("push_superlike_new"));
        });
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Gets the fragment at pager position 2, the page the assertion below expects the pager to
        // be on after saving.
        RadarFragment radar = (RadarFragment) pager.getAdapter().instantiateItem(pager, 2);
        RecyclerView cards = radar.getView().findViewById(R.id.cards_recycler_view);
        Wait.until(() -> {
            settle();
            // Passes only when a radar request newer than the save exists and the list holds
            // exactly one card, so the list from before the save can't satisfy it.
            return radarRequests() > radars && cards.getAdapter().getItemCount() == 1;
        });
        assertEquals(2, pager.getCurrentItem());
        // The single card must be Eva, which shows the gender filter was applied to the new
        // search.
        assertEquals(eva, ((ProfileInfoContainerModel) ((RadarAdapter) cards.getAdapter()).getItemAtPosition(0)).getHash());
    }

    @Test
    public void logoutReturnsToTheSignInScreenAndClearsTheStoredUser() throws Exception {
        openSettings();
        settings.findViewById(R.id.logout_btn).performClick();
        confirm();
        // The intent MainActivity was restarted with is kept, to build the next activity from it
        // below.
        Intent restart = SignedIn.started(main, MainActivity.class);
        Wait.until(() -> backend.requests().contains("POST /2.3/authorization/logout"));
        assertFalse(Amr.get().isLoggedIn());
        assertNull(Amr.get().getCurrentUserHash());
        // The locally stored profile rows must be gone, not only the in-memory login.
        assertTrue(FastlineSql.get().list(MeProfile.class).isEmpty());

        // Only create() is run: the new MainActivity, with no user signed in, must already have
        // started PreLoginActivity during creation.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).create().get();
        assertEquals(PreLoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountReachesDeleteMe() throws Exception {
        openSettings();
        settings.findViewById(R.id.delete_account_btn).performClick();
        confirm();
        SignedIn.started(main, MainActivity.class);
        // No wait here: the delete request must already be in the log once the restart is seen.
        assertTrue(backend.requests().contains("DELETE /2.3/me"));
        // The backend marks the account removed rather than leaving it active.
        assertEquals("removed", backend.userSnapshot(me).get("state"));
        assertFalse(Amr.get().isLoggedIn());
    }

    @Test
    public void contactUsAsksForStorageThenMailsTheChosenTopic() throws Exception {
        openSettings();
        ShadowActivity shadow = shadowOf(main);
        settings.findViewById(R.id.contacts_us_btn).performClick();
        // The first click asks for storage access; this request's code is answered below.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Refused for good: the screen tells why and offers the system settings.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the screen show its answer to the refusal.
        settle();
        WindowManager windows = (WindowManager) main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Collects the texts of every window's views, so text shown in a dialog window is found as
        // well as the activity's own.
        String texts = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().map(ViewTexts::of).collect(Collectors.joining());
        // The checks wrap the string in brackets, matching a whole text rather than a part of a
        // longer one.
        assertTrue(texts, texts.contains("[" + main.getString(R.string.storage_access_denied_title) + "]"));
        assertTrue(texts, texts.contains("[" + main.getString(R.string.storage_access_denied_message) + "]"));

        // Allowed in the system settings: the topics are listed and the chosen one is mailed to support.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same button now shows the topic dialog instead of
        // asking again.
        settings.findViewById(R.id.contacts_us_btn).performClick();
        MaterialDialog topics = lastMaterialDialog();
        // The first entry of the topic array, matched with the first row clicked below.
        String topic = main.getResources().getStringArray(R.array.contact_us_items)[0];
        topics.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chooser = shadow.getNextStartedActivity();
        // The mail intent is wrapped in a chooser; the mail itself is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + main.getString(R.string.support_email), mail.getDataString());
        // The chosen topic becomes the mail's subject.
        assertEquals(topic, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

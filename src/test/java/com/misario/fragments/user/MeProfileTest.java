/*
 * Robolectric tests of the user's own profile: its display, the photo and about edits, and the
 * birthday prompt. Each test seeds a user in the Backend from TestBackend.get(), signs in and
 * waits for the name. Robolectric only records started activities, so each screen is built by hand
 * from the Intent that SignedIn.started returns. Time moves through settle inside Wait.until.
 * Checks compare backend.userSnapshot with Amr's current user. The backend and me fields link the
 * setup to photosOnServer.
 */
package com.misario.fragments.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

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
import com.misario.activity.MeProfileActivity;
import com.misario.activity.ProfileEditActivity;
import com.misario.activity.SetBirthDateActivity;
import com.misario.core.Amr;
import com.misario.redesign.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.backend.Backend;

/**
 * The user's own profile, opened from the account page, and its edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeProfileTest extends AppTest {

    private Backend backend;
    /**
     * Hash of the signed-in user. The setup sets it, and photosOnServer and the snapshot checks
     * read it.
     */
    private String me;

    private void signedInWithPhotos(String... colors) throws Exception {
        backend = TestBackend.get();
        Map<String, Object> fields = new HashMap<>();
        fields.put("fname", "Nora");
        fields.put("gender", "F");
        fields.put("birthday", "1994-03-01");
        fields.put("latitude", 55.0 + Math.random());
        fields.put("longitude", 12.0);
        fields.put("about", "Hiking and board games");
        fields.put("photos", Arrays.asList(colors));
        me = backend.addUser(fields);
        SignedIn.as(me);
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void myProfileShowsMyPhotosNameAgeAndAbout() throws Exception {
        signedInWithPhotos("#81b29a", "#3d405b", "#e07a5f");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        settle();
        ViewPager pages = main.findViewById(R.id.view_pager);
        // Makes sure page 0 exists before its edit button is looked up.
        pages.getAdapter().instantiateItem(pages, 0);
        settle();
        main.findViewById(R.id.btn_edit_profile).performClick();
        Intent open = SignedIn.started(main, MeProfileActivity.class);

        MeProfileActivity profile = Robolectric.buildActivity(MeProfileActivity.class, open).setup().visible().get();
        View view = profile.getSupportFragmentManager().findFragmentByTag(MeProfileFragment.TAG).getView();
        ViewPager photos = view.findViewById(R.id.pager);
        // The pager has no adapter until the profile loads, so both conditions are needed.
        Wait.until(() -> {
            settle();
            return photos.getAdapter() != null && photos.getAdapter().getCount() == 3;
        });
        String texts = ViewTexts.of(view);
        // Counts whole years, so the expected age rises only on each March 1.
        int age = java.time.Period.between(java.time.LocalDate.of(1994, 3, 1), java.time.LocalDate.now()).getYears();
        assertTrue(texts, texts.contains("[Nora, " + age + "]"));
        assertTrue(texts, texts.contains("[Hiking and board games]"));
    }

    /** The stand-in's photo hashes of the user, in their order. */
    private List<String> photosOnServer() {
        List<String> hashes = new ArrayList<>();
        // Each photo in the snapshot is a map, and only its hash is kept.
        for (Object photo : (List<?>) backend.userSnapshot(me).get("photos")) {
            hashes.add((String) ((Map<?, ?>) photo).get("hash"));
        }
        return hashes;
    }

    private static void touch(View view, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // The event hits the centre of `at` in the parent's coordinates, e.g. a child at left 200
        // with width 100 gives x = 250. `at` must therefore be a direct child of `view`.
        float x = at.getLeft() + at.getWidth() / 2f;
        float y = at.getTop() + at.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void profileEditReordersByDragDeletesAPhotoAndSavesTheAbout() throws Exception {
        signedInWithPhotos("#81b29a", "#3d405b", "#e07a5f");
        // Hashes in upload order, which the expected orders below are built from.
        List<String> photos = photosOnServer();
        MeProfileActivity profile = Robolectric.buildActivity(MeProfileActivity.class).setup().visible().get();
        settle();
        profile.findViewById(R.id.edit_btn).performClick();
        Intent open = SignedIn.started(profile, ProfileEditActivity.class);
        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class, open).setup().visible();
        settle();
        ViewGroup picker = controller.get().findViewById(R.id.photo_picker);

        // Long press on the cover, drag it onto the second photo, release.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getChildAt(0));
        // One idle second exceeds the platform long-press timeout, so the press turns into a drag.
        settle();
        touch(picker, MotionEvent.ACTION_MOVE, picker.getChildAt(0));
        touch(picker, MotionEvent.ACTION_MOVE, picker.getChildAt(1));
        settle();
        touch(picker, MotionEvent.ACTION_UP, picker.getChildAt(1));
        Wait.until(() -> {
            settle();
            // After the cover moves onto the second slot, the first two swap and the third stays:
            // [1, 0, 2].
            return photosOnServer().equals(Arrays.asList(photos.get(1), photos.get(0), photos.get(2)));
        });
        // The local user model follows the new order too.
        assertEquals(photos.get(1), Amr.get().getCurrentUser().getPhotos().get(0).getHash());

        // Child 2 is the photo still last after the swap; its action deletes it once the dialog is
        // confirmed.
        picker.getChildAt(2).findViewById(R.id.btn_action).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Wait.until(() -> photosOnServer().equals(Arrays.asList(photos.get(1), photos.get(0))));

        ((EditText) controller.get().findViewById(R.id.edit_text)).setText("Climbing now");
        // The about text is saved on leaving the screen, so pausing and stopping the activity
        // triggers the upload.
        controller.pause().stop();
        Wait.until(() -> "Climbing now".equals(backend.userSnapshot(me).get("about")));
        assertEquals("Climbing now", Amr.get().getCurrentUser().getAbout());
    }

    private static void pickAndWaitForOk(SetBirthDateActivity screen, int year, int month, int day) throws Exception {
        ((DatePicker) screen.findViewById(R.id.date_picker)).updateDate(year, month, day);
        screen.findViewById(R.id.fab).performClick();
        Wait.until(() -> {
            settle();
            return screen.isFinishing();
        });
        // A refused date still has to finish the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aBirthdayUnder13YearsAgoIsRefusedAndAValidOneSaved() throws Exception {
        // The seeded user has no birthday, which is what makes posting ask for one.
        backend = TestBackend.get();
        Map<String, Object> fields = new HashMap<>();
        fields.put("fname", "Vera");
        fields.put("gender", "F");
        fields.put("latitude", 57.0 + Math.random());
        fields.put("longitude", 12.0);
        fields.put("photos", Arrays.asList("#81b29a"));
        me = backend.addUser(fields);
        SignedIn.as(me);
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        settle();
        // Posting a shoutout asks for the birthday first.
        main.findViewById(R.id.fab_post).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent open = SignedIn.started(main, SetBirthDateActivity.class);

        ActivityController<SetBirthDateActivity> controller = Robolectric.buildActivity(SetBirthDateActivity.class, open).setup().visible();
        DatePicker picker = controller.get().findViewById(R.id.date_picker);
        LocalDate tooYoung = LocalDate.now().minusYears(10);
        // Subtracts 1 because DatePicker months start at 0.
        picker.updateDate(tooYoung.getYear(), tooYoung.getMonthValue() - 1, tooYoung.getDayOfMonth());
        // The picker clamps a date 10 years back to 13 years back.
        assertEquals(LocalDate.now().getYear() - 13, picker.getYear());
        // Month 4 is zero-based, which gives the "1991-05-12" checked next.
        pickAndWaitForOk(controller.get(), 1991, 4, 12);
        assertEquals("1991-05-12", backend.userSnapshot(me).get("birthday"));
        Wait.until(() -> "1991-05-12".equals(Amr.get().getCurrentUser().getBirthday()));

        // A second date is refused by the server as already set, which counts as done.
        pickAndWaitForOk(Robolectric.buildActivity(SetBirthDateActivity.class).setup().visible().get(), 1992, 0, 1);
        assertEquals("1991-05-12", backend.userSnapshot(me).get("birthday"));
    }
}

/*
 * Drives the profile editor's photo upload end to end. Each test ends in cropGiveEffectsAndUpload
 * with the intent for the crop screen and the bitmap that screen was given. The gallery test adds
 * a new user on the server and signs in directly. The album tests sign in through the first screen
 * and a service dialog, then pick from the album grid. openSourceMenuAndChoose sets edit, which
 * the gallery test answers through, and backend must be set before the crop step reads the
 * server's photo lists.
 */
package com.misario.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misario.AppTest;
import com.misario.Gallery;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.activity.login.PreLoginActivity;
import com.misario.core.Amr;
import com.misario.core.model.Photo;
import com.misario.fb.FBManager;
import com.misario.fragments.MenuDialogFragment;
import com.misario.fragments.effects.ImageEffectsFragment;
import com.misario.fragments.image.PhotoSelectAdapter;
import com.misario.fragments.login.LoginFragment;
import com.misario.fragments.login.PreLoginFragment;
import com.misario.fragments.user.ProfileEditFragment;
import com.misario.redesign.MainActivity;
import com.misario.utils.LocationHelper;
import com.misario.view.RangeBar;
import com.misario.vk.VKManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stub.backend.Backend;
import stub.playservices.PlayServicesStandIn;
import stub.social.SocialStandIn;

/**
 * A new photo from the profile editor's photo slot: picked from the gallery or a social album,
 * cropped with contrast and brightness, taken through the effects screen and uploaded. OpenGL does
 * not run on the JVM, so the filters that render with it leave the image as it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesStandIn.class)
public class PhotoUploadTest extends AppTest {

    /**
     * Set by each test before cropGiveEffectsAndUpload, which counts the user's stored photos
     * through it.
     */
    private Backend backend;
    /**
     * The profile editor opened by openSourceMenuAndChoose; the gallery test delivers the picker's
     * result to it.
     */
    private ProfileEditActivity edit;

    /**
     * AppTest's list of dropped singletons does not name these two managers, so their sessions are
     * ended here to keep one test's sign-in out of the next.
     */
    @After
    public void signOut() {
        FBManager.INSTANCE.logout();
        VKManager.INSTANCE.logout();
    }

    @Test
    public void aGalleryPhotoIsCroppedGivenEffectsAndUploaded() throws Exception {
        backend = TestBackend.get();
        Map<String, Object> fields = new HashMap<>();
        fields.put("fname", "Pia");
        fields.put("gender", "F");
        fields.put("birthday", "1995-06-01");
        // A random offset puts the user anywhere between latitude 61.5 and 62.5.
        fields.put("latitude", 61.5 + Math.random());
        fields.put("longitude", 40.0);
        // No photo yet: the upload becomes the first.
        fields.put("photos", Arrays.asList());
        // addUser's return value is the hash that SignedIn.as signs in with.
        SignedIn.as(backend.addUser(fields));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The request started by the Gallery row; its intent is handed back below so the result
        // matches that request.
        ShadowActivity.IntentForResult pick = openSourceMenuAndChoose("Gallery");
        // The system picker answers with a content URI of the picture.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // One opaque colour over the whole picture gives every sampled point the same known source
        // colour.
        bitmap.eraseColor(0xff2a9d8f);
        // Gallery.picked writes the bitmap as a PNG and answers with its content URI, as the
        // system picker would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Gallery.picked(edit, bitmap));
        // The editor answers the pick by starting the crop screen; started waits for that intent
        // and skips any other screens.
        cropGiveEffectsAndUpload(SignedIn.started(edit, ImageProcessActivity.class), bitmap);
    }

    @Test
    public void aFacebookAlbumPhotoIsCroppedGivenEffectsAndUploaded() throws Exception {
        // The method reference answers the service's sign-in dialog once the sign-in button has
        // been tapped.
        fromAlbum(R.id.login_fb, com.facebook.login.LoginDialogStandIn::accept, "Add from Facebook");
    }

    @Test
    public void aVkAlbumPhotoIsCroppedGivenEffectsAndUploaded() throws Exception {
        fromAlbum(R.id.login_vk, com.vk.sdk.LoginDialogStandIn::accept, "Add from Vkontakte");
    }

    /** Signs in with the service, picks the first photo of its first album and uploads it. */
    private void fromAlbum(int button, Consumer<Activity> dialog, String source) throws Exception {
        SocialStandIn.start();
        backend = TestBackend.get();
        signIn(button, dialog);
        ShadowActivity.IntentForResult select = openSourceMenuAndChoose(source);
        // An album source must open the app's own album grid, not the system picker.
        assertEquals(PhotoSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        // visible() attaches the window, so the grid is laid out and creates the child views
        // counted below.
        PhotoSelectActivity albums = Robolectric.buildActivity(PhotoSelectActivity.class, select.intent).setup().visible().get();
        RecyclerView grid = albums.findViewById(R.id.list);
        // The first wait ends once the album rows are laid out.
        Wait.until(() -> {
            settle();
            return grid.getChildCount() > 0;
        });
        // Tapping the first album swaps the grid's contents for its photos.
        grid.getChildAt(0).performClick();
        // Right after the tap the grid can still hold album rows, so the wait checks that item 0
        // is no longer an album.
        Wait.until(() -> {
            settle();
            return grid.getChildCount() > 0 && !((PhotoSelectAdapter) grid.getAdapter()).getItem(0).isAlbum();
        });
        grid.getChildAt(0).performClick();
        // The crop screen's imagePath extra is a URL; it is read here to get the source bitmap
        // that the upload is compared with.
        Intent process = SignedIn.started(albums, ImageProcessActivity.class);
        Bitmap picked;
        try (InputStream in = new URL(process.getStringExtra("imagePath")).openStream()) {
            picked = BitmapFactory.decodeStream(in);
        }
        cropGiveEffectsAndUpload(process, picked);
    }

    /** Opens the profile editor, taps its first empty photo slot and the source; returns what it starts. */
    private ShadowActivity.IntentForResult openSourceMenuAndChoose(String source) throws Exception {
        // The photo count below comes from the loaded profile, which exists once the name is set.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null);
        List<?> had = Amr.get().getCurrentUser().getPhotos();
        // A null list counts as zero. Slots fill from the left, so with two photos child 2 is the
        // first empty slot.
        int photos = had == null ? 0 : had.size();
        edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().visible().get();
        settle();
        ((ViewGroup) edit.findViewById(R.id.photo_picker)).getChildAt(photos).performClick();
        settle();
        // The source menu is a MenuDialogFragment held by the editor fragment's child manager.
        Fragment editor = edit.getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG);
        RecyclerView menu = editor.getChildFragmentManager().findFragmentByTag(MenuDialogFragment.TAG).getView().findViewById(R.id.list);
        // Every row whose texts contain the label is clicked, so the label must name only one row.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (ViewTexts.of(menu.getChildAt(i)).contains(source)) menu.getChildAt(i).performClick();
        }
        settle();
        // Null if the chosen row started no activity for a result.
        return shadowOf(edit).getNextStartedActivityForResult();
    }

    /**
     * Crops with contrast and brightness raised and lowered and a filter chosen, goes on to the
     * effects screen and uploads; checks the photo the server stored and the profile.
     */
    private void cropGiveEffectsAndUpload(Intent process, Bitmap source) throws Exception {
        String me = Amr.get().getCurrentUserHash();
        // Counted before the crop so the later checks can tell whether exactly one photo was
        // added.
        int before = ((List<?>) backend.userSnapshot(me).get("photos")).size();
        ImageProcessActivity crop = Robolectric.buildActivity(ImageProcessActivity.class, process).setup().visible().get();
        ImageView image = crop.findViewById(R.id.crop_view);
        RecyclerView filters = crop.findViewById(R.id.list);
        // More than one filter row is needed because index 1 is tapped next.
        Wait.until(() -> {
            settle();
            return image.getDrawable() != null && filters.getChildCount() > 1;
        });
        // A GPU filter: it needs OpenGL ES, so here the image stays as it is.
        filters.getChildAt(1).performClick();
        // The image is swapped while the filter applies, so the wait runs until a drawable is
        // back.
        Wait.until(() -> {
            settle();
            return image.getDrawable() != null;
        });
        ViewPager pages = crop.findViewById(R.id.pager);
        // The icon switches the pager to its page. Pages are taken by child index: 1 holds the
        // contrast bar and 2 the brightness bar.
        crop.findViewById(R.id.icon_contrast).performClick();
        settle();
        RangeBar contrast = pages.getChildAt(1).findViewById(R.id.range_bar);
        // At 80% of the bar's width contrast goes up. The exact value is read back from
        // getLeftRange below, so the test does not rely on how the bar maps position to value.
        tap(contrast, 0.8f);
        crop.findViewById(R.id.icon_brightness).performClick();
        settle();
        RangeBar brightness = pages.getChildAt(2).findViewById(R.id.range_bar);
        // At 30% of the width brightness goes down.
        tap(brightness, 0.3f);
        crop.findViewById(R.id.btn_done).performClick();
        Wait.until(() -> {
            settle();
            return crop.getSupportFragmentManager().findFragmentByTag(ImageEffectsFragment.TAG) != null;
        });
        // Leaving the crop step uploads nothing; the server's count is still the one from before.
        assertEquals(before, ((List<?>) backend.userSnapshot(me).get("photos")).size());
        View effects = crop.getSupportFragmentManager().findFragmentByTag(ImageEffectsFragment.TAG).getView();
        // The effects list has to fill before its done button is tapped.
        Wait.until(() -> {
            settle();
            ViewGroup list = effects.findViewById(R.id.list);
            return list != null && list.getChildCount() > 0;
        });
        effects.findViewById(R.id.btn_done).performClick();
        // The crop activity finishes once the upload is done, with RESULT_OK as checked next.
        Wait.until(() -> {
            settle();
            return crop.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        List<?> stored = (List<?>) backend.userSnapshot(me).get("photos");
        // Exactly one photo is added, and it is appended at index before.
        assertEquals(before + 1, stored.size());
        Map<?, ?> added = (Map<?, ?>) stored.get(before);
        boolean inProfile = false;
        // The profile must list the server's new hash; the loop ORs the match over all photos.
        for (Photo photo : Amr.get().getCurrentUser().getPhotos()) inProfile |= photo.getHash().equals(added.get("hash"));
        assertTrue(inProfile);
        Bitmap uploaded;
        try (InputStream in = new URL((String) added.get("photo_l")).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // The same point of both, off the centre into a stripe of the social stand-in's pictures.
        // The crop screen holds the picture as RGB 565; contrast scales each channel, brightness adds.
        float zoom = Math.max((float) uploaded.getWidth() / source.getWidth(), (float) uploaded.getHeight() / source.getHeight());
        // For the 320 by 240 gallery picture this is (160 + 20, 120) = (180, 120).
        int sourceColor = source.getPixel(source.getWidth() / 2 + source.getWidth() / 16, source.getHeight() / 2);
        // The same offset, scaled. With an upload of 640 by 480, zoom is 2 and x = 320 + 20 * 2 =
        // 360.
        int got = uploaded.getPixel(Math.round(uploaded.getWidth() / 2 + source.getWidth() / 16 * zoom), uploaded.getHeight() / 2);
        // A left range of 30 gives a factor of 1.3.
        float scale = contrast.getLeftRange() / 100f + 1;
        // Channels are cut to 5, 6 and 5 bits; a red of 203 becomes 200.
        int[] channels = {Color.red(sourceColor) >> 3 << 3, Color.green(sourceColor) >> 2 << 2, Color.blue(sourceColor) >> 3 << 3};
        int[] bits = {5, 6, 5};
        int[] actual = {Color.red(got), Color.green(got), Color.blue(got)};
        for (int i = 0; i < 3; i++) {
            // The top bits are copied into the freed low bits: 200 | 200 >> 5 = 200 | 6 = 206.
            int quantized = channels[i] | channels[i] >> bits[i];
            // Scaled, shifted and clamped to 0 to 255. With 206, a factor of 1.3 and a brightness
            // of -20, 267.8 - 20 rounds to 248.
            int expected = Math.max(0, Math.min(255, Math.round(quantized * scale + brightness.getLeftRange())));
            // Up to 3 levels of difference are allowed per channel.
            assertTrue(Integer.toHexString(got) + " channel " + i + " expected " + expected, Math.abs(expected - actual[i]) <= 3);
        }
    }

    /** Signs in from a new first screen with the service's dialog, as a new or returning user. */
    private void signIn(int button, Consumer<Activity> dialog) throws Exception {
        // Both location permissions are granted before the first screen starts its sign-in flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlayServicesStandIn.install(RuntimeEnvironment.getApplication());
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        // The fragment held under PreLoginFragment.TAG is used as a LoginFragment, whose state is
        // polled below.
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(PreLoginFragment.TAG);
        activity.findViewById(button).performClick();
        dialog.accept(activity);
        boolean[] located = {false};
        // One location fix, at a random latitude from 48.5 to 49.5, is fed once the login state's
        // name begins with LOGIN. The wait ends when the next started activity is the main screen;
        // peek leaves it queued.
        Wait.until(() -> {
            if (!located[0] && ((Enum<?>) login.getCurrentState()).name().startsWith("LOGIN")) {
                Location fix = new Location("fused");
                fix.setLatitude(48.5 + Math.random());
                fix.setLongitude(13.404954);
                LocationHelper.get(activity).onLocationChanged(fix);
                located[0] = true;
            }
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /**
     * A down and an up at the same point, 10 pixels from the top and 50 ms apart; on a bar 600
     * pixels wide, 0.8 puts x at 480.
     */
    private static void tap(View bar, float at) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * at;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * Moves the main looper's clock forward a second, so work posted with a delay within that
     * second runs too.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

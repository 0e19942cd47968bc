/*
 * Exercises the chats tab and the chat screen under Robolectric against the backend from
 * TestBackend. Each test seeds users, votes and messages on the backend before signing in, then
 * acts through views, synthetic touches, menus and dialogs, and checks both the screens and the
 * requests the backend recorded. newUser must run first, match and sendMessage next, and signIn
 * last, so the app fetches the prepared state. Waiting relies on Wait.until plus settle, which
 * runs the paused main looper's due tasks, so asynchronous loads and animations finish before each
 * assertion.
 */
package com.misario.fragments.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.misario.AppTest;
import com.misario.Gallery;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.activity.ChatActivity;
import com.misario.activity.MessageEditActivity;
import com.misario.core.Amr;
import com.misario.core.ChatProvider;
import com.misario.fragments.ChatAttachFragment;
import com.misario.fragments.GifImagePreviewFragment;
import com.misario.fragments.SimpleImagePreviewFragment;
import com.misario.redesign.MainActivity;
import com.misario.view.inner.InnerPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.Backend;
import stub.giphy.GiphyStandIn;

/**
 * The chats tab and the chat screen of a new user of the server stand-in, with matches of its
 * own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends AppTest {

    /**
     * Shared by every test of the class; each newUser takes the next value, so users of different
     * tests get separate latitudes.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    private Backend backend;
    /**
     * Id string that addUser returned for the signed-in user.
     */
    private String me;
    /**
     * Set by chatWithOla and read later by the tests that use it, such as the block test.
     */
    private String ola;
    /**
     * Base latitude of the current test; match places each man 0.01 north of it.
     */
    private double latitude;

    private void newUser() throws Exception {
        backend = TestBackend.get();
        // The step of 2 is wider than the random part, which is below 1, so the ranges never meet:
        // the first call gives 12 to 13, the second 14 to 15.
        latitude = 10 + PLACES.incrementAndGet() * 2 + Math.random();
        me = backend.addUser("Ida", "F", "1995-06-01", latitude, 30);
    }

    /**
     * Adds a man close by and records likes in both directions, which is what makes the two a
     * match; returns his id.
     */
    private String match(String name) {
        String man = backend.addUser(name, "M", "1990-01-01", latitude + 0.01, 30);
        backend.addVote(man, me, "L");
        backend.addVote(me, man, "L");
        return man;
    }

    private void signIn() throws Exception {
        SignedIn.as(me);
        // Waits until the current user's name and settings have loaded, since the screens opened
        // afterwards rely on them.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
    }

    private static void settle() {
        // Runs every main-looper task due within the next second of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Scans only the rows laid out as children, not all adapter items, so a row scrolled off
     * screen is not found; returns null when no row matches.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The text is looked up in brackets, the form in which it appears in ViewTexts.of's
            // output.
            if (ViewTexts.of(list.getChildAt(i)).contains("[" + text + "]")) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theTabListsMatchesWithLastMessageAndUnreadMarkAndTheStripThoseWhoLikedMe() throws Exception {
        newUser();
        // A local that hides the field; this test never calls chatWithOla.
        String ola = match("Ola");
        match("Per");
        backend.sendMessage(ola, me, "Hi there");
        backend.sendMessage(ola, me, "Are you around?");
        // Tor likes the user but she has not voted on him, so he belongs in the strip of likers
        // and not in the list of matches.
        backend.addVote(backend.addUser("Tor", "M", "1990-01-01", latitude + 0.02, 30), me, "L");
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Index 4 is the same page as the tab selected above.
        ChatsFragment chats = (ChatsFragment) pager.getAdapter().instantiateItem(pager, 4);
        RecyclerView list = chats.getView().findViewById(R.id.list);
        // Two rows: Ola and Per. Tor is not matched, so he gets no row.
        Wait.until(() -> list.getChildCount() == 2);
        settle();

        View olaRow = rowWith(list, "Ola");
        // The row shows the later of Ola's two messages.
        assertTrue(ViewTexts.of(olaRow).contains("[Are you around?]"));
        // The dot is checked on Ola's row, whose messages the user has not read.
        assertTrue(olaRow.findViewById(R.id.match_dot_view).isShown());
        // Per has sent nothing, so his row shows the "matched" text instead of a message.
        assertTrue(ViewTexts.of(rowWith(list, "Per")).contains("[" + main.getString(R.string.matched) + "]"));
        TextView likedMe = chats.getView().findViewById(R.id.txt_total_potential_matches);
        // One liker, Tor, matching the single item of the strip checked next.
        Wait.until(() -> likedMe.getText().toString().equals("1"));
        assertEquals(1, ((RecyclerView) chats.getView().findViewById(R.id.potential_matches_list)).getAdapter().getItemCount());

        olaRow.performClick();
        // Robolectric records the started intent instead of launching it, so the test reads it
        // back.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ola, chat.getStringExtra("chatUser"));
    }

    @Test
    public void allMessagesThatCameWhileTheChatWasClosedShowWhenItOpensAgain() throws Exception {
        ChatActivity chat = chatWithOla();
        // Closing the chat means the messages below arrive while no chat screen is open.
        chat.finish();
        for (int i = 0; i < 25; i++) {
            // Advances the backend clock before each message, so every message gets a later time
            // than the one before.
            backend.advanceClock(2);
            backend.sendMessage(ola, me, "News " + i);
        }
        RecyclerView messages = openChat(ola).findViewById(R.id.list);
        Wait.until(() -> {
            settle();
            // 26 items: the first "Hi" plus the 25 new ones.
            return messages.getAdapter().getItemCount() == 26;
        });
    }

    /** A new user matched with Ola, who has said hi, in the chat with him. */
    private ChatActivity chatWithOla() throws Exception {
        // Fills the ola field that the test bodies read afterwards.
        newUser();
        ola = match("Ola");
        backend.sendMessage(ola, me, "Hi");
        signIn();
        return openChat(ola);
    }

    /** Opens the chat once the app has its match and the messages it fetched for it. */
    private ChatActivity openChat(String with) throws Exception {
        // Opening earlier could show a chat with no match data or no messages yet.
        Wait.until(() -> Amr.get().getMatchUser(with) != null && !ChatProvider.get().getMessages(with).isEmpty());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), with)).setup().visible().get();
        RecyclerView messages = chat.findViewById(R.id.list);
        Wait.until(() -> {
            settle();
            // At least one message row must be laid out before callers look rows up.
            return messages.getChildCount() > 0;
        });
        return chat;
    }

    private void send(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.edit_text)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // Settles only once; callers still wait for the POST request themselves.
        settle();
    }

    /** Whether the chat's list holds a message with this text. */
    public static boolean has(RecyclerView messages, String text) {
        // Reads the adapter's items rather than views, so messages scrolled off screen still
        // count. String.valueOf turns a null text into "null" instead of throwing.
        ChatAdapter adapter = (ChatAdapter) messages.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i).getText()))) return true;
        }
        return false;
    }

    @Test
    public void theHistoryLoadsOlderMessagesComeOnScrollAndATextIsSent() throws Exception {
        newUser();
        String ola = match("Ola");
        for (int i = 0; i < 30; i++) {
            // Even i: Ola to the user; odd i: the user to Ola. Message 29 is therefore the user's
            // own, and the newest.
            backend.sendMessage(i % 2 == 0 ? ola : me, i % 2 == 0 ? me : ola, "Message " + i);
            backend.advanceClock(2);
        }
        signIn();
        ChatActivity chat = openChat(ola);
        RecyclerView messages = chat.findViewById(R.id.list);
        int firstPage = messages.getAdapter().getItemCount();
        // Fewer than 30 items means only a first page was fetched, and it holds the newest
        // message.
        assertTrue(firstPage < 30);
        assertTrue(has(messages, "Message 29"));

        // The user drags the history down to its first messages.
        float x = messages.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Pressing near the top and moving 40 times by 100 px, 10 ms apart, up to y = 4010 drags
        // the content down, scrolling toward the oldest messages and asking for more pages.
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 40; i++) {
            messages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 100, 0));
        }
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 4010, 0));
        // All 30 messages, so every older page has arrived.
        Wait.until(() -> messages.getAdapter().getItemCount() == 30);

        send(chat, "Hello :)");
        Wait.until(() -> backend.requests().contains("POST /2.3/message"));
        // Scrolls to the end so that the new message's row is laid out, since rowWith sees only
        // laid-out rows.
        messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
        settle();
        // The row is looked up by the displayed text, which differs from the typed "Hello :)" in
        // its smiley.
        assertNotNull(rowWith(messages, "Hello \uD83D\uDE0A"));
    }

    @Test
    public void anOwnMessageIsCopiedEditedAndDeletedFromItsMenu() throws Exception {
        ChatActivity chat = chatWithOla();
        RecyclerView messages = chat.findViewById(R.id.list);
        send(chat, "See you at eight");
        Wait.until(() -> backend.requests().contains("POST /2.3/message"));
        settle();

        menuItem(chat, messages, "See you at eight", android.R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you at eight", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menuItem(chat, messages, "See you at eight", R.string.edit_plain_text);
        Intent edit = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the recorded intent, because Robolectric does not launch
        // started activities by itself.
        MessageEditActivity editor = Robolectric.buildActivity(MessageEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text)).setText("See you at nine");
        settle();
        Toolbar bar = editor.findViewById(R.id.toolbar);
        // Taps the confirm action of the editor's toolbar menu.
        bar.getMenu().performIdentifierAction(R.id.confirm, 0);
        // The edit goes out as a PATCH on the message's own path.
        Wait.until(() -> backend.requests().stream().anyMatch(r -> r.startsWith("PATCH /2.3/message/")));
        // The open chat shows the new text without being reopened.
        Wait.until(() -> rowWith(messages, "See you at nine") != null);

        menuItem(chat, messages, "See you at nine", R.string.delete_plain_text);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Only after the dialog's positive button is the DELETE sent, after which the row leaves
        // the chat.
        Wait.until(() -> backend.requests().stream().anyMatch(r -> r.startsWith("DELETE /2.3/message/")));
        Wait.until(() -> rowWith(messages, "See you at nine") == null);
    }

    /** Long-presses the message with the text and picks the item of its menu. */
    private void menuItem(ChatActivity chat, RecyclerView messages, String text, int item) throws Exception {
        // The row may not be laid out yet right after a send or an edit.
        Wait.until(() -> rowWith(messages, text) != null);
        rowWith(messages, text).performLongClick();
        settle();
        // The menu is looked up first in the activity's fragment manager, then in the child
        // manager of its first fragment.
        DialogFragment menu = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("MessageMenuDialog");
        if (menu == null) {
            menu = (DialogFragment) chat.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("MessageMenuDialog");
        }
        // Rows of the menu's list are matched by the item's string resource text.
        rowWith(menu.getDialog().findViewById(R.id.list), chat.getString(item)).performClick();
        settle();
    }

    @Test
    public void theUserIsBlockedFromTheChat() throws Exception {
        ChatActivity chat = chatWithOla();
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block_menu, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The block request carries Ola's id in its path; afterwards the chat screen finishes.
        Wait.until(() -> backend.requests().contains("POST /2.3/user/" + ola + "/block"));
        Wait.until(chat::isFinishing);
    }

    @Test
    public void aUserNotYetStoredOnTheDeviceIsBlockedFromTheChat() throws Exception {
        newUser();
        String tor = backend.addUser("Tor", "M", "1990-01-01", latitude + 30, 30);
        signIn();
        // Tor is far off the user's radar, so the app has stored nothing about him when his chat
        // opens from a notification.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), tor)).setup().visible().get();
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block_menu, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The block still reaches the server, even though the app has stored nothing about Tor.
        Wait.until(() -> backend.requests().contains("POST /2.3/user/" + tor + "/block"));
    }

    /**
     * Like has, but takes a test on the whole message instead of its text.
     */
    private static boolean hasKind(RecyclerView messages, java.util.function.Predicate<com.misario.core.model.Message> kind) {
        ChatAdapter adapter = (ChatAdapter) messages.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (kind.test(adapter.getItem(i))) return true;
        }
        return false;
    }

    @Test
    public void aStickerAGifFoundBySearchAndAPhotoFromTheGalleryAreSentAndOpenInPreviews() throws Exception {
        GiphyStandIn.start();
        ChatActivity chat = chatWithOla();
        RecyclerView messages = chat.findViewById(R.id.list);
        // Request count before the sends, so the later checks look only at requests made after it.
        int before = backend.requests().size();

        View attach = attachPanel(chat, R.id.btn_attach_sticker);
        Wait.until(() -> {
            settle();
            View grid = attach.findViewById(R.id.list);
            // instanceof is false for a null or non-group view, so the wait simply keeps polling
            // until the sticker grid shows.
            return grid instanceof ViewGroup && ((ViewGroup) grid).getChildCount() > 0;
        });
        ((ViewGroup) attach.findViewById(R.id.list)).getChildAt(0).performClick();
        // A sticker message in the list shows the tapped sticker was sent.
        Wait.until(() -> hasKind(messages, com.misario.core.model.Message::isStickerMessage));

        // The attach panel is still open, so this tap switches it to the image tab; the attach
        // view found earlier still refers to the panel.
        chat.findViewById(R.id.btn_attach_image).performClick();
        settle();
        attach.findViewById(R.id.attach_gallery_parent).performClick();
        // The gallery was started for a result, which the test now answers itself.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The picker answers with a content URI of the picture.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2a9d8f);
        // Gallery.picked wraps the bitmap as the picker's answer.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Gallery.picked(chat, bitmap));
        Wait.until(() -> hasKind(messages, com.misario.core.model.Message::isImageMessage));

        // The panel is opened again, then switched to the GIF tab, where the message field becomes
        // the search box.
        chat.findViewById(R.id.btn_attach).performClick();
        settle();
        chat.findViewById(R.id.btn_attach_gif).performClick();
        settle();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("Square");
        RecyclerView gifs = chat.findViewById(R.id.gif_list);
        Wait.until(() -> {
            settle();
            return gifs.getChildCount() > 0;
        });
        gifs.getChildAt(0).performClick();
        Wait.until(() -> hasKind(messages, com.misario.core.model.Message::isGifMessage));
        // Exactly three new message POSTs: the sticker, the picture and the GIF.
        Wait.until(() -> backend.requests().subList(before, backend.requests().size()).stream().filter("POST /2.3/message"::equals).count() == 3);

        // The picture and the GIF open in their previews.
        ViewPager previews = chat.findViewById(R.id.chat_image_pager);
        assertEquals(SimpleImagePreviewFragment.class, preview(messages, previews, com.misario.core.model.Message::isImageMessage));
        // The image preview is closed before the next one opens.
        chat.findViewById(R.id.btn_close_images).performClick();
        settle();
        assertEquals(GifImagePreviewFragment.class, preview(messages, previews, com.misario.core.model.Message::isGifMessage));
    }

    /** Taps the message of the kind; returns the class of the preview that opens. */
    private static Class<?> preview(RecyclerView messages, ViewPager previews,
                                    java.util.function.Predicate<com.misario.core.model.Message> kind) {
        ChatAdapter adapter = (ChatAdapter) messages.getAdapter();
        // The kind must be present in the list, since the scan has no upper bound.
        int position = 0;
        while (!kind.test(adapter.getItem(position))) position++;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls there and settles first.
        messages.scrollToPosition(position);
        settle();
        messages.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
        assertTrue(previews.isShown());
        // Returns the class of the page fragment the preview pager shows.
        return previews.getAdapter().instantiateItem(previews, previews.getCurrentItem()).getClass();
    }

    @Test
    public void aPickedFileThatIsNoPictureShowsAnErrorAndSendsNothing() throws Exception {
        ChatActivity chat = chatWithOla();
        int before = backend.requests().size();
        attachPanel(chat, R.id.btn_attach_image).findViewById(R.id.attach_gallery_parent).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The picker answers with a content URI of a text file.
        File notes = new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notes.txt");
        // A text file named like any other file, written where the app can read it.
        Files.write(notes.toPath(), "Buy milk and eggs".getBytes(StandardCharsets.UTF_8));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Gallery.picked(chat, notes));

        // The error popup is found by its text at once, before any settle.
        assertNotNull(ViewTexts.popup("[" + chat.getString(R.string.something_went_wrong) + "]"));
        settle();
        // Of the requests since the pick, none is a message POST.
        assertFalse(backend.requests().subList(before, backend.requests().size()).contains("POST /2.3/message"));
    }

    @Test
    public void theStickyCameraRefusalNoticeStaysAfterTheUserTouchesIt() throws Exception {
        InnerPopup notice = cameraRefusalNotice(chatWithOla());

        // The user presses Settings, slides off it to the notice's top edge and lets go there.
        View settings = notice.findViewById(R.id.btn_ok);
        int[] at = new int[2];
        settings.getLocationInWindow(at);
        // The centre of the Settings button in window coordinates.
        float x = at[0] + settings.getWidth() / 2f, y = at[1] + settings.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger slides to y = 1, the notice's top edge, and is lifted there.
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 1, 0));
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 1, 0));
        // Seven seconds of looper time pass before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertTrue(notice.isShown());
    }

    @Test
    public void theNoticeFollowsASidewaysDragAndThenSpringsBackUndisturbed() throws Exception {
        InnerPopup notice = cameraRefusalNotice(chatWithOla());
        // The user drags the notice by its title slowly to the right: 20 px to start, then 10 px
        // steps.
        View title = notice.findViewById(R.id.title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // Pressed 10 px into the title, on its vertical centre.
        float x = at[0] + 10, y = at[1] + title.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 0; step < 4; step++)
            notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * (step + 1), MotionEvent.ACTION_MOVE, x + 20 + 10 * step, y, 0));
        // Once the drag has started, the notice moves as far as the finger.
        assertEquals(30f, notice.getTranslationX(), 0.5f);

        // Let go short of the edge: the notice springs back, and a drag meanwhile doesn't move it.
        notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + 50, y, 0));
        // A new press 10 ms after release, while the spring-back is due but the paused looper has
        // not yet run it.
        long again = t + 510;
        notice.dispatchTouchEvent(MotionEvent.obtain(again, again, MotionEvent.ACTION_DOWN, x + 50, y, 0));
        for (int step = 0; step < 2; step++)
            notice.dispatchTouchEvent(MotionEvent.obtain(again, again + 10 * (step + 1), MotionEvent.ACTION_MOVE, x + 70 + 10 * step, y, 0));
        // The second drag, to x+70 and x+80, leaves the notice where it was.
        assertEquals(30f, notice.getTranslationX(), 0.5f);
        // One second of looper time runs the spring-back back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, notice.getTranslationX(), 0.5f);
    }

    /** Refuses the chat the camera for good; returns the sticky notice that shows then. */
    private static InnerPopup cameraRefusalNotice(ChatActivity chat) throws Exception {
        // The device has a camera app; the user refuses the app the camera for good.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        // Gives the capture intent a resolving activity, so that the photo tap goes on to ask for
        // the camera permission.
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        attachPanel(chat, R.id.btn_attach_image).findViewById(R.id.attach_photo_parent).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // The permission asked for is the camera; the test answers the request directly with a
        // denial.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The notice is found by its title text.
        return ViewTexts.popup("[" + chat.getString(R.string.camera_access_denied_title) + "]");
    }

    /** Opens the chat's attach panel on the tab of the given button; returns the panel. */
    private static View attachPanel(ChatActivity chat, int tab) {
        // Opens the panel, then picks the tab, settling after each tap so the fragments are
        // attached.
        chat.findViewById(R.id.btn_attach).performClick();
        settle();
        chat.findViewById(tab).performClick();
        settle();
        // The panel is the view of ChatAttachFragment, a child of the fragment tagged
        // ChatFragment.TAG.
        return chat.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG).getChildFragmentManager()
                .findFragmentByTag(ChatAttachFragment.TAG).getView();
    }
}

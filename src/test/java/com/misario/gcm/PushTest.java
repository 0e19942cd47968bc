/*
 * Tests how the app handles pushes, from data messages handed to GCMIntentService through to what
 * the user sees. newUsers first makes a matched pair, Max and Ola, on the test backend and signs
 * in as Max; the other helpers read the shared backend, me and ola fields, so it must run before
 * them. With no screen shown, a push posts a system notification, and the test fires its content
 * intent and turns the started activity into a short target string. With MainActivity visible, the
 * same push shows an InnerPopup banner instead, which is found by its text and clicked. Other
 * tests cover token upload, banner queueing, notifying while the server is in maintenance, and
 * refreshes of an open chat or shoutout feed.
 */
package com.misario.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.ViewTexts;
import com.misario.Wait;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.ChatProvider;
import com.misario.core.ShoutoutProvider;
import com.misario.fragments.ShoutoutFragment;
import com.misario.fragments.chats.ChatsTest;
import com.misario.redesign.MainActivity;
import com.misario.view.inner.InnerPopup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import stub.backend.Backend;
import stub.playservices.FirebaseStandIn;
import stub.playservices.PlayServicesStandIn;

/**
 * Pushes from Firebase's servers, which the test plays: it hands the app's messaging service, started
 * as Android starts it, the data message the app's server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * Shared by every test in the run; each newUsers call moves the pair's latitude up by 2. The
     * first call gets -78 plus a random part in [0,1), the second -76 plus one, so pairs from
     * different calls sit at least a degree apart.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    /**
     * Set by newUsers; me and ola hold the user hashes the backend returned for Max and Ola.
     */
    private Backend backend;
    private String me;
    private String ola;

    /** A new user, signed in, with a match, Ola. */
    private void newUsers() throws Exception {
        backend = TestBackend.get();
        double latitude = -80 + PLACES.incrementAndGet() * 2 + Math.random();
        me = backend.addUser("Max", "M", "1992-03-01", latitude, 20);
        // Ola is placed 0.01 degrees of latitude north of Max, about a kilometre away.
        ola = backend.addUser("Ola", "F", "1994-05-01", latitude + 0.01, 20);
        // Likes in both directions make the two a match, which the wait below checks through
        // getMatchUser.
        backend.addVote(me, ola, "L");
        backend.addVote(ola, me, "L");
        SignedIn.as(me);
        // Pushes and screens read the current user's name, settings and match, so the test blocks
        // until the signed-in app has fetched all three.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null
                && Amr.get().getMatchUser(ola) != null);
    }

    private String olaWrites(String text) {
        // The backend's reply nests the stored message under "new_message", and its hash is what a
        // push carries as "m".
        return (String) ((Map<?, ?>) backend.sendMessage(ola, me, text).get("new_message")).get("hash");
    }

    /** Firebase's servers hand the app's messaging service a data message: "t" the text, "d" {t: type, a, m}. */
    private static void push(String type, String a, String m, String text) throws Exception {
        // Each push gets a fresh service put through create, as Android would start it.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        JSONObject d = new JSONObject().put("t", type).put("a", a).put("m", m);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("t", text).addData("d", d.toString()).build());
    }

    /**
     * Advances the main looper's clock by one second and runs every task that falls due, including
     * delayed posts.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted(int id) throws Exception {
        // The one-element array carries the notification out of the lambda.
        Notification[] found = new Notification[1];
        Wait.until(() -> {
            // Each poll first settles the looper, so work the service posted to the main thread
            // gets to run before the shadow is checked.
            settle();
            return (found[0] = shadowOf(notifications()).getNotification(id)) != null;
        });
        return found[0];
    }

    /** Where an intent leads: the chat with a user, or a screen of the main activity. */
    private static String target(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A chat intent becomes "chat " plus its chatUser extra, for example "chat SYSTEM".
        if (name.equals(ChatActivity.class.getName())) return "chat " + intent.getStringExtra("chatUser");
        assertEquals(MainActivity.class.getName(), name);
        // Any other intent must be for MainActivity and becomes "screen " plus the screen extra,
        // or -1 if it is absent. A true refreshSearch adds a suffix, so screen 0 with the flag
        // reads "screen 0 refreshSearch".
        return "screen " + intent.getIntExtra("screen", -1) + (intent.getBooleanExtra("refreshSearch", false) ? " refreshSearch" : "");
    }

    @Test
    @Config(shadows = {PlayServicesStandIn.class, PlayServicesStandIn.Util.class, FirebaseStandIn.class})
    public void theFirebaseTokenReachesTheServerAtStartAndWhenItChanges() throws Exception {
        newUsers();
        Robolectric.buildActivity(MainActivity.class).setup();
        String token = FirebaseStandIn.tokenOf(RuntimeEnvironment.getApplication());
        // The upload is asynchronous, so the test polls the server's snapshot of the user until
        // its device_token matches.
        Wait.until(() -> token.equals(backend.userSnapshot(me).get("device_token")));
        assertEquals("ADR", backend.userSnapshot(me).get("device_type"));

        // Calls onNewToken directly, as Firebase does when it rotates a token.
        Robolectric.buildService(GCMIntentService.class).create().get().onNewToken("fcm-renewed");
        Wait.until(() -> "fcm-renewed".equals(backend.userSnapshot(me).get("device_token")));
    }

    /** The server's system user, a match of the user, has written to them. */
    private String systemWrites(String text) {
        // Adds the SYSTEM user only if the backend has no snapshot of it, so repeated calls don't
        // add it twice. The likes below are sent on every call.
        if (backend.userSnapshot("SYSTEM") == null) {
            Map<String, Object> system = new HashMap<>();
            system.put("hash", "SYSTEM");
            system.put("fname", "Misario");
            backend.addUser(system);
        }
        backend.addVote("SYSTEM", me, "L");
        backend.addVote(me, "SYSTEM", "L");
        return (String) ((Map<?, ?>) backend.sendMessage("SYSTEM", me, text).get("new_message")).get("hash");
    }

    @Test
    public void inTheBackgroundEachPushPostsItsNotificationWhoseTapOpensItsScreen() throws Exception {
        newUsers();
        String hi = olaWrites("Hi: how are you");
        String welcome = systemWrites("Welcome back: see what's new");
        // as when the user asked, on the maintenance screen, to be told when the server is back
        Amr.get().setMaintenanceNotifyRequired(true);
        // type, a, m, t; the notification's id, its text, where its tap leads
        Object[][] pushes = {
                {"msg", ola, hi, "Ola:Hi: how are you", ola.hashCode(), "Hi: how are you", "chat " + ola},
                {"general", "", welcome, "Misario:Welcome back: see what's new", "SYSTEM".hashCode(), "Welcome back: see what's new", "chat SYSTEM"},
                {"match", ola, "", "", ola.hashCode(), "Ola", "chat " + ola},
                {"slike", ola, "", "", GCMIntentService.NOTIFICATION_SUPER_LIKE_ID, "", "screen 0 refreshSearch"},
                {"ref", "", "", "50", GCMIntentService.NOTIFICATION_REF_ID, "50", "screen 2"},
                {"email", "", "", "25", GCMIntentService.NOTIFICATION_EMAIL_CONFIRM, "25", "screen 2"},
                {"notify", "", "", "New people near you", GCMIntentService.NOTIFICATION_NOTIFY_ID, "New people near you", "screen 0"},
                {"system", "", "", "Your photo was approved", GCMIntentService.NOTIFICATION_SYSTEM, "Your photo was approved", "screen 0"},
                {"server", "", "", "We are back", GCMIntentService.NOTIFICATION_SERVER, "We are back", "screen 0"},
                {"shoutout_reply", ola, "", "Ola replied to your shoutout", ola.hashCode() + GCMIntentService.NOTIFICATION_SHOUTOUT_REPLY, "Ola replied to your shoutout", "chat " + ola},
                {"shoutout_new", "", "", "New shoutouts near you", GCMIntentService.NOTIFICATION_NEW_SHOUTOUTS, "New shoutouts near you", "screen 6"},
                {"shoutout_sd", "", "", "Your shoutout was suspended", GCMIntentService.NOTIFICATION_SHOUTOUT_SUSPENDED, "Your shoutout was suspended", "screen 6"},
        };
        // Every row's push must post its notification under the expected id, and tapping it must
        // start the expected activity.
        for (Object[] p : pushes) {
            // The msg, match and shoutout_reply rows all post under ids built from ola.hashCode().
            // Clearing first keeps posted() from finding a notification left by an earlier row.
            notifications().cancelAll();
            push((String) p[0], (String) p[1], (String) p[2], (String) p[3]);
            Notification n = posted((Integer) p[4]);
            // Sending the content intent makes Robolectric record the activity it starts, which is
            // read just below.
            n.contentIntent.send();
            String opened = target(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(p[0] + " tap", p[6], opened);
            // Only containment is checked, because the notification text may carry more than the
            // row's expected part.
            assertTrue(p[0] + " text", String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains((String) p[5]));
        }
    }

    @Test
    public void withAScreenOpenEachPushShowsItsBannerWhoseTapOpensItsScreen() throws Exception {
        newUsers();
        String hi = olaWrites("Hi: how are you");
        String welcome = systemWrites("Welcome back: see what's new");
        Amr.get().setMaintenanceNotifyRequired(true);
        // A visible MainActivity makes pushes show as in-app banners rather than system
        // notifications.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        // type, a, m, t; a text of the banner, where its tap leads
        Object[][] pushes = {
                {"msg", ola, hi, "Ola:Hi: how are you", "[Hi: how are you]", "chat " + ola},
                {"general", "", welcome, "Misario:Welcome back: see what's new", "[Welcome back: see what's new]", "chat SYSTEM"},
                {"match", ola, "", "", "[Ola]", "chat " + ola},
                {"slike", ola, "", "", "super", "screen 0 refreshSearch"},
                {"ref", "", "", "50", "[+50]", "screen 2"},
                {"email", "", "", "25", "[+25]", "screen 2"},
                {"notify", "", "", "New people near you", "[New people near you]", "screen 0"},
                {"system", "", "", "Your photo was approved", "[Your photo was approved]", "screen 0"},
                {"server", "", "", "We are back", "[We are back]", "screen 0"},
                {"shoutout_reply", ola, "", "Ola replied to your shoutout", "[Ola replied to your shoutout]", "chat " + ola},
                {"shoutout_new", "", "", "New shoutouts near you", "[New shoutouts near you]", "screen 6"},
                {"shoutout_sd", "", "", "Your shoutout was suspended", "[Your shoutout was suspended]", "screen 6"},
        };
        for (Object[] p : pushes) {
            push((String) p[0], (String) p[1], (String) p[2], (String) p[3]);
            // Finds the banner through ViewTexts by the row's expected text.
            InnerPopup popup = ViewTexts.popup((String) p[4]);
            while (shadowOf(main).getNextStartedActivity() != null) ;
            popup.doClick();
            String opened = target(shadowOf(main).getNextStartedActivity());
            assertEquals(p[0] + " tap", p[5], opened);
            // Lets the banner's follow-up work run before the next row pushes.
            settle();
        }
    }

    @Test
    public void aBannerThatComesWhileAnotherShowsWaitsItsTurn() throws Exception {
        newUsers();
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        settle();
        push("notify", "", "", "First news");
        // The first banner must be showing before the second push arrives, so the second has to
        // queue behind it.
        ViewTexts.popup("[First news]");
        push("notify", "", "", "Second news");
        // the first goes up by itself after a while, and the second shows then
        ViewTexts.popup("[Second news]");
        push("notify", "", "", "Third news");
        settle();
        // the third waits while the second shows, as the second did
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Joins the texts of every InnerPopup the window manager holds that is currently shown.
        String shown = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(v -> v instanceof InnerPopup && ((InnerPopup) v).isShown()).map(ViewTexts::of).collect(Collectors.joining());
        // The assertion message is the joined text, so a failure shows what was on screen.
        assertFalse(shown, shown.contains("[Third news]"));
        // Only later, once the second banner has gone, does the third show.
        ViewTexts.popup("[Third news]");
    }

    @Test
    public void aMessageFromSomeoneNotStoredYetIsNotifiedWhileTheServerIsDown() throws Exception {
        newUsers();
        // Eva's match with Max is made only after sign-in, so the app has not stored her.
        String eva = backend.addUser("Eva", "F", "1996-02-01", 0, 20);
        backend.addVote(me, eva, "L");
        backend.addVote(eva, me, "L");
        String hello = (String) ((Map<?, ?>) backend.sendMessage(eva, me, "Hello there").get("new_message")).get("hash");
        // Puts the backend into maintenance before the push, so the app cannot fetch Eva.
        backend.setMaintenance(true);
        try {
            // The push text is "name:text".
            push("msg", eva, hello, "Eva:Hello there");
            // The notification is still posted under Eva's hash code.
            Notification n = posted(eva.hashCode());
            // Its text is exactly the part after the colon.
            assertEquals("Hello there", String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
        } finally {
            // Turns maintenance off whether or not the assertions pass.
            backend.setMaintenance(false);
        }
    }

    @Test
    public void editedDeletedMessagesAndNewShoutoutsRefreshTheOpenScreen() throws Exception {
        newUsers();
        String hi = olaWrites("Hi: how are you");
        push("msg", ola, hi, "Ola:Hi: how are you");
        // Handling the msg push stores the message in ChatProvider before the chat screen opens.
        Wait.until(() -> Amr.get().getMatchUser(ola) != null && !ChatProvider.get().getMessages(ola).isEmpty());
        // A baseline, so the wait below can tell when the chat screen makes its own message-list
        // request.
        long fetches = count("GET /2.3/message/list");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(RuntimeEnvironment.getApplication(), ola)).setup().visible().get();
        RecyclerView messages = chat.findViewById(R.id.list);
        // The chat's own fetch is answered before the edit, so its older copy can't land after it.
        Wait.until(() -> {
            settle();
            return ChatsTest.has(messages, "Hi: how are you") && count("GET /2.3/message/list") > fetches;
        });
        settle();

        // The edit and delete go straight to the backend's store, authorized as Ola, with no
        // request from the app. Only the pushes tell the app about them.
        String olaToken = backend.issueToken(ola);
        // The server tells an edit by its time, in seconds.
        backend.advanceClock(2);
        Map<String, Object> edit = new HashMap<>();
        edit.put("text", "Hi: how was your day");
        backend.store().editMessage(backend.store().authorize(olaToken), hi, edit);
        // The msg_edited push carries an empty text and names only the sender and message hash.
        push("msg_edited", ola, hi, "");
        Wait.until(() -> {
            settle();
            return ChatsTest.has(messages, "Hi: how was your day");
        });
        // Deletes the same message through the store, then tells the app by a msg_deleted push.
        backend.store().deleteMessage(backend.store().authorize(olaToken), hi);
        push("msg_deleted", ola, hi, "");
        Wait.until(() -> {
            settle();
            return !ChatsTest.has(messages, "Hi: how was your day");
        });
        chat.finish();

        long lists = count("GET /2.3/shoutout/list");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Asking the pager's adapter for position 3 is how the test reaches that page's list.
        RecyclerView shouts = ((ShoutoutFragment) pager.getAdapter().instantiateItem(pager, 3)).getView().findViewById(R.id.list);
        // Waits until a new shoutout-list request has been made and the provider has no request in
        // flight before the test posts a shoutout.
        Wait.until(() -> count("GET /2.3/shoutout/list") > lists && !ShoutoutProvider.get().isRequestingShoutouts());
        settle();
        backend.advanceClock(2);
        backend.postShoutout(ola, "Coffee at the square?");
        // Marks the end of the request log, so only requests made after the push are checked
        // below.
        int before = backend.requests().size();
        // A "shoutout" push with "refresh" as its "a" value.
        push("shoutout", "refresh", "", "");
        // the feed asks again at once, not at its next minute
        Wait.until(() -> ViewTexts.of(shouts).contains("[Coffee at the square?]"));
        // Proves the feed made a new shoutout request after the push.
        assertTrue(backend.requests().subList(before, backend.requests().size()).stream().anyMatch(r -> r.startsWith("GET /2.3/shoutout/")));
    }

    /**
     * Counts only log entries equal to the whole request line, method and path.
     */
    private long count(String request) {
        return backend.requests().stream().filter(request::equals).count();
    }
}

/*
 * Exercises the reminder workers through WorkManager's own runtime and Robolectric's shadows. Each
 * reminder is found by its unique work name, runNow starts it at once, and the results are read
 * from posted notifications, their content intents, the job scheduler and the analytics tracker's
 * hit list. Before each test the default zone is set so that local time is 9 in the morning, and
 * after each test it is restored. signedInWithNews gives each call its own latitude band, so users
 * created in one test don't turn up as nearby in another.
 */
package com.misario.core.network.repeating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.misario.AmorettoApplication;
import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.Wait;
import com.misario.activity.login.PreLoginActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.redesign.MainActivity;
import com.misario.utils.Utils;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.Backend;

/**
 * The scheduled reminders (radar, shoutouts, not signed in), their rescheduling on boot, time change
 * and network return, and the analytics hits they and the screens make. The reminders check the
 * wall clock's hour, so each test runs in a zone where it is 9 in the morning now.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends AppTest {

    /**
     * Shared by every test in the class; each signedInWithNews call takes the next value, which
     * moves its place 2 degrees further north.
     */
    private static final AtomicInteger PLACES = new AtomicInteger();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The zone in effect before the test, put back by restoreZone so that later tests run with it.
     */
    private TimeZone zone;

    @Before
    public void morning() {
        zone = TimeZone.getDefault();
        // The offset in hours that makes local time 9, kept within -11..12. Java's % can be
        // negative, so 24 is added before the second modulo. Example at UTC 20: (9-20) % 24 = -11,
        // -11+24+11 = 24, 24 % 24 = 0, 0-11 = -11, so UTC-11 gives 09:00. At UTC 3 the steps are
        // 6, then 41 % 24 = 17, then 6.
        int hours = ((9 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24 + 11) % 24 - 11;
        // SimpleTimeZone takes the raw offset in milliseconds; "Morning" is only its id.
        TimeZone.setDefault(new SimpleTimeZone(hours * 3_600_000, "Morning"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A new user, signed in, with a man nearby (one photo, one shoutout) at a place of its own. */
    private void signedInWithNews() throws Exception {
        Backend backend = TestBackend.get();
        // -75 + 2n plus a random part in [0,1): the first call lands in [-73,-72), the second in
        // [-71,-70), so places from different calls stay at least a degree apart.
        double latitude = -75 + PLACES.incrementAndGet() * 2 + Math.random();
        String me = backend.addUser("Ida", "F", "1995-06-01", latitude, 60);
        Map<String, Object> man = new LinkedHashMap<>();
        man.put("fname", "Max");
        man.put("gender", "M");
        man.put("birthday", "1990-01-01");
        // The man is 0.01 degrees north at the same longitude, close enough to count as nearby.
        man.put("latitude", latitude + 0.01);
        man.put("longitude", 60.0);
        man.put("photos", Arrays.asList("#3d405b"));
        backend.postShoutout(backend.addUser(man), "Anyone up for a walk?");
        SignedIn.as(me);
        // Waits until the signed-in profile has its name and settings, so the steps after it see a
        // loaded user.
        Wait.until(() -> Amr.get().getCurrentUser().getName() != null && Amr.get().getCurrentUser().getSettings() != null);
    }

    /**
     * Test-side helper: runs now the work enqueued under the unique name, as WorkManager does when
     * its time comes, through its own runtime (WorkManagerImpl.startWork: its Processor and
     * WorkerWrapper); work-testing's TestDriver can't be had here.
     */
    private void runNow(String name) throws Exception {
        // startWork takes the id of the work spec, here that of the entry currently ENQUEUED under
        // the name. If nothing is enqueued, enqueued returns null and this call throws.
        WorkManagerImpl.getInstance(app).startWork(enqueued(name).getId().toString());
    }

    private WorkInfo enqueued(String name) {
        try {
            // Returns the first entry under the name that is in the ENQUEUED state, skipping
            // entries that are running or finished; returns null if none is waiting.
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    return work;
                }
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown as an AssertionError, so callers
            // inside Wait.until lambdas need no try block and still fail the test.
            throw new AssertionError(e);
        }
    }

    private Notification posted(int id) {
        // Null when nothing with this id has been posted; the tests use that both to wait for a
        // notification and to assert that none appeared.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Intent opens(int id) {
        // The intent wrapped in the notification's PendingIntent, that is, what a tap would open.
        return shadowOf(posted(id).contentIntent).getSavedIntent();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> hits() throws Exception {
        // Reads Analytics' static mTracker and that tracker's mHits by reflection. The list
        // returned is the tracker's own object, so changes made to it also change the record.
        Field tracker = Analytics.class.getDeclaredField("mTracker");
        tracker.setAccessible(true);
        Field hits = Tracker.class.getDeclaredField("mHits");
        hits.setAccessible(true);
        return (List<Map<String, String>>) hits.get(tracker.get(null));
    }

    /**
     * True if any recorded hit maps key to exactly value; the tests look at &ea, the event action,
     * and &cd, the screen name.
     */
    private static boolean hit(String key, String value) throws Exception {
        for (Map<String, String> hit : hits()) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void notSignedInReminderFromStart() throws Exception {
        // No one has signed in yet, so the not-signed-in work must already be enqueued from the
        // app's start.
        runNow("not_loggened_work");
        Wait.until(() -> posted(14) != null);
        assertEquals(app.getString(R.string.notification_not_logged_in_title), posted(14).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PreLoginActivity.class.getName(), opens(14).getComponent().getClassName());
        // done for this period: the next run is three days on, not a retry soon
        Wait.until(() -> enqueued("not_loggened_work") != null);
        // A run attempt count of 0 shows a newly scheduled request, not a retry of the same one.
        assertEquals(0, enqueued("not_loggened_work").getRunAttemptCount());
    }

    @Test
    public void notSignedInReminderStartedAfterItsTimeWaitsForTomorrow() throws Exception {
        // the app starts at 22:30, past the reminder's 19:00 and its window
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Offset in minutes that makes local time 22:30, kept within -719..720. Example at UTC
        // 10:00: 1350-600 = 750, 750+1440+719 = 2909, 2909 % 1440 = 29, 29-719 = -690, so
        // UTC-11:30 gives 22:30 of the previous day.
        int minutes = ((22 * 60 + 30 - utc.getHour() * 60 - utc.getMinute()) % 1440 + 1440 + 719) % 1440 - 719;
        TimeZone.setDefault(new SimpleTimeZone(minutes * 60_000, "Evening"));
        // The id from before rescheduling. The wait below requires a different id, which shows
        // that startScheduleTasks replaced the request.
        UUID before = enqueued("not_loggened_work").getId();
        ((AmorettoApplication) app).startScheduleTasks();
        Wait.until(() -> enqueued("not_loggened_work") != null && !before.equals(enqueued("not_loggened_work").getId()));
        String work = enqueued("not_loggened_work").getId().toString();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo[] job = new JobInfo[1];
        // WorkManager backs delayed work with a JobScheduler job that carries the work spec id in
        // its extras under EXTRA_WORK_SPEC_ID. That job's minimum latency is the delay that was
        // chosen.
        Wait.until(() -> (job[0] = scheduler.getAllPendingJobs().stream()
                .filter(j -> work.equals(j.getExtras().getString("EXTRA_WORK_SPEC_ID"))).findFirst().orElse(null)) != null);
        // not at once: tomorrow at 19:00, 20 and a half hours on
        assertEquals(TimeUnit.MINUTES.toMillis(20 * 60 + 30), job[0].getMinLatencyMillis(), TimeUnit.MINUTES.toMillis(2));
    }

    @Test
    public void radarAndShoutoutRemindersAfterSignIn() throws Exception {
        signedInWithNews();
        ((AmorettoApplication) app).onSuccessLogin();
        // Once the user is signed in, no not-signed-in reminder may stay enqueued.
        assertNull(enqueued("not_loggened_work"));

        runNow("radar_work");
        Wait.until(() -> posted(12) != null);
        assertEquals(app.getString(R.string.notification_new_users_title), posted(12).extras.getString(Notification.EXTRA_TITLE));
        // The default of -1 makes the check fail if the screen extra is missing.
        assertEquals(0, opens(12).getIntExtra(MainActivity.EXTRA_SCREEN, -1));
        Wait.until(() -> enqueued("radar_work") != null);
        // The radar work was scheduled again as a new request after posting, not left to retry.
        assertEquals(0, enqueued("radar_work").getRunAttemptCount());

        runNow("shoutout_work");
        Wait.until(() -> posted(13) != null);
        assertEquals(app.getString(R.string.notification_new_shoutouts_title), posted(13).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(6, opens(13).getIntExtra(MainActivity.EXTRA_SCREEN, -1));
    }

    @Test
    public void bootAndTimeChangeReschedule() throws Exception {
        signedInWithNews();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            // Both works are cancelled, and their absence is awaited, before each broadcast, so
            // the broadcast itself must enqueue them again. This happens once for boot and once
            // for time change.
            RadarAlarmWorker.cancel(app, true, true);
            ShoutoutAlarmWorker.cancel(app, true, true);
            Wait.until(() -> enqueued("radar_work") == null && enqueued("shoutout_work") == null);
            app.sendBroadcast(new Intent(action));
            Wait.until(() -> enqueued("radar_work") != null && enqueued("shoutout_work") != null);
        }
    }

    @Test
    public void networkReturnRerunsWaitingReminder() throws Exception {
        signedInWithNews();
        ((AmorettoApplication) app).onSuccessLogin();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original mobile NetworkInfo is kept so that the same object can be put back after
        // the outage.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        runNow("radar_work");
        // With no network neither worker posts; each is recorded as waiting for the network, and
        // the following assertNull confirms that no notification appeared.
        Wait.until(() -> Utils.isWaitingNetwork(app, RadarAlarmWorker.class));
        assertNull(posted(12));
        runNow("shoutout_work");
        Wait.until(() -> Utils.isWaitingNetwork(app, ShoutoutAlarmWorker.class));
        assertNull(posted(13));

        // Putting back the original info and broadcasting again is the network return the waiting
        // workers react to.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // both waiting reminders run again
        Wait.until(() -> posted(12) != null && posted(13) != null);
    }

    @Test
    public void analyticsRecordsScreensAndEvents() throws Exception {
        signedInWithNews();
        ((AmorettoApplication) app).onSuccessLogin();
        // Because the list is the tracker's own, clearing it keeps only the hits made from here
        // on.
        hits().clear();
        runNow("radar_work");
        Wait.until(() -> posted(12) != null);
        assertTrue(hit("&ea", "Notification Radar Display"));

        // Opening main with the notification's own intent must record both the Radar screen view
        // and the notification-open event.
        Robolectric.buildActivity(MainActivity.class, opens(12)).setup();
        assertTrue(hit("&cd", "Radar"));
        assertTrue(hit("&ea", "Notification Radar Open"));
    }
}

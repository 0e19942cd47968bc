/*
 * Daily WorkManager job that asks the server for new radar users and posts a notification when
 * some arrive. schedule sets the daily periodic work, reSchedule queues a single retry under a
 * second unique name, and cancel removes either. Each doWork run returns early when
 * isActiveScreen(0) is true, the time window has closed, the user is logged out or there is no
 * network. Otherwise it attaches mRadarUsersUpdateListener to Amr and requests users, and that
 * listener then notifies, queues a retry or marks the worker as waiting for network.
 */
package com.misario.core.network.repeating;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.misario.AppConfig;
import com.misario.Log;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.RadarUser;
import com.misario.gcm.GCMIntentService;
import com.misario.utils.NetworkTracker;
import com.misario.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import maestro.fastline.data.FastlineUtils;

import maestro123.easyapp.network.ApiError;

public class RadarAlarmWorker extends Worker {

    public static final String TAG = RadarAlarmWorker.class.getSimpleName();

    /**
     * Receives the result of requestRadarUsers. It is attached in doWork and removed by detach
     * after either result callback, so each run handles one response.
     */
    private final Amr.OnRadarUsersUpdateListener mRadarUsersUpdateListener = new Amr.OnRadarUsersUpdateListener() {
        @Override
        public void onRadarUsersUpdate(ArrayList<RadarUser> radarUsers, boolean fromDb) {
            // Results loaded from the local database are ignored; only a server response can
            // notify or queue a retry.
            if (!fromDb) {
                if (radarUsers.size() > 0) {
                    showNotification();
                    Amr.get().setLastNewPeopleNotifyTime(System.currentTimeMillis());
                } else {
                    // No new users: try once more after RADAR_SCHEDULE_RE_TIME through the
                    // one-time work.
                    reSchedule(getApplicationContext(), AppConfig.RADAR_SCHEDULE_RE_TIME);
                }
            }
            detach();
        }

        @Override
        public void onRadarUsersUpdateError(ApiError error) {
            // A connection error marks the worker as waiting for network, an account error shows
            // the login reminder, and any other error queues a retry after
            // RADAR_SCHEDULE_RE_ERROR_TIME.
            if (error != null) {
                if (error.isConnection()) {
                    Log.e(TAG, "set awaiting network");
                    Utils.setWaitingNetwork(getApplicationContext(), RadarAlarmWorker.class, true);
                } else if (ErrorKeys.isAccountError(error)) {
                    Utils.showNotLoggedInNotification(getApplicationContext());
                } else {
                    reSchedule(getApplicationContext(), AppConfig.RADAR_SCHEDULE_RE_ERROR_TIME);
                }
            } else {
                // A null error still notifies if Amr already holds radar users.
                if (!FastlineUtils.isNullOrEmpty(Amr.get().getRadarUsers())) {
                    showNotification();
                }
            }
            detach();
        }

        @Override
        public void onUndoForceUpdate() {
        }

        @Override
        public void onRadarUsersUpdateStart() {
        }

    };

    public static void schedule(final Context context, Long initialDelay) {
        PeriodicWorkRequest workRequest;
        // A delay of zero or less means today's slot has already passed. A one-time retry runs
        // after RADAR_SCHEDULE_RE_TIME, and the periodic work starts at that slot a day later; for
        // example, -2 hours gives a first periodic run in 22 hours.
        if (initialDelay <= 0) {
            reSchedule(context, AppConfig.RADAR_SCHEDULE_RE_TIME);
            workRequest = new PeriodicWorkRequest.Builder(RadarAlarmWorker.class, 1, TimeUnit.DAYS)
                    .setInitialDelay(TimeUnit.DAYS.toMillis(1) + initialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints.NONE)
                    .build();
        } else {
            workRequest = new PeriodicWorkRequest.Builder(RadarAlarmWorker.class, 1, TimeUnit.DAYS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints.NONE)
                    .build();
        }
        // REPLACE drops any earlier periodic request, so each call resets the daily slot.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("radar_work", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    public static void reSchedule(final Context context, long initialDelay) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(RadarAlarmWorker.class)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.NONE)
                .build();
        // The retry has its own unique name, so it runs alongside the periodic work, and a newer
        // retry replaces a pending one.
        WorkManager.getInstance(context).enqueueUniqueWork("radar_work_ones", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    public static void cancel(final Context context, boolean periodic, boolean oneTime) {
        if (periodic) {
            WorkManager.getInstance(context).cancelUniqueWork("radar_work");
        }
        if (oneTime) {
            WorkManager.getInstance(context).cancelUniqueWork("radar_work_ones");
        }
    }

    public RadarAlarmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Each run first clears the waiting flag and any pending retry; the checks below may set
        // either one again.
        Utils.setWaitingNetwork(getApplicationContext(), RadarAlarmWorker.class, false);
        cancel(getApplicationContext(), false, true);

        Log.e(TAG, "RadarAlarmWorker: onHandleIntent");
        if (Utils.isActiveScreen(0)) {
            Log.e(TAG, "stop because we already at Radar screen");
            return Result.success();
        }
        // Outside the window up to AppConfig.RADAR_SCHEDULE_TILL_HOURS/_MINUTES, the run ends
        // without queuing a follow-up.
        if (!Utils.isScheduleEnabled(AppConfig.RADAR_SCHEDULE_TILL_HOURS, AppConfig.RADAR_SCHEDULE_TILL_MINUTES)) {
            Log.e(TAG, "we can't reschedule alarm because we out of enabled time");
            return Result.success();
        }
        if (!Amr.get().isLoggedIn()) {
            Utils.showNotLoggedInNotification(getApplicationContext());
            return Result.success();
        }

        if (!NetworkTracker.getInstance().isConnected()) {
            Utils.setWaitingNetwork(getApplicationContext(), RadarAlarmWorker.class, true);
            return Result.success();
        }

        // the request result arrives in mRadarUsersUpdateListener
        Amr.get().attach(mRadarUsersUpdateListener);
        Amr.get().requestRadarUsers();

        // Success is reported before the server answers; notifications and retries come later from
        // the listener, not from this run's result.
        return Result.success();
    }

    private void showNotification() {
        Utils.showScheduleNotification(getApplicationContext(), "Notification Radar Open",
                getApplicationContext().getString(R.string.notification_new_users_ticker),
                getApplicationContext().getString(R.string.notification_new_users_title),
                getApplicationContext().getString(R.string.notification_new_users_content),
                GCMIntentService.NOTIFICATION_NEW_RADAR_USERS, 0,
                R.drawable.ic_notification_new_users);
        Analytics.Event(Analytics.createNotificationEvent("Notification Radar Display"));
    }

    private void detach() {
        Amr.get().detach(mRadarUsersUpdateListener);
    }

}

/*
 * Repeating WorkManager job that fetches shoutouts and posts a notification when new ones are
 * inserted. schedule sets a daily periodic run, reSchedule queues one-time runs under a second
 * unique name, and cancel removes either. Each doWork run stops early when isActiveScreen(6) is
 * true, the time window has closed, the user is logged out or the network is down. Otherwise it
 * registers two ShoutoutProvider listeners and requests shoutouts. The request listener then
 * queues the next one-time run or marks the worker as waiting for network, and removes both
 * listeners.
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
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.Shoutout;
import com.misario.gcm.GCMIntentService;
import com.misario.utils.NetworkTracker;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import maestro123.easyapp.network.ApiError;

public class ShoutoutAlarmWorker extends Worker {

    public static final String TAG = ShoutoutAlarmWorker.class.getSimpleName();

    /**
     * Only inserts trigger the notification; delete, update and clear events are ignored.
     */
    private final ShoutoutProvider.OnShoutoutEventListener mEventListener = new ShoutoutProvider.OnShoutoutEventListener() {

        @Override
        public void onShoutoutInsert(List<Shoutout> list) {
            showNotification();
        }

        @Override
        public void onShoutoutDelete(List<Shoutout> list) {
        }

        @Override
        public void onShoutoutUpdate(List<Shoutout> list) {
        }

        @Override
        public void clearShoutouts() {
        }
    };

    private final ShoutoutProvider.OnShoutoutRequestEventListener mRequestEventListener = new ShoutoutProvider.OnShoutoutRequestEventListener() {

        @Override
        public void onShoutoutRequestSuccess() {
            // A successful request always queues the next one-time run after
            // SHOUTOUT_SCHEDULE_RE_TIME, so requests keep repeating at that interval until a later
            // run stops early at one of the checks in doWork.
            reSchedule(getApplicationContext(), AppConfig.SHOUTOUT_SCHEDULE_RE_TIME);
            detach();
        }

        @Override
        public void onShoutoutRequestError(ApiError error) {
            // Connection errors mark the worker as waiting for network and account errors show the
            // login reminder. Every other error, including a null one, queues a retry after
            // SHOUTOUT_SCHEDULE_RE_ERROR_TIME.
            if (error != null) {
                if (error.isConnection()) {
                    Log.e(TAG, "set awaiting network");
                    Utils.setWaitingNetwork(getApplicationContext(), ShoutoutAlarmWorker.class, true);
                } else if (ErrorKeys.isAccountError(error)) {
                    Utils.showNotLoggedInNotification(getApplicationContext());
                } else {
                    reSchedule(getApplicationContext(), AppConfig.SHOUTOUT_SCHEDULE_RE_ERROR_TIME);
                }
            } else {
                reSchedule(getApplicationContext(), AppConfig.SHOUTOUT_SCHEDULE_RE_ERROR_TIME);
            }
            // Both listeners are removed here, so the insert listener stops hearing events once
            // the request has ended.
            detach();
        }

    };

    public static void schedule(final Context context, Long initialDelay) {
        PeriodicWorkRequest workRequest;
        // A delay of zero or less means today's slot has already passed. A one-time run is queued
        // after SHOUTOUT_SCHEDULE_RE_TIME, and the periodic work starts a day later plus the
        // delay; for example, -3 hours gives a first periodic run in 21 hours.
        if (initialDelay <= 0) {
            reSchedule(context, AppConfig.SHOUTOUT_SCHEDULE_RE_TIME);
            workRequest = new PeriodicWorkRequest.Builder(ShoutoutAlarmWorker.class, 1, TimeUnit.DAYS)
                    .setInitialDelay(TimeUnit.DAYS.toMillis(1) + initialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints.NONE)
                    .build();
        } else {
            workRequest = new PeriodicWorkRequest.Builder(ShoutoutAlarmWorker.class, 1, TimeUnit.DAYS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(Constraints.NONE)
                    .build();
        }
        // REPLACE drops any earlier periodic request, so each call resets the daily slot.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("shoutout_work", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    public static void reSchedule(final Context context, long initialDelay) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ShoutoutAlarmWorker.class)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.NONE)
                .build();
        // One-time runs use their own unique name, so they run alongside the periodic work, and a
        // newer one replaces a pending one.
        WorkManager.getInstance(context).enqueueUniqueWork("shoutout_work_ones", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    public static void cancel(final Context context, boolean periodic, boolean oneTime) {
        if (periodic) {
            WorkManager.getInstance(context).cancelUniqueWork("shoutout_work");
        }
        if (oneTime) {
            WorkManager.getInstance(context).cancelUniqueWork("shoutout_work_ones");
        }
    }

    public ShoutoutAlarmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Clears the waiting-for-network flag at the start; the network check below sets it again
        // if the device is still offline.
        Utils.setWaitingNetwork(getApplicationContext(), ShoutoutAlarmWorker.class, false);
        // This cancels the alarm registered with ReqCode.ALARM_SHOUTOUT_RE, not the one-time work,
        // so a pending "shoutout_work_ones" stays queued.
        Utils.cancelAlarm(getApplicationContext(), ShoutoutAlarmWorker.class, ReqCode.ALARM_SHOUTOUT_RE);

        Log.e(TAG, "ShoutoutAlarmWorker: onHandlerIntent");
        if (Utils.isActiveScreen(6)) {
            Log.e(TAG, "stop because we already at Radar screen");
            return Result.success();
        }
        // Outside the window up to AppConfig.SHOUTOUT_SCHEDULE_TILL_HOURS/_MINUTES, the run ends
        // without queuing a follow-up.
        if (!Utils.isScheduleEnabled(AppConfig.SHOUTOUT_SCHEDULE_TILL_HOURS, AppConfig.SHOUTOUT_SCHEDULE_TILL_MINUTES)) {
            Log.e(TAG, "we can't reschedule alarm because we out of enabled time");
            return Result.success();
        }
        if (!Amr.get().isLoggedIn()) {
            Utils.showNotLoggedInNotification(getApplicationContext());
            return Result.success();
        }

        if (!NetworkTracker.getInstance().isConnected()) {
            Utils.setWaitingNetwork(getApplicationContext(), ShoutoutAlarmWorker.class, true);
            return Result.success();
        }

        // Listeners are registered before the request is sent and are removed by detach once the
        // request succeeds or fails.
        ShoutoutProvider.get().addOnShoutoutEventListener(mEventListener);
        ShoutoutProvider.get().addOnShoutoutRequestEventListener(mRequestEventListener);
        ShoutoutProvider.get().requestShoutouts();
        // Success is returned before the server answers; the notification and the next run come
        // from the listeners.
        return Result.success();
    }

    /**
     * Posts the shoutout notification and logs a display event to analytics.
     */
    private void showNotification() {
        Utils.showScheduleNotification(getApplicationContext(), "Notification Shoutouts Open",
                getApplicationContext().getString(R.string.notification_new_shoutouts_ticker),
                getApplicationContext().getString(R.string.notification_new_shoutouts_title),
                getApplicationContext().getString(R.string.notification_new_shoutouts_content),
                GCMIntentService.NOTIFICATION_NEW_SHOUTOUTS, 6,
                R.drawable.ic_notification_new_shoutouts);
        Analytics.Event(Analytics.createNotificationEvent("Notification Shoutout Display"));
    }

    private void detach() {
        ShoutoutProvider.get().removeOnShoutoutEventListener(mEventListener);
        ShoutoutProvider.get().removeOnShoutoutRequestEventListener(mRequestEventListener);
    }

}

/*
 * Periodic WorkManager job that reminds a signed-out user to log in. schedule enqueues a three-day
 * periodic request under the unique name "not_loggened_work", replacing any earlier request, and
 * cancel removes it by the same name. Each doWork run cancels that work once the user is logged
 * in. Otherwise it records an analytics event and either shows the login reminder or, outside the
 * allowed time window, starts an alarm through the application object.
 */
package com.misario.core.network.repeating;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.misario.AmorettoApplication;
import com.misario.AppConfig;
import com.misario.Log;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.utils.Utils;

import java.util.concurrent.TimeUnit;

public class NotLoggedInWorker extends Worker {

    public static final String TAG = NotLoggedInWorker.class.getSimpleName();

    /**
     * initialDelay is in milliseconds and is unboxed, so passing null throws NullPointerException.
     */
    public static void schedule(final Context context, Long initialDelay) {
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(NotLoggedInWorker.class, 3, TimeUnit.DAYS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.NONE)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("not_loggened_work", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    public static void cancel(final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("not_loggened_work");
    }

    public NotLoggedInWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "doWork: NotLoggedInWorker");
        // Logging in ends the reminder cycle from inside the job itself, and the run still reports
        // success.
        if (Amr.get().isLoggedIn()) {
            cancel(getApplicationContext());
            return Result.success();
        }
        // The event is recorded before the time check, so it is logged on both branches.
        Analytics.Event(Analytics.createNotificationEvent("Notification Login"));
        // Outside the window up to AppConfig.NOT_LOGGED_IN_SCHEDULE_TILL_HOURS/_MINUTES, the
        // notification is not shown now and an alarm is started instead.
        if (Utils.isScheduleEnabled(AppConfig.NOT_LOGGED_IN_SCHEDULE_TILL_HOURS, AppConfig.NOT_LOGGED_IN_SCHEDULE_TILL_MINUTES)) {
            Utils.showNotLoggedInNotification(getApplicationContext());
        } else {
            ((AmorettoApplication) getApplicationContext()).startNotLoggedInAlarm();
        }
        return Result.success();
    }

}

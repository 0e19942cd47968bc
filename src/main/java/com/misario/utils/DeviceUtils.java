package com.misario.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.activity.MaintainsActivity;
import com.misario.activity.UpdateAppActivity;
import com.misario.core.Amr;
import com.misario.core.ErrorKeys;
import com.misario.redesign.MainActivity;

import maestro123.easyapp.network.ApiError;

/**
 * Application-wide device actions: the notification sound, restarting the app, and the handling of
 * server errors that no single screen can recover from.
 */
public class DeviceUtils {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The dialog currently shown for an account error. Several requests usually fail together, and
     * only the first of them shows a dialog.
     */
    private static MaterialDialog sAccountErrorDialog;

    public static void playDefaultNotificationSound(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // null when the device has no default notification sound
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Starts the launcher screen as the only one of a new task; it sends a logged-out user to the
     * login screen.
     */
    public static void restartAnApplication(Activity activity) {
        activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, MainActivity.class)));
    }

    /**
     * A required upgrade or a server maintenance replaces whatever is shown with UpdateAppActivity
     * or MaintainsActivity, whether or not a user is logged in. Returns true for these two reasons.
     */
    public static boolean processForceUnrecovableErrors(ApiError error) {
        if (error.isReason(ErrorKeys.ERROR_UPGRADE_REQUIRED)) {
            openScreen(UpdateAppActivity.class, UpdateAppActivity.createIntent(Amr.get().getContext(), false));
            return true;
        }
        if (error.isReason(ErrorKeys.ERROR_UNDER_MAINTENANCE)) {
            openScreen(MaintainsActivity.class, new Intent(Amr.get().getContext(), MaintainsActivity.class));
            return true;
        }
        return false;
    }

    /**
     * An authorization or account error gets its texts and a dialog that cannot be cancelled; its
     * button logs the user out. Returns true for these reasons. Called on a request thread.
     */
    public static boolean processUnrecovableError(final ApiError error) {
        if (!ErrorKeys.isAccountError(error)) {
            return false;
        }
        // resolveError gives texts to the account states; err_authorization is the one left.
        if (!ErrorKeys.resolveError(error)) {
            error.from(ErrorKeys.NotAuthorized);
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showAccountErrorDialog(error);
            }
        });
        return true;
    }

    /**
     * Nothing is shown while no activity is started: the background workers notify the user about
     * account errors themselves.
     */
    private static void showAccountErrorDialog(ApiError error) {
        final Activity activity = ActivityMonitor.getInstance().getTopActivity();
        if (activity == null || (sAccountErrorDialog != null && sAccountErrorDialog.isShowing())) {
            return;
        }
        sAccountErrorDialog = new MaterialDialog.Builder(activity)
                .title(error.getErrorTitle(activity))
                .content(error.getErrorMessage(activity))
                .positiveText(R.string.ok_plain_text)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        sAccountErrorDialog = null;
                        // A failed login has no session to end.
                        if (Amr.get().isLoggedIn() && activity instanceof BaseActivity) {
                            ((AmorettoApplication) activity.getApplication()).logout((BaseActivity) activity);
                        }
                    }
                })
                .show();
    }

    /**
     * The screen becomes the only one of a new task. It is not started again over itself, since it
     * sends requests of its own that may fail the same way.
     */
    private static void openScreen(final Class<? extends Activity> screen, final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityMonitor.getInstance().getTopActivity();
                if (activity != null && !ActivityMonitor.getInstance().haveActive(screen)) {
                    activity.startActivity(intent);
                }
            }
        });
    }
}

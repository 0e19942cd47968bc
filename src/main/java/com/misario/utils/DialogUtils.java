package com.misario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.R;
import com.misario.core.Amr;

/**
 * Simple dialogs and the share and support-mail intents started from several screens.
 */
public class DialogUtils {

    public static void showErrorDialog(Activity activity, int title, int message) {
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText(R.string.ok_plain_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Cannot be dismissed other than by its button, which restarts the application. The context
     * must be an activity.
     */
    public static void showAPIErrorRestartDialog(final Context context, int title, int message) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(R.string.ok_plain_text)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        DeviceUtils.restartAnApplication((Activity) context);
                    }
                })
                .show();
    }

    /**
     * Shares the invitation text with the raw referral code through the system chooser.
     */
    public static void sendInviteAction(Context context, String code) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_share_text, code));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.invite_friends)));
    }

    public static void sendReportAnIssueAction(Activity activity) {
        sendSupportMail(activity, activity.getString(R.string.report_an_issue_subject));
    }

    /**
     * Lists the contact topics; the chosen one becomes the subject of a mail to support.
     */
    public static void showContactsUsMainDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.contact_us_title)
                .items(R.array.contact_us_items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        sendSupportMail(activity, text.toString());
                    }
                })
                .negativeText(R.string.cancel_plain_text)
                .show();
    }

    /**
     * The body starts with the app, device and user details that support needs to find the
     * account and reproduce an issue.
     */
    private static void sendSupportMail(Activity activity, String subject) {
        String body = "\n\n"
                + "App version: " + Utils.getCurrentVersion(activity) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "User: " + Amr.get().getCurrentUserHash() + "\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_us_title)));
    }
}

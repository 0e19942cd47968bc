/*
 * Shows a maintenance screen, filling the title, texts, logo and action button through getters of
 * the base info fragment. A shared flag read from Amr.get() picks alternate texts and hides the
 * button once the user has asked to be notified. Each start and each button click asks Amr to
 * verify the version, with this fragment as listener. A "MN" result clears the flag and moves on
 * to the main activity, and a server-alive callback moves on without clearing it.
 */
package com.misario.fragments.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.Optional;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.fragments.BaseInfoFragment;
import com.misario.redesign.MainActivity;

import maestro123.easyapp.network.ApiError;

public class MaintenanceFragment extends BaseInfoFragment implements Amr.OnVersionVerifyListener, Amr.OnServerAliveListener {

    public static final String TAG = "MaintenanceFragment";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.system_under_maintenance_title);
    }

    @Override
    public CharSequence getDescription() {
        // When the flag is set, the alternate primary text replaces the default one.
        if (Amr.get().isMaintenanceNotifyRequired()) {
            return getString(R.string.system_under_maintenance_alternate_message_primary);
        }
        return getString(R.string.system_under_maintenance_message_primary);
    }

    @Override
    public CharSequence getSecondaryDescription() {
        // With the flag clear, no secondary text is returned.
        if (Amr.get().isMaintenanceNotifyRequired()) {
            return getString(R.string.system_under_maintenance_alternate_message_secondary);
        }
        return null;
    }

    @Override
    public int getImage() {
        return R.drawable.ic_logo_120;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so coming back to this screen checks again whether maintenance has
        // ended.
        Amr.get().verifyVersion(this);
    }

    @Override
    public CharSequence getActionText() {
        // Returning null once the user has asked to be notified means the button has no text to
        // show.
        if (Amr.get().isMaintenanceNotifyRequired()) {
            return null;
        }
        return getString(R.string.notify_me);
    }

    @Override
    @Optional
    protected void onActionClick(View v) {
        super.onActionClick(v);
        Amr.get().verifyVersion(this);
        // The flag is set before the dialog opens, so the refreshes after it closes pick up the
        // alternate texts.
        Amr.get().setMaintenanceNotifyRequired(true);
        new MaterialDialog.Builder(getContext())
                .content(R.string.system_under_maintenance_dialog_message)
                .positiveText(R.string.ok_thanks)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Either way the dialog closes, by cancel or by the positive button, the
                        // texts and button are rebuilt from the new flag.
                        updateDescriptions();
                        updateActionButton();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        updateDescriptions();
                        updateActionButton();
                    }
                })
                .show();
    }

    @Override
    public void onVersionVerifyFinish(String version) {
        // "MN" signals that maintenance is over
        if ("MN".equals(version)) {
            Amr.get().setMaintenanceNotifyRequired(false);
            finishSuccessful();
        }
    }

    @Override
    public void onVersionVerifyError(ApiError error) {

    }

    @Override
    public boolean onServerAlive() {
        finishSuccessful();
        return true;
    }

    private void finishSuccessful() {
        startActivity(MainActivity.newScreenIntent(getContext(), 0));
        // The host activity is finished after the main screen starts, so this fragment must still
        // be attached here.
        getActivity().finish();
    }
}

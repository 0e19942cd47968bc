package com.misario.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.misario.activity.BaseFragmentActivity;
import com.misario.fragments.login.InviteCodePromptFragment;
import com.misario.fragments.login.InviteCodeVerifyFragment;

/**
 * {@link InviteCodeActivity} is used to verify the inviteCode.
 * <p>
 * While a prompt is required and not yet confirmed, an {@link InviteCodePromptFragment} is shown.
 * If the prompt is declined, this activity finishes with a cancelled result.
 * Once confirmed, or when no prompt is required, an {@link InviteCodeVerifyFragment} is shown.
 */
public class InviteCodeActivity extends BaseFragmentActivity {

    /**
     * The TAG of this {@link android.app.Activity} class.
     */
    public static final String TAG = "InviteCodeActivity";

    /**
     * Saved so that after recreation an already confirmed prompt is not shown again.
     */
    private static final String SAVED_IS_CONFIRMED = "isConfirmed";
    public static final String EXTRA_PROMPT = "prompt";

    private boolean isConfirmed = false;
    private boolean isPromptRequired = true;

    /**
     * Create a new {@link Intent} for starting the {@link InviteCodeActivity}.
     *
     * @param context the {@link Context} used to start the {@link Intent}.
     * @param prompt  if set to {@code true} then the {@link Intent} will prompt the user.
     *                When set to {@code false} the {@link Intent} will go straight to the {@link InviteCodeVerifyFragment}.
     * @return the new {@link Intent}
     */
    public static Intent createIntent(final Context context, final boolean prompt) {
        final Intent intent = new Intent(context, InviteCodeActivity.class);
        intent.putExtra(EXTRA_PROMPT, prompt);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate runs, so getFragmentTag and createFragment
        // already see the restored state if called from there.
        if (savedInstanceState != null) {
            this.isConfirmed = savedInstanceState.getBoolean(SAVED_IS_CONFIRMED);
        }

        // Without the extra, the prompt stays required because the field starts as true.
        this.isPromptRequired = getIntent().getBooleanExtra(EXTRA_PROMPT, isPromptRequired);

        super.onCreate(savedInstanceState);
    }

    @Override
    public String getFragmentTag() {
        // Must use the same condition as createFragment so the tag always matches the fragment
        // that is created.
        return isPromptRequired && !isConfirmed ? InviteCodePromptFragment.TAG : InviteCodeVerifyFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return isPromptRequired && !isConfirmed ? new InviteCodePromptFragment() : new InviteCodeVerifyFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_IS_CONFIRMED, isConfirmed);
    }

    /**
     * If the {@link #isConfirmed} is set to {@code false} then end the {@link android.app.Activity},
     * otherwise show the verify fragment.
     */
    public void setConfirmed(boolean confirmed) {
        // Stored even when declined, although the activity then finishes.
        isConfirmed = confirmed;
        if (!isConfirmed) {
            setResult(RESULT_CANCELED);
            finishWithTransitions();
        } else {
            // isConfirmed is now true, so the fragment applied here is the
            // InviteCodeVerifyFragment.
            applyFragment();
        }
    }

    @Override
    protected boolean isRequiredLocation() {
        return false;
    }

    /**
     * The code is asked for during sign-up, before anybody is signed in.
     */
    @Override
    public boolean shouldVerifyUser() {
        return false;
    }

}

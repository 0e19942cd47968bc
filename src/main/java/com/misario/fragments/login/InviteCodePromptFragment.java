/*
 * Asks whether the user has an invite code, on the shared info screen with a Yes action. The
 * cancel button, bound only if the layout has it, calls onActionClick. onActionClick tells an
 * InviteCodeActivity host whether the user confirmed: true for any view except btn_cancel.
 */
package com.misario.fragments.login;

import android.view.View;

import butterknife.OnClick;
import butterknife.Optional;

import com.misario.R;
import com.misario.activity.login.InviteCodeActivity;
import com.misario.fragments.BaseInfoFragment;

public class InviteCodePromptFragment extends BaseInfoFragment {

    public static final String TAG = "InviteCodePromptFragment";

    @Override
    public int getLayoutId() {
        return R.layout.invite_code_prompt_fragment_view;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.invite_code_prompt_title);
    }

    @Override
    public CharSequence getDescription() {
        return getString(R.string.invite_code_prompt_content);
    }

    @Override
    public CharSequence getActionText() {
        return getString(R.string.yes_plain_text);
    }

    @Override
    @OnClick(R.id.btn_cancel)
    @Optional
    public void onActionClick(View view) {
        super.onActionClick(view);
        // Hosts other than InviteCodeActivity get no answer from either button.
        if (getActivity() instanceof InviteCodeActivity) {
            ((InviteCodeActivity) getActivity()).setConfirmed(view.getId() != R.id.btn_cancel);
        }
    }

    @Override
    public int getImage() {
        return R.drawable.ic_logo_heart;
    }
}

/*
 * Supplies first-time dialog content for the SuperLike action: cancel and confirm texts, icon and
 * super-like button background. Cancel is shown not activated and confirm activated. Unlike the
 * like and dislike variants, both the title and the description are format strings that take the
 * user name stored by create.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;

import com.misario.R;
import com.misario.core.Amr;

public class FirstTimeSuperLikeDialog extends BaseFirstTimeDialog {

    public static final String TAG = "FirstTimeSuperLikeDialog";

    private static final String PARAM_USER_NAME = "user_name";

    public static FirstTimeSuperLikeDialog create(CharSequence userName) {
        FirstTimeSuperLikeDialog frag = new FirstTimeSuperLikeDialog();
        Bundle args = new Bundle(1);
        args.putCharSequence(PARAM_USER_NAME, userName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Amr.PointsAction getAction() {
        return Amr.PointsAction.SuperLike;
    }

    @Override
    public CharSequence getTitle() {
        String format = getString(R.string.first_time_super_like_title);
        // With no arguments or no name key, the unformatted title format is returned.
        if (getArguments() != null && getArguments().containsKey(PARAM_USER_NAME)) {
            return String.format(format, getArguments().getString(PARAM_USER_NAME));
        } else {
            return format;
        }
    }

    @Override
    public CharSequence getDescriptionPrimary() {
        String format = getString(R.string.first_time_super_like_description_primary);
        // Follows the same rule as the title: the name fills the format's placeholder, or the raw
        // format is returned when no name was supplied.
        if (getArguments() != null && getArguments().containsKey(PARAM_USER_NAME)) {
            return String.format(format, getArguments().getString(PARAM_USER_NAME));
        } else {
            return format;
        }
    }

    @Override
    public CharSequence getCancelButtonText() {
        return getString(R.string.first_time_super_like_cancel);
    }

    @Override
    public CharSequence getConfirmButtonText() {
        return getString(R.string.first_time_super_like_confirm);
    }

    @Override
    public int getActionButtonSelector() {
        return R.drawable.bg_first_time_dialog_action_button_super_like;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_super_like_first_time;
    }

    @Override
    public boolean isCancelActive() {
        return false;
    }

    @Override
    public boolean isConfirmActive() {
        return true;
    }
}

/*
 * Supplies first-time dialog content for the Like action: a fixed title, cancel and confirm texts,
 * icon, and like button background. Cancel is shown not activated and confirm activated. create
 * keeps the user name as a CharSequence argument, and getDescriptionPrimary formats it into the
 * description string.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;

import com.misario.R;
import com.misario.core.Amr;

public class FirstTimeLikeDialog extends BaseFirstTimeDialog {

    public static final String TAG = "FirstTimeLikeDialog";

    private static final String PARAM_USER_NAME = "user_name";

    public static FirstTimeLikeDialog create(CharSequence userName) {
        FirstTimeLikeDialog frag = new FirstTimeLikeDialog();
        Bundle args = new Bundle(1);
        args.putCharSequence(PARAM_USER_NAME, userName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Amr.PointsAction getAction() {
        return Amr.PointsAction.Like;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.first_time_like_title);
    }

    @Override
    public CharSequence getDescriptionPrimary() {
        String format = getString(R.string.first_time_like_description_primary);
        // Without arguments or a name, the format string is shown as-is. Otherwise its placeholder
        // receives the name's toString text, so any styling on the name is lost.
        if (getArguments() != null && getArguments().containsKey(PARAM_USER_NAME)) {
            return String.format(format, getArguments().getCharSequence(PARAM_USER_NAME));
        } else {
            return format;
        }
    }

    @Override
    public CharSequence getCancelButtonText() {
        return getString(R.string.first_time_like_cancel);
    }

    @Override
    public CharSequence getConfirmButtonText() {
        return getString(R.string.first_time_like_confirm);
    }

    @Override
    public int getActionButtonSelector() {
        return R.drawable.bg_first_time_dialog_action_button_like;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_like_first_time;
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

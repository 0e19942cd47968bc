/*
 * Supplies first-time dialog content for the Dislike action: a fixed title, cancel and confirm
 * texts, icon, and the dislike button background. Cancel is shown not activated and confirm
 * activated. create stores the user name as a CharSequence argument, and getDescriptionPrimary
 * inserts it into the description format string.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;

import com.misario.R;
import com.misario.core.Amr;

public class FirstTimeDislikeDialog extends BaseFirstTimeDialog {

    public static final String TAG = "FirstTimeDislikeDialog";

    private static final String PARAM_USER_NAME = "user_name";

    public static FirstTimeDislikeDialog create(CharSequence userName) {
        FirstTimeDislikeDialog frag = new FirstTimeDislikeDialog();
        Bundle args = new Bundle(1);
        args.putCharSequence(PARAM_USER_NAME, userName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Amr.PointsAction getAction() {
        return Amr.PointsAction.Dislike;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.first_time_dislike_title);
    }

    @Override
    public CharSequence getDescriptionPrimary() {
        String format = getString(R.string.first_time_dislike_description_primary);
        // Without arguments or a name, the raw format string is returned unformatted. With a name,
        // a single %s in the format is replaced by the name's text; String.format uses toString,
        // so any styling on the name is dropped.
        if (getArguments() != null && getArguments().containsKey(PARAM_USER_NAME)) {
            return String.format(format, getArguments().getCharSequence(PARAM_USER_NAME));
        } else {
            return format;
        }
    }

    @Override
    public CharSequence getCancelButtonText() {
        return getString(R.string.first_time_dislike_cancel);
    }

    @Override
    public CharSequence getConfirmButtonText() {
        return getString(R.string.first_time_dislike_confirm);
    }

    @Override
    public int getActionButtonSelector() {
        return R.drawable.bg_first_time_dialog_action_button_dislike;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_dislike_first_time;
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

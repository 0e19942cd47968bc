/*
 * Supplies the Undo points action and its undo-specific title, description, button texts, button
 * background selector and icon to the BaseFirstTimeDialog overrides. It reports the cancel button
 * as inactive and the confirm button as active.
 */
package com.misario.fragments.dialogs;

import com.misario.R;
import com.misario.core.Amr;

public class FirstTimeUndoDialog extends BaseFirstTimeDialog {

    public static final String TAG = FirstTimeUndoDialog.class.getSimpleName();

    /**
     * This plain factory takes no arguments and sets no Bundle, because every value the dialog
     * returns comes from fixed resources.
     */
    public static FirstTimeUndoDialog create() {
        return new FirstTimeUndoDialog();
    }

    @Override
    public Amr.PointsAction getAction() {
        return Amr.PointsAction.Undo;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.first_time_undo_title);
    }

    @Override
    public CharSequence getDescriptionPrimary() {
        return getString(R.string.first_time_undo_description_primary);
    }

    @Override
    public CharSequence getCancelButtonText() {
        return getString(R.string.first_time_undo_cancel);
    }

    @Override
    public CharSequence getConfirmButtonText() {
        return getString(R.string.first_time_undo_confirm);
    }

    @Override
    public int getActionButtonSelector() {
        return R.drawable.bg_first_time_dialog_action_button_undo;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_undo_first_time;
    }

    /**
     * This is a fixed answer rather than one based on state, so the same flags hold every time the
     * dialog is shown.
     */
    @Override
    public boolean isCancelActive() {
        return false;
    }

    @Override
    public boolean isConfirmActive() {
        return true;
    }
}

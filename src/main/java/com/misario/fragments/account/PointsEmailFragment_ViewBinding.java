/*
 * Fills the email fragment's view fields by finding each id in the given root view and casting it
 * to the field's type, and clears them all on unbind. Lookups are required, so a missing id or
 * wrong type throws instead of leaving a null field.
 */
package com.misario.fragments.account;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.view.ModernButton;

public class PointsEmailFragment_ViewBinding implements Unbinder {

    /**
     * Held until unbind; null marks the bindings as already cleared.
     */
    private PointsEmailFragment target;

    @UiThread
    public PointsEmailFragment_ViewBinding(PointsEmailFragment target, View source) {
        this.target = target;

        target.txtCreditCount = Utils.findRequiredViewAsType(source, R.id.txt_credit_count, "field 'txtCreditCount'", TextView.class);
        target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", EditText.class);
        target.mActionButton = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'mActionButton'", ModernButton.class);
        target.btnResend = Utils.findRequiredViewAsType(source, R.id.btn_resend, "field 'btnResend'", ModernButton.class);
        target.btnChangeEmail = Utils.findRequiredViewAsType(source, R.id.btn_change_email, "field 'btnChangeEmail'", ModernButton.class);
        target.mInputFrame = Utils.findRequiredView(source, R.id.points_confirm_email_input_content, "field 'mInputFrame'");
        target.mPendingFrame = Utils.findRequiredView(source, R.id.points_confirm_email_pending_frame, "field 'mPendingFrame'");
        target.txtEmail = Utils.findRequiredViewAsType(source, R.id.txt_email, "field 'txtEmail'", TextView.class);
        target.mClearImage = Utils.findRequiredViewAsType(source, R.id.btn_clear, "field 'mClearImage'", ImageView.class);
        target.txtError = Utils.findRequiredViewAsType(source, R.id.txt_error, "field 'txtError'", TextView.class);
        target.txtAddEmail = Utils.findRequiredViewAsType(source, R.id.add_email_message, "field 'txtAddEmail'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PointsEmailFragment target = this.target;
        // A second unbind throws rather than clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the fragment's null checks in onResume, onPause, restoreState
        // and verifyState notice that its views are gone.
        target.txtCreditCount = null;
        target.mEdit = null;
        target.mActionButton = null;
        target.btnResend = null;
        target.btnChangeEmail = null;
        target.mInputFrame = null;
        target.mPendingFrame = null;
        target.txtEmail = null;
        target.mClearImage = null;
        target.txtError = null;
        target.txtAddEmail = null;
    }
}

/*
 * Fills the invite fragment's three view fields by required lookups in the root view and clears
 * them on unbind. A missing id or wrong type throws during binding.
 */
package com.misario.fragments.account;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class PointsInviteFragment_ViewBinding implements Unbinder {

    /**
     * Null after unbind; a second unbind throws instead of clearing again.
     */
    private PointsInviteFragment target;

    @UiThread
    public PointsInviteFragment_ViewBinding(PointsInviteFragment target, View source) {
        this.target = target;

        target.txtCreditCount = Utils.findRequiredViewAsType(source, R.id.txt_credit_count, "field 'txtCreditCount'", TextView.class);
        target.tatUserReferralCode = Utils.findRequiredViewAsType(source, R.id.user_referral_code, "field 'tatUserReferralCode'", TextView.class);
        target.mInviteLayout = Utils.findRequiredView(source, R.id.invite_layout, "field 'mInviteLayout'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PointsInviteFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the references lets the fragment's views be freed once unbound.
        target.txtCreditCount = null;
        target.tatUserReferralCode = null;
        target.mInviteLayout = null;
    }
}

/*
 * Assigns each annotated view field of AccountFragment from the inflated layout by id and routes
 * clicks on btn_get_plus to purchasePlus; unbind nulls those fields and detaches the listener.
 * Binding and unbinding happen once per instance, in that order.
 */
package com.misario.fragments.account;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;

import maestro123.easyapp.recycle.ModernRecyclerView;

public class AccountFragment_ViewBinding implements Unbinder {
    private AccountFragment target;

    /**
     * Keeps the plus button so that unbind can remove its click listener.
     */
    private View view2131296360;

    @UiThread
    public AccountFragment_ViewBinding(final AccountFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout lacks the id, so a renamed or removed view fails
        // at bind time rather than later.
        target.mParent = Utils.findRequiredView(source, R.id.parent, "field 'mParent'");
        target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", ModernRecyclerView.class);
        target.mPrimaryView = Utils.findRequiredView(source, R.id.primary_content, "field 'mPrimaryView'");
        target.mUnlimitedView = Utils.findRequiredView(source, R.id.secondary_content, "field 'mUnlimitedView'");
        target.mPlusFrame = Utils.findRequiredView(source, R.id.amoretto_plus_frame, "field 'mPlusFrame'");
        target.mPlusFrameShadow = Utils.findRequiredView(source, R.id.amoretto_plus_frame_shadow, "field 'mPlusFrameShadow'");
        target.txtReferralCode = Utils.findRequiredViewAsType(source, R.id.txt_referral_code, "field 'txtReferralCode'", TextView.class);
        target.btnShare = Utils.findRequiredView(source, R.id.btn_share, "field 'btnShare'");
        view = Utils.findRequiredView(source, R.id.btn_get_plus, "method 'purchasePlus'");
        view2131296360 = view;
        // DebouncingOnClickListener filters rapid repeat taps, so a double tap does not show
        // AmrPlusDialog twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.purchasePlus();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AccountFragment target = this.target;
        // Clearing target first makes a second unbind call throw rather than null the fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mParent = null;
        target.mList = null;
        target.mPrimaryView = null;
        target.mUnlimitedView = null;
        target.mPlusFrame = null;
        target.mPlusFrameShadow = null;
        target.txtReferralCode = null;
        target.btnShare = null;

        // Removing the listener drops the anonymous class's reference to the fragment, so the
        // button no longer keeps it reachable.
        view2131296360.setOnClickListener(null);
        view2131296360 = null;
    }
}

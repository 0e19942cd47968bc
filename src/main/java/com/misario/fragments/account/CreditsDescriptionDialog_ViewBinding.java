/*
 * Assigns CreditsDescriptionDialog's annotated view fields from its inflated layout by id and
 * sends clicks on btn_ok to onConfirmClick with the clicked view; unbind clears those fields and
 * the listener. Each instance binds once in the constructor and may be unbound once.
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

public class CreditsDescriptionDialog_ViewBinding implements Unbinder {
    private CreditsDescriptionDialog target;

    /**
     * Keeps the OK button so that unbind can detach its listener.
     */
    private View view2131296365;

    @UiThread
    public CreditsDescriptionDialog_ViewBinding(final CreditsDescriptionDialog target, View source) {
        this.target = target;

        View view;
        // Each findRequiredView or findRequiredViewAsType throws if the id is absent or the view
        // has the wrong type, so layout changes fail here at once.
        target.parentShoutout = Utils.findRequiredView(source, R.id.points_description_dialog_post_shoutout_parent, "field 'parentShoutout'");
        target.txtShoutoutPrice = Utils.findRequiredViewAsType(source, R.id.points_description_dialog_post_shoutout, "field 'txtShoutoutPrice'", TextView.class);
        target.parentLikeLimit = Utils.findRequiredView(source, R.id.points_description_dialog_reset_like_limit_parent, "field 'parentLikeLimit'");
        target.txtResetLikesPrice = Utils.findRequiredViewAsType(source, R.id.points_description_dialog_reset_like_limit, "field 'txtResetLikesPrice'", TextView.class);
        target.parentSuperLikes = Utils.findRequiredView(source, R.id.points_description_dialog_reset_super_likes_parent, "field 'parentSuperLikes'");
        target.txtResetSuperLikesPrice = Utils.findRequiredViewAsType(source, R.id.points_description_dialog_reset_super_likes, "field 'txtResetSuperLikesPrice'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onConfirmClick'");
        view2131296365 = view;
        // The debouncing listener filters rapid repeat taps, so a double tap dismisses the dialog
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onConfirmClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CreditsDescriptionDialog target = this.target;
        // target is cleared before the fields, so a repeated unbind throws instead of running
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parentShoutout = null;
        target.txtShoutoutPrice = null;
        target.parentLikeLimit = null;
        target.txtResetLikesPrice = null;
        target.parentSuperLikes = null;
        target.txtResetSuperLikesPrice = null;

        // Detaching the listener drops its reference to the dialog.
        view2131296365.setOnClickListener(null);
        view2131296365 = null;
    }
}

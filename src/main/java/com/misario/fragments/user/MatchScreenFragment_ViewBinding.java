/*
 * Connects MatchScreenFragment's annotated fields and its click handler to views in an inflated
 * layout, and undoes that on unbind. The constructor looks up each id in the source view and
 * assigns it to the fragment. Both action views get debounced click listeners that forward to the
 * fragment's single onClick, which tells them apart by id.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageView;

public class MatchScreenFragment_ViewBinding implements Unbinder {

    /**
     * Null after unbind; it doubles as the flag that makes a second unbind fail.
     */
    private MatchScreenFragment target;

    @UiThread
    public MatchScreenFragment_ViewBinding(MatchScreenFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with a message naming the field when the id is missing from
        // the layout, so a layout change surfaces here and not as a later null.
        target.mParent = Utils.findRequiredView(source, R.id.match_screen_parent, "field 'mParent'");
        target.mBackground = Utils.findRequiredView(source, R.id.background, "field 'mBackground'");
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDescription = Utils.findRequiredViewAsType(source, R.id.description_primary, "field 'mDescription'", TextView.class);
        target.mAmrUserParent = Utils.findRequiredView(source, R.id.amr_user_parent, "field 'mAmrUserParent'");
        target.mUserParent = Utils.findRequiredView(source, R.id.user_parent, "field 'mUserParent'");
        target.mAmrUserImage = Utils.findRequiredViewAsType(source, R.id.amr_user_image, "field 'mAmrUserImage'", ImageView.class);
        target.mUserImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'mUserImage'", ImageView.class);
        target.mAmrUserVerifyIcon = Utils.findRequiredViewAsType(source, R.id.amr_user_verify_icon, "field 'mAmrUserVerifyIcon'", TintImageView.class);
        target.mUserVerifyIcon = Utils.findRequiredViewAsType(source, R.id.user_verify_icon, "field 'mUserVerifyIcon'", TintImageView.class);
        view = Utils.findRequiredView(source, R.id.send_message_layout, "field 'btnSendMessage' and method 'onClick'");
        target.btnSendMessage = view;
        this.view = view;
        // The debouncing listener drops repeated taps that come before the next frame, so one tap
        // cannot fire onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.keep_searching_layout, "field 'btnKeepSearching' and method 'onClick'");
        target.btnKeepSearching = view;
        this.btnKeepSearching = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    /**
     * The send message view is kept here, next to btnKeepSearching below, so unbind can detach
     * both click listeners after clearing the fragment's fields.
     */
    private View view;

    private View btnKeepSearching;

    /**
     * Must be called once, after the fragment's views are no longer used; it clears every bound
     * field on the fragment and removes both click listeners.
     */
    @Override
    @CallSuper
    public void unbind() {
        MatchScreenFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mParent = null;
        target.mBackground = null;
        target.mTitle = null;
        target.mDescription = null;
        target.mAmrUserParent = null;
        target.mUserParent = null;
        target.mAmrUserImage = null;
        target.mUserImage = null;
        target.mAmrUserVerifyIcon = null;
        target.mUserVerifyIcon = null;
        target.btnSendMessage = null;
        target.btnKeepSearching = null;

        view.setOnClickListener(null);
        view = null;

        btnKeepSearching.setOnClickListener(null);
        btnKeepSearching = null;
    }
}

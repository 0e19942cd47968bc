/*
 * Binds BaseInfoFragment's fields to views found in a layout and routes btn_action clicks to
 * onActionClick through a debouncing listener. Each view is looked up as optional, so a missing id
 * leaves its field null. unbind reverses the binding and may be called only once.
 */
package com.misario.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;

public class BaseInfoFragment_ViewBinding implements Unbinder {

    private BaseInfoFragment target;

    private View btnActionView;

    @UiThread
    public BaseInfoFragment_ViewBinding(BaseInfoFragment target, View source) {
        this.target = target;

        target.mImage = Utils.findOptionalViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
        target.mTitle = Utils.findOptionalViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mPrimaryDescription = Utils.findOptionalViewAsType(source, R.id.description_primary, "field 'mPrimaryDescription'", TextView.class);
        target.mSecondaryDescription = Utils.findOptionalViewAsType(source, R.id.description_secondary, "field 'mSecondaryDescription'", TextView.class);
        View view;
        view = source.findViewById(R.id.btn_action);
        target.btnAction = Utils.castView(view, R.id.btn_action, "field 'btnAction'", Button.class);
        if (view != null) {
            btnActionView = view;
            // The listener is attached only when the button exists, and the view is kept so that
            // unbind can remove the listener.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onActionClick(clickedView);
                }
            });
        }
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseInfoFragment target = this.target;
        // Clearing target first makes a second unbind throw instead of running twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mTitle = null;
        target.mPrimaryDescription = null;
        target.mSecondaryDescription = null;
        target.btnAction = null;

        if (btnActionView != null) {
            // Removing the listener drops the button's reference to the fragment.
            btnActionView.setOnClickListener(null);
            btnActionView = null;
        }
    }
}

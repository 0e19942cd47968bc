/*
 * Connects the five view fields of a PhotoSelectAdapter.PhotoItemHolder to views found by id in an
 * item layout, and sets them all to null on unbind.
 */
package com.misario.fragments.image;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageView;

public class PhotoSelectAdapter$PhotoItemHolder_ViewBinding implements Unbinder {
    private PhotoSelectAdapter.PhotoItemHolder target;

    @UiThread
    public PhotoSelectAdapter$PhotoItemHolder_ViewBinding(PhotoSelectAdapter.PhotoItemHolder target, View source) {
        this.target = target;

        // Each lookup fails with the quoted field name if the id is missing, and the image, title
        // and description are also checked against their view types.
        target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", TintImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDescription = Utils.findRequiredViewAsType(source, R.id.description_primary, "field 'mDescription'", TextView.class);
        target.mProgress = Utils.findRequiredView(source, R.id.progress_parent, "field 'mProgress'");
        target.mAdditionalParent = Utils.findRequiredView(source, R.id.photo_select_additional_parent, "field 'mAdditionalParent'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PhotoSelectAdapter.PhotoItemHolder target = this.target;
        // Unbinding twice throws, because the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mTitle = null;
        target.mDescription = null;
        target.mProgress = null;
        target.mAdditionalParent = null;
    }
}

/*
 * Connects an ImageFragment's three view fields to views found by id in its layout, and clears
 * them again on unbind.
 */
package com.misario.fragments.image;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class ImageFragment_ViewBinding implements Unbinder {
    private ImageFragment target;

    @UiThread
    public ImageFragment_ViewBinding(ImageFragment target, View source) {
        this.target = target;

        // Each lookup fails with the quoted field name if the id is missing or the view has the
        // wrong type.
        target.mImage = Utils.findRequiredViewAsType(source, R.id.fragment_image, "field 'mImage'", ImageView.class);
        target.mErrorView = Utils.findRequiredView(source, R.id.load_error_view, "field 'mErrorView'");
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ImageFragment target = this.target;
        // A second unbind throws, because the first call drops the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImage = null;
        target.mErrorView = null;
        target.mProgress = null;
    }
}

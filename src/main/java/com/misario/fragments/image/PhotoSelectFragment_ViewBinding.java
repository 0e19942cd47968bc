/*
 * Connects PhotoSelectFragment's four view fields to views found by id in the inflated layout, and
 * clears them again on unbind. Lookup fails at once if an id is missing or has the wrong type,
 * naming the field in the error.
 */
package com.misario.fragments.image;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

import maestro123.easyapp.recycle.ModernRecyclerView;

public class PhotoSelectFragment_ViewBinding implements Unbinder {
    private PhotoSelectFragment target;

    @UiThread
    public PhotoSelectFragment_ViewBinding(PhotoSelectFragment target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", ModernRecyclerView.class);
        target.mEmptyView = Utils.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
        target.mProgress = Utils.findRequiredView(source, R.id.progress_parent, "field 'mProgress'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PhotoSelectFragment target = this.target;
        // A second unbind throws, because the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mList = null;
        target.mEmptyView = null;
        target.mProgress = null;
    }
}

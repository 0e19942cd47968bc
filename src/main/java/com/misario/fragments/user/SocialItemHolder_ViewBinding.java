/*
 * Sets SocialItemHolder's Title and Image from the row view by id, and clears them in unbind.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class SocialItemHolder_ViewBinding implements Unbinder {
    private SocialItemHolder target;

    @UiThread
    public SocialItemHolder_ViewBinding(SocialItemHolder target, View source) {
        this.target = target;

        // Either lookup throws if its id is absent from the row layout or the view has another
        // type.
        target.Title = Utils.findRequiredViewAsType(source, R.id.name, "field 'Title'", TextView.class);
        target.Image = Utils.findRequiredViewAsType(source, R.id.profile_horizontal_list_item_iv, "field 'Image'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SocialItemHolder target = this.target;
        // A second unbind throws, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.Title = null;
        target.Image = null;
    }
}

/*
 * Looks up InnerBuilder's six optional views in a source view by id and stores them into its
 * fields; unbind() clears those fields and can run only once.
 */
package com.misario.view.inner;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageButton;

public class InnerBuilder_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind(), which is how a second unbind() is detected.
     */
    private InnerBuilder target;

    @UiThread
    public InnerBuilder_ViewBinding(InnerBuilder target, View source) {
        this.target = target;

        // findOptionalViewAsType returns null when the id is absent and fails when a found view
        // has the wrong class; the quoted field name only goes into that error text.
        target.txtTitle = Utils.findOptionalViewAsType(source, R.id.title, "field 'txtTitle'", AppCompatTextView.class);
        target.txtMessage = Utils.findOptionalViewAsType(source, R.id.description_primary, "field 'txtMessage'", AppCompatTextView.class);
        target.imgIcon = Utils.findOptionalViewAsType(source, R.id.icon, "field 'imgIcon'", ImageView.class);
        target.btnOk = Utils.findOptionalViewAsType(source, R.id.btn_ok, "field 'btnOk'", AppCompatButton.class);
        target.btnCancel = Utils.findOptionalViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", AppCompatButton.class);
        target.btnClose = Utils.findOptionalViewAsType(source, R.id.close_button, "field 'btnClose'", TintImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        InnerBuilder target = this.target;
        // Calling unbind() twice throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so the builder is already detached from this
        // binding while they are being nulled.
        this.target = null;

        target.txtTitle = null;
        target.txtMessage = null;
        target.imgIcon = null;
        target.btnOk = null;
        target.btnCancel = null;
        target.btnClose = null;
    }
}

/*
 * Fills ProfileEditFragment's picker, edit text, character counter and space fields from the
 * layout by id, and clears them again in unbind.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.view.PhotoPickerView;

public class ProfileEditFragment_ViewBinding implements Unbinder {
    private ProfileEditFragment target;

    @UiThread
    public ProfileEditFragment_ViewBinding(ProfileEditFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in that message.
        target.mPicker = Utils.findRequiredViewAsType(source, R.id.photo_picker, "field 'mPicker'", PhotoPickerView.class);
        target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit_text, "field 'mEdit'", EditText.class);
        target.mEditCount = Utils.findRequiredViewAsType(source, R.id.edit_char_count, "field 'mEditCount'", TextView.class);
        target.mSpaceStub = Utils.findRequiredViewAsType(source, R.id.space_stub, "field 'mSpaceStub'", Space.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ProfileEditFragment target = this.target;
        // Unbinding is allowed once; a second call throws because target was cleared the first
        // time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so the fragment is not kept
        // alive by this binding.
        this.target = null;

        target.mPicker = null;
        target.mEdit = null;
        target.mEditCount = null;
        target.mSpaceStub = null;
    }
}

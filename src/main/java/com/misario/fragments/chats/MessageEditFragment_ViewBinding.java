/*
 * Binds MessageEditFragment's edit field and progress frame from the inflated view and nulls them
 * on unbind. Because target is cleared on the first unbind, a second unbind throws
 * IllegalStateException.
 */
package com.misario.fragments.chats;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class MessageEditFragment_ViewBinding implements Unbinder {
  private MessageEditFragment target;

  @UiThread
  public MessageEditFragment_ViewBinding(MessageEditFragment target, View source) {
    this.target = target;

    // Throws at once if edit_text is absent from source or is not an EditText.
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit_text, "field 'mEdit'", EditText.class);
    target.mProgress = Utils.findRequiredView(source, R.id.progress_frame, "field 'mProgress'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageEditFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEdit = null;
    target.mProgress = null;
  }
}

/*
 * Hooks InviteCodePromptFragment's cancel button to onActionClick. The button is looked up with
 * findViewById, so a layout without btn_cancel still binds without error. unbind removes the
 * listener only if one was set, then clears the parent binding.
 */
package com.misario.fragments.login;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment_ViewBinding;

public class InviteCodePromptFragment_ViewBinding extends BaseInfoFragment_ViewBinding {
  private InviteCodePromptFragment target;

  private View cancelView;

  @UiThread
  public InviteCodePromptFragment_ViewBinding(final InviteCodePromptFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = source.findViewById(R.id.btn_cancel);
    // view is null when the layout has no btn_cancel; in that case no listener is set and
    // cancelView stays null.
    if (view != null) {
      cancelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onActionClick(clicked);
        }
      });
    }
  }

  @Override
  public void unbind() {
    InviteCodePromptFragment target = this.target;
    // A second call throws, because target is set to null on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    if (cancelView != null) {
      cancelView.setOnClickListener(null);
      cancelView = null;
    }

    super.unbind();
  }
}

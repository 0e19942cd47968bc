/*
 * Binds SetBirthDateActivity.mProgress to the progress_frame view. The one-argument constructor
 * searches the window's decor view, and the required lookup fails if the view is missing. unbind
 * clears both the field and the stored target, so a second unbind throws IllegalStateException.
 */
package com.misario.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class SetBirthDateActivity_ViewBinding implements Unbinder {
  private SetBirthDateActivity target;

  @UiThread
  public SetBirthDateActivity_ViewBinding(SetBirthDateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetBirthDateActivity_ViewBinding(SetBirthDateActivity target, View source) {
    this.target = target;

    target.mProgress = Utils.findRequiredView(source, R.id.progress_frame, "field 'mProgress'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SetBirthDateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgress = null;
  }
}

/*
 * Copies the three views of an intro pager page from its inflated layout into the page fragment's
 * fields, and clears them again in unbind. Each lookup throws an exception naming the field if the
 * view id is missing or the view has the wrong type.
 */
package com.misario.fragments.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class PreLoginFragment$PreLoginPageFragment_ViewBinding implements Unbinder {
  private PreLoginFragment.PreLoginPageFragment target;

  @UiThread
  public PreLoginFragment$PreLoginPageFragment_ViewBinding(
      PreLoginFragment.PreLoginPageFragment target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mImageFrame = Utils.findRequiredView(source, R.id.image_frame, "field 'mImageFrame'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PreLoginFragment.PreLoginPageFragment target = this.target;
    // A second call finds target already null and throws, so unbind must run exactly once per
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mImage = null;
    target.mImageFrame = null;
  }
}

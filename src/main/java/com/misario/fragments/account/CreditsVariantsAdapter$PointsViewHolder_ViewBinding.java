/*
 * Binds the five views of a PointsViewHolder from its item view by id, and clears them again on
 * unbind, using ButterKnife's generated-binding pattern.
 */
package com.misario.fragments.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class CreditsVariantsAdapter$PointsViewHolder_ViewBinding implements Unbinder {
  private CreditsVariantsAdapter.PointsViewHolder target;

  @UiThread
  public CreditsVariantsAdapter$PointsViewHolder_ViewBinding(CreditsVariantsAdapter.PointsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted field
    // name goes into that error message.
    target.Icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'Icon'", ImageView.class);
    target.StatusIcon = Utils.findRequiredViewAsType(source, R.id.verify_status_icon, "field 'StatusIcon'", ImageView.class);
    target.StubIcon = Utils.findRequiredViewAsType(source, R.id.stub_icon, "field 'StubIcon'", ImageView.class);
    target.Title = Utils.findRequiredViewAsType(source, R.id.title, "field 'Title'", TextView.class);
    target.Points = Utils.findRequiredViewAsType(source, R.id.points, "field 'Points'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditsVariantsAdapter.PointsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second unbind call fails at the null check above instead
    // of clearing the fields twice.
    this.target = null;

    target.Icon = null;
    target.StatusIcon = null;
    target.StubIcon = null;
    target.Title = null;
    target.Points = null;
  }
}

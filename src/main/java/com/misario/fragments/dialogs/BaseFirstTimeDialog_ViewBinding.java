/*
 * ButterKnife binding for BaseFirstTimeDialog. The constructor finds the five views in source by
 * id and assigns them to the target's fields, and unbind clears them again. findRequiredViewAsType
 * throws if a view is missing or has another type, naming the field through the description
 * string.
 */
package com.misario.fragments.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;

public class BaseFirstTimeDialog_ViewBinding implements Unbinder {
  private BaseFirstTimeDialog target;

  @UiThread
  public BaseFirstTimeDialog_ViewBinding(BaseFirstTimeDialog target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mDescriptionPrimary = Utils.findRequiredViewAsType(source, R.id.description_primary, "field 'mDescriptionPrimary'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btnOk'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseFirstTimeDialog target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mImage = null;
    target.mDescriptionPrimary = null;
    target.btnCancel = null;
    target.btnOk = null;
  }
}

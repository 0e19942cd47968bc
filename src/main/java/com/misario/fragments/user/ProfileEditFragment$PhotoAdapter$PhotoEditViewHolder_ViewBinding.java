/*
 * Binds the four views of a photo edit item into a PhotoEditViewHolder's fields, looking each one
 * up by id in the item's root view. unbind later nulls those fields and the holder reference, so a
 * second unbind throws.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageView;

public class ProfileEditFragment$PhotoAdapter$PhotoEditViewHolder_ViewBinding implements Unbinder {
  private ProfileEditFragment.PhotoAdapter.PhotoEditViewHolder target;

  @UiThread
  public ProfileEditFragment$PhotoAdapter$PhotoEditViewHolder_ViewBinding(
      ProfileEditFragment.PhotoAdapter.PhotoEditViewHolder target, View source) {
    this.target = target;

    // Required lookups throw when the id is absent from source, and the typed ones also check the
    // view class, so a mismatched layout fails at bind time.
    target.Image = Utils.findRequiredViewAsType(source, R.id.image, "field 'Image'", ImageView.class);
    target.BtnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'BtnAction'", TintImageView.class);
    target.Progress = Utils.findRequiredView(source, R.id.progress_parent, "field 'Progress'");
    target.ErrorView = Utils.findRequiredView(source, R.id.load_error_view, "field 'ErrorView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileEditFragment.PhotoAdapter.PhotoEditViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.Image = null;
    target.BtnAction = null;
    target.Progress = null;
    target.ErrorView = null;
  }
}

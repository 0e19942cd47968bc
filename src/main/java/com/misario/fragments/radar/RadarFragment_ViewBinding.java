/*
 * Binds the views of the radar fragment's layout into that fragment's fields and clears them
 * again. The constructor looks up each view by id under the given root and stores it on the
 * target. unbind() sets the same fields back to null. One binding object can be unbound only once.
 */
package com.misario.fragments.radar;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.view.ModernRadarView;

public class RadarFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which is how a second unbind call is detected.
   */
  private RadarFragment target;

  @UiThread
  public RadarFragment_ViewBinding(RadarFragment target, View source) {
    this.target = target;

    // Each lookup searches under source, not the fragment's own root, so the caller decides which
    // inflated layout is bound; the quoted text names the field in the error raised when an id is
    // absent.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.user_avatar, "field 'mAvatar'", ImageView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.cards_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mRadarParent = Utils.findRequiredViewAsType(source, R.id.radar_parent_view, "field 'mRadarParent'", ModernRadarView.class);
    target.txtRadarDescription = Utils.findRequiredViewAsType(source, R.id.radar_view_description, "field 'txtRadarDescription'", TextView.class);
    target.btnUpdateSettings = Utils.findRequiredViewAsType(source, R.id.update_settings, "field 'btnUpdateSettings'", TextView.class);
    // Looked up without a type, so these fields stay plain View and can be any widget in the
    // layout.
    target.btnInvite = Utils.findRequiredView(source, R.id.invite_layout, "field 'btnInvite'");
    target.btnUndo = Utils.findRequiredViewAsType(source, R.id.btn_undo, "field 'btnUndo'", ImageButton.class);
    target.mAdditionalPrompt = Utils.findRequiredViewAsType(source, R.id.radar_additional_prompt, "field 'mAdditionalPrompt'", TextView.class);
    target.imgLike = Utils.findRequiredView(source, R.id.img_like, "field 'imgLike'");
    target.imgDislike = Utils.findRequiredView(source, R.id.img_dislike, "field 'imgDislike'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RadarFragment target = this.target;
    // Failing here keeps a second unbind from silently running on an already cleared fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatar = null;
    target.mRecyclerView = null;
    target.mRadarParent = null;
    target.txtRadarDescription = null;
    target.btnUpdateSettings = null;
    target.btnInvite = null;
    target.btnUndo = null;
    target.mAdditionalPrompt = null;
    target.imgLike = null;
    target.imgDislike = null;
  }
}

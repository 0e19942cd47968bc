/*
 * Looks up the views of one radar card and stores them in a RadarAdapter.RadarViewHolder's fields.
 * RadarViewHolder triggers this binding from its own constructor via ButterKnife.bind. unbind
 * nulls each of those fields. No listeners are attached here, because the holder wires its own
 * click handlers after binding.
 */
package com.misario.fragments.radar;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageView;

public class RadarAdapter$RadarViewHolder_ViewBinding implements Unbinder {
  private RadarAdapter.RadarViewHolder target;

  @UiThread
  public RadarAdapter$RadarViewHolder_ViewBinding(RadarAdapter.RadarViewHolder target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a wrong view class fails during binding, naming the
    // field given in quotes.
    target.ScrollImage = Utils.findRequiredViewAsType(source, R.id.radar_scroll_image, "field 'ScrollImage'", TintImageView.class);
    target.UserImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'UserImage'", ImageView.class);
    target.Name = Utils.findRequiredViewAsType(source, R.id.name, "field 'Name'", TextView.class);
    target.SuperLiked = Utils.findRequiredViewAsType(source, R.id.card_super_liked, "field 'SuperLiked'", TextView.class);
    target.VerifyIcon = Utils.findRequiredViewAsType(source, R.id.card_verify_icon, "field 'VerifyIcon'", ImageButton.class);
    // The parent containers, the error view and the stub are bound as plain View with no cast.
    target.InterestsParent = Utils.findRequiredView(source, R.id.card_interests_parent, "field 'InterestsParent'");
    target.Interests = Utils.findRequiredViewAsType(source, R.id.card_interests_text, "field 'Interests'", TextView.class);
    target.FriendsParent = Utils.findRequiredView(source, R.id.card_friends_parent, "field 'FriendsParent'");
    target.Friends = Utils.findRequiredViewAsType(source, R.id.card_friends_text, "field 'Friends'", TextView.class);
    target.Progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'Progress'", ProgressBar.class);
    target.ErrorView = Utils.findRequiredView(source, R.id.load_error_view, "field 'ErrorView'");
    target.SuperLikeStub = Utils.findRequiredView(source, R.id.super_like_drawable_stub, "field 'SuperLikeStub'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RadarAdapter.RadarViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind throws instead of silently
    // repeating.
    this.target = null;

    target.ScrollImage = null;
    target.UserImage = null;
    target.Name = null;
    target.SuperLiked = null;
    target.VerifyIcon = null;
    target.InterestsParent = null;
    target.Interests = null;
    target.FriendsParent = null;
    target.Friends = null;
    target.Progress = null;
    target.ErrorView = null;
    target.SuperLikeStub = null;
  }
}

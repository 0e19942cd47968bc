/*
 * Wires the eight view fields of a chat-list row holder to the views found by id in its item view,
 * and clears them again on unbind. The constructor must run before the holder reads any field, and
 * unbind may be called only once for each binding.
 */
package com.misario.fragments.chats;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class ChatsAdapter$MessagesItemHolder_ViewBinding implements Unbinder {
  private ChatsAdapter.MessagesItemHolder target;

  @UiThread
  public ChatsAdapter$MessagesItemHolder_ViewBinding(ChatsAdapter.MessagesItemHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field when the id is absent from the row
    // layout. The typed lookups also fail when the view has a different class, so a layout change
    // shows up at bind time rather than as a later null.
    target.mBackground = Utils.findRequiredView(source, R.id.background, "field 'mBackground'");
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", RoundedImageView.class);
    target.mDotView = Utils.findRequiredViewAsType(source, R.id.match_dot_view, "field 'mDotView'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mVerifyIcon = Utils.findRequiredViewAsType(source, R.id.verify_icon, "field 'mVerifyIcon'", ImageView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
    target.mReplied = Utils.findRequiredViewAsType(source, R.id.replied_icon, "field 'mReplied'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatsAdapter.MessagesItemHolder target = this.target;
    // Because target is cleared just below, a second call to unbind reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view references lets the holder outlive its row without keeping those views
    // alive.
    target.mBackground = null;
    target.mImage = null;
    target.mDotView = null;
    target.mTitle = null;
    target.mVerifyIcon = null;
    target.mMessage = null;
    target.mTime = null;
    target.mReplied = null;
  }
}

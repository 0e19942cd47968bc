/*
 * Fills InviteCodeVerifyFragment's six view fields from the source view and wires two click
 * handlers: the verify layout to startVerify and the back button to onBackClick. Every lookup is
 * required, so if the layout lacks any of these ids, binding throws an exception that names the
 * field. unbind sets the fields and listeners to null in one pass and refuses a second call.
 */
package com.misario.fragments.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment_ViewBinding;
import com.misario.utils.TintImageButton;
import com.misario.utils.TintImageView;

public class InviteCodeVerifyFragment_ViewBinding extends BaseInfoFragment_ViewBinding {
  private InviteCodeVerifyFragment target;

  private View verifyInviteLayoutView;

  private View backBtnView;

  @UiThread
  public InviteCodeVerifyFragment_ViewBinding(final InviteCodeVerifyFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", EditText.class);
    View view;
    // The same view fills mVerify and is kept in verifyInviteLayoutView so that unbind can remove
    // its listener.
    view = Utils.findRequiredView(source, R.id.verify_invite_layout, "field 'mVerify' and method 'startVerify'");
    target.mVerify = view;
    verifyInviteLayoutView = view;
    // The debounced listener ignores rapid repeat taps, so a double tap calls startVerify once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.startVerify(clicked);
      }
    });
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.txtMessage = Utils.findRequiredViewAsType(source, R.id.verify_msg_txt, "field 'txtMessage'", TextView.class);
    target.mVerifyIcon = Utils.findRequiredViewAsType(source, R.id.verify_icon, "field 'mVerifyIcon'", TintImageView.class);
    view = Utils.findRequiredView(source, R.id.back_btn, "field 'btnBack' and method 'onBackClick'");
    // castView checks that the view found is a TintImageButton and throws with the field name if
    // it is not.
    target.btnBack = Utils.castView(view, R.id.back_btn, "field 'btnBack'", TintImageButton.class);
    backBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBackClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    InviteCodeVerifyFragment target = this.target;
    // A second call throws, because target is set to null on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEdit = null;
    target.mVerify = null;
    target.mProgress = null;
    target.txtMessage = null;
    target.mVerifyIcon = null;
    target.btnBack = null;

    // The listeners are removed so the views stop referring to the fragment after unbinding.
    verifyInviteLayoutView.setOnClickListener(null);
    verifyInviteLayoutView = null;
    backBtnView.setOnClickListener(null);
    backBtnView = null;

    super.unbind();
  }
}

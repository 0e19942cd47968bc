/*
 * Looks up the pre-login screen's views in a source view hierarchy and writes them into the
 * fragment's fields. It also routes taps on the two login buttons to the fragment's onClick. The
 * constructor does every lookup at once. Later, unbind nulls each field it assigned and removes
 * the two click listeners, so the fragment holds no view references after unbinding. unbind may
 * run only once, because the first call clears target and a second call then throws.
 */
package com.misario.fragments.login;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageView;
import com.misario.view.CirclePageIndicator;
import com.misario.view.OutScrollFrame;

import me.itangqi.waveloadingview.WaveLoadingView;

public class PreLoginFragment_ViewBinding implements Unbinder {
  private PreLoginFragment target;

  /**
   * Kept separately from target.loginFacebook so that unbind can still reach the view and remove
   * its listener after target has been cleared.
   */
  private View loginFacebookView;

  private View loginVkView;

  @UiThread
  public PreLoginFragment_ViewBinding(final PreLoginFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing from source or the view is not of the
    // given class; the quoted text names the field in that failure.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.pager_indicator, "field 'mIndicator'", CirclePageIndicator.class);
    target.mScrollFrame = Utils.findRequiredViewAsType(source, R.id.scroll_frame, "field 'mScrollFrame'", OutScrollFrame.class);
    View view;
    // The description names both the field and the click method, because this one view feeds both.
    view = Utils.findRequiredView(source, R.id.login_fb, "field 'loginFacebook' and method 'onClick'");
    target.loginFacebook = view;
    loginFacebookView = view;
    // DebouncingOnClickListener collapses rapid repeated taps, so one burst of taps on the
    // Facebook button reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_vk, "field 'loginVk' and method 'onClick'");
    target.loginVk = view;
    loginVkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.txtLoginFb = Utils.findRequiredViewAsType(source, R.id.txt_login_fb, "field 'txtLoginFb'", TextView.class);
    target.txtLoginVk = Utils.findRequiredViewAsType(source, R.id.txt_login_vk, "field 'txtLoginVk'", TextView.class);
    target.mLoginFrame = Utils.findRequiredView(source, R.id.login_frame, "field 'mLoginFrame'");
    target.mLoginIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mLoginIcon'", TintImageView.class);
    target.mLoadingTextView = Utils.findRequiredViewAsType(source, R.id.txt_loading_step, "field 'mLoadingTextView'", TextView.class);
    target.mPrivacyDescription = Utils.findRequiredViewAsType(source, R.id.privacy_description, "field 'mPrivacyDescription'", TextView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'mLoadingView'", WaveLoadingView.class);
    target.mProgressParent = Utils.findRequiredView(source, R.id.progress_parent, "field 'mProgressParent'");
    target.mPrivacyParent = Utils.findRequiredView(source, R.id.privacy_parent, "field 'mPrivacyParent'");
    target.mLoginBackground = Utils.findRequiredView(source, R.id.background, "field 'mLoginBackground'");
    target.txtPrivacy = Utils.findRequiredViewAsType(source, R.id.txt_privacy, "field 'txtPrivacy'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PreLoginFragment target = this.target;
    // Reading target into a local and nulling the field first makes a repeated unbind fail here,
    // before any field is touched twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mIndicator = null;
    target.mScrollFrame = null;
    target.loginFacebook = null;
    target.loginVk = null;
    target.txtLoginFb = null;
    target.txtLoginVk = null;
    target.mLoginFrame = null;
    target.mLoginIcon = null;
    target.mLoadingTextView = null;
    target.mPrivacyDescription = null;
    target.mLoadingView = null;
    target.mProgressParent = null;
    target.mPrivacyParent = null;
    target.mLoginBackground = null;
    target.txtPrivacy = null;

    // The constructor's required lookups guarantee both saved views are non-null, so no null check
    // is needed before detaching the listeners.
    loginFacebookView.setOnClickListener(null);
    loginFacebookView = null;
    loginVkView.setOnClickListener(null);
    loginVkView = null;
  }
}

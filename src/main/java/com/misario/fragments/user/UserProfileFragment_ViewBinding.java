/*
 * Connects a UserProfileFragment to the views of its inflated layout, and later releases them. The
 * constructor looks up each view by resource id under the given root view and stores it in the
 * matching fragment field. unbind clears those same fields and drops the fragment reference. The
 * constructor must run before any code reads these fields. unbind may run at most once per
 * instance, because a second call throws.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageButton;
import com.misario.utils.TintImageView;
import com.misario.view.CirclePageIndicator;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;

import maestro123.easyapp.recycle.ModernRecyclerView;

/**
 * Implements Unbinder so the owner can keep this object and call unbind when its view hierarchy
 * goes away, so the fragment stops holding views from that layout.
 */
public class UserProfileFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields get filled. It is set in the constructor and nulled by unbind, and
   * that null also marks the bindings as already cleared.
   */
  private UserProfileFragment target;

  /**
   * Must run on the main thread after the layout holding all these ids has been inflated under
   * source. A missing id or a view of the wrong class stops binding with an exception naming the
   * field given in the third argument.
   */
  @UiThread
  public UserProfileFragment_ViewBinding(UserProfileFragment target, View source) {
    // Stored before the lookups so unbind can reach the fragment later. If a lookup below throws,
    // the fields assigned before it stay set.
    this.target = target;

    // findRequiredViewAsType casts the found view to the given class, so a type change in the
    // layout fails here instead of at the field's first use.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", PullToZoomScrollViewEx.class);
    // findRequiredView returns a plain View. The fragment field therefore only gets generic View
    // access, with no cast to a subclass.
    target.mPagerParent = Utils.findRequiredView(source, R.id.pager_parent, "field 'mPagerParent'");
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.pager_indicator, "field 'mIndicator'", CirclePageIndicator.class);
    target.mSuperLiked = Utils.findRequiredView(source, R.id.super_liked, "field 'mSuperLiked'");
    target.mVerifyIcon = Utils.findRequiredViewAsType(source, R.id.verify_icon, "field 'mVerifyIcon'", TintImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDistance = Utils.findRequiredViewAsType(source, R.id.distance, "field 'mDistance'", TextView.class);
    target.mMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mMenu'", TintImageButton.class);
    target.mAboutTitle = Utils.findRequiredViewAsType(source, R.id.about_title, "field 'mAboutTitle'", TextView.class);
    target.mAbout = Utils.findRequiredViewAsType(source, R.id.about_content, "field 'mAbout'", TextView.class);
    target.mFriendsTitle = Utils.findRequiredViewAsType(source, R.id.friends_title, "field 'mFriendsTitle'", TextView.class);
    target.mGroupsTitle = Utils.findRequiredViewAsType(source, R.id.groups_title, "field 'mGroupsTitle'", TextView.class);
    target.mFriendsList = Utils.findRequiredViewAsType(source, R.id.friend_list, "field 'mFriendsList'", ModernRecyclerView.class);
    target.mGroupsList = Utils.findRequiredViewAsType(source, R.id.groups_list, "field 'mGroupsList'", ModernRecyclerView.class);
    // Dividers are bound as plain Views, like the other findRequiredView lookups, so the layout
    // can use any view type for them.
    target.mShoutoutDivider = Utils.findRequiredView(source, R.id.shoutout_divider, "field 'mShoutoutDivider'");
    target.mAboutDivider = Utils.findRequiredView(source, R.id.about_divider, "field 'mAboutDivider'");
    target.mFriendsDivider = Utils.findRequiredView(source, R.id.friend_divider, "field 'mFriendsDivider'");
    target.mGroupsDivider = Utils.findRequiredView(source, R.id.groups_divider, "field 'mGroupsDivider'");
    target.mActionButtonsRow = Utils.findRequiredView(source, R.id.action_buttons_row, "field 'mActionButtonsRow'");
    target.btnDislike = Utils.findRequiredViewAsType(source, R.id.btn_dislike, "field 'btnDislike'", ImageButton.class);
    target.btnSuperLike = Utils.findRequiredViewAsType(source, R.id.btn_super_like, "field 'btnSuperLike'", ImageButton.class);
    target.btnLike = Utils.findRequiredViewAsType(source, R.id.btn_like, "field 'btnLike'", ImageButton.class);
    target.mSpace = Utils.findRequiredView(source, R.id.space_stub, "field 'mSpace'");
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'btnBack'", ImageButton.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.edit_btn, "field 'btnEdit'", ImageButton.class);
    target.txtSuperLiked = Utils.findRequiredViewAsType(source, R.id.super_liked_txt, "field 'txtSuperLiked'", TextView.class);
    target.mProgressFrame = Utils.findRequiredView(source, R.id.progress_frame, "field 'mProgressFrame'");
    target.mShoutoutParent = Utils.findRequiredView(source, R.id.shoutout_parent, "field 'mShoutoutParent'");
    target.txtShoutoutTitle = Utils.findRequiredViewAsType(source, R.id.shoutout_title, "field 'txtShoutoutTitle'", TextView.class);
    target.imgAddShoutout = Utils.findRequiredViewAsType(source, R.id.img_add_shoutout, "field 'imgAddShoutout'", TintImageView.class);
    target.txtExpireTime = Utils.findRequiredViewAsType(source, R.id.expire_time, "field 'txtExpireTime'", TextView.class);
    target.txtShoutoutDescription = Utils.findRequiredViewAsType(source, R.id.shoutout_description, "field 'txtShoutoutDescription'", TextView.class);
    target.txtShoutoutContent = Utils.findRequiredViewAsType(source, R.id.shoutout_content, "field 'txtShoutoutContent'", TextView.class);
    target.imgShoutoutQuoteLeft = Utils.findRequiredView(source, R.id.shoutout_left_quotation, "field 'imgShoutoutQuoteLeft'");
    target.imgShoutoutQuoteRight = Utils.findRequiredView(source, R.id.shoutout_right_quotation, "field 'imgShoutoutQuoteRight'");
    target.btnShoutoutAction = Utils.findRequiredViewAsType(source, R.id.shoutout_action, "field 'btnShoutoutAction'", TextView.class);
    target.btnShoutoutClose = Utils.findRequiredViewAsType(source, R.id.shoutout_close, "field 'btnShoutoutClose'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the field into a local so the reference can be nulled below while the fragment's
    // fields stay reachable through the local.
    UserProfileFragment target = this.target;
    // A second call finds the reference already null and throws, instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before touching any field marks this binding as spent.
    this.target = null;

    // Each field the constructor assigned is reset to null here, in the same order, so the
    // fragment no longer refers to views of the discarded layout. A binding added to the
    // constructor needs a matching line in this list.
    target.mScrollView = null;
    target.mPagerParent = null;
    target.mPager = null;
    target.mIndicator = null;
    target.mSuperLiked = null;
    target.mVerifyIcon = null;
    target.mTitle = null;
    target.mDistance = null;
    target.mMenu = null;
    target.mAboutTitle = null;
    target.mAbout = null;
    target.mFriendsTitle = null;
    target.mGroupsTitle = null;
    target.mFriendsList = null;
    target.mGroupsList = null;
    target.mShoutoutDivider = null;
    target.mAboutDivider = null;
    target.mFriendsDivider = null;
    target.mGroupsDivider = null;
    target.mActionButtonsRow = null;
    target.btnDislike = null;
    target.btnSuperLike = null;
    target.btnLike = null;
    target.mSpace = null;
    target.btnBack = null;
    target.btnEdit = null;
    target.txtSuperLiked = null;
    target.mProgressFrame = null;
    target.mShoutoutParent = null;
    target.txtShoutoutTitle = null;
    target.imgAddShoutout = null;
    target.txtExpireTime = null;
    target.txtShoutoutDescription = null;
    target.txtShoutoutContent = null;
    target.imgShoutoutQuoteLeft = null;
    target.imgShoutoutQuoteRight = null;
    target.btnShoutoutAction = null;
    // The final reset. After it, any fragment code that reads these fields without a null check
    // fails until a new binding is made.
    target.btnShoutoutClose = null;
  }
}

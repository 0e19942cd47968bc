/*
 * Binds the settings screen's views to fields of a SettingsFragment and later clears them. The
 * constructor looks up each view by id inside the given root view and stores it on the fragment.
 * unbind sets each of those fields back to null, so both methods must cover the same fields.
 * Binding must happen after the root view exists and before the fragment reads any of these
 * fields. unbind may run only once per binding.
 */
package com.misario.fragments;

import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.view.CheckedTextViewRadioGroup;
import com.misario.view.RangeBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null afterwards, which is how a repeated unbind is detected.
   */
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    // With Butter Knife's findRequiredViewAsType, a missing id or a view of another type throws
    // IllegalStateException naming the quoted field, so layout changes must keep these ids and
    // view classes.
    target.ageTxt = Utils.findRequiredViewAsType(source, R.id.age_range_txt, "field 'ageTxt'", TextView.class);
    target.ageSeekBar = Utils.findRequiredViewAsType(source, R.id.age_seekbar, "field 'ageSeekBar'", RangeBar.class);
    target.showTxt = Utils.findRequiredViewAsType(source, R.id.show_me_txt, "field 'showTxt'", TextView.class);
    target.genderRadioGroup = Utils.findRequiredViewAsType(source, R.id.gender_radio_group, "field 'genderRadioGroup'", CheckedTextViewRadioGroup.class);
    target.searchDistanceTxt = Utils.findRequiredViewAsType(source, R.id.search_distance_txt, "field 'searchDistanceTxt'", TextView.class);
    target.searchDistanceSeekBar = Utils.findRequiredViewAsType(source, R.id.search_distance_seekbar, "field 'searchDistanceSeekBar'", RangeBar.class);
    target.distanceTxt = Utils.findRequiredViewAsType(source, R.id.distance_txt, "field 'distanceTxt'", TextView.class);
    target.distanceKm = Utils.findRequiredViewAsType(source, R.id.distance_km, "field 'distanceKm'", AppCompatCheckedTextView.class);
    target.distanceMi = Utils.findRequiredViewAsType(source, R.id.distance_mi, "field 'distanceMi'", AppCompatCheckedTextView.class);
    target.vibrate = Utils.findRequiredViewAsType(source, R.id.vibrate_checkbox, "field 'vibrate'", SwitchCompat.class);
    target.sound = Utils.findRequiredViewAsType(source, R.id.sound_checkbox, "field 'sound'", SwitchCompat.class);
    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    // These three buttons are looked up without a type, so the fields receive plain Views and no
    // cast is checked.
    target.logoutBtn = Utils.findRequiredView(source, R.id.logout_btn, "field 'logoutBtn'");
    target.contactsUsBtn = Utils.findRequiredView(source, R.id.contacts_us_btn, "field 'contactsUsBtn'");
    target.deleteAccountBtn = Utils.findRequiredView(source, R.id.delete_account_btn, "field 'deleteAccountBtn'");
    target.mFloatButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFloatButton'", FloatingActionButton.class);
    target.mSpaceStub = Utils.findRequiredViewAsType(source, R.id.space_stub, "field 'mSpaceStub'", Space.class);
    target.superLikePush = Utils.findRequiredViewAsType(source, R.id.super_like_push_checkbox, "field 'superLikePush'", SwitchCompat.class);
    target.newPeoplePush = Utils.findRequiredViewAsType(source, R.id.new_people_push_checkbox, "field 'newPeoplePush'", SwitchCompat.class);
    target.newShoutoutPush = Utils.findRequiredViewAsType(source, R.id.new_shoutout_push_checkbox, "field 'newShoutoutPush'", SwitchCompat.class);
    target.unlimitedDistance = Utils.findRequiredViewAsType(source, R.id.check_box_unlimited_distance, "field 'unlimitedDistance'", SwitchCompat.class);
    target.restorePurchaseProgress = Utils.findRequiredViewAsType(source, R.id.restore_purchase_progress, "field 'restorePurchaseProgress'", MaterialProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeated call reaches the guard above even if
    // clearing the fields is interrupted.
    this.target = null;

    // Nulling every field drops the fragment's references to the old view hierarchy, so those
    // views are not kept alive after the fragment's view is gone.
    target.ageTxt = null;
    target.ageSeekBar = null;
    target.showTxt = null;
    target.genderRadioGroup = null;
    target.searchDistanceTxt = null;
    target.searchDistanceSeekBar = null;
    target.distanceTxt = null;
    target.distanceKm = null;
    target.distanceMi = null;
    target.vibrate = null;
    target.sound = null;
    target.version = null;
    target.logoutBtn = null;
    target.contactsUsBtn = null;
    target.deleteAccountBtn = null;
    target.mFloatButton = null;
    target.mSpaceStub = null;
    target.superLikePush = null;
    target.newPeoplePush = null;
    target.newShoutoutPush = null;
    target.unlimitedDistance = null;
    target.restorePurchaseProgress = null;
  }
}

/*
 * Shows MeProfileFragment in the base single-fragment activity, using the
 * me_profile_activity_parent layout instead of the one from getLayoutId's base implementation.
 */
package com.misario.activity;

import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.fragments.user.MeProfileFragment;

public class MeProfileActivity extends BaseFragmentActivity {

	@Override
	public String getFragmentTag() {
		return MeProfileFragment.TAG;
	}

	@Override
	public Fragment createFragment() {
		return new MeProfileFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.me_profile_activity_parent;
	}
}

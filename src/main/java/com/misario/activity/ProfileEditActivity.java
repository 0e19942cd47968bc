/*
 * Shows ProfileEditFragment in the base single-fragment activity with no further customisation.
 */
package com.misario.activity;

import androidx.fragment.app.Fragment;

import com.misario.fragments.user.ProfileEditFragment;

public class ProfileEditActivity extends BaseFragmentActivity {

	public static final String TAG = ProfileEditActivity.class.getSimpleName();

	@Override
	public String getFragmentTag() {
		return ProfileEditFragment.TAG;
	}

	@Override
	public Fragment createFragment() {
		return new ProfileEditFragment();
	}

}

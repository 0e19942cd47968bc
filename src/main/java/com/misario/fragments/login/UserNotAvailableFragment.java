/*
 * Information screen saying that a user is not available, with a continue action and title,
 * description and action text taken from string resources.
 */
package com.misario.fragments.login;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment;

public class UserNotAvailableFragment extends BaseInfoFragment {

	public static final String TAG = UserNotAvailableFragment.class.getSimpleName();

	@Override
	public CharSequence getTitle() {
		return getString(R.string.user_not_available);
	}

	@Override
	public CharSequence getDescription() {
		return getString(R.string.user_not_available_description);
	}

	@Override
	public CharSequence getActionText() {
		return getString(R.string.continue_plain_text);
	}

	@Override
	public int getImage() {
		// Returns 0 rather than a drawable id.
		return 0;
	}

}

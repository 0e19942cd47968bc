package com.misario.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.misario.fragments.user.AmrProfileFragment;

/**
 * Shows another user's profile; the fragment reads its arguments from this intent.
 */
public class AmrProfileActivity extends BaseFragmentActivity {

    /**
     * voting adds the vote buttons, whose choice comes back as the result.
     */
    public static Intent createIntent(Context context, String userHash, String shoutoutHash, boolean voting) {
        Intent intent = new Intent(context, AmrProfileActivity.class);
        intent.putExtra(AmrProfileFragment.ARG_USER_HASH, userHash);
        intent.putExtra(AmrProfileFragment.ARG_SHOUTOUT_HASH, shoutoutHash);
        intent.putExtra(AmrProfileFragment.ARG_VOTING, voting);
        return intent;
    }

    @Override
    public String getFragmentTag() {
        return AmrProfileFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return AmrProfileFragment.create(getIntent());
    }
}

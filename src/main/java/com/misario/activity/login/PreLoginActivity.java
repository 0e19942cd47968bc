/*
 * Hosts a PreLoginFragment and passes each activity result it receives on to that fragment, found
 * by the same tag used when it was added. It turns off version verification, user verification,
 * the custom transition and the location requirement.
 */
package com.misario.activity.login;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.misario.activity.BaseFragmentActivity;
import com.misario.fragments.login.PreLoginFragment;

/**
 * {@link PreLoginActivity} hosts the {@link PreLoginFragment}.
 */
public class PreLoginActivity extends BaseFragmentActivity {

    @Override
    public String getFragmentTag() {
        return PreLoginFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return new PreLoginFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // forward the result to the hosted fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        // The lookup returns null when no fragment with that tag is attached, and then the result
        // is dropped.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected boolean isVersionVerifyAvailable() {
        return false;
    }

    @Override
    public boolean shouldVerifyUser() {
        return false;
    }

    @Override
    public boolean useCustomTransition() {
        return false;
    }

    @Override
    protected boolean isRequiredLocation() {
        return false;
    }
}

/*
 * Fills the shared info screen with a generic failure title, a description and a retry label, and
 * names no image.
 */
package com.misario.fragments.login;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment;

public class ErrorFragment extends BaseInfoFragment {

    @Override
    public CharSequence getTitle() {
        return getString(R.string.oops_plain_text);
    }

    @Override
    public CharSequence getDescription() {
        return getString(R.string.something_went_wrong);
    }

    @Override
    public CharSequence getActionText() {
        return getString(R.string.try_again_plain_text);
    }

    @Override
    public int getImage() {
        // 0 is Android's null resource id, so no drawable is given.
        return 0;
    }
}

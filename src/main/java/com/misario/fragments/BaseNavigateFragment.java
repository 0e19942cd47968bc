/*
 * Base for fragments that must supply an integer navigation id.
 */
package com.misario.fragments;

public abstract class BaseNavigateFragment extends BaseFragment {

    @Override
    public void onStart() {
        super.onStart();
    }

    public abstract int getNavigationId();
}

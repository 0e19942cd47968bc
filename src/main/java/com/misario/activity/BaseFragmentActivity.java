package com.misario.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.misario.R;

/**
 * A screen that hosts one fragment, chosen by getFragmentTag and createFragment, in the
 * fragment_container of its layout.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    public abstract String getFragmentTag();

    public abstract Fragment createFragment();

    /**
     * A layout that holds a view with the id fragment_container.
     */
    protected int getLayoutId() {
        return R.layout.activity_fragment;
    }

    protected boolean shouldAnimateTransaction() {
        return false;
    }

    @Override
    protected void createView(@Nullable Bundle savedInstanceState) {
        super.createView(savedInstanceState);
        setContentView(getLayoutId());
        applyFragment();
    }

    /**
     * Puts the fragment named by getFragmentTag in the container, unless a fragment with that tag
     * is already there (as after recreation).
     */
    public void applyFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String tag = getFragmentTag();
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (shouldAnimateTransaction()) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        }
        transaction.replace(R.id.fragment_container, createFragment(), tag);
        transaction.commitAllowingStateLoss();
    }
}

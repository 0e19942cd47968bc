/*
 * Batches fragment replacements into one pending transaction and tracks a root fragment tag.
 * prepareFragment queues a replace, or, when the tag already exists, marks it as the entry to pop
 * back to. prepareTransaction opens the transaction only once, and commitTransaction either
 * commits the queued work or performs the pending pop. The root fragment is not added to the back
 * stack by prepareFragment, so popping everything leaves it showing.
 */
package com.misario.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.misario.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class FragmentController {

    public static final String TAG = "FragmentController";

    private FragmentManager fManager;
    private FragmentTransaction fTransaction;

    private AtomicBoolean isHaveRootFragment;
    private boolean isRootAttachCalled = false;

    private String mPendingBackStack;
    private String mRootFragment;

    public FragmentController(FragmentManager fManager, String rootFragment) {
        this.fManager = fManager;
        this.mRootFragment = rootFragment;
    }

    public void prepareFragment(int container, Fragment fragment, String fTag) {
        final Fragment foundFragment = fManager.findFragmentByTag(fTag);
        if (foundFragment != null) {
            mPendingBackStack = fTag;
            return;
        }

        // The flag is recomputed on each call until some prepared tag equals the root tag, and
        // then it stays true.
        if (!isRootAttachCalled) {
            //first added fragment must be a mRootFragment
            isRootAttachCalled = fTag.equals(mRootFragment);
        }

        prepareTransaction();
        fTransaction.replace(container, fragment, fTag);
        // Example: with root "home" already shown, preparing "settings" adds a back stack entry
        // named "settings", while preparing "home" itself adds none.
        if ((haveRootFragment() || isRootAttachCalled) && !fTag.equals(mRootFragment)) {
            fTransaction.addToBackStack(fTag);
        }
    }

    public void prepareTransaction() {
        if (fTransaction == null) { //don't break current transaction
            fTransaction = fManager.beginTransaction();
        } else {
            return;
        }
        // Animations are skipped when there is no back stack and no root yet, so the very first
        // fragment appears without a transition.
        if (haveBackStack() || haveRootFragment()) {
            fTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_revert, R.anim.fragment_exit_revert);
        }
    }

    public boolean commitTransaction() {
        if (fTransaction != null) {
            fTransaction.commitAllowingStateLoss();
            fTransaction = null;
            return true;
        } else if (mPendingBackStack != null) {

            if (mPendingBackStack.equals(mRootFragment)) { //we are sure it's mRootFragment

                // This pops one more time than the entry count, for example three pops for two
                // entries. Extra pops on an empty stack do nothing, so the root is left showing.
                final int backStackCount = fManager.getBackStackEntryCount() + 1;
                for (int i = 0; i < backStackCount; i++) {
                    fManager.popBackStackImmediate();
                }
            } else {
                // Flag 0 pops the entries above the named one and keeps that entry on top.
                fManager.popBackStackImmediate(mPendingBackStack, 0);
            }
            mPendingBackStack = null;
            return true;
        }
        return false;
    }

    public boolean haveBackStack() {
        return fManager.getBackStackEntryCount() > 0;
    }

    /**
     * Only a found root is cached; a missing root is looked up again on every call.
     */
    public boolean haveRootFragment() {
        if (isHaveRootFragment == null) {
            boolean confirmRoot = fManager.findFragmentByTag(mRootFragment) != null;
            if (!confirmRoot) return false;
            isHaveRootFragment = new AtomicBoolean(true);
        }
        return isHaveRootFragment.get();
    }
}

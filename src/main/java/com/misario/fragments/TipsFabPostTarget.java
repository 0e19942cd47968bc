/*
 * Circle target on the post button, added last of the three tips, with an ok-thanks button label.
 * Bounds come from the fab_post view under the fragment's root. When the fragment has no view, an
 * empty rect is returned instead of looking it up.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.Rect;

import com.misario.R;

import maestro123.easyapp.overlay.TipsUtils;
import maestro123.easyapp.overlay.targets.CircleTarget;

class TipsFabPostTarget extends CircleTarget {

    final TipsRunnable runnable;

    TipsFabPostTarget(TipsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Rect getBounds() {
        if (runnable.fragment.getView() == null) {
            return new Rect();
        }
        return TipsUtils.getViewBounds(runnable.fragment.getView().findViewById(R.id.fab_post), true);
    }

    @Override
    public CharSequence getNextText(Context context) {
        return runnable.fragment.getString(R.string.ok_thanks);
    }

    @Override
    public CharSequence getText(Context context) {
        return context.getString(R.string.sc_shoutout_post);
    }
}

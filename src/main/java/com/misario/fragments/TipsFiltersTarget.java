/*
 * Circle target for the second tip, on the shoutout_filters view looked up under the fragment's
 * root view, with a Next button. When the fragment has no view, it returns an empty rect instead.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.Rect;

import com.misario.R;

import maestro123.easyapp.overlay.TipsUtils;
import maestro123.easyapp.overlay.targets.CircleTarget;

class TipsFiltersTarget extends CircleTarget {

    final TipsRunnable runnable;

    TipsFiltersTarget(TipsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Rect getBounds() {
        if (runnable.fragment.getView() == null) {
            return new Rect();
        }
        return TipsUtils.getViewBounds(runnable.fragment.getView().findViewById(R.id.shoutout_filters), true);
    }

    @Override
    public CharSequence getText(Context context) {
        return context.getString(R.string.sc_shoutout_filters);
    }

    @Override
    public CharSequence getNextText(Context context) {
        return runnable.fragment.getString(R.string.next);
    }
}

/*
 * First tip of the overlay. It shows the layout passed to the constructor instead of pointing at a
 * view, with a Next button label. Both path methods return null for any bounds given.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;

import com.misario.R;

import maestro123.easyapp.overlay.targets.CustomLayoutTarget;

class TipsPostLayoutTarget extends CustomLayoutTarget {

    final TipsRunnable runnable;

    TipsPostLayoutTarget(TipsRunnable runnable, int layoutId) {
        super(layoutId);
        this.runnable = runnable;
    }

    @Override
    public CharSequence getNextText(Context context) {
        return context.getString(R.string.next);
    }

    @Override
    public Path getErasePath(Rect bounds) {
        return null;
    }

    @Override
    public Path getPath(Rect bounds) {
        return null;
    }
}

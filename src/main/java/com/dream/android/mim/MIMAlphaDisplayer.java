package com.dream.android.mim;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Fades the view in from transparent over the given milliseconds.
 */
public class MIMAlphaDisplayer implements MIMAbstractDisplayer {

    private int mDuration;

    public MIMAlphaDisplayer(int duration) {
        mDuration = duration;
    }

    /**
     * A view animation multiplies the view's own alpha instead of replacing it, so an alpha the
     * caller set on the view is kept at the end of the fade.
     */
    @Override
    public void display(View v) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(mDuration);
        v.startAnimation(animation);
    }

}

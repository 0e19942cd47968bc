/*
 * Sets the shoutout tips flag to false through Amr when the overlay appears, so displayTips will
 * not post the tips again.
 */
package com.misario.fragments;

import com.misario.core.Amr;

import maestro123.easyapp.overlay.TipsOverlay;

class TipsAppearListener implements TipsOverlay.OnAppearListener {

    final TipsRunnable runnable;

    TipsAppearListener(TipsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAppear(TipsOverlay overlay) {
        Amr.get().setDisplayShoutoutTips(false);
    }
}

/*
 * Clears the fragment's mCurrentTips when the dismissed overlay is that one, which lets
 * displayTips post again; it returns true in every case.
 */
package com.misario.fragments;

import maestro123.easyapp.overlay.TipsOverlay;

class TipsDismissListener implements TipsOverlay.OnDismissListener {

    final TipsRunnable runnable;

    TipsDismissListener(TipsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onDismiss(TipsOverlay overlay) {
        if (overlay == runnable.fragment.mCurrentTips) {
            runnable.fragment.mCurrentTips = null;
        }
        return true;
    }
}

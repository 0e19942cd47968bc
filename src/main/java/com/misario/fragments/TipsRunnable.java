/*
 * Builds the tips overlay for the shoutout screen when posted by displayTips, and stores it in the
 * fragment's mCurrentTips.
 */
package com.misario.fragments;

import com.misario.R;

import maestro123.easyapp.overlay.TipsOverlay;

class TipsRunnable implements Runnable {

    final ShoutoutFragment fragment;

    TipsRunnable(ShoutoutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Targets are added in order with ids 0 to 2: the post layout, the filters view and the
        // post button. The appear listener turns the tips setting off, and the dismiss listener
        // clears mCurrentTips.
        fragment.mCurrentTips = new TipsOverlay(fragment.getContext())
                .setAnimateAppear(true)
                .setNextOnBottom(true)
                .setNextLayout(R.layout.sc_next_layout)
                .setTextLayout(R.layout.sc_text_layout)
                .addTarget(new TipsPostLayoutTarget(this, R.layout.sc_shoutout_post).animate().setId(0))
                .addTarget(new TipsFiltersTarget(this).animate().withStyle(fragment.getContext(), R.style.TipsOverlayTargetStyle).setId(1))
                .addTarget(new TipsFabPostTarget(this).animate().withStyle(fragment.getContext(), R.style.TipsOverlayTargetStyle).setId(2))
                .setOnAppearListener(new TipsAppearListener(this))
                .setOnDismissListener(new TipsDismissListener(this))
                .show(fragment.getActivity());
    }
}

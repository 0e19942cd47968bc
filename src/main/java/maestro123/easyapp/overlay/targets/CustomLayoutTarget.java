/*
 * Target that carries a layout resource id and the view attached for it. setAttachedView hooks the
 * view's android.R.id.button1 to advance the TipsOverlay.
 */
package maestro123.easyapp.overlay.targets;

import android.view.View;

import maestro123.easyapp.overlay.TipsOverlay;

public abstract class CustomLayoutTarget extends ObjectTarget {

    private int mLayoutId;
    private View mAttachedView;

    public CustomLayoutTarget(int layoutId) {
        mLayoutId = layoutId;
    }

    /**
     * A null view only clears the reference. If the view has no button1, no listener is set. The
     * listener calls dispatchNextClick on the overlay passed here.
     */
    public void setAttachedView(final TipsOverlay tipsOverlay, View view) {
        mAttachedView = view;
        if (mAttachedView != null) {
            View nav = mAttachedView.findViewById(android.R.id.button1);
            if (nav != null) {
                nav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipsOverlay.dispatchNextClick();
                    }
                });
            }
        }
    }

    public View getAttachedView() {
        return mAttachedView;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

}

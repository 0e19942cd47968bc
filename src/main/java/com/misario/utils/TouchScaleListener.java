package com.misario.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks the touched view while it is pressed and scales it back on release; one instance may
 * serve several views.
 */
public class TouchScaleListener implements View.OnTouchListener {

    private static final float DEFAULT_SCALE = 0.9f;
    private static final long DURATION = 100L;

    private final float mScale;

    public TouchScaleListener() {
        this(DEFAULT_SCALE);
    }

    public TouchScaleListener(float scale) {
        mScale = scale;
    }

    /**
     * Never consumes the event, so the view's own click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scale(v, mScale);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scale(v, 1f);
                break;
        }
        return false;
    }

    private void scale(View v, float scale) {
        v.animate().setListener(null).scaleX(scale).scaleY(scale).setDuration(DURATION).start();
    }
}

package com.misario.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.misario.utils.Utils;

/**
 * Fades views in and out and switches their visibility around the fade; an instance is the
 * listener that does the same switching for an animation the caller runs itself.
 */
public class AnimHelper extends AnimatorListenerAdapter {

    private static final long DURATION = 200L;
    private static final float SHIFT_DP = 24f;

    private final View mView;
    private final int mHiddenVisibility;
    private final boolean isShow;
    private boolean isCanceled;

    /**
     * A shown view is made visible when the animation starts, a hidden one is made GONE when it
     * ends.
     */
    public AnimHelper(View view, boolean show) {
        this(view, View.GONE, show);
    }

    public AnimHelper(View view, int hiddenVisibility, boolean show) {
        mView = view;
        mHiddenVisibility = hiddenVisibility;
        isShow = show;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        isCanceled = false;
        if (isShow) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isCanceled = true;
    }

    /**
     * A cancelled hide leaves the visibility alone, since the animation that cancelled it owns the
     * view now.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (!isShow && !isCanceled) {
            mView.setVisibility(mHiddenVisibility);
        }
    }

    public static ViewPropertyAnimator doAlpha(View view, boolean show) {
        return doAlpha(view, View.GONE, show);
    }

    /**
     * The visibility is switched through start and end actions rather than the listener, so the
     * caller may set its own listener on the returned animator; a listener left on the view's
     * animator by an earlier animation is cleared. A hide that gets cancelled by a later call does
     * not change the visibility.
     */
    public static ViewPropertyAnimator doAlpha(final View view, final int hiddenVisibility, boolean show) {
        final ViewPropertyAnimator animator = prepare(view);
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            animator.alpha(1f);
        } else {
            animator.alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(hiddenVisibility);
                }
            });
        }
        return animator;
    }

    public static void doAlpha(boolean show, View... views) {
        doAlpha(show, View.GONE, views);
    }

    public static void doAlpha(boolean show, int hiddenVisibility, View... views) {
        for (View view : views) {
            doAlpha(view, hiddenVisibility, show);
        }
    }

    /**
     * Fades while sliding: a shown view comes up from below into place, a hidden one leaves
     * upwards and ends GONE.
     */
    public static ViewPropertyAnimator doShift(final View view, boolean show) {
        final float shift = Utils.dp(view.getContext(), SHIFT_DP);
        final ViewPropertyAnimator animator = prepare(view);
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setTranslationY(shift);
                view.setVisibility(View.VISIBLE);
            }
            animator.alpha(1f).translationY(0f);
        } else {
            animator.alpha(0f).translationY(-shift).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
        return animator;
    }

    /**
     * The view's animator keeps its listener, duration and delay between animations, so they are
     * reset here, as is a pending end action.
     */
    private static ViewPropertyAnimator prepare(View view) {
        // A hide asked for in the same frame has not started yet, so its end action is still
        // pending and would otherwise run after this animation.
        return view.animate()
                .withEndAction(null)
                .setListener(null)
                .setDuration(DURATION)
                .setStartDelay(0);
    }
}

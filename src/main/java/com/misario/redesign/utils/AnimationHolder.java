/*
 * Drives one float between the min and max of a ValueHolder, either at once or through a
 * ValueAnimator over a 0 to 1 percent. Callers switch state with animate, and each frame's percent
 * is mapped through ValueHolder.compute and passed to the subclass's set. onStart and onEnd are
 * optional hooks around a run. The holder's current and currentPercent carry over between runs, so
 * each new animation starts from wherever the last one stopped.
 */
package com.misario.redesign.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.misario.Log;

/**
 * Holder for animation of boolean values and it compute for start new animation
 * between mean 0 and 1. We can set animation in constructor and change state
 * current with using this.animate method.
 *
 */
abstract public class AnimationHolder {

    public static final String TAG = AnimationHolder.class.getSimpleName();

    public ValueAnimator animator;
    public boolean isExpand = false;

    public ValueHolder valueHolder;
    public boolean isAnimating = false;

    public AnimationHolder() {
        valueHolder = Default();
    }

    public AnimationHolder(ValueHolder defaultState) {
        valueHolder = defaultState;
    }

    public void animate(boolean expand) {
        animate(expand, false);
    }

    public void animate(boolean expand, boolean immediately) {
        animate(expand, immediately, false);
    }

    /**
     * The target percent is 1 when exactly one of expand and reverse is true, and 0 otherwise; for
     * example, expand with reverse animates toward 0. A call that repeats the current state does
     * nothing unless immediately is set.
     */
    public void animate(final boolean expand, boolean immediately, final boolean reverse) {
        if (isExpand != expand || immediately) {

            if (animator != null) {
                animator.cancel();
                animator = null;
                isAnimating = false;
            }

            isExpand = expand;

            if (immediately) {

                // The immediate path picks current from max or min by expand alone, while the
                // percent still follows reverse. onEnd is then called synchronously.
                valueHolder.current = expand ? valueHolder.max : valueHolder.min;
                valueHolder.currentPercent = (expand && !reverse) || (!expand && reverse)? 1 : 0;
                this.set(valueHolder.current, (expand && !reverse) || (!expand && reverse)? 1 : 0, true, reverse);
                onEnd(expand);
            } else {
                isAnimating = true;
                // Starting from currentPercent rather than from 0 or 1 lets a reversal part-way
                // through continue from the point already reached.
                animator = ValueAnimator.ofFloat(valueHolder.currentPercent, (expand && !reverse) || (!expand && reverse)? 1 : 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float computing = (float) animation.getAnimatedValue();
                        set(valueHolder.compute(computing), computing, false,reverse);
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {

                    // ValueAnimator.cancel also triggers onAnimationEnd, so this flag keeps onEnd
                    // from firing for a cancelled run.
                    private boolean isCanceled;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(!isCanceled) {
                            onEnd(expand);
                            isAnimating = false;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        isCanceled = true;
                    }
                });

                prepareAnimator(animator, expand);
                onStart(expand);
                animator.start();
            }
        }
    }

    public void prepareAnimator(ValueAnimator animator, boolean isExpand) {
        animator.setDuration(200);
    }

    public void cancel() {
        Log.e(TAG, "cancel");
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        isAnimating = false;
    }

    /**
     * Only the stored values are rewound; set is not called, so nothing is redrawn until the next
     * animate or forceSetPercent.
     */
    public void reset() {
        cancel();
        isExpand = false;
        valueHolder.current = valueHolder.min;
        valueHolder.currentPercent = 0.0f;
    }

    /**
     * Changing the flag without animating means a following animate with the same value is
     * ignored.
     */
    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    /**
     * Goes through compute, so currentPercent is updated and a later animate starts from this
     * percent.
     */
    public void forceSetPercent(float percent, boolean reverse) {
        set(this.valueHolder.compute(percent), percent, false, reverse);
    }

    public static ValueHolder Default() {
        return new ValueHolder(0.0f, 1.0f);
    }

    public void onStart(boolean isExpand) {}

    public abstract void set (float value, float computingPercent, boolean isImmediate, boolean reverse);

    public void onEnd(boolean isExpand) {}

    public static class ValueHolder {
        public float min = 0.0f;
        public float max = 0.0f;
        public float diff = 0.0f;
        public float current = 0.0f;
        public float currentPercent = 0.0f;

        public ValueHolder(float min, float max) {
            this.min = min;
            this.max = max;
            this.diff = max - min;
        }

        public void set(float min, float max) {
            this.min = min;
            this.max = max;
            diff = max - min;
        }

        /**
         * Maps a percent linearly: with min 10 and max 30, percent 0.25 gives 10 + 20 * 0.25 = 15,
         * which is stored as current.
         */
        public float compute(float percent) {
            currentPercent = percent;
            current = this.min + this.diff * percent;
            return current;
        }

        /**
         * Gives the fraction of the range still left before max when outside is true, or the
         * fraction already covered from min otherwise; current 15 in 10..30 gives 0.75 or 0.25.
         */
        public float initialOffset(boolean outside) {
            return outside ? (max - current) / diff : (current - min) / diff;
        }

        public float getCurrent() {
            return current;
        }
    }
}

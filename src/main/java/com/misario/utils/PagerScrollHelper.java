/*
 * Advances a ViewPager on a timer and swaps its internal Scroller so that automatic moves animate
 * at a fixed pace while user drags keep the pager's own animation. The constructor registers this
 * helper as the pager's page-change listener, reads the existing Scroller through reflection and
 * installs a FixedSpeedScroller. onStart posts mRunnable on the main thread after the delay; the
 * runnable moves one page forward, and the onPageSelected that the move triggers posts the next
 * step. Scroll-state changes pause the timer while the pager moves, restart it on idle and switch
 * scrollers. Every pager event is also forwarded to an optional, weakly held delegate.
 */
package com.misario.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Scroller;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Just wrapper for ViewPager for display images in slider
 * <p>Example code:
 * <pre>
 *     <code>PagerScrollHelper helper = new PagerScrollHelper(viewPager);
 *           helper.setOnPageChangeListener(OnPageChangeListener);
 *           helper.onStart();
 *     </code>
 * </pre>
 */
public class PagerScrollHelper implements ViewPager.OnPageChangeListener {
    /**
     * Default pause between automatic moves, in milliseconds.
     */
    private static final long DEF_DELAY = 3000L;
    public static final String TAG = "PagerScrollHelper";
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly, so this helper does not keep the delegate alive; once it is collected, events
     * are no longer forwarded.
     */
    private WeakReference<ViewPager.OnPageChangeListener> mDelegateListener;
    /**
     * Held weakly; once the pager is collected, both the runnable and setScroller do nothing.
     */
    private WeakReference<ViewPager> mPager;
    private FixedSpeedScroller mFixedSpeedScroller;
    private Scroller mOriginScroller;
    private long mDelay;

    public PagerScrollHelper(ViewPager mViewPager) {
        this(mViewPager, DEF_DELAY);
    }

    /**
     * @param mViewPager target ViewPager
     * @param delay delay between transitions
     */
    public PagerScrollHelper(ViewPager mViewPager, long delay) {
        mPager = new WeakReference<>(mViewPager);
        // This replaces whatever listener the pager had, so other code receives page events only
        // through setOnPageChangeListener.
        mViewPager.setOnPageChangeListener(this);
        mDelay = delay;
        // obtain the origin Scroller, in order to recover
        obtainOriginScroller(mViewPager);
        // link the viewpager with the scroller
        mFixedSpeedScroller = new FixedSpeedScroller(mViewPager.getContext(), new FastOutLinearInInterpolator());
        // Each automatic page change animates over 600 ms.
        mFixedSpeedScroller.setDuration(600);
        setScroller(mFixedSpeedScroller);
        // prevent the origin one be empty
        if (mOriginScroller == null) {
            // If reflection failed, the fallback keeps a later drag from installing a null
            // Scroller into the pager.
            mOriginScroller = mFixedSpeedScroller;
        }
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPager != null) {
                ViewPager pager = mPager.get();
                if (pager != null && pager.getAdapter() != null) {
                    int count = pager.getAdapter().getCount();
                    int next = pager.getCurrentItem();
                    // Wraps around: with 5 pages, item 4 goes to 0 and item 2 goes to 3.
                    if (next == count - 1) {
                        pager.setCurrentItem(0, true);
                    } else {
                        pager.setCurrentItem(next + 1, true);
                    }
                }
            }
        }
    };

    /**
     * подписчик на системные события
     *
     * @param listener listener that receives the pager events
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegateListener = new WeakReference<>(listener);
    }

    /**
     * Notify to start transitions
     */
    public void onStart() {
        // Pending runs are not cleared here; onStop removes every queued copy.
        uiHandler.postDelayed(mRunnable, mDelay);
    }

    /**
     * Notify to stop transitions
     */
    public void onStop() {
        uiHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mDelegateListener != null && mDelegateListener.get() != null) {
            mDelegateListener.get().onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mDelegateListener != null && mDelegateListener.get() != null) {
            mDelegateListener.get().onPageSelected(position);
        }
        // A page change from either the timer or the user schedules the next automatic move.
        onStart();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mDelegateListener != null && mDelegateListener.get() != null) {
            mDelegateListener.get().onPageScrollStateChanged(state);
        }

        // Any movement cancels a pending advance, and reaching idle restarts the full delay from
        // the moment scrolling stopped.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            onStop();
        } else {
            onStop();
            onStart();
        }

        // The pager's own scroller is in place from the start of a drag, so the settle after
        // release uses its native animation; the fixed-speed scroller returns only once the pager
        // is idle.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            setScroller(mOriginScroller);
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            setScroller(mFixedSpeedScroller);
        }
    }

    /**
     * @param scroller Scroller animation
     */
    private void setScroller(Scroller scroller) {
        if (mPager != null) {
            ViewPager pager = mPager.get();
            if (pager != null) {
                try {
                    // This relies on the private field name mScroller; if the lookup fails, the
                    // stack trace is printed and the pager keeps its current Scroller.
                    Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                    scrollerField.setAccessible(true);
                    scrollerField.set(pager, scroller);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the pager's own Scroller through reflection
     *
     * @param viewPager target ViewPager
     */
    private void obtainOriginScroller(ViewPager viewPager) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            // If this throws, mOriginScroller stays null and the constructor falls back to the
            // fixed-speed scroller.
            mOriginScroller = (Scroller) mScroller.get(viewPager);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}

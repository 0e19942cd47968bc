/*
 * Gates the pager's touch handling on one flag, true at start and set by setPagingEnabled; both
 * touch overrides check it before handing the event to ViewPager.
 */
package com.misario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; pages still change through setCurrentItem.
 */
public class StateViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public StateViewPager(Context context) {
        super(context);
    }

    public StateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while paging is off ViewPager never sees the event, tracks no
        // drag and consumes nothing.
        return isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isPagingEnabled && super.onTouchEvent(ev);
    }
}

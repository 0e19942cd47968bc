/*
 * ViewPager that refuses touches while on item 0 with no children, and reports any exception from
 * ViewPager's own touch handling as an unhandled event instead of letting it propagate.
 */
package com.misario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FixedViewPager extends ViewPager {
	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			if (getCurrentItem() == 0 && getChildCount() == 0) {
				return false;
			}
			return super.onTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (getCurrentItem() == 0 && getChildCount() == 0) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}
}

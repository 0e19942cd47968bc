/*
 * Shows a horizontally scrollable row of icons, one per page of a bound vertical pager, and draws
 * a small triangle under the selected icon that slides toward the neighbouring icon as the pager
 * scrolls. setViewPager registers this view as the pager's page listener and builds the icons from
 * the pager's adapter, which must implement IconPagerAdapter. Page events update the selected
 * index and offset read by onDraw and are then forwarded to an optional outer listener. Selecting
 * a page, by event or by tapping an icon, marks the matching icon and smoothly scrolls it to the
 * centre.
 */
package com.misario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.misario.R;
import com.misario.utils.Utils;
import com.misario.redesign.utils.VerticalViewPager;

public class IconPagerIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public static final String TAG = "IconPagerIndicator";

    private ViewPager.OnPageChangeListener mListener;
    private VerticalViewPager mViewPager;
    /**
     * Pending centring scroll, kept so it can be cancelled on re-selection or detach and re-posted
     * on attach.
     */
    private Runnable mIconSelector;
    private int mSelectedIndex;
    /**
     * Fraction of the way from the selected page toward its neighbour, as reported by
     * onPageScrolled.
     */
    private float mCurrentOffset;

    private final IcsLinearLayout mIconsLayout;

    public IconPagerIndicator(Context context) {
        this(context, null);
    }

    public IconPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mIconsLayout = new IcsLinearLayout(context, R.attr.vpiIconPageIndicatorStyle);
        addView(mIconsLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        init();
    }

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect mRect = new Rect();

    void init() {
        // Scroll views skip onDraw by default, and the marker needs it. mRect is the triangle's 14
        // by 7 dp box at the origin.
        setWillNotDraw(false);
        mPaint.setColor(Color.parseColor("#363636"));
        mRect = new Rect(0, 0, Utils.dp(getContext(), 14f), Utils.dp(getContext(), 7f));
    }

    private Rect mCurrentRect = new Rect(), mTargetRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSelectedIndex != -1 && mViewPager != null && mViewPager.getAdapter() != null) {
            final View currentView = mIconsLayout.getChildAt(mSelectedIndex);
            int targetPos = -1;
            // A negative offset targets the previous icon and a positive one the next; at 0 there
            // is no target. If the next index has no child, getChildAt returns null and the marker
            // stays on the current icon.
            if (mSelectedIndex > 0 && mCurrentOffset < 0) {
                targetPos = mSelectedIndex - 1;
            } else if (mSelectedIndex <= mViewPager.getAdapter().getCount() && mCurrentOffset > 0) {
                targetPos = mSelectedIndex + 1;
            }
            final View targetView = targetPos >= 0 ? mIconsLayout.getChildAt(targetPos) : null;

            mCurrentRect.setEmpty();
            mTargetRect.setEmpty();

            if (targetView != null)
                targetView.getHitRect(mTargetRect);

            if (currentView != null)
                currentView.getHitRect(mCurrentRect);

            if (!mCurrentRect.isEmpty()) {

                canvas.save();

                int middleOfRect;

                if (mTargetRect.isEmpty()) {
                    middleOfRect = mCurrentRect.centerX();
                } else {
                    // Interpolates by the offset: a current centre of 100, a target centre of 200
                    // and an offset of 0.5 give 150.
                    middleOfRect = (int) (mCurrentRect.centerX() + Math.abs(mCurrentRect.centerX() - mTargetRect.centerX()) * Math.abs(mCurrentOffset));
                }

                // Centres the triangle on that x and rests its base on the view's bottom edge.
                canvas.translate(middleOfRect - mRect.width() / 2, getHeight() - mRect.height());
                canvas.drawPath(getTrianglePath(mRect), mPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Apex at the top middle, base along the bottom. The x values come from the width, so the rect
     * is expected to start at x = 0, as mRect does.
     */
    private Path getTrianglePath(Rect r) {
        Path path = new Path();
        path.moveTo(r.left, r.bottom);
        path.lineTo(r.width() / 2, r.top);
        path.lineTo(r.width(), r.bottom);
        return path;
    }

    private void animateToIcon(final int position) {
        final View iconView = mIconsLayout.getChildAt(position);
        if (mIconSelector != null) {
            removeCallbacks(mIconSelector);
        }
        mIconSelector = new Runnable() {
            public void run() {
                // Scrolls so the icon sits centred: an icon with left 300 and width 100 in a 500
                // px view gives 300 - 200 = 100. The scroll is posted so it runs after layout has
                // placed the icon.
                final int scrollPos = iconView.getLeft() - (getWidth() - iconView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mIconSelector = null;
            }
        };
        post(mIconSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIconSelector != null) {
            post(mIconSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIconSelector != null) {
            removeCallbacks(mIconSelector);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the leading edge of the visible area, so the marker is measured
        // from it toward the next page.
        mSelectedIndex = position;
        setOffset(positionOffset);
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    public void setViewPager(VerticalViewPager view) {
        // Rebinding the same pager does nothing; binding a different one first clears the old
        // pager's listener.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        mIconsLayout.removeAllViews();
        // Needs a bound pager, and throws ClassCastException if the adapter does not implement
        // IconPagerAdapter.
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addIconView(adapter, i);
        }
        // Clamps the selection after the page count shrinks; with zero pages it becomes -1.
        if (mSelectedIndex >= count) {
            mSelectedIndex = count - 1;
        }
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    private void addIconView(IconPagerAdapter adapter, final int position) {
        // Equal weights let every icon share the row's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        ImageView view = new ImageView(getContext(), null, R.attr.vpiIconPageIndicatorStyle);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageDrawable(Utils.getVectorDrawable(getContext(), adapter.getIconResId(position)));
        mIconsLayout.addView(view, params);
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Tapping an icon drives the pager to that page.
                setCurrentItem(position);
            }
        });
    }

    private void setOffset(float offset) {
        mCurrentOffset = offset;
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // Also moves the pager, so the icon row and the pages stay in step; an item with no
        // matching child leaves every icon unselected.
        mSelectedIndex = item;
        mViewPager.setCurrentItem(item);

        int tabCount = mIconsLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View child = mIconsLayout.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                animateToIcon(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }
}

/*
 * Shows a view as a floating overlay window above the app, configured through chained setters.
 * build() inflates the outer layout and content, and show() adds the view to the WindowManager,
 * falling back to the top activity's decor view if that throws. Once shown, the view slides in and
 * queues a main-thread auto-hide message unless it is sticky. It also listens to ActivityMonitor
 * so it fades out while no activity is active and back in afterwards. Horizontal drags and flings
 * move it through xDiff and finish in ScrollRunnable, and the view is detached only in
 * forceDismiss, which also notifies both listeners and unregisters from ActivityMonitor.
 */
package com.misario.view.inner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.Utils;

public class InnerPopup extends FrameLayout implements ActivityMonitor.OnActiveCountChangeListener {

    public static final String TAG = "InnerPopup";

    /**
     * onClick returning false makes the popup slide off to the left without a later onDismiss;
     * returning true leaves it shown. onDismiss gets Up after an animated dismiss and Left or
     * Right after a swipe.
     */
    public interface OnInnerPopupListener {
        boolean onClick(InnerPopup popup);
        void onDismiss(InnerPopup popup, Direction d);
    }

    /**
     * The default onClick returns false, so a tap on the content dismisses the popup unless a
     * subclass overrides it.
     */
    public abstract static  class SimpleInnerPopupListener implements OnInnerPopupListener {
        @Override
        public boolean onClick(InnerPopup popup) {return false;}
        @Override
        public void onDismiss(InnerPopup popup, Direction d) {}
    }

    /**
     * onShow fires when the entry slide ends and when the view fades back in; onHide fires after
     * the fade-out with no active activity; onRemoved fires after the view is detached.
     */
    public interface OnInnerStateChangeListener {
        void onShow(InnerPopup popup);
        void onHide(InnerPopup popup);
        void onRemoved(InnerPopup popup);
    }

    /**
     * Used as the fade duration and as the extension given to the Scroller for swipe release.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Milliseconds until the queued MSG_HIDE calls dismiss(), counted from show() or from the last
     * touch release.
     */
    private static final int HIDE_DELAY = 5000;

    private static final String SAVED_ARGS = "args";

    // The minimum distance for a user to fling
    private static final int SWIPE_MIN_DISTANCE = 70;

    // The maximum distance for a user to fling
    private static final int SWIPE_MAX_OFF_PATH = 300;

    // The minimum threshold velocity (distance/time) to fling
    private static final int SWIPE_THRESHOLD_VELOCITY = 180;

    private static final int MSG_HIDE = 0;

    /**
     * Bound to the main looper, so the delayed dismiss() runs on the UI thread; queuing and
     * removing MSG_HIDE is how the auto-hide timer is armed and paused.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_HIDE) {
                dismiss();
            }
        }
    };

    public enum Type { Info, Notification };
    public enum Direction { Left, Right, Up };

    private OnInnerPopupListener mListener;
    private OnInnerStateChangeListener mStateListener;
    /**
     * Non-null only when show() fell back to the activity decor view; forceDismiss uses it to
     * choose between removing from that view and removing from the WindowManager.
     */
    private ViewGroup mDisplayParent;
    /**
     * After build(), mParent points to the inner_content_frame inside the outer layout, not to the
     * outer layout itself.
     */
    private View mParent, mContent;

    private Type mType = Type.Notification;
    /**
     * A content layout of -1 means no layout is inflated and only a view given to content(View) is
     * used.
     */
    private int mParentLayout = R.layout.inner_popup_content_view, mContentLayout = -1;
    /**
     * Pixel versions of the dp constants; at density 2 they are 140 px, 600 px and 360 px per
     * second.
     */
    private int mMinSwipeDistance, mMaxSwipeDistance, mMinThreshHoldVelocity;
    /**
     * Horizontal drag offset in pixels; translationX is always set to -xDiff, so a positive value
     * has the view shifted left.
     */
    private int xDiff = 0;
    private int mOutSize = 0, mGravity = Gravity.TOP;
    /**
     * Fraction of the width a drag must exceed to count as a swipe-away; on a 1080 px wide view
     * that is 324 px.
     */
    private float mOutPercents = 0.3f;

    private Bundle mBundle;
    private GestureDetector mDetector;
    /**
     * Set from touch release until ScrollRunnable finishes, and touches are ignored while it is
     * set.
     */
    private ScrollRunnable mRunnable;

    /**
     * Set when a fling already started the release, so ACTION_UP and ACTION_CANCEL do not start a
     * second one.
     */
    private boolean isFling = false;
    private boolean isShown = false;
    private boolean isSticky = false;
    /**
     * Set by doClick so the dismissal that follows a click does not also report onDismiss.
     */
    private boolean isClicked = false;
    private boolean isAnimating = false;
    private boolean isScrolling = false;
    /**
     * Set once the view has faded out for lack of an active activity, so a later positive count
     * fades it back in.
     */
    private boolean isHideDuringPause = false;

    public InnerPopup(Context context) {
        super(context);
        init();
    }

    void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDetector = new GestureDetector(getContext(), mGestureListener);
        mMinSwipeDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, InnerPopup.SWIPE_MIN_DISTANCE, dm);
        mMaxSwipeDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, InnerPopup.SWIPE_MAX_OFF_PATH, dm);
        mMinThreshHoldVelocity = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, InnerPopup.SWIPE_THRESHOLD_VELOCITY, dm);
    }

    /**
     * Uses the view given to parent(View) or inflates mParentLayout, adds it to this view, then
     * keeps the inner frame in mParent for content, padding and background.
     */
    private void prepareParent() {

        View parent = mParent;
        if (parent == null)
            parent = inflate(getContext(), mParentLayout, null);

        mParent = parent.findViewById(R.id.inner_content_frame);

        // Notification popups sit under the status bar, so the inner frame is padded down by the
        // status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mType == Type.Notification)
            mParent.setPadding(0, Utils.getStatusBarHeight(getContext()), 0, 0);
        addView(parent);

        ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams)parent.getLayoutParams();

        // Negative horizontal margins are summed into mOutSize; margins of -10 and -10 add -20.
        if (lps.leftMargin < 0)
            mOutSize += lps.leftMargin;
        if (lps.rightMargin < 0)
            mOutSize += lps.rightMargin;
    }

    /**
     * An inflated content layout replaces any view set through content(View).
     */
    private void prepareContent() {
        if (mContentLayout != -1)
            mContent = inflate(getContext(), mContentLayout, null);
        if (mContent != null) {
            mContent.setFitsSystemWindows(true);
            ((ViewGroup) mParent).addView(mContent, 0);
        }
    }

    public InnerPopup listener(OnInnerPopupListener listener) {
        mListener = listener;
        return this;
    }

    public InnerPopup stateListener(OnInnerStateChangeListener listener) {
        mStateListener = listener;
        return this;
    }

    public InnerPopup parent(int id) {
        mParentLayout = id;
        return this;
    }

    public InnerPopup parent(View v) {
        mParent = v;
        return this;
    }

    public InnerPopup content(int id) {
        mContentLayout = id;
        return this;
    }

    public InnerPopup content(View v) {
        mContent = v;
        return this;
    }

    public InnerPopup type(Type type) {
        mType = type;
        return this;
    }

    /**
     * Needs mParent, so it must follow build() or parent(View), otherwise mParent is null.
     */
    public InnerPopup background(int id) {
        mParent.setBackgroundResource(id);
        return this;
    }

    public InnerPopup background(Drawable bg) {
        mParent.setBackgroundDrawable(bg);
        return this;
    }

    public InnerPopup args(Bundle args) {
        mBundle = args;
        return this;
    }

    /**
     * Called before build(), prepareParent adds negative margins to this value; called after, it
     * replaces the sum.
     */
    public InnerPopup outSize(int size) {
        mOutSize = size;
        return this;
    }

    public InnerPopup gravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    /**
     * A sticky popup never queues MSG_HIDE, so it stays until dismissed or swiped away.
     */
    public InnerPopup sticky() {
        isSticky = true;
        return this;
    }

    public Bundle getArguments() {
        return mBundle;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lay out only while shown
        if (isShown)
            super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void onActiveCountChange(int count) {
        // The fade uses the view's shared ViewPropertyAnimator, and visibility switches to GONE
        // only when the fade ends.
        if(count == 0) {
            //No activity is visible now
            isHideDuringPause = true;
            animate().setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(GONE);

                    if (mStateListener != null)
                        mStateListener.onHide(InnerPopup.this);
                }
            }).alpha(0f).start();
        } else if (count > 0 && isHideDuringPause){
            animate().setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    setVisibility(VISIBLE);

                    if (mStateListener != null)
                        mStateListener.onShow(InnerPopup.this);
                }
            }).alpha(1f).start();
        }
    }

    /**
     * Any touch in the popup, even outside the content, pauses the auto-hide. Release or cancel
     * rearms it for HIDE_DELAY ms, unless the popup is sticky.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //do not auto hide when press down
                mHandler.removeMessages(MSG_HIDE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isSticky)
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
                break;
        }
        // Defers to the superclass, so this override only manages the timer and does not change
        // which view receives the gesture.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a release scroll or a slide animation runs, touches are refused and parents may
        // intercept again.
        if (mRunnable != null || isAnimating) {
            requestDisallowInterceptTouchEvent(false);
            return false;
        }

        // A gesture that starts outside the content is refused; once scrolling has begun, moves
        // off the content still count.
        if (!isScrolling && !isTouchOnContent(event)) {
            requestDisallowInterceptTouchEvent(false);
            return false;
        }

        // Feeding the detector first lets onScroll update xDiff and onFling set isFling before the
        // action switch reads them.
        mDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeMessages(MSG_HIDE);
                break;
            case MotionEvent.ACTION_UP:
                if (isFling)
                    break;

                Direction dir = null;
                // With a 1000 px width the threshold is 300: xDiff 350 gives Right, -320 gives
                // Left, 200 gives no direction and the view snaps back.
                float distance = getWidth() * mOutPercents;
                if (xDiff > 0 && xDiff >= distance)
                    dir = Direction.Right;
                else if (xDiff < 0 && xDiff < -distance)
                    dir = Direction.Left;

                onTouchRelease(dir);

                break;
            case MotionEvent.ACTION_CANCEL:
                if (!isFling)
                    onTouchRelease(null);
                break;
        }
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Compares the touch point, in this view's coordinates, with the hit rectangle that getHitRect
     * reports in the coordinates of the checked view's parent.
     */
    private boolean isTouchOnContent(MotionEvent event) {

        Rect rect = new Rect();

        if (mContent != null)
            mContent.getHitRect(rect);
        else
            mParent.getHitRect(rect);

        return rect.contains((int)event.getX(), (int)event.getY());
    }

    /**
     * With a direction, the scroll runs xDiff to plus or minus the width and ends in forceDismiss;
     * without one it returns to 0 and the auto-hide is queued again.
     */
    private void onTouchRelease(Direction dir) {
        ScrollRunnable r = mRunnable = new ScrollRunnable(getContext());
        if (dir != null) {
            r.start(dir, xDiff, dir == Direction.Left ? -getWidth() : getWidth(), ANIMATION_DURATION);
        } else {
            r.start(null, xDiff, 0, ANIMATION_DURATION);
            if (!isSticky)
                mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
        }
    }

    /**
     * fix holds the offset summed over the current gesture and is reset on each ACTION_DOWN.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        private float fix = 0f;

        @Override
        public boolean onDown(MotionEvent e) {
            // Resets fling, click and scroll flags and drops the old runnable before a new
            // gesture.
            clear();
            fix = 0f;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            doClick();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll event only marks the gesture as scrolling, which also lifts the
            // content hit test in onTouchEvent.
            if (!isScrolling)
                isScrolling = true;
            else {
                // xDiff becomes the running sum fix plus the new delta, so after the first event
                // deltas of 10, 10 and 10 give 30, as far as the finger moved.
                xDiff = (int) (fix + distanceX);
                setTranslationX(-xDiff);
                fix += distanceX;
                invalidate();
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 ==null || e2 == null)
                return false;

            float dX = Math.abs(e1.getX() - e2.getX());
            float dY = Math.abs(e1.getY() - e2.getY());
            // Mostly vertical flings are ignored.
            if (dX < dY)
                return false;

            // Flings longer than the maximum distance or slower than the velocity threshold are
            // ignored and left to the drag release on ACTION_UP.
            if (dX > mMaxSwipeDistance || Math.abs(velocityX) < mMinThreshHoldVelocity)
                return false;

            //judge by the direction
            if (e1.getX() - e2.getX() < mMinSwipeDistance && e2.getX() - e1.getX() < mMinSwipeDistance)
                return false;

            isFling = true;
            // A finger moving right gives Left, whose target of -width gives translationX +width,
            // so the view leaves to the right.
            onTouchRelease(e1.getX() < e2.getX() ? Direction.Left : Direction.Right);
            return true;
        }

    };

    /**
     * Steps xDiff toward a target on each animation frame and, if a direction was given, removes
     * the popup once the target is reached.
     */
    private class ScrollRunnable implements Runnable {

        private Scroller mScroller;
        private Direction mDirection;

        public ScrollRunnable(Context ctx) {
            mScroller = new Scroller(ctx, new DecelerateInterpolator(2.5f));
        }

        public void start(Direction dir, int startX, int endX, int until) {
            mDirection = dir;

            // startScroll takes a delta as its third argument, so setFinalX pins the end to endX;
            // from 400 toward 1080 the delta alone would end at 1480.
            mScroller.startScroll(startX, 0, endX, 0);
            mScroller.setFinalX(endX);
            mScroller.extendDuration(until);

            // Each run posts itself again for the next frame until the Scroller reports it is
            // finished.
            ViewCompat.postOnAnimation(InnerPopup.this, this);
        }

        @Override
        public void run() {
            Log.e(TAG, "ScrollRunnable, xDiff: " + xDiff);
            if (mScroller.computeScrollOffset()) {
                xDiff = mScroller.getCurrX();
                setTranslationX(-xDiff);
                ViewCompat.postInvalidateOnAnimation(InnerPopup.this);
                ViewCompat.postOnAnimation(InnerPopup.this, this);
            } else {
                xDiff = mScroller.getCurrX();
                setTranslationX(-xDiff);
                ViewCompat.postInvalidateOnAnimation(InnerPopup.this);

                // With no direction the view only snaps back; clear() then drops mRunnable so
                // touches are accepted again.
                if (mDirection != null)
                    forceDismiss(mDirection);
                clear();
            }
        }

        /**
         * Forcing the Scroller to finish makes the next run take the final branch.
         */
        public void cancel() {
            mScroller.forceFinished(true);
        }
    }

    /**
     * Must run once before show(), since show() measures and adds the views built here.
     */
    public InnerPopup build() {
        prepareParent();
        prepareContent();
        return this;
    }

    /**
     * Calling show() again while shown does nothing. The window type depends on the SDK level, and
     * touches outside the popup pass to windows behind it because of FLAG_NOT_TOUCH_MODAL.
     */
    public InnerPopup show(@Nullable InnerBuilder builder) {
        if (isShown)
            return this;

        int type;
        int extHeight = 0, extWidth = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            //Use TYPE_TOAST
            type = WindowManager.LayoutParams.TYPE_TOAST;
        else
            //Use TYPE_SYSTEM_ALERT
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lps = new WindowManager.LayoutParams(type);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        lps.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

        // A top-aligned window draws under a translucent status bar, which the status bar padding
        // from prepareParent offsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mGravity == Gravity.TOP)
            lps.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // Measured at most screen-wide and with unbounded height, so the window size follows the
        // content.
        measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.UNSPECIFIED));

        // Info popups get 20% extra top padding and height; a measured height of 200 gives
        // extHeight 40 and a 240 px window.
        if (mType == Type.Info) {
            extHeight = (int) Math.ceil(getMeasuredHeight() * 0.2f);
            setPadding(getPaddingLeft(), getPaddingTop() + extHeight, getPaddingRight(), getPaddingBottom());
        } else {
            // mOutSize is counted on both sides; an mOutSize of -20 gives extWidth -40.
            extWidth = mOutSize * 2;
        }

        lps.gravity = mGravity;
        lps.width = getMeasuredWidth() + extWidth;
        lps.height = getMeasuredHeight() + extHeight;
        lps.format = PixelFormat.TRANSLUCENT;

        try {
            wm.addView(InnerPopup.this, lps);
        } catch (Exception exp) {
            final Activity foregroundActivity = ActivityMonitor.getInstance().getTopActivity();
            if (foregroundActivity != null) {
                //Failed to show InnerPopup, attach to activity
                mDisplayParent = (FrameLayout) foregroundActivity.getWindow().getDecorView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lps.width, lps.height, mGravity);
                //Add bottom margin of navigation bar
                Point size = Utils.getNavigationBarSize(getContext());
                params.bottomMargin = size.y;
                mDisplayParent.addView(InnerPopup.this, params);
            } else {
                // With nowhere to attach, the popup is torn down right away, reporting onDismiss
                // with Left and onRemoved while isShown stays false.
                forceDismiss(Direction.Left);
                return this;
            }
        }

        // Notification popups slide down from above their height; Info popups rise from below with
        // an overshoot, and both block touches until the slide ends.
        if (mType == Type.Notification) {
            isAnimating = true;
            setTranslationY(-getMeasuredHeight());
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", -getMeasuredHeight(), 0f);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;

                    if (mStateListener != null)
                        mStateListener.onShow(InnerPopup.this);
                }
            });
            animator.start();
        } else {
            isAnimating = true;
            setTranslationY(getMeasuredHeight());
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", getMeasuredHeight(), 0f);
            animator.setInterpolator(new OvershootInterpolator(1.2f));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;

                    if (mStateListener != null)
                        mStateListener.onShow(InnerPopup.this);
                }
            });
            animator.start();
        }

        // Removing first keeps only one pending hide message.
        if (!isSticky) {
            mHandler.removeMessages(MSG_HIDE);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
        }

        isShown = true;

        // Registered only after a successful attach; forceDismiss unregisters it.
        ActivityMonitor.getInstance().addOnActiveCountChangeListener(InnerPopup.this);

        return this;
    }

    public void dismiss() {
        dismiss(false);
    }

    /**
     * Clears isShown at once so repeated calls return early. A plain dismiss slides the view up by
     * its height; a forced one slides it off to the left through ScrollRunnable.
     */
    public void dismiss(boolean force) {

        if (!isShown)
            return;

        if (mRunnable != null)
            mRunnable.cancel();

        isShown = false;

        if (!force) {
            isAnimating = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), -getHeight());
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    performDismiss();
                }
            });

            animator.start();
        }
        else
            onTouchRelease(Direction.Left);
    }

    /**
     * isClicked is set before the callback so a dismissal triggered by a false return skips
     * onDismiss.
     */
    public void doClick() {
        if (mListener != null) {
            isClicked = true;
            if (!mListener.onClick(InnerPopup.this))
                dismiss(true);
        }
    }

    /**
     * Direction Up marks the animated dismissal for onDismiss.
     */
    private void performDismiss() {
        setVisibility(GONE);
        clear();
        forceDismiss(Direction.Up);
    }

    /**
     * Final teardown shared by every exit path; it hides and detaches the view and, if the
     * WindowManager removal throws, prints the stack trace and continues.
     */
    private void forceDismiss(Direction dir) {

        isShown = false;
        setVisibility(GONE);

        if (mDisplayParent != null) {
            mDisplayParent.removeView(InnerPopup.this);
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(InnerPopup.this);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        // No onDismiss after a click, or when no direction was given.
        if (mListener != null && dir != null && !isClicked)
            mListener.onDismiss(this, dir);

        if (mStateListener != null)
            mStateListener.onRemoved(InnerPopup.this);

        ActivityMonitor.getInstance().removeOnActiveCountChangeListener(InnerPopup.this);
    }

    /**
     * Resets per-gesture state; run() calls it after a finished scroll so that the next touch is
     * accepted.
     */
    private void clear() {
        mRunnable = null;
        isFling = false;
        isClicked = false;
        isScrolling = false;
        isAnimating = false;
    }
}

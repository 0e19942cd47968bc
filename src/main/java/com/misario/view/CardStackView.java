/*
 * Shows adapter-supplied cards as a swipeable stack in which child 0 is the top card, drawn last,
 * and at most mStackCount cards starting at mCurrentPosition stay attached. Touches pass through a
 * GestureDetector. Drags move and rotate the top card in applyDiffs while the cards beneath blend
 * toward the pose of the card above. On release, onTouchEnd either throws the card out through
 * animateNext or scrolls it back to rest. A FlingRunnable moves the card frame by frame from the
 * shared diffX/diffY fields, and when it ends, next() recycles the thrown view to the bottom and
 * clean() resets the gesture state; touch is ignored while a runnable, a delayed call or an
 * animating view exists.
 */
package com.misario.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.misario.R;

import java.util.ArrayList;
import java.util.Stack;

public class CardStackView extends FrameLayout {

    public static final String TAG = "CardStackView";
    private static final int NOT_SET = -1;
    /**
     * Rotation in degrees reached when the top card has been dragged by the full width of this
     * view; touches in the upper half of the card flip its sign.
     */
    private static final float DEF_DEGREES = 35.0F;
    /**
     * Milliseconds handed to FlingRunnable.scroll for swap and return animations.
     */
    private static final int DEF_ANIMATION_DURATION = 600;
    /**
     * The three swipe limits are in dp; init converts them to pixels, and the velocity limit to
     * pixels per second, against the screen density.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 300;
    private static final int SWIPE_THRESHOLD_VELOCITY = 180;

    /**
     * Direction passed as the second direction to OnScrollListener.onScroll; set on release from
     * the last drag direction or to the forced animation direction, and cleared by clean().
     */
    private Direction mReleaseDirection;
    /**
     * Direction in which the pending swap will finish; while null, a release scrolls the card back
     * instead of throwing it out.
     */
    private Direction mSwitchDirection;
    private GestureDetector mDetector;

    private CardStackAdapter mAdapter;
    /**
     * Holds card views that fell past the adapter end so that fill, next and previous reuse them
     * before asking the adapter to create one.
     */
    private RecycleBin mRecycle = new RecycleBin();
    private DataObserver mObserver = new DataObserver();

    /**
     * Pixel thresholds for onFling, derived in init from the dp constants above.
     */
    private int mMinSwipeDistance;
    private int mMaxSwipeDistance;
    private int mMinThreshHoldVelocity;
    //used for paddings
    private int mClipPaddingLeft;
    /**
     * The four clip paddings are added to the view's own padding for the children's start offsets,
     * are taken off the size in onMeasure, and lengthen the off-screen distances in getOutSize.
     */
    private int mClipPaddingTop;
    private int mClipPaddingRight;
    private int mClipPaddingBottom;

    /**
     * Pack shrinks each deeper card in place; Stack shrinks it and shifts it down so its bottom
     * edge shows below the card above.
     */
    private Mode mMode = Mode.Pack;
    private DragMode mDragMode = DragMode.Horizontal;
    /**
     * Number of cards kept attached; in Stack mode init adds one extra card that copies the pose
     * of the card before it.
     */
    private int mStackCount = 3;
    /**
     * Vertical step in pixels between card edges in Stack mode, 10dp unless set from XML; also
     * reserved under the stack when measuring and when throwing a card down.
     */
    private int mVisibleSize = 0;
    // Current card index
    private int mCurrentPosition = -1;
    private float mDegrees = DEF_DEGREES;
    /**
     * Fraction of the card's width or height that a drag must pass for a release to finish the
     * swap; it also scales the progress value given to onScroll.
     */
    private float mOutPercents = 0.5f;
    /**
     * Pack-mode scale lost per depth, so 0.1 gives scales 1.0, 0.9 and 0.8 for three cards.
     */
    private float mDownscalePercents = 0.1f;
    /**
     * Multiplies the drag fraction into the blend progress of the lower cards; at 3.5 they reach
     * the pose of the card above once the drag covers about 29 percent of the card.
     */
    private float mSpeedFactor = 3.5f;

    // Current animate view
    private View mCurrentAnimateView;
    /**
     * Current translation of the top card in pixels; drags accumulate into it, animations start
     * from it and clean() zeroes it.
     */
    private float diffX, diffY;
    private float mRotation;
    /**
     * Translation divided by the card's width or height and clamped to [-1, 1].
     */
    private float mPercentsX, mPercentsY;
    /**
     * Pending delayed animateNext or animatePrevious call; while set, touches are ignored.
     */
    private Runnable mDelayedRunnable;
    /**
     * Running animation; while set, touches are ignored and, with isWaitingAnimationFinish, new
     * forced animations are refused.
     */
    private FlingRunnable mRunnable;
    private Direction mHorizontalDirection;
    private Direction mVerticalDirection;
    private Direction mPreviousDirection;

    /**
     * When set, dispatchDraw fills the clipped area to show whether an animation is running.
     */
    private boolean isDebug = false;
    /**
     * Chooses the top card's size rather than this view's size as the base of the drag fractions.
     */
    private boolean isViewBoundsPrimary = true;
    /**
     * Set when onFling has already started the throw, so onTouchEnd neither recomputes the swap
     * direction nor starts another animation.
     */
    private boolean isFling = false;
    /**
     * The first onScroll after a down only marks the gesture as a real scroll and leaves the card
     * still; later ones move it.
     */
    private boolean isFirstTime = true;
    /**
     * True when the touch began above the top card's vertical center, which reverses the rotation
     * direction.
     */
    private boolean isTouchOnTop = false;
    /**
     * True once a down landed on the top card; it is what the touch handlers report as consumed.
     */
    private boolean isScrolling = false;
    /**
     * Returned by onInterceptTouchEvent, so children keep the gesture until a real scroll has
     * begun.
     */
    private boolean isActualScrolling = false;
    /**
     * Tells the animation end handler to call next() and advance the stack.
     */
    private boolean swapAfterAnimate = false;
    /**
     * Set by animatePrevious so onSwapEnd is reported when the return animation ends rather than
     * inside previous().
     */
    private boolean notifyEndAfterAnimate = false;
    /**
     * One-shot permission for the next orderChildren to reset the scale, translation and rotation
     * of cards at rest.
     */
    private boolean isResetAllow = false;
    private boolean canAnimateAppear = true;
    /**
     * Records whether the current event arrived through onInterceptTouchEvent; tap handling reads
     * it.
     */
    private boolean isIntercepting = false;
    /**
     * A child's request not to intercept; tracking stops until the next down clears it.
     */
    private boolean isDisallowRequested  = false;
    /**
     * While true, animateNext and animatePrevious return at once if an animation is running.
     */
    private boolean isWaitingAnimationFinish = true;
    /**
     * Keeps registration and unregistration of the data observer paired across setAdapter and
     * window attach and detach.
     */
    private boolean isObserverRegistered = false;

    /**
     * Adapter keys of the cards currently shown; animateAppear runs the appear animation only for
     * keys missing here.
     */
    private final ArrayList<String> mPresentKeys = new ArrayList<>();
    /**
     * Views that were animating when the data changed; fill keeps them attached and
     * clearPendingViews removes them after the next swap.
     */
    private final ArrayList<View> mPendingRemoveViews = new ArrayList<>();

    private OnScrollListener mScrollListener;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mLongClickListener;
    private OnChildScrollListener mChildScrollListener;
    private CardAnimator mAnimator;

    private View mEmptyView;
    /**
     * Links the running FlingRunnable to this view: each frame is applied as a released drag, and
     * the end either advances the stack or reports the finished backward swap before all state is
     * cleared.
     */
    private FlingRunnable.OnFlingProgressListener mRunnableListener = new FlingRunnable.OnFlingProgressListener() {

        @Override
        public void onScroll(int offsetX, int offsetY) {
            // Passing true applies both axes whatever the drag mode, so the card follows the
            // animation path.
            applyDiffs(offsetX, offsetY, true);
        }

        @Override
        public void onScrollEnd() {
            if (swapAfterAnimate) {
                next();
            } else if (notifyEndAfterAnimate && mScrollListener != null) {
                // previous(true) has already lowered mCurrentPosition, so adding one reports the
                // index the stack had before moving back.
                mScrollListener.onSwapEnd(getChildAt(0), mSwitchDirection, mCurrentPosition + 1, false);
            }
            // Cleared before clean() so its requestLayout lets orderChildren reset this card as
            // well.
            mCurrentAnimateView = null;
            clean();
        }

        @Override
        public void onScrollCancel() {
            // A cancel ends the animation exactly like a normal end.
            onScrollEnd();
        }
    };

    /**
     * Constructors
     **/
    public CardStackView(Context context) {
        super(context);
        // Each constructor funnels into init, which reads XML attributes only when a set is given.
        init(null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Converts the dp constants to pixels, reads the styled attributes and enables the custom
     * drawing order that puts child 0 on top.
     */
    void init(AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // mListener is a field initializer, so it is already assigned when the constructor body
        // runs this line.
        mDetector = new GestureDetector(getContext(), mListener);
        mVisibleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        mMinSwipeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_DISTANCE, dm);
        mMaxSwipeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MAX_OFF_PATH, dm);
        mMinThreshHoldVelocity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_THRESHOLD_VELOCITY, dm);
        // With long press off, the detector keeps reporting scrolls however long the finger rests
        // before moving.
        mDetector.setIsLongpressEnabled(false);
        setChildrenDrawingOrderEnabled(true);

        if (attrs != null) {
            final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.CardStackView);
            // The shared clipPadding seeds all four sides and each side attribute then overrides
            // it, so clipPadding 8dp with clipPaddingTop 0 leaves top at 0 and the others at 8dp.
            mClipPaddingLeft = mClipPaddingRight = mClipPaddingTop = mClipPaddingBottom = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_clipPadding, 0);
            mClipPaddingLeft = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_clipPaddingLeft, mClipPaddingLeft);
            mClipPaddingTop = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_clipPaddingTop, mClipPaddingTop);
            mClipPaddingRight = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_clipPaddingRight, mClipPaddingRight);
            mClipPaddingBottom = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_clipPaddingBottom, mClipPaddingBottom);

            // The attribute value indexes the Mode enum in declaration order: 0 is Pack and 1 is
            // Stack.
            mMode = Mode.values()[styledAttrs.getInt(R.styleable.CardStackView_csv_mode, 0)];
            // Clamped to at least one card.
            mStackCount = Math.max(1, styledAttrs.getInteger(R.styleable.CardStackView_csv_stackCount, mStackCount));
            mOutPercents = styledAttrs.getFloat(R.styleable.CardStackView_csv_outPercents, mOutPercents);
            mVisibleSize = styledAttrs.getDimensionPixelSize(R.styleable.CardStackView_csv_visibleSize, mVisibleSize);
            mDownscalePercents = styledAttrs.getFloat(R.styleable.CardStackView_csv_scaleDownPercents, mDownscalePercents);
            mDegrees = styledAttrs.getFloat(R.styleable.CardStackView_csv_outDegrees, mDegrees);
            mSpeedFactor = styledAttrs.getFloat(R.styleable.CardStackView_csv_speedFactor, mSpeedFactor);
            styledAttrs.recycle();
        }

        // just adding phantom view
        if (mMode == Mode.Stack) {
            // A stack count of 3 becomes 4 here; orderChildren gives the last card the pose of the
            // one before it, so it lies under that card, ready to show once the top card leaves.
            mStackCount++;
        }
    }

    /**
     * The clip padding setters only store the value; it takes effect at the next measure and
     * layout.
     */
    public void setClipPaddingLeft(int clipLeftPadding) {
        mClipPaddingLeft = clipLeftPadding;
    }

    public void setClipPaddingTop(int clipTopPadding) {
        mClipPaddingTop = clipTopPadding;
    }

    public void setClipPaddingRight(int clipRightPadding) {
        mClipPaddingRight = clipRightPadding;
    }

    public void setClipPaddingBottom(int clipBottomPadding) {
        mClipPaddingBottom = clipBottomPadding;
    }

    /**
     * Sets adapter and init current position as zero
     *
     * @param adapter of the view
     */
    public void setAdapter(CardStackAdapter adapter) {
        // The old adapter gets onDetach and loses the observer before the new one is attached and
        // registered.
        ensureDetach();
        if (mAdapter != null && isObserverRegistered) mAdapter.unregisterObserver(mObserver);
        mAdapter = adapter;
        ensureAttach();
        isObserverRegistered = mAdapter != null;
        if (isObserverRegistered) mAdapter.registerObserver(mObserver);
        // Every new adapter, including null, restarts at position 0 before the cards are rebuilt.
        mCurrentPosition = 0;
        fill();
        checkEmptyView();
    }

    /**
     * Returns this card stack layout adapter
     *
     * @return adapter of the view
     */
    public CardStackAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets item click listener
     *
     * @param listener click listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Sets item long click listener
     *
     * @param listener click listener
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    /**
     * Sets scroll listener, that will be taking coordinates during scrolling and animating
     *
     * @param listener scroll listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * Sets child scroll listener, that will be taking coordinates during scrolling and animating
     *
     * @param listener scroll listener
     */
    public void setOnChildScrollListener(OnChildScrollListener listener) {
        mChildScrollListener = listener;
    }

    /**
     * Sets custom appear animator
     *
     * @param animator
     */
    public void setAppearAnimator(CardAnimator animator) {
        mAnimator = animator;
    }

    /**
     * Returns current fling position of the card stack view
     *
     * @return current position
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Sets current position of the CardStackView
     *
     * @param position
     */
    public void setCurrentPosition(int position) {
        // Only stores the index; the attached cards are not rebound until fill or bind runs.
        mCurrentPosition = position;
    }

    /**
     * Sets view for handling empty view
     *
     * @param emptyView
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    /**
     * Returns current stack count
     */
    public int getStackCount() {
        return mStackCount;
    }

    /**
     * Return count of cards
     *
     * @return count
     */
    public int getCount() {
        // Zero without an adapter.
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * Should be called if the reset was performed;
     * this call will reset the previous records which was shown during the
     * drawing
     */
    public void resetAppearAnimations() {
        // Clearing the keys makes the next fill run the appear animation for every card again.
        mPresentKeys.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the observer that onDetachedFromWindow unregistered.
        if (mAdapter != null && !isObserverRegistered) {
            mAdapter.registerObserver(mObserver);
            isObserverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching notifies the adapter, drops the observer and empties the recycle bin.
        ensureDetach();
        if (mAdapter != null && isObserverRegistered) mAdapter.unregisterObserver(mObserver);
        isObserverRegistered = false;
        mRecycle.clear();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Cards fill the parent by default.
        return new CardLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only CardLayoutParams pass, which orderChildren and applyDiffs rely on when they cast.
        return p instanceof CardLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new CardLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Any supplied params are replaced by the match-parent defaults.
        return generateDefaultLayoutParams();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Debug only: the clip area is drawn red while an animation runs and green otherwise.
        if (isDebug) {
            Rect rect = new Rect(mClipPaddingLeft, mClipPaddingTop, getWidth() - getPaddingLeft() - mClipPaddingRight, getHeight() - getPaddingBottom() - mClipPaddingBottom);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRunnable != null ? Color.RED : Color.GREEN);
            canvas.drawRect(rect, paint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Children are measured as match-parent inside the view, with both the clip paddings and, when
     * there are cards, the stack's peek area taken off the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int childWidthSize = widthSize - mClipPaddingLeft - mClipPaddingRight;
        int childHeightSize = heightSize - mClipPaddingTop - mClipPaddingBottom;
        int availableWidthSize = mClipPaddingLeft + mClipPaddingRight + getPaddingLeft() + getPaddingRight();
        // Reserves one step per card below the first two; a Stack view with stackCount 3, which
        // init raises to 4, and a 10dp step reserves 20dp.
        int availableHeightSize = mClipPaddingTop + mClipPaddingBottom + getPaddingTop() + getPaddingBottom() + (mVisibleSize * (mStackCount - 2));
        // if the adapter is empty
        if (isEmpty()) {
            // Without cards, children get the size minus the clip paddings under the parent's own
            // modes.
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, widthMode);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, heightMode);
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);
            return;
        }
        int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, availableWidthSize, LayoutParams.MATCH_PARENT);
        int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, availableHeightSize, LayoutParams.MATCH_PARENT);
        measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All positioning happens in orderChildren; the l, t, r, b bounds only supply the width.
        orderChildren(r - l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //Reset the layout
        requestLayout();
    }

    /**
     * Gives each child a resting pose for its depth, links it to the pose of the card one level
     * up, and lays all children at the same left with the top moved by offset plus translation.
     */
    public void orderChildren(int width) {
        int childCount = getChildCount();
        int startOffsetX = mClipPaddingLeft + getPaddingLeft();
        int startOffsetY = mClipPaddingTop + getPaddingTop();
        CardLayoutParams prev = null;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            CardLayoutParams params = (CardLayoutParams) child.getLayoutParams();
            // the extra last card in stack mode takes the params of the card before it
            if (i == childCount - 1 && childCount == mStackCount && mMode == Mode.Stack) {
                // prev is set here: Stack mode has at least two cards after init, so this branch
                // is never the first child.
                params.copyFrom(prev);
            } else {
                // scale factor
                float scale = 1.0f;
                // translation
                int offset = 0;
                // Extra downward shift that makes up for scaling about the card's center.
                int translation = 0;
                switch (mMode) {
                    case Pack:
                        // The third card in Pack mode with 0.1 per step gets scale 0.8.
                        scale -= mDownscalePercents * i;
                        break;
                    case Stack:
                        // With width 1000, a 30-pixel step and depth 2: offset 60 and scale 940 /
                        // 1000 = 0.94.
                        offset = mVisibleSize * i;
                        scale = (float) (width - offset) / width;
                        // For a 400-pixel-tall card at scale 0.94 this adds round(0.06 * 400 / 2)
                        // = 12.
                        translation = getScaleTranslation(child, scale);
                        break;
                }
                // setup the params
                params.setScale(scale);
                // The target is the pose of the card one level up; the top card gets null, so its
                // target getters return its own values.
                params.setOffset(offset);
                params.setTranslation(translation);
                params.setTargetParams(prev);
                prev = params;
            }

            int left = startOffsetX;
            int right = child.getMeasuredWidth() + left;
            // Offset and translation are baked into the layout position, so the translation a card
            // carries at rest is 0.
            int top = params.getTranslatedOffset() + startOffsetY;
            int bot = top + child.getMeasuredHeight();
            child.layout(left, top, right, bot);

            // The card being animated and views waiting for removal keep their current transforms
            // so their motion is not snapped back.
            if (isResetAllow && child != mCurrentAnimateView && !mPendingRemoveViews.contains(child)) {
                params.resetChild(child);
            }

            if (mChildScrollListener != null) {
                // Resting positions are reported with a blend factor of 0.
                mChildScrollListener.onChildScroll(child, i, params.getTranslation(), 0);
            }
        }

        // One-shot: later layouts leave child transforms alone until something sets it again.
        isResetAllow = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Events pass through the same tracking here and in onTouchEvent; children keep taps and
        // lose the gesture only once a real scroll starts.
        isIntercepting = true;
        trackTouchEvent(event);
        return isActualScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        isIntercepting = false;
        return trackTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // Recorded so tracking ignores the rest of this gesture; the next down clears it.
        isDisallowRequested = disallowIntercept;
    }

    /**
     * Main gesture tracking functionality
     *
     * @param event
     */
    private boolean trackTouchEvent(MotionEvent event) {
        // ANDing the action with its masked form gives the masked action, so only a first-pointer
        // down matches; it clears a leftover disallow request before the check below.
        if ((event.getAction() & event.getActionMasked()) == MotionEvent.ACTION_DOWN) {
            isDisallowRequested = false;
        }
        // While an animation, a delayed call or an animating card exists, every event is ignored
        // so a drag cannot fight the animation.
        if (mRunnable != null || mDelayedRunnable != null || mCurrentAnimateView != null || isDisallowRequested) {
            return false;
        }
        if (!isEmpty() && getChildCount() > 0) {
            mDetector.onTouchEvent(event);
            final int action = event.getAction();
            final int mask = action & event.getActionMasked();
            switch (mask) {
                case MotionEvent.ACTION_UP:
                    // Up evaluates the release; cancel always returns the card to rest.
                    onTouchEnd(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                    isDisallowRequested = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onTouchEnd(true);
                    break;
            }
        }
        // Reports whether the down landed on the top card, which keeps the rest of the gesture
        // coming here.
        return isScrolling;
    }

    /**
     * Moves and rotates the top card to the given offsets, derives drag fractions and the dominant
     * direction, blends the lower cards toward their targets and reports progress to the scroll
     * listener.
     */
    private void applyDiffs(final float distX, final float distY, boolean isReleased) {
        final View child = getChildAt(0);
        if (child == null) {
            clean();
            return;
        }

        float degrees = isTouchOnTop ? -mDegrees : mDegrees;
        int width = isViewBoundsPrimary ? child.getMeasuredWidth() : getMeasuredWidth();
        int height = isViewBoundsPrimary ? child.getMeasuredHeight() : getMeasuredHeight();
        // During a drag only the allowed axis is updated; animation frames set both.
        if (mDragMode == DragMode.Both || isReleased) {
            diffX = distX;
            diffY = distY;
        } else if (mDragMode == DragMode.Vertical) {
            diffY = distY;
        } else {
            diffX = distX;
        }

        // A card 800 wide dragged 200 gives 0.25; a drag of -1000 clamps to -1.
        mPercentsX = Math.max(-1.0f, Math.min(1.0f, diffX / width));
        mPercentsY = Math.max(-1.0f, Math.min(1.0f, diffY / height));
        // In a view 1000 wide, a 250-pixel drag at 35 degrees rotates the card 8.75 degrees.
        mRotation = degrees * (diffX / getWidth());
        child.setTranslationX((int) diffX);
        child.setTranslationY((int) diffY);
        child.setRotation(mRotation);

        float absX = Math.abs(mPercentsX);
        float absY = Math.abs(mPercentsY);
        Direction direction = mPercentsY > 0 ? Direction.Bottom : Direction.Top;
        // Vertical wins unless the horizontal fraction is larger or the listener refuses the
        // vertical swipe; absY then takes the horizontal value so the progress below follows the
        // chosen axis.
        if (absY < absX || (mScrollListener != null && !mScrollListener.canSwipe(child, direction, true))) {
            direction = mPercentsX > 0 ? Direction.Right : Direction.Left;
            absY = absX;
        } else {
            direction = mPercentsY > 0 ? Direction.Bottom : Direction.Top;
        }
        mPreviousDirection = direction;
        // With speed factor 3.5, a fraction of 0.2 gives blend 0.7 and 0.3 caps at 1.
        float over = Math.min(1.0f, mSpeedFactor * absY);
        int childCount = getChildCount();
        // Pack mode moves only the card directly under the top one.
        childCount = mMode == Mode.Pack ? Math.min(childCount, 2) : childCount;
        for (int i = 1; i < childCount; ++i) {
            final View c = getChildAt(i);
            CardLayoutParams lp = (CardLayoutParams) c.getLayoutParams();
            // A card at scale 0.9 under a target of 1.0 reaches 0.95 at blend 0.5.
            float scale = lp.affectScale(over);
            float offset = lp.affectOffset(over);
            // In Stack mode the extra last card keeps its resting pose and stays under the card
            // above it.
            if (i < (mMode == Mode.Pack ? mStackCount : mStackCount - 1)) {
                c.setScaleY(scale);
                c.setScaleX(scale);
                // The offset is relative to the card's laid-out position: 72 pixels down with a
                // target of 36 at blend 0.5 gives -18.
                c.setTranslationY((int) offset);
                c.setTranslationX(0);
            }

            if (mChildScrollListener != null) {
                mChildScrollListener.onChildScroll(c, i, (int) offset, over);
            }
        }

        if (mScrollListener != null) {
            // The progress argument is the dominant fraction divided by mOutPercents, capped at 1:
            // a fraction of 0.3 with 0.5 gives 0.6.
            mScrollListener.onScroll(child, direction, mReleaseDirection, mPercentsX, mPercentsY, Math.min(1.0f, absY * (1.0f / mOutPercents)), isReleased);
        }
        invalidate();
    }

    /**
     * Decides on release whether the top card leaves the stack or scrolls back to rest.
     */
    private void onTouchEnd(boolean cancel) {
        View child = getChildAt(0);
        if (child == null) {
            clean();
            return;
        }
        isFirstTime = false;
        // Fixes the side the card leaves from as the direction of the last drag step.
        mReleaseDirection = mPreviousDirection;
        float absX = Math.abs(mPercentsX);
        float absY = Math.abs(mPercentsY);
        // A fling has already chosen the direction and started the throw.
        if (!isFling) {
            mHorizontalDirection = mPercentsX > 0 ? Direction.Right : Direction.Left;
            mVerticalDirection = mPercentsY > 0 ? Direction.Bottom : Direction.Top;
            // Horizontal wins when its fraction is larger, or when the listener refuses the
            // vertical swipe but allows the horizontal one; a fraction below mOutPercents leaves
            // mSwitchDirection unset, so the card returns.
            if (absX > absY ||
                    (mScrollListener != null && !mScrollListener.canSwipe(child, mVerticalDirection, true)
                            && mScrollListener.canSwipe(child, mHorizontalDirection, true))) {
                if (absX >= mOutPercents) {
                    mSwitchDirection = mHorizontalDirection;
                }
            } else {
                if (absY >= mOutPercents) {
                    mSwitchDirection = mVerticalDirection;
                }
            }
        }

        // A cancel or an unchosen direction always scrolls back; otherwise the listener must allow
        // both the swipe and its finish.
        final boolean canSwipe = !cancel && mSwitchDirection != null && (mScrollListener == null || (mScrollListener
                .canSwipe(child, mSwitchDirection, true) && mScrollListener.canFinish(child, mSwitchDirection, true)));
        if (canSwipe) {
            // After a fling the card is already moving out.
            if (!isFling) {
                animateNext(mSwitchDirection);
            }
        } else {
            // Returns the card from its current offset to 0, 0 with an overshoot interpolator.
            mRunnable = new FlingRunnable(getContext(), this, mRunnableListener, FlingRunnable.FlingType.SCROLL);
            mRunnable.scroll((int) diffX, (int) diffY, 0, 0);
        }
    }

    /**
     * This method forces particular animation for top card. Card animated will be card,
     * which is at the top (least index / 0) and the next unshown item will be appended
     * to the end of stack
     *
     * @param direction the direction of the animation
     * @param delay     posts animation with given delay
     */
    public void animateNext(final Direction direction, long delay) {
        // The pending runnable blocks touch until it runs, and it clears itself before starting
        // the animation.
        if (delay > 0L) {
            postDelayed(mDelayedRunnable = new Runnable() {
                @Override
                public void run() {
                    mDelayedRunnable = null;
                    animateNext(direction);
                }
            }, delay);
        } else {
            animateNext(direction);
        }
    }

    /**
     * Throws the top card out in the given direction and advances the stack when the animation
     * ends; nothing happens past the last item, during an animation on the last card, or during
     * any animation while isWaitingAnimationFinish holds.
     */
    public void animateNext(Direction direction) {
        if (!hasNext() || (mRunnable != null && !hasActualNext()) || (isWaitingAnimationFinish && mRunnable != null)) {
            return;
        }

        View top = getChildAt(0);
        boolean canSwipe = mScrollListener == null || mScrollListener.canFinish(top, direction, true);
        if (canSwipe) {
            // cancel current runnable
            stopCurrentScroll();
            // remember last switch direction
            mSwitchDirection = direction;
            // define from which side card should leave screen
            mReleaseDirection = direction;
            // The fields above are set after stopCurrentScroll because stopping ends the previous
            // animation through onScrollEnd, whose clean() clears them.
            mRunnable = new FlingRunnable(getContext(), this, mRunnableListener, FlingRunnable.FlingType.FLING);
            // The throw starts wherever the card now sits, at rest or mid-drag.
            int diffX = (int) this.diffX;
            int diffY = (int) this.diffY;
            // the top card may have changed while stopping the previous scroll
            final View swipeView = getChildAt(0);
            mCurrentAnimateView = swipeView;
            if (mScrollListener != null) {
                mScrollListener.onSwipeStart(swipeView, direction, mCurrentPosition, true);
            }
            // Only the axis of the direction moves; the other keeps its current offset.
            int endX = diffX;
            int endY = diffY;
            if (Direction.isHorizontalDirection(direction)) {
                // Horizontal throws size the rotated overhang with at least 45 degrees; vertical
                // ones use the card's current rotation.
                endX = getOutSize(swipeView, direction, getMinRotateDegrees());
            } else {
                endY = getOutSize(swipeView, direction, swipeView.getRotation());
            }
            // Makes the end handler call next(), which moves the thrown view to the bottom and
            // advances mCurrentPosition.
            swapAfterAnimate = true;
            // animate to out screen by the given direction
            mRunnable.scroll((int) diffX, (int) diffY, endX, endY, DEF_ANIMATION_DURATION);
        }
    }

    /**
     * This method forces particular animation for top card. Card animated will be card,
     * which is at the top (least index / 0)
     *
     * @param direction the direction of the animation
     * @param delay     posts animation with given delay
     */
    public void animatePrevious(final Direction direction, long delay) {
        // Same delayed posting as animateNext, with the same block on touch while it waits.
        if (delay > 0L) {
            postDelayed(mDelayedRunnable = new Runnable() {
                @Override
                public void run() {
                    mDelayedRunnable = null;
                    animatePrevious(direction);
                }
            }, delay);
        } else {
            animatePrevious(direction);
        }
    }

    /**
     * Steps back one item and brings that card in from outside the view on the given side,
     * scrolling it to rest with overshoot; onSwapEnd is reported when the animation ends.
     */
    public void animatePrevious(Direction direction) {
        // Needs a position above 0 and inside the item count.
        if (!hasPrevious() || (isWaitingAnimationFinish && mRunnable != null)) {
            return;
        }

        View top = getChildAt(0);
        boolean canSwipe = mScrollListener == null || mScrollListener.canFinish(top, direction, false);
        if (canSwipe) {
            // cancel current runnable
            stopCurrentScroll();
            // make sure we notify that we swipe
            notifyEndAfterAnimate = true;
            // remember last switch direction
            mSwitchDirection = direction;
            // define from which side card should leave screen
            mReleaseDirection = direction;
            // Return animations use the overshoot interpolator, like a scroll back after a short
            // drag.
            mRunnable = new FlingRunnable(getContext(), this, mRunnableListener, FlingRunnable.FlingType.SCROLL);

            // move current index to previous
            previous(true);

            // the previous card has been added at the top
            final View swipeView = getChildAt(0);
            // previous(true) has just inserted and bound the earlier item at index 0.
            mCurrentAnimateView = swipeView;
            // Recomputes the off-screen start point, which the animation then runs from back to 0,
            // 0.
            if (Direction.isHorizontalDirection(mSwitchDirection)) {
                diffX = getOutSize(swipeView, mSwitchDirection, getMinRotateDegrees());
                diffY = 0.0f;
            } else {
                diffX = 0.0f;
                diffY = getOutSize(swipeView, mSwitchDirection, 0.0F);
            }

            if (mScrollListener != null) {
                // The reported position is already the lowered index.
                mScrollListener.onSwipeStart(swipeView, direction, mCurrentPosition, false);
            }
            // animate from out screen by the given direction
            mRunnable.scroll((int) diffX, (int) diffY, 0, 0, DEF_ANIMATION_DURATION);
        }
    }

    /**
     * Moves current index to next, detaches top view and adds it to the bottom of the stack
     */
    public void next() {
        // An empty stack only updates the empty view.
        if (isEmpty()) {
            checkEmptyView();
        } else if (hasNext()) {
            // Lets the following layout reset the remaining cards to their resting poses.
            isResetAllow = true;
            int position = -1;
            // The stack advances only at the end of a throw with an animating card; a direct call
            // only notifies the listener and drops pending views.
            if (swapAfterAnimate && mCurrentAnimateView != null) {
                // removing current key
                mPresentKeys.remove(mAdapter.getKey(mCurrentPosition));
                // position keeps the index of the thrown card while mCurrentPosition moves to the
                // next one.
                position = mCurrentPosition++;
                View v = getChildAt(0);
                if (v != null) {
                    // Detaching the thrown view lets it be reused as the new bottom card.
                    removeView(v);
                } else {
                    v = mRecycle.peekScrapView();
                    if (v == null) {
                        v = mAdapter.createView();
                    }
                }
                //appending new view to end of the stack
                int newIndex = mCurrentPosition + mStackCount - 1;
                // At position 5 with a stack of 3, the new bottom card shows item 7; past the
                // adapter end the view goes to the recycle bin.
                if (newIndex < mAdapter.getCount()) {
                    addView(v);
                    mAdapter.bindView(v, newIndex);
                    // registering key
                    mPresentKeys.add(mAdapter.getKey(newIndex));
                } else {
                    mRecycle.addScrapView(v);
                }
            }

            if (mScrollListener != null && mSwitchDirection != null) {
                // Reports the new top card with the index of the thrown one, or -1 when nothing
                // advanced.
                mScrollListener.onSwapEnd(getChildAt(0), mSwitchDirection, position, true);
            }
            clearPendingViews();
            checkEmptyView();
        }
        // Cleared on every path so a later animation end does not advance again.
        swapAfterAnimate = false;
    }

    /**
     * Moves current index to previous, detaches last (struck) view
     */
    public void previous() {
        previous(false);
    }

    /**
     * Moves current index to previous, detaches last (struck) view
     */
    public void previous(boolean animate) {
        // Moves back one item: the bottom view is reused when the stack is full, otherwise a scrap
        // or new view, and it is bound to the new position and inserted on top.
        if (isEmpty()) {
            checkEmptyView();
        } else if (hasPrevious()) {
            isResetAllow = true;
            // position keeps the index before stepping back.
            int position = mCurrentPosition--;
            // getting last card to reuse
            View v = getChildAt(getChildCount() - 1);
            // When fewer than mStackCount cards are attached, no card drops off the bottom, so the
            // view comes from the recycle bin or the adapter; otherwise the bottom card's key is
            // dropped before it is detached.
            if (v == null || getChildCount() != mStackCount) {
                v = mRecycle.peekScrapView();
                if (v == null) {
                    v = mAdapter.createView();
                }
            } else {
                // removing the key of the dropped last card
                mPresentKeys.remove(mAdapter.getKey(position + getChildCount() - 1));
                removeView(v);
            }

            if (animate) {
                // if we animate - reset position
                if (Direction.isHorizontalDirection(mSwitchDirection)) {
                    // The new top card is placed off screen on the side of mSwitchDirection before
                    // being inserted.
                    diffX = getOutSize(v, mSwitchDirection, getMinRotateDegrees());
                    diffY = 0.0f;
                } else {
                    diffX = 0.0f;
                    diffY = getOutSize(v, mSwitchDirection, 0.0F);
                }
                v.setTranslationX(diffX);
                v.setTranslationY(diffY);
                // Rotation here is scaled by the card's own width, unlike applyDiffs, which uses
                // this view's width.
                v.setRotation((diffX / v.getMeasuredWidth()) * mDegrees);
            }

            //appending new view to the start of the stack
            addView(v, 0);
            // The reused view is rebound to the lowered position after it is inserted.
            mAdapter.bindView(v, mCurrentPosition);
            // add key
            mPresentKeys.add(mAdapter.getKey(mCurrentPosition));
            // Lays the cards out at once so the inserted card has a pose and the target chain is
            // rebuilt before the animation starts.
            if (animate) {
                orderChildren(getWidth());
            }

            // During animatePrevious the report is deferred to the animation end.
            if (mScrollListener != null && !notifyEndAfterAnimate) {
                mScrollListener.onSwapEnd(v, mSwitchDirection, position, false);
            }
            clearPendingViews();
        }
    }

    /**
     * Removes the views kept attached through a data change once a swap has finished.
     */
    private void clearPendingViews() {
        for (View v : mPendingRemoveViews) {
            removeView(v);
        }
        mPendingRemoveViews.clear();
    }

    /**
     * Returns true if current index lowered than items count in an adapter
     *
     * @return true if there a next item exists
     */
    public boolean hasNext() {
        // Counts the last item: with 5 items, position 4 has a next while hasActualNext is false.
        return mCurrentPosition < getCount();
    }

    /**
     * Returns true if there is actual next card in the adapter (that we can swipe)
     *
     * @return true if there an actual can be removed
     */
    public boolean hasActualNext() {
        return mCurrentPosition < getCount() - 1;
    }

    /**
     * Returns true if current index is not first
     */
    public boolean hasPrevious() {
        // With 5 items, positions 1 to 4 can step back and position 0 cannot.
        return mCurrentPosition > 0 && mCurrentPosition < getCount();
    }

    public void setCanAnimateAppear(boolean isAnimated) {
        canAnimateAppear = isAnimated;
    }

    /**
     * Returns true if card stack is empty (i.e. no views)
     */
    private boolean isEmpty() {
        // Empty also covers a missing adapter and a position outside the data.
        return mAdapter == null || mAdapter.getCount() <= 0 || mCurrentPosition < 0 || mCurrentPosition >= mAdapter.getCount();
    }

    /**
     * Rebuilds the attached cards from mCurrentPosition, keeping any animating or pending view so
     * its motion can finish, and refreshes the keys used by the appear animation.
     */
    private void fill() {
        boolean needLayout = false;
        // With no data every child is removed and an explicit relayout is requested.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            if (getChildCount() > 0) {
                removeAllViews();
                needLayout = true;
            }
        } else {
            isResetAllow = true;
            // removes all views except the animated and pending ones
            if (mCurrentAnimateView != null || mPendingRemoveViews.size() > 0) {
                // Removal leaves i in place; it moves on only past a kept view.
                int i = 0;
                while (i < getChildCount()) {
                    View child = getChildAt(i);
                    if (child != mCurrentAnimateView && !mPendingRemoveViews.contains(child)) {
                        removeView(child);
                    } else {
                        i++;
                    }
                }
            } else {
                removeAllViews();
            }
            // creating views
            int maxCount = Math.min(getCount() - mCurrentPosition, mStackCount);
            for (int i = 0; i < maxCount; i++) {
                View view = mRecycle.peekScrapView();
                if (view == null) {
                    view = mAdapter.createView();
                }
                // Every card is drawn through a hardware layer.
                view.setLayerType(LAYER_TYPE_HARDWARE, null);
                addView(view);
                // New cards follow any kept views, so their child index is ahead of their offset
                // from mCurrentPosition.
                mAdapter.bindView(view, mCurrentPosition + i);
            }
            // Runs before the keys are refreshed, so cards whose keys were shown before do not
            // animate again.
            animateAppear();
            // clear old keys and register new
            mPresentKeys.clear();
            // skip removes kept views from the index: with an animating view at index 0, child 1
            // maps to mCurrentPosition.
            int skip = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child == mCurrentAnimateView || mPendingRemoveViews.contains(child)) {
                    skip++;
                    continue;
                }
                mPresentKeys.add(mAdapter.getKey(mCurrentPosition + i - skip));
            }
        }
        // Only the all-removed case asks for layout here.
        if (needLayout) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Rebinds the attached cards in place, falling back to fill when the data no longer covers
     * them: at position 3 with 3 cards and only 5 items, 5 < 6 triggers the refill.
     */
    private void bind() {
        int childCount = getChildCount();
        if (mAdapter != null && childCount > 0) {
            if (mAdapter.getCount() < mCurrentPosition + childCount) {
                fill();
            } else {
                for (int i = 0; i < childCount; i++) {
                    mAdapter.bindView(getChildAt(i), mCurrentPosition + i);
                }
            }
        }
    }

    private void animateAppear() {
        // checks if the animation should be perform
        if (canAnimateAppear && mAnimator != null && getWidth() > 0 && getHeight() > 0) {
            // Skipped until the view has a size and an appear animator is set.
            int childCount = getChildCount();
            int skipped = 0;
            // iterating through views
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child == mCurrentAnimateView || mPendingRemoveViews.contains(child)) {
                    skipped++;
                    continue;
                }
                String key = mAdapter.getKey(mCurrentPosition + i - skipped);
                // if view appears for the first time - run the animation
                if (!mPresentKeys.contains(key)) {
                    // The position passed is the card's depth among the newly bound cards, with
                    // kept views left out.
                    mAnimator.animateAppear(child, getWidth(), getHeight(), i - skipped);
                }
            }
        }
    }

    /**
     * Ends a gesture or animation: clears the swap flags, drag offsets and directions, and
     * requests a layout.
     */
    private void clean() {
        isFling = false;
        isFirstTime = true;
        isScrolling = false;
        isTouchOnTop = false;
        isActualScrolling = false;
        diffX = 0.0f;
        diffY = 0.0f;
        mPercentsX = 0.0f;
        mPercentsY = 0.0f;
        mRotation = 0.0f;
        mRunnable = null;
        mDelayedRunnable = null;
        mSwitchDirection = null;
        mReleaseDirection = null;
        mPreviousDirection = null;
        notifyEndAfterAnimate = false;
        swapAfterAnimate = false;
        requestLayout();
    }

    /**
     * stop() runs onScrollEnd at once, so a pending swap completes and clean() runs before the
     * caller goes on.
     */
    private void stopCurrentScroll() {
        if (mRunnable != null) {
            mRunnable.stop();
        }
    }

    private void checkEmptyView() {
        if (mEmptyView != null) {
            // Visible exactly when isEmpty() holds.
            mEmptyView.setVisibility(isEmpty() ? VISIBLE : GONE);
        }
    }

    /**
     * Half the height lost by scaling about the center; with the default center pivot, adding it
     * to the offset puts each scaled card's bottom edge one step below the card above.
     */
    private int getScaleTranslation(View child, float scaleX) {
        int height = child.getMeasuredHeight();
        return Math.round(((1.0f - scaleX) * (height)) / 2.0f);
    }

    /**
     * The card's width plus padding plus the extra width its rotation adds.
     */
    private int getOutScreenWidth(View child, int padding, float rotation) {
        int width = child.getMeasuredWidth();
        return width + padding + Math.abs(getRotatedHorizontalDiffs(child, rotation));
    }

    private int getOutScreenHeight(View child, int padding, float rotation) {
        int height = child.getMeasuredHeight();
        return height + padding + Math.abs(getRotatedVerticalDiffs(child, rotation));
    }

    /**
     * Signed distance that moves the card fully out on the given side; a 600-pixel card with 16
     * pixels of left padding and no overhang goes to -616, and a downward throw also clears the
     * stack's peek area.
     */
    private int getOutSize(View child, Direction direction, float degrees) {
        switch (direction) {
            case Left:
                int leftPadding = mClipPaddingLeft + getPaddingLeft();
                return -getOutScreenWidth(child, leftPadding, degrees);
            case Right:
                int rightPadding = mClipPaddingRight + getPaddingRight();
                return getOutScreenWidth(child, rightPadding, degrees);
            case Top:
                int topPadding = mClipPaddingTop + getPaddingTop();
                return -getOutScreenHeight(child, topPadding, degrees);
            case Bottom:
                int bottomPadding = mClipPaddingBottom + getPaddingBottom() + mVisibleSize * (mStackCount - 2);
                return getOutScreenHeight(child, bottomPadding, degrees);
        }
        return 0;
    }

    /**
     * Function which returns minimal possible rotation degrees
     */
    private float getMinRotateDegrees() {
        // A 35-degree setting is raised to 45.
        return Math.max(45.0f, mDegrees);
    }

    /**
     * Rotates the card's own bounds about its pivot and compares right edges: a 100 x 100 card at
     * 45 degrees about its center reaches about 120.71, giving -21, which callers take as 21.
     */
    private int getRotatedHorizontalDiffs(View v, float degrees) {
        float rotation = Math.abs(degrees);
        //Rotate the child
        Rect r = new Rect();
        r.right = v.getWidth();
        r.bottom = v.getHeight();
        RectF rf = new RectF(r);
        Matrix m = new Matrix();
        m.postRotate(rotation, v.getPivotX(), v.getPivotY());
        m.mapRect(rf);
        return Math.round(r.right - rf.right);
    }

    /**
     * Same measure against the bottom edge for vertical throws.
     */
    private int getRotatedVerticalDiffs(View v, float degrees) {
        float rotation = Math.abs(degrees);
        //Rotate the child
        Rect r = new Rect();
        r.right = v.getWidth();
        r.bottom = v.getHeight();
        RectF rf = new RectF(r);
        Matrix m = new Matrix();
        m.postRotate(rotation, v.getPivotX(), v.getPivotY());
        m.mapRect(rf);
        return Math.round(r.bottom - rf.bottom);
    }

    private void ensureAttach() {
        if (mAdapter != null) mAdapter.onAttach();
    }

    private void ensureDetach() {
        if (mAdapter != null) mAdapter.onDetach();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Reverses the order so child 0 is drawn last: three children draw as 2, 1, 0.
        return childCount - i - 1;
    }

    /**
     * Tests the point against the top card's hit rectangle in this view's coordinates.
     */
    private boolean hitTop(float x, float y) {
        View top = getChildAt(0);
        if (top == null) {
            return false;
        }
        Rect mChildViewRect = new Rect();
        top.getHitRect(mChildViewRect);
        return mChildViewRect.contains((int) x, (int) y);
    }

    private GestureDetector.OnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {

        // A down starts a drag only when it lands on the top card and no drag is running.
        @Override
        public boolean onDown(MotionEvent e) {
            if (isScrolling || isEmpty()) {
                return false;
            }
            View root = getChildAt(0);
            Rect frame = new Rect();
            root.getHitRect(frame);
            isScrolling = frame.contains((int) e.getX(), (int) e.getY());
            // A touch above the card's center flips the sign of the drag rotation.
            isTouchOnTop = e.getY() < frame.centerY();
            return isScrolling;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Clicks fire only for taps on the top card that came through onTouchEvent or after a
            // scroll began; taps seen only while intercepting go to the children.
            if (mItemClickListener != null && hitTop(e.getX(), e.getY()) && (isActualScrolling || !isIntercepting)) {
                mItemClickListener.onItemClick(getChildAt(0), mCurrentPosition, mAdapter.getItemId(mCurrentPosition));
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isScrolling) {
                if (isFirstTime) {
                    isFirstTime = false;
                    isActualScrolling = true;
                } else {
                    // The detector reports the previous minus the current position, so subtracting
                    // moves the card with the finger: 10 pixels right gives distanceX -10 and
                    // diffX +10.
                    applyDiffs(diffX - distanceX, diffY - distanceY, false);
                }
            }
            return isScrolling;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Rejects flings that travel past the off-path limit on both axes, or that are slower
            // than the threshold on both axes.
            if ((Math.abs(e1.getY() - e2.getY()) > mMaxSwipeDistance && Math.abs(e1.getX() - e2.getX()) > mMaxSwipeDistance) ||
                    (Math.abs(velocityX) < mMinThreshHoldVelocity && Math.abs(velocityY) < mMinThreshHoldVelocity)) {
                return false;
            }
            if ((e1.getX() - e2.getX()) >= mMinSwipeDistance ||
                    (e2.getX() - e1.getX()) >= mMinSwipeDistance ||
                    (e1.getY() - e2.getY()) >= mMinSwipeDistance ||
                    (e2.getY() - e1.getY()) >= mMinSwipeDistance) {
                // Marks the fling so the release that follows does not recompute the swap.
                isFling = true;
                View top = getChildAt(0);
                mHorizontalDirection = e1.getX() < e2.getX() ? Direction.Right : Direction.Left;
                mVerticalDirection = e1.getY() < e2.getY() ? Direction.Bottom : Direction.Top;
                // Direction goes to the axis with the larger travel relative to the card: 300 by
                // 300 pixels on an 800 x 1200 card is 0.375 against 0.25, so horizontal.
                Direction direction = Math.abs((e1.getX() - e2.getX()) / top.getMeasuredWidth()) >
                        Math.abs((e1.getY() - e2.getY()) / top.getMeasuredHeight()) ?
                        mHorizontalDirection : mVerticalDirection;
                // Horizontal drag mode refuses vertical flings.
                if (direction == mVerticalDirection && mDragMode == DragMode.Horizontal) {
                    return false;
                }
                if (mScrollListener != null && (!mScrollListener.canSwipe(top, direction, true) ||
                        !mScrollListener.canFinish(top, direction, true))) {
                    return false;
                }
                mSwitchDirection = direction;
                mRunnable = new FlingRunnable(getContext(), CardStackView.this, mRunnableListener, FlingRunnable.FlingType.OUT_FLING);
                // The card leaves along the fling's slope: dx 200 and dy 50 give 0.25, so an end X
                // of 900 pairs with end Y 225; with no horizontal travel, float division gives an
                // infinite slope and end X becomes 0.
                float k = (e2.getY() - e1.getY()) / (e2.getX() - e1.getX());
                int diffX = (int) CardStackView.this.diffX;
                int diffY = (int) CardStackView.this.diffY;
                int endX;
                int endY;
                if (Direction.isHorizontalDirection(mSwitchDirection)) {
                    endX = getOutSize(top, mSwitchDirection, getMinRotateDegrees());
                    endY = (int) (endX * k);
                } else {
                    endY = getOutSize(top, mSwitchDirection, top.getRotation());
                    endX = (int) (endY / k);
                }
                mRunnable.scroll(diffX, diffY, endX, endY, DEF_ANIMATION_DURATION);
                mCurrentAnimateView = top;
                swapAfterAnimate = true;
                return true;
            }
            return false;
        }
    };

    /**
     * Last in, first out store of reusable card views.
     */
    private class RecycleBin {

        private Stack<View> mScrapViews = new Stack<>();

        public void addScrapView(View view) {
            mScrapViews.push(view);
        }

        public void removeScrapView(View view) {
            mScrapViews.remove(view);
        }

        public View peekScrapView() {
            if (mScrapViews.isEmpty()) {
                return null;
            }
            View peek = mScrapViews.peek();
            // Hands out the most recently added view and takes it out of the bin.
            removeScrapView(peek);
            return peek;
        }

        public void clear() {
            mScrapViews.clear();
        }
    }

    /**
     * Base listener whose callbacks do nothing and which allows every swipe and finish.
     */
    public static abstract class SimpleOnScrollListener implements OnScrollListener {

        @Override
        public void onSwipeStart(View view, Direction direction, int position, boolean fromTop) {

        }

        @Override
        public boolean canSwipe(View target, Direction direction, boolean fromTop) {
            return true;
        }

        @Override
        public boolean canFinish(View target, Direction direction, boolean fromTop) {
            return true;
        }

        @Override
        public void onSwapEnd(View target, Direction swapDirection, int position, boolean fromTop) {

        }

        @Override
        public void onScroll(View endView, Direction horizontal, Direction vertical, float diffPercentX, float diffPercentY, float spedFactor, boolean inAnimating) {

        }
    }

    /**
     * Card data source: creates and binds card views, reports attach and detach, and notifies this
     * view of data changes through the observer it registers.
     */
    public static abstract class CardStackAdapter {

        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        public void registerObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        public void unregisterObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        public void notifyDataSetInvalidated() {
            mDataSetObservable.notifyInvalidated();
        }

        public abstract View createView();

        public abstract int getCount();

        public abstract void bindView(View view, int position);

        public abstract void onAttach();

        public abstract void onDetach();

        /**
         * Identifies the item shown at a position; keys are compared with equals when deciding
         * whether a card has appeared before.
         */
        public abstract String getKey(int position);

        public abstract long getItemId(int position);

    }

    public interface OnItemClickListener {

        void onItemClick(View v, int position, long id);

    }

    public interface OnItemLongClickListener {

        void onItemLongClickListener(View v, int position, long id);

    }

    /**
     * canSwipe is asked during drags and releases, canFinish before any swap completes; fromTop is
     * false only for the backward swap of animatePrevious.
     */
    public interface OnScrollListener {

        void onSwipeStart(View view, Direction direction, int position, boolean fromTop);

        boolean canSwipe(View view, Direction direction, boolean fromTop);

        boolean canFinish(View view, Direction direction, boolean fromTop);

        void onSwapEnd(View view, Direction swapDirection, int position, boolean fromTop);

        void onScroll(View endView, Direction horizontal, Direction vertical, float percentX, float percentY, float spedFactor, boolean isReleased);
    }

    public interface OnChildScrollListener {

        void onChildRelease(View child, int position, int translation, float factor);

        /**
         * Called from orderChildren with the resting translation and factor 0, and from applyDiffs
         * with the blend offset and progress.
         */
        void onChildScroll(View child, int position, int translation, float factor);

    }

    /**
     * Asked for the appear animation of a card whose key was not shown before, with its depth as
     * position.
     */
    public interface CardAnimator {

        Animator animateAppear(View view, int parentWidth, int parentHeight, int position);

    }

    /**
     * Drives a Scroller on animation frames, reports each position to the listener and reports the
     * end once the scroller finishes.
     */
    public static class FlingRunnable implements Runnable {

        private static final int NOT_SET = -1;

        private OnFlingProgressListener mListener;
        private View mView;
        private Scroller mScroller;
        private boolean isCanceled;

        public FlingRunnable(Context context, View v, OnFlingProgressListener listener, FlingType type) {
            mView = v;
            mListener = listener;
            // SCROLL overshoots for returns and backward swaps, FLING eases out forced throws, and
            // OUT_FLING keeps the Scroller default for user flings.
            switch (type) {
                case SCROLL:
                    mScroller = new Scroller(context, new OvershootInterpolator(2.0f));
                    break;
                case FLING:
                    mScroller = new Scroller(context, new FastOutSlowInInterpolator());
                    break;
                case OUT_FLING:
                    mScroller = new Scroller(context);
                    break;
            }
        }

        /**
         * Lets the caller choose the interpolator directly.
         */
        public FlingRunnable(View v, OnFlingProgressListener listener, Interpolator interpolator) {
            mView = v;
            mListener = listener;
            mScroller = new Scroller(v.getContext(), interpolator);
        }

        void scroll(int startX, int startY, int dx, int dy) {
            scroll(startX, startY, dx, dy, NOT_SET);
        }

        /**
         * startScroll takes dx and dy as deltas, but setFinalX and setFinalY then make them the
         * absolute end, so a start of 120 with 0 ends at 0.
         */
        void scroll(int startX, int startY, int dx, int dy, int duration) {
            mScroller.startScroll(startX, startY, dx, dy);
            mScroller.setFinalX(dx);
            mScroller.setFinalY(dy);

            // extends duration of the animation if we were requested to
            if (duration != NOT_SET)
                mScroller.extendDuration(duration);
            // The first frame runs on the next animation tick.
            ViewCompat.postOnAnimation(mView, this);
        }

        @Override
        public void run() {
            // Ends when the scroller has finished or has nothing left to compute.
            if (!isCanceled && (mScroller.isFinished() || !mScroller.computeScrollOffset())) {
                mListener.onScrollEnd();
                ViewCompat.postInvalidateOnAnimation(mView);
            } else if (!isCanceled) {
                int offsetX = mScroller.getCurrX();
                int offsetY = mScroller.getCurrY();
                mListener.onScroll(offsetX, offsetY);
                // Posts itself again each frame until the end or a cancel.
                ViewCompat.postOnAnimation(mView, this);
            }
        }

        /**
         * cancel and stop both stop further frames; they differ only in reporting through
         * onScrollCancel or onScrollEnd.
         */
        public void cancel() {
            isCanceled = true;
            mListener.onScrollCancel();
        }

        public void stop() {
            isCanceled = true;
            mListener.onScrollEnd();
        }

        public interface OnFlingProgressListener {

            void onScroll(int offsetX, int offsetY);

            void onScrollEnd();

            void onScrollCancel();

        }

        public enum FlingType {SCROLL, FLING, OUT_FLING}

    }

    /**
     * Resting pose of one card for its depth, plus a link to the pose of the card above it, which
     * the card moves toward while the top card is dragged.
     */
    public class CardLayoutParams extends LayoutParams {

        private int mOffset;
        private float mScale;
        private int mTranslation;
        private CardLayoutParams mTargetParams;

        public CardLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CardLayoutParams(int width, int height) {
            super(width, height);
        }

        public void setScale(float scale) {
            mScale = scale;
        }

        public float getScale() {
            return mScale;
        }

        public void setOffset(int offset) {
            mOffset = offset;
        }

        public int getOffset() {
            return mOffset;
        }

        public void setTranslation(int translation) {
            mTranslation = translation;
        }

        public int getTranslation() {
            return mTranslation;
        }

        public void setTargetParams(CardLayoutParams params) {
            mTargetParams = params;
        }

        public CardLayoutParams getTargetParams() {
            return mTargetParams;
        }

        /**
         * The target getters fall back to the card's own values when there is no card above.
         */
        public float getTargetScale() {
            if (mTargetParams != null) {
                return mTargetParams.getScale();
            }
            return mScale;
        }

        public int getTargetOffset() {
            if (mTargetParams != null) {
                return mTargetParams.getOffset();
            }
            return mOffset;
        }

        public int getTargetTranslation() {
            if (mTargetParams != null) {
                return mTargetParams.getTranslation();
            }
            return mTranslation;
        }

        /**
         * Shares the previous card's target too, so the copied card blends toward the same pose.
         */
        public void copyFrom(CardLayoutParams prev) {
            mScale = prev.getScale();
            mOffset = prev.getOffset();
            mTranslation = prev.getTranslation();
            mTargetParams = prev.getTargetParams();
        }

        public int getTranslatedOffset() {
            return mOffset + mTranslation;
        }

        public int getTargetTranslatedOffset() {
            if (mTargetParams != null) {
                return mTargetParams.getTranslatedOffset();
            }

            return getTranslatedOffset();
        }

        /**
         * Linear blend: scale 0.9, target 1.0 and progress 0.5 give 0.95.
         */
        public float affectScale(float progress) {
            float target = getTargetScale();
            return mScale + (target - mScale) * progress;
        }

        /**
         * Returns a shift relative to the laid-out position, since layout already applied this
         * card's own offset and translation.
         */
        public float affectOffset(float progress) {
            float offset = getTranslatedOffset();
            float targetOffset = getTargetTranslatedOffset();
            return (targetOffset - offset) * progress;
        }

        /**
         * Resting pose: depth scale only, no translation or rotation; the offset comes from
         * layout.
         */
        public void resetChild(View child) {
            child.setScaleY(mScale);
            child.setScaleX(mScale);
            child.setTranslationY(0);
            child.setTranslationX(0);
            child.setRotation(0);
        }
    }

    /**
     * Reacts to adapter notifications: a change restarts from position 0 with a full refill, and
     * an invalidation rebinds the visible cards.
     */
    private class DataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Any data change resets the stack to the first item.
            mCurrentPosition = 0;
            fill();
            if (mCurrentAnimateView != null) {
                // Added after fill so the animating card stays attached until the next swap
                // removes it, and cleared so the running animation's end does not advance the
                // rebuilt stack.
                mPendingRemoveViews.add(mCurrentAnimateView);
                mCurrentAnimateView = null;
            }
            checkEmptyView();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Rebinds visible views in place. When the data no longer covers the visible
            // positions, bind() falls back to a full refill.
            bind();
            checkEmptyView();
        }
    }

    private enum DragMode {
        Both,
        Horizontal,
        Vertical
    }

    private enum Mode {
        Pack,
        Stack
    }

    public enum Direction {
        Left,
        Top,
        Right,
        Bottom;

        /**
         * Left and Right are horizontal; Top and Bottom are vertical.
         */
        static boolean isHorizontalDirection(Direction direction) {
            return direction == Left || direction == Right;
        }
    }
}

/*
 * Drives swipes of the top card in a RecyclerView card stack: it watches touches as an item touch
 * listener, draws moving cards as an item decoration and tidies cards up as they detach. A drag
 * past the touch slop selects the card CardLayoutManager marked as swipeable, and each frame
 * onDraw passes the card's offset to the callback's onChildDraw. On release, velocity or distance
 * picks a direction, canSwipeRemove may veto it, and a RecoverAnimation flies the card out or
 * brings it back. A card that flew out stays pending until the adapter drops it, and onSwiped is
 * posted only once nothing moves. attachToRecyclerView must run before any other call, since every
 * path reads mRecyclerView.
 */
package com.misario.redesign.utils.cardstack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemTouchHelper's swipe handling for the card stack, asking canSwipeRemove before a card flies out.
 */
public class ItemTouchHelperFixed extends RecyclerView.ItemDecoration
        implements RecyclerView.OnChildAttachStateChangeListener {

    /**
     * The minimum SDK is 21, so the elevation-raising implementation is always the one used.
     */
    static final ItemTouchUIUtil UI_UTIL = new ItemTouchUIUtilImplFixed.Api21Impl();

    /**
     * Pointer ids are never negative, so the checks "> ACTIVE_POINTER_ID_NONE" mean a pointer is
     * being followed.
     */
    private static final int ACTIVE_POINTER_ID_NONE = -1;
    /**
     * Movement flags keep one byte of directions per action state; getSwipeFlags shifts by
     * ACTION_STATE_SWIPE (1) times 8 to reach the swipe byte.
     */
    private static final int DIRECTION_FLAG_COUNT = 8;
    /**
     * Units for computeCurrentVelocity, so velocities come out in pixels per second, the unit of
     * the escape and maximum velocity dimensions.
     */
    private static final int PIXELS_PER_SECOND = 1000;

    /**
     * Typed as the card callback rather than ItemTouchHelper.Callback so canSwipeRemove can be
     * asked.
     */
    private final CardItemTouchHelperCallback<?> mCallback;

    /**
     * Released cards still moving, or waiting for cleanup after they flew out; onDraw draws each
     * one every frame.
     */
    private final List<RecoverAnimation> mRecoverAnimations = new ArrayList<>();

    /**
     * Views swiped out, kept off screen until they leave the RecyclerView.
     */
    private final List<View> mPendingCleanup = new ArrayList<>();

    /**
     * Set by attachToRecyclerView; every other path reads it and fails with null before that.
     */
    private RecyclerView mRecyclerView;

    /**
     * The top card, the only one a drag can take.
     */
    private RecyclerView.ViewHolder mSwipeable;

    /**
     * The card under the finger, or null. Start X/Y hold its left and top when it was taken, so
     * the drawn offset, start plus pointer delta minus the current left or top, stays right even
     * if a layout moves the view.
     */
    private RecyclerView.ViewHolder mSelected;
    private int mSelectedFlags;
    private float mSelectedStartX;
    private float mSelectedStartY;

    /**
     * Initial touch is the ACTION_DOWN point; mDx and mDy are the pointer's distance from it,
     * clamped by updateDxDy to the card's swipe directions.
     */
    private float mInitialTouchX;
    private float mInitialTouchY;
    private float mDx;
    private float mDy;
    private int mActivePointerId = ACTIVE_POINTER_ID_NONE;
    /**
     * Obtained afresh on each ACTION_DOWN and recycled when a held card is let go.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * The slop and both velocities are read in attachToRecyclerView.
     */
    private int mSlop;
    private float mSwipeEscapeVelocity;
    private float mMaxSwipeVelocity;

    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
            final int action = event.getActionMasked();
            // A new gesture starts here, discarding the previous velocity history.
            if (action == MotionEvent.ACTION_DOWN) {
                mActivePointerId = event.getPointerId(0);
                mInitialTouchX = event.getX();
                mInitialTouchY = event.getY();
                obtainVelocityTracker();
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                mActivePointerId = ACTIVE_POINTER_ID_NONE;
                select(null);
            } else if (mActivePointerId != ACTIVE_POINTER_ID_NONE) {
                final int index = event.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    checkSelectForSwipe(action, event, index);
                }
            }
            // select(null) may already have recycled the tracker on release, hence the check.
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(event);
            }
            // Once a card is held, intercepting makes RecyclerView send the rest of the gesture to
            // onTouchEvent below instead of to the children.
            return mSelected != null;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(event);
            }
            // Events reach here only after interception, but a card can be let go in between, as
            // through onRequestDisallowInterceptTouchEvent.
            if (mActivePointerId == ACTIVE_POINTER_ID_NONE || mSelected == null) {
                return;
            }
            // The index is -1 if the followed pointer is not in this event; moves then leave the
            // card where it is.
            final int index = event.findPointerIndex(mActivePointerId);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (index >= 0) {
                        updateDxDy(event, index);
                        // Redraws so onDraw places the card at the new offset.
                        mRecyclerView.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture never counts as a fling.
                    if (mVelocityTracker != null) {
                        // With a cleared tracker the velocity reads zero, so only the distance
                        // threshold can still swipe the card out.
                        mVelocityTracker.clear();
                    }
                    // fall through
                case MotionEvent.ACTION_UP:
                    // Let go before the pointer id is reset, because checkHorizontalSwipe and
                    // checkVerticalSwipe read velocity only while a pointer is followed.
                    select(null);
                    mActivePointerId = ACTIVE_POINTER_ID_NONE;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // A child (the photo pager) took the gesture, so the card is let go.
            if (disallowIntercept) {
                select(null);
            }
        }
    };

    /**
     * Nothing is hooked up until attachToRecyclerView.
     */
    public ItemTouchHelperFixed(@NonNull CardItemTouchHelperCallback<?> callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        final Resources resources = recyclerView.getResources();
        // The escape velocity is the least fling speed that swipes a card out; the max velocity
        // caps what computeCurrentVelocity reports.
        mSwipeEscapeVelocity = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
        mMaxSwipeVelocity = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
        mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        // As an item decoration, onDraw and onDrawOver run on every RecyclerView frame.
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(mOnItemTouchListener);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * True while the user holds a card.
     */
    public boolean isTouched() {
        return mSelected != null;
    }

    /**
     * The three animateOut methods only pick the direction; UP is accepted here even though
     * getMovementFlags leaves it out, as animateOut never reads the movement flags.
     */
    public void animateOutLeft(@NonNull RecyclerView.ViewHolder viewHolder) {
        animateOut(viewHolder, ItemTouchHelper.LEFT);
    }

    public void animateOutRight(@NonNull RecyclerView.ViewHolder viewHolder) {
        animateOut(viewHolder, ItemTouchHelper.RIGHT);
    }

    public void animateOutTop(@NonNull RecyclerView.ViewHolder viewHolder) {
        animateOut(viewHolder, ItemTouchHelper.UP);
    }

    /**
     * Called by CardLayoutManager after each layout with the top card, or null when there is none.
     */
    void setSwipeableViewHolder(@Nullable RecyclerView.ViewHolder viewHolder) {
        mSwipeable = viewHolder;
    }

    /**
     * Goes through canSwipeRemove like a released card; a held card, or one already flying out, is
     * left alone, and one coming back to its place flies out from where it is.
     */
    private void animateOut(RecyclerView.ViewHolder viewHolder, int direction) {
        final RecoverAnimation running = findRecoverAnimation(viewHolder);
        // A positive mSwipeDir marks an animation that is already carrying the card out.
        if (viewHolder == mSelected || (running != null && running.mSwipeDir > 0)) {
            return;
        }
        if (!mCallback.canSwipeRemove(mRecyclerView, viewHolder, direction)) {
            return;
        }
        // Offsets are relative to the card's laid-out place, so a card at rest starts from 0, 0.
        float startX = 0f;
        float startY = 0f;
        if (running != null) {
            startX = running.mX;
            startY = running.mY;
            // Overridden, so the returning animation's end skips clearView and the new one takes
            // the card from its current offset.
            endRecoverAnimation(viewHolder, true);
        }
        // With a list 1080 px wide, LEFT gives -1080 and RIGHT 1080, a full width away and so off
        // screen; UP moves only along Y by minus the height.
        final float targetX = direction == ItemTouchHelper.LEFT ? -mRecyclerView.getWidth()
                : direction == ItemTouchHelper.RIGHT ? mRecyclerView.getWidth() : 0f;
        final float targetY = direction == ItemTouchHelper.UP ? -mRecyclerView.getHeight() : 0f;
        startRecoverAnimation(viewHolder, direction, startX, startY, targetX, targetY);
    }

    /**
     * Takes the top card once the pointer that went down on it has moved past the touch slop in a
     * direction it can be swiped to.
     */
    private void checkSelectForSwipe(int action, MotionEvent event, int pointerIndex) {
        // Returns if a card is already held, the event is not a move, there is no top card, it is
        // not a child of this list, it is still animating, or the finger went down outside it.
        if (mSelected != null || action != MotionEvent.ACTION_MOVE || mSwipeable == null
                || mSwipeable.itemView.getParent() != mRecyclerView || findRecoverAnimation(mSwipeable) != null
                || !isUnder(mSwipeable.itemView, mInitialTouchX, mInitialTouchY)) {
            return;
        }
        final float dx = event.getX(pointerIndex) - mInitialTouchX;
        final float dy = event.getY(pointerIndex) - mInitialTouchY;
        final float absDx = Math.abs(dx);
        final float absDy = Math.abs(dy);
        // With a slop of 24 px, a move of 10 px by 30 px passes here and is judged as vertical
        // below.
        if (absDx < mSlop && absDy < mSlop) {
            return;
        }
        // With the flags of CardItemTouchHelperCallback.getMovementFlags, LEFT and RIGHT only,
        // every mostly vertical drag returns below, leaving the gesture to the card's children.
        final int flags = getSwipeFlags(mSwipeable);
        if (absDx > absDy) {
            if ((dx < 0 && (flags & ItemTouchHelper.LEFT) == 0) || (dx > 0 && (flags & ItemTouchHelper.RIGHT) == 0)) {
                return;
            }
        } else {
            if ((dy < 0 && (flags & ItemTouchHelper.UP) == 0) || (dy > 0 && (flags & ItemTouchHelper.DOWN) == 0)) {
                return;
            }
        }
        // The card is drawn in place until the next move, which sets the full distance from the
        // down point.
        mDx = 0f;
        mDy = 0f;
        mActivePointerId = event.getPointerId(0);
        select(mSwipeable);
    }

    /**
     * With null, lets the held card go: it flies out if it was swiped far or fast enough and
     * canSwipeRemove agrees, and otherwise comes back to its place.
     */
    private void select(@Nullable RecyclerView.ViewHolder selected) {
        // Selecting the held card again, or null with nothing held, changes nothing.
        if (selected == mSelected) {
            return;
        }
        if (mSelected != null) {
            final RecyclerView.ViewHolder previous = mSelected;
            // A card no longer in the list gets no animation, only clearView.
            if (previous.itemView.getParent() != null) {
                // Read before the tracker is recycled, since the swipe decision uses its velocity.
                int swipeDir = swipeIfNecessary();
                releaseVelocityTracker();
                if (swipeDir > 0 && !mCallback.canSwipeRemove(mRecyclerView, previous, swipeDir)) {
                    swipeDir = 0;
                }
                float targetX = 0f;
                float targetY = 0f;
                switch (swipeDir) {
                    case ItemTouchHelper.LEFT:
                    case ItemTouchHelper.RIGHT:
                        // Signum keeps the side the card was dragged to: mDx -300 and width 1080
                        // give targetX -1080; swipeDir 0 leaves both targets at 0, so the card
                        // returns.
                        targetX = Math.signum(mDx) * mRecyclerView.getWidth();
                        break;
                    case ItemTouchHelper.UP:
                    case ItemTouchHelper.DOWN:
                        targetY = Math.signum(mDy) * mRecyclerView.getHeight();
                        break;
                }
                // Starts from where the card was drawn: taken at left 40, dragged mDx -300, still
                // laid out at 40, it starts at -300.
                startRecoverAnimation(previous, swipeDir,
                        mSelectedStartX + mDx - previous.itemView.getLeft(),
                        mSelectedStartY + mDy - previous.itemView.getTop(),
                        targetX, targetY);
            } else {
                mCallback.clearView(mRecyclerView, previous);
            }
            mSelected = null;
        }
        if (selected != null) {
            // The flags are fixed for the whole drag, and updateDxDy and the swipe checks read
            // them.
            mSelectedFlags = getSwipeFlags(selected);
            mSelectedStartX = selected.itemView.getLeft();
            mSelectedStartY = selected.itemView.getTop();
            mSelected = selected;
        }
        final ViewParent parent = mRecyclerView.getParent();
        if (parent != null) {
            // Keeps scrolling parents from stealing the gesture while a card is held, and frees
            // them after.
            parent.requestDisallowInterceptTouchEvent(mSelected != null);
        }
        // CardItemTouchHelperCallback raises the held card's elevation through UI_UTIL; with null
        // it does nothing.
        mCallback.onSelectedChanged(mSelected,
                mSelected != null ? ItemTouchHelper.ACTION_STATE_SWIPE : ItemTouchHelper.ACTION_STATE_IDLE);
        mRecyclerView.invalidate();
    }

    /**
     * The direction the held card is swiped to, or 0 when it should come back; the axis it moved
     * most along is tried first.
     */
    private int swipeIfNecessary() {
        // A card with no swipe directions always comes back.
        if (mSelectedFlags == 0) {
            return 0;
        }
        int swipeDir;
        // When both distances are equal, the vertical check runs first.
        if (Math.abs(mDx) > Math.abs(mDy)) {
            if ((swipeDir = checkHorizontalSwipe()) > 0) {
                return swipeDir;
            }
            if ((swipeDir = checkVerticalSwipe()) > 0) {
                return swipeDir;
            }
        } else {
            if ((swipeDir = checkVerticalSwipe()) > 0) {
                return swipeDir;
            }
            if ((swipeDir = checkHorizontalSwipe()) > 0) {
                return swipeDir;
            }
        }
        return 0;
    }

    private int checkHorizontalSwipe() {
        if ((mSelectedFlags & (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)) == 0) {
            return 0;
        }
        // The side comes from the distance; mDx of 0 counts as LEFT.
        final int dirFlag = mDx > 0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
        // Velocity counts only while the pointer is still followed, as on ACTION_UP but not after
        // the pointer id was reset.
        if (mVelocityTracker != null && mActivePointerId > ACTIVE_POINTER_ID_NONE) {
            mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND,
                    mCallback.getSwipeVelocityThreshold(mMaxSwipeVelocity));
            final float xVelocity = mVelocityTracker.getXVelocity(mActivePointerId);
            final float yVelocity = mVelocityTracker.getYVelocity(mActivePointerId);
            final int velDirFlag = xVelocity > 0f ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
            final float absXVelocity = Math.abs(xVelocity);
            // A fling wins even short of the distance threshold when it goes the same way as the
            // drag, that way is allowed, it is fast enough and it is more horizontal than
            // vertical: xVel -2000, yVel 500, mDx -50 gives LEFT.
            if ((velDirFlag & mSelectedFlags) != 0 && dirFlag == velDirFlag
                    && absXVelocity >= mCallback.getSwipeEscapeVelocity(mSwipeEscapeVelocity)
                    && absXVelocity > Math.abs(yVelocity)) {
                return velDirFlag;
            }
        }
        // The callback's threshold is a share of the width; at the library's default 0.5 and a
        // width of 1080, the card must travel more than 540 px.
        final float threshold = mRecyclerView.getWidth() * mCallback.getSwipeThreshold(mSelected);
        if ((mSelectedFlags & dirFlag) != 0 && Math.abs(mDx) > threshold) {
            return dirFlag;
        }
        return 0;
    }

    /**
     * The same decision as checkHorizontalSwipe, along Y with UP and DOWN.
     */
    private int checkVerticalSwipe() {
        if ((mSelectedFlags & (ItemTouchHelper.UP | ItemTouchHelper.DOWN)) == 0) {
            return 0;
        }
        final int dirFlag = mDy > 0 ? ItemTouchHelper.DOWN : ItemTouchHelper.UP;
        if (mVelocityTracker != null && mActivePointerId > ACTIVE_POINTER_ID_NONE) {
            mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND,
                    mCallback.getSwipeVelocityThreshold(mMaxSwipeVelocity));
            final float xVelocity = mVelocityTracker.getXVelocity(mActivePointerId);
            final float yVelocity = mVelocityTracker.getYVelocity(mActivePointerId);
            final int velDirFlag = yVelocity > 0f ? ItemTouchHelper.DOWN : ItemTouchHelper.UP;
            final float absYVelocity = Math.abs(yVelocity);
            if ((velDirFlag & mSelectedFlags) != 0 && velDirFlag == dirFlag
                    && absYVelocity >= mCallback.getSwipeEscapeVelocity(mSwipeEscapeVelocity)
                    && absYVelocity > Math.abs(xVelocity)) {
                return velDirFlag;
            }
        }
        final float threshold = mRecyclerView.getHeight() * mCallback.getSwipeThreshold(mSelected);
        if ((mSelectedFlags & dirFlag) != 0 && Math.abs(mDy) > threshold) {
            return dirFlag;
        }
        return 0;
    }

    /**
     * The card follows the pointer only along the directions it can be swiped to.
     */
    private void updateDxDy(MotionEvent event, int pointerIndex) {
        // With flags LEFT|RIGHT, the two UP and DOWN clamps take mDy to max(0, dy) and then min(0,
        // ...), which is always 0, so the card moves only sideways.
        mDx = event.getX(pointerIndex) - mInitialTouchX;
        mDy = event.getY(pointerIndex) - mInitialTouchY;
        if ((mSelectedFlags & ItemTouchHelper.LEFT) == 0) {
            mDx = Math.max(0, mDx);
        }
        if ((mSelectedFlags & ItemTouchHelper.RIGHT) == 0) {
            mDx = Math.min(0, mDx);
        }
        if ((mSelectedFlags & ItemTouchHelper.UP) == 0) {
            mDy = Math.max(0, mDy);
        }
        if ((mSelectedFlags & ItemTouchHelper.DOWN) == 0) {
            mDy = Math.min(0, mDy);
        }
    }

    /**
     * LEFT|RIGHT from makeMovementFlags sits in the second byte: shifting by 8 and masking with
     * 0xFF yields 12, LEFT (4) plus RIGHT (8).
     */
    private int getSwipeFlags(RecyclerView.ViewHolder viewHolder) {
        final int flags = mCallback.convertToAbsoluteDirection(mCallback.getMovementFlags(mRecyclerView, viewHolder),
                ViewCompat.getLayoutDirection(mRecyclerView));
        return (flags >> (ItemTouchHelper.ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) & 0xFF;
    }

    /**
     * Edges count as inside; scale is not taken into account.
     */
    private static boolean isUnder(View view, float x, float y) {
        return x >= view.getX() && x <= view.getX() + view.getWidth()
                && y >= view.getY() && y <= view.getY() + view.getHeight();
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Released cards are drawn first and the held card last, so the callback works on it after
        // the others.
        for (int i = 0; i < mRecoverAnimations.size(); i++) {
            final RecoverAnimation anim = mRecoverAnimations.get(i);
            drawChild(c, parent, anim.mViewHolder, anim.mX, anim.mY, false);
        }
        if (mSelected != null) {
            // Same offset formula as in select, so the card is let go exactly where it was last
            // drawn.
            drawChild(c, parent, mSelected,
                    mSelectedStartX + mDx - mSelected.itemView.getLeft(),
                    mSelectedStartY + mDy - mSelected.itemView.getTop(),
                    true);
        }
    }

    private void drawChild(Canvas c, RecyclerView parent, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                           boolean isCurrentlyActive) {
        // Save and restore keep any canvas change the callback makes from reaching later drawing.
        final int count = c.save();
        // Always ACTION_STATE_SWIPE, since this helper has no drag state.
        mCallback.onChildDraw(c, parent, viewHolder, dX, dY, ItemTouchHelper.ACTION_STATE_SWIPE, isCurrentlyActive);
        c.restoreToCount(count);
    }

    /**
     * A finished animation is dropped after onDraw has drawn its last frame, unless its card waits
     * for cleanup.
     */
    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Walks backwards so removing by index does not skip the next entry.
        for (int i = mRecoverAnimations.size() - 1; i >= 0; i--) {
            final RecoverAnimation anim = mRecoverAnimations.get(i);
            if (anim.mEnded && !anim.mIsPendingCleanup) {
                mRecoverAnimations.remove(i);
            }
        }
    }

    @Override
    public void onChildViewAttachedToWindow(@NonNull View view) {
    }

    @Override
    public void onChildViewDetachedFromWindow(@NonNull View view) {
        final RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);
        // Losing the held card lets it go as on release.
        if (holder == mSelected) {
            select(null);
        } else {
            // Not overridden, so an animation stopped here still runs its end work in
            // onAnimationEnd.
            endRecoverAnimation(holder, false);
            // A card that flew out leaves the list now; clearView resets its rotation, alpha and
            // elevation before the view is reused.
            if (mPendingCleanup.remove(view)) {
                mCallback.clearView(mRecyclerView, holder);
            }
        }
    }

    private void startRecoverAnimation(RecyclerView.ViewHolder viewHolder, int swipeDir,
                                       float startX, float startY, float targetX, float targetY) {
        final RecoverAnimation anim = new RecoverAnimation(viewHolder, swipeDir, startX, startY, targetX, targetY);
        // Duration comes from the callback, with the swipe-success or swipe-cancel type and the
        // distance to cover.
        anim.mValueAnimator.setDuration(mCallback.getAnimationDuration(mRecyclerView,
                swipeDir > 0 ? ItemTouchHelper.ANIMATION_TYPE_SWIPE_SUCCESS : ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL,
                targetX - startX, targetY - startY));
        // Added before it starts, so the first update already finds it in the list that onDraw
        // walks.
        mRecoverAnimations.add(anim);
        anim.mValueAnimator.start();
        mRecyclerView.invalidate();
    }

    /**
     * An overridden animation does not finish its work (clearing the card or dispatching the swipe).
     */
    private void endRecoverAnimation(RecyclerView.ViewHolder viewHolder, boolean override) {
        final RecoverAnimation anim = findRecoverAnimation(viewHolder);
        if (anim == null) {
            return;
        }
        // Or-ed, so an override set earlier is never cleared.
        anim.mOverridden |= override;
        if (!anim.mEnded) {
            // Cancelling calls onAnimationCancel, which puts the card at its target, and then
            // onAnimationEnd.
            anim.mValueAnimator.cancel();
        }
        // Removed even while pending cleanup; its view stays in mPendingCleanup until it detaches.
        mRecoverAnimations.remove(anim);
    }

    @Nullable
    private RecoverAnimation findRecoverAnimation(RecyclerView.ViewHolder viewHolder) {
        // Returns the first animation found for the holder.
        for (int i = 0; i < mRecoverAnimations.size(); i++) {
            if (mRecoverAnimations.get(i).mViewHolder == viewHolder) {
                return mRecoverAnimations.get(i);
            }
        }
        return null;
    }

    private boolean hasRunningRecoverAnim() {
        for (int i = 0; i < mRecoverAnimations.size(); i++) {
            if (!mRecoverAnimations.get(i).mEnded) {
                return true;
            }
        }
        return false;
    }

    /**
     * onSwiped waits until no card and no item animation is moving, and is skipped if the item left
     * the adapter meanwhile.
     */
    private void postDispatchSwipe(final RecoverAnimation anim) {
        // Posted so the swipe is handed on after the current frame, not from inside the animation
        // callback.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Dropped once overridden, or when the list left the window or the item has no
                // adapter position any more.
                if (mRecyclerView.isAttachedToWindow() && !anim.mOverridden
                        && anim.mViewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    final RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
                    // isRunning(null) asks without a listener; if any item or recover animation
                    // still moves, the check is posted again.
                    if ((animator == null || !animator.isRunning(null)) && !hasRunningRecoverAnim()) {
                        // Through CardItemTouchHelperCallback the listener gets the item, and the
                        // listener removes it, which detaches the view and triggers cleanup.
                        mCallback.onSwiped(anim.mViewHolder, anim.mSwipeDir);
                    } else {
                        mRecyclerView.post(this);
                    }
                }
            }
        });
    }

    /**
     * The previous tracker is handed back to the pool before a new one is obtained.
     */
    private void obtainVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Moves a released card from where it was let go to its place, or out of the list.
     */
    private class RecoverAnimation extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        final RecyclerView.ViewHolder mViewHolder;

        /**
         * The direction the card leaves to, or 0 when it comes back.
         */
        final int mSwipeDir;

        /**
         * Runs the fraction from 0 to 1; onAnimationUpdate maps it onto the path from start to
         * target.
         */
        final ValueAnimator mValueAnimator = ValueAnimator.ofFloat(0f, 1f);

        private final float mStartX;
        private final float mStartY;
        private final float mTargetX;
        private final float mTargetY;

        /**
         * Current offset from the card's laid-out place, read by onDraw every frame.
         */
        float mX;
        float mY;

        /**
         * Overridden skips the end work; ended makes onDrawOver drop the animation; pending
         * cleanup keeps it listed until the view detaches.
         */
        boolean mOverridden;
        boolean mEnded;
        boolean mIsPendingCleanup;

        RecoverAnimation(RecyclerView.ViewHolder viewHolder, int swipeDir,
                         float startX, float startY, float targetX, float targetY) {
            mViewHolder = viewHolder;
            mSwipeDir = swipeDir;
            mStartX = startX;
            mStartY = startY;
            mTargetX = targetX;
            mTargetY = targetY;
            mX = startX;
            mY = startY;
            // The object listens to its own animator for both updates and start and end events.
            mValueAnimator.addUpdateListener(this);
            mValueAnimator.addListener(this);
            // Not recycled while it moves
            mViewHolder.setIsRecyclable(false);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float fraction = animation.getAnimatedFraction();
            // From -300 to -1080, a fraction of 0.5 gives -690.
            mX = mStartX + (mTargetX - mStartX) * fraction;
            mY = mStartY + (mTargetY - mStartY) * fraction;
            mRecyclerView.invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animation jumps to its target, so its last drawn frame is where it would
            // have ended.
            mX = mTargetX;
            mY = mTargetY;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Recycling is allowed again only on the first end.
            if (!mEnded) {
                mViewHolder.setIsRecyclable(true);
            }
            mEnded = true;
            if (mOverridden) {
                return;
            }
            // A card that flew out is kept off screen in mPendingCleanup and onSwiped is posted; a
            // card that came back is reset by clearView at once.
            if (mSwipeDir > 0) {
                mPendingCleanup.add(mViewHolder.itemView);
                mIsPendingCleanup = true;
                postDispatchSwipe(this);
            } else {
                mCallback.clearView(mRecyclerView, mViewHolder);
            }
        }
    }
}

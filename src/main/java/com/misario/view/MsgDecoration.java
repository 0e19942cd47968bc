/*
 * Draws one avatar icon beside each run of consecutive received chat messages in a RecyclerView
 * and reports taps on those icons. Picasso delivers the icon through the Target callbacks, which
 * store the drawable and redraw the list. getItemOffsets spaces the rows, and onDrawOver merges
 * each run's child bounds into one rectangle, places the icon inside it and records the icon
 * bounds in mHitRects. onInterceptTouchEvent tests a finished tap against the bounds from the
 * latest frame. setListReference must be called before any image callback arrives.
 */
package com.misario.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.fragments.chats.ChatAdapter;
import com.misario.fragments.chats.holders.MessageViewHolder;
import com.misario.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import maestro123.easyapp.recycle.TextDecoration;

public class MsgDecoration extends TextDecoration implements Target, RecyclerView.OnItemTouchListener {

    private WeakReference<RecyclerView> mListReference;

    private Drawable mIconDrawable;

    private OnIconClickListener mIconClickListener;
    /**
     * Icon bounds drawn in the latest onDrawOver pass; the list is cleared at the start of each
     * pass, so taps are tested only against icons of the current frame.
     */
    private ArrayList<Rect> mHitRects = new ArrayList<>();
    /**
     * Set negative in the constructor so the group rectangle reaches left of the message;
     * mIconBottomOffset stays 0, so a group ends at its last message's bottom.
     */
    private int mIconOffset;
    private int mIconTopOffset;
    private int mIconBottomOffset;
    private int mIconSize;
    private int mActionIconOffset;

    /**
     * Holds the union of the current run's rectangles across loop iterations and is reset to null
     * after each draw.
     */
    private Rect iconRect = null;
    private int mMinStartSpace = 0;

    private boolean isDebug = false;

    public MsgDecoration(Context context, int icon) {
        super(context, icon);
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.chat_profile_icon_size);
        // Subtracting from a zero field gives a negative offset, e.g. a 40px icon plus 8dp of 16px
        // gives -56.
        mIconOffset -= mIconSize + Utils.dp(context, 8f);
        mIconTopOffset -= Utils.dp(context, 8f);
        mMinStartSpace = Utils.dp(context, 4f);
        mActionIconOffset = Utils.dp(context, 38f);
    }

    public void setListReference(RecyclerView rv) {
        mListReference = new WeakReference<>(rv);
    }

    public void setOnIconClickListener(OnIconClickListener listener) {
        mIconClickListener = listener;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        ChatAdapter adapter = (ChatAdapter) parent.getAdapter();
        if (adapter != null) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            final int position = holder.getAdapterPosition();
            if (position > -1) {
                // Doubles the bottom gap where the item ends a run of items of the same type.
                if (!adapter.isNextSameType(position)) {
                    outRect.bottom *= 2;
                }
                // Sent messages get a left inset 38dp lower, which can be negative and so lays the
                // item view out further left.
                if (holder instanceof MessageViewHolder && !((MessageViewHolder) holder).isReceived()) {
                    outRect.left -= mActionIconOffset;
                }
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        mHitRects.clear();
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }
        boolean nextContinue;
        boolean topNextContinue = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                final int position = holder.getAdapterPosition();
                // Clamping makes nextPosition (position - 1) equal position at 0 and prevPosition
                // (position + 1) equal position at the last item, so both continuation flags start
                // false at the ends.
                final int nextPosition = Math.max(0, position - 1);
                final int prevPosition = Math.min(parent.getAdapter().getItemCount() - 1, position + 1);
                if (position != RecyclerView.NO_POSITION) {
                    nextContinue = position != prevPosition;
                    boolean hasTopNext = position != nextPosition;
                    if (holder instanceof MessageViewHolder && mIconDrawable != null) {
                        if (((MessageViewHolder) holder).isReceived()) {
                            // The child's rectangle is widened 8dp upward and by the icon size
                            // plus 8dp to the left before it is merged into the run.
                            int top = (int) child.getY() + mIconTopOffset;
                            int bottom = (int) (child.getY() + child.getMeasuredHeight()) + mIconBottomOffset;
                            int left = (int) child.getX() + mIconOffset;
                            int right = (int) child.getX() + child.getMeasuredWidth();
                            if (iconRect == null) {
                                iconRect = new Rect(left, top, right, bottom);
                            } else {
                                iconRect.union(left, top, right, bottom);
                            }
                            // A run continues only if the item at position + 1 exists, has no
                            // header and is a received message; otherwise the merged rectangle is
                            // drawn and cleared.
                            nextContinue = nextContinue && !isNextHaveHeader(adapter, position) && ((ChatAdapter) adapter).getItem(prevPosition).isReceivedMessage();
                            topNextContinue = hasTopNext && !isNextHaveHeader(adapter, nextPosition) && ((ChatAdapter) adapter).getItem(nextPosition).isReceivedMessage();
                            if (!nextContinue) {
                                drawIconRect(c, iconRect, !topNextContinue);
                                iconRect = null;
                            }
                        }
                    }
                }
            }
        }

        // Draws a run that is still open after the last child because its continuation is not laid
        // out on screen.
        if (iconRect != null) {
            drawIconRect(c, iconRect, !topNextContinue);
            iconRect = null;
        }
    }

    private void drawIconRect(Canvas c, Rect iconRect, boolean dontDrawTop) {
        Rect icon;
        // A group no taller than the icon, with no received neighbour above, gets the icon centred
        // on it: with a height of 40 and an icon of 48, the top is rect.top - (24 - 20) = rect.top
        // - 4.
        if ((iconRect.height() - Math.abs(mIconTopOffset) - Math.abs(mIconBottomOffset)) <= mIconSize && dontDrawTop) {
            iconRect.top -= mIconTopOffset;
            int top = iconRect.top - (mIconSize / 2 - iconRect.height() / 2);
            icon = new Rect(iconRect.left, top, iconRect.left + mIconSize, top + mIconSize);
        } else {
            // A taller group keeps the icon at its top but at least spaceStart below the list top.
            // Once the group's bottom is too close to the top, the icon is pinned to the group's
            // bottom instead.
            final int spaceStart = Math.max(mMinStartSpace, getSpaceStart());
            iconRect.top -= mIconTopOffset;
            icon = new Rect(iconRect.left,
                    iconRect.height() > mIconSize + spaceStart &&
                            iconRect.bottom > 0 &&
                            iconRect.bottom >= mIconSize + spaceStart
                            ? Math.max(spaceStart, iconRect.top)
                            : iconRect.bottom - mIconSize,
                    iconRect.left + mIconSize,
                    0);
            icon.bottom = icon.top + mIconSize;
        }
        if (isDebug) {
            Paint tempPaint = new Paint();
            tempPaint.setColor(Color.parseColor("#4acccccc"));
            c.drawRect(iconRect, tempPaint);
        }
        // Only the icon square is recorded for hit testing, not the whole group rectangle.
        mHitRects.add(icon);
        mIconDrawable.setBounds(icon);
        mIconDrawable.draw(c);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mIconDrawable = new BitmapDrawable(bitmap);
        invalidate();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        mIconDrawable = errorDrawable;
        invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mIconDrawable = placeHolderDrawable;
        invalidate();
    }

    /**
     * Both calls are needed so onDrawOver runs again with the new drawable; mListReference is
     * dereferenced without a null check, so it must be set first.
     */
    private void invalidate() {
        RecyclerView rv = mListReference.get();
        if (rv != null) {
            rv.invalidateItemDecorations();
            rv.invalidate();
        }
    }

    /**
     * Stays true until ACTION_DOWN; ACTION_CANCEL and any non-idle scroll state set it again, so
     * only an undisturbed tap reaches the listener.
     */
    private boolean isTrackingCanceled = true;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Without a listener or any drawn icon the event is ignored.
        if (mIconClickListener != null && !mHitRects.isEmpty()) {
            int action = e.getAction();
            int actionMask = action & MotionEvent.ACTION_MASK;
            boolean isPointerUp = actionMask == MotionEvent.ACTION_POINTER_UP;
            // The focal point averages all pointers, leaving out the one being lifted: with
            // pointers at x 100 and 300 and the second lifting, x is 100 divided by 1.
            int skipIndex = isPointerUp ? e.getActionIndex() : -1;

            int pointerCount = e.getPointerCount();
            float sumX = 0, sumY = 0;
            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex != i) {
                    sumX += e.getX(i);
                    sumY += e.getY(i);
                }
            }

            final int divFactor = isPointerUp ? pointerCount - 1 : pointerCount;
            final float x = sumX / divFactor;
            final float y = sumY / divFactor;

            // The switch uses the raw action, so pointer-down and pointer-up actions match no
            // case.
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    isTrackingCanceled = false;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!isTrackingCanceled) {
                        for (Rect rect : mHitRects) {
                            if (rect.contains((int) x, (int) y)) {
                                mIconClickListener.onIconClick();
                                break;
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    isTrackingCanceled = true;
                    break;
                }

            }
        }
        // Always returns false so the list keeps handling the gesture; onTouchEvent is therefore
        // never called through this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Cancels icon click tracking as soon as the list leaves SCROLL_STATE_IDLE,
     * so that scroll gestures are not taken for icon clicks.
     *
     * @param state state of RecyclerView scroller
     */
    public void onScrollStateChange(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE) {
            isTrackingCanceled = true;
        }
    }

    public interface OnIconClickListener {

        void onIconClick();
    }
}

package com.misario.redesign.utils.cardstack

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import maestro123.pxcomponent.EasyAdapter
import kotlin.math.abs
import kotlin.math.max

/**
 * Swipes the top card of a [CardLayoutManager] stack left or right, turning it and lifting the cards below.
 */
open class CardItemTouchHelperCallback<T>(private val adapter: EasyAdapter<*, *>,
                                          private val listener: OnSwipeListener<T>) : ItemTouchHelper.Callback() {

    /**
     * Asked when a card is released past the threshold, and before a programmatic swipe, with an
     * ItemTouchHelper direction; false sends the card back (or keeps it) in place.
     */
    open fun canSwipeRemove(recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            direction: Int): Boolean {
        return true
    }

    /**
     * Vertical drags are left to the card's photo pager, so a swipe up only comes from
     * ItemTouchHelperFixed.animateOutTop.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    /**
     * The adapter is only read: the listener removes the item (both radar screens do, one of them
     * through its data list, which a removal here would repeat). The CardConfig.SWIPED_* values are
     * the ItemTouchHelper directions, so [direction] is passed on as it is.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItemAtPosition(viewHolder.adapterPosition) as T
        listener.onSwiped(viewHolder, item, direction)
        if (adapter.itemCount == 0) {
            listener.onSwipedClear()
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder != null) {
            ItemTouchHelperFixed.UI_UTIL.onSelected(viewHolder.itemView)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        ItemTouchHelperFixed.UI_UTIL.clearView(viewHolder.itemView)
        viewHolder.itemView.rotation = 0f
        viewHolder.itemView.alpha = 1f
    }

    override fun onChildDraw(c: Canvas,
                             recyclerView: RecyclerView,
                             viewHolder: RecyclerView.ViewHolder,
                             dX: Float,
                             dY: Float,
                             actionState: Int,
                             isCurrentlyActive: Boolean) {
        ItemTouchHelperFixed.UI_UTIL.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive)

        val width = recyclerView.width.toFloat()
        val height = recyclerView.height.toFloat()
        val threshold = getSwipeThreshold(viewHolder)
        // Both ratios reach 1 at the swipe threshold, where the cards below have risen a full level.
        val ratioX = (dX / (width * threshold)).coerceIn(-1f, 1f)
        val ratioY = (dY / (height * threshold)).coerceIn(-1f, 1f)
        // Share of the list the card has left; past the threshold the card fades out by the time it
        // is a whole width (or height) away.
        val out = max(abs(dX) / width, abs(dY) / height)

        viewHolder.itemView.rotation = ratioX * CardConfig.MAX_ROTATION
        viewHolder.itemView.alpha = 1f - ((out - threshold) / (1f - threshold)).coerceIn(0f, 1f)
        (recyclerView.layoutManager as CardLayoutManager).liftCardsBelow(viewHolder.itemView, max(abs(ratioX), abs(ratioY)))

        val direction = when {
            abs(dX) > abs(dY) -> if (dX < 0) CardConfig.SWIPED_LEFT else CardConfig.SWIPED_RIGHT
            dY < 0 -> CardConfig.SWIPED_TOP
            else -> CardConfig.SWIPING_NONE
        }
        listener.onSwiping(viewHolder, ratioX, direction)
    }
}

package com.misario.redesign.utils.cardstack

import androidx.recyclerview.widget.RecyclerView

/**
 * Hears the top card of a [CardLayoutManager] stack being dragged and swiped away.
 */
interface OnSwipeListener<T> {

    /**
     * [ratio] runs from -1 (left) to 1 (right), reaching the ends at the swipe threshold;
     * [direction] is the CardConfig.SWIPED_* value the card heads to, or SWIPING_NONE at rest.
     */
    fun onSwiping(viewHolder: RecyclerView.ViewHolder, ratio: Float, direction: Int)

    /**
     * The card of [t] has left the stack towards [direction], a CardConfig.SWIPED_* value; the
     * listener removes [t] from the list.
     */
    fun onSwiped(viewHolder: RecyclerView.ViewHolder, t: T, direction: Int)

    /**
     * The swiped card was the last one.
     */
    fun onSwipedClear()
}

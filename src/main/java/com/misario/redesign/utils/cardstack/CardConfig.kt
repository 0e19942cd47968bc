package com.misario.redesign.utils.cardstack

import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Swipe directions reported to [OnSwipeListener], and the look of the [CardLayoutManager] stack.
 */
object CardConfig {

    /**
     * Cards shown in the stack; one more is laid hidden behind the lowest, so it can rise in while
     * the top card leaves.
     */
    val MAX_SHOW_COUNT = 3

    /**
     * Scale each level below the top card loses.
     */
    val SCALE_STEP = 0.04f

    /**
     * Downward shift, in dp, of each level below the top card.
     */
    val TRANSLATE_Y_STEP = 24f

    /**
     * Rotation, in degrees, of a card dragged sideways up to the swipe threshold.
     */
    val MAX_ROTATION = 15f

    val SWIPING_NONE = 0

    // The swipe directions are ItemTouchHelper's, so callbacks can compare them with either.
    val SWIPED_LEFT = ItemTouchHelper.LEFT

    val SWIPED_RIGHT = ItemTouchHelper.RIGHT

    val SWIPED_TOP = ItemTouchHelper.UP
}

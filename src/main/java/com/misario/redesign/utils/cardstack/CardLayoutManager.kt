package com.misario.redesign.utils.cardstack

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.misario.redesign.utils.dp
import kotlin.math.min

/**
 * Lays the first items as a stack of cards, each lower one smaller and shifted down by the CardConfig steps.
 */
class CardLayoutManager(private val recyclerView: RecyclerView,
                        private val itemTouchHelper: ItemTouchHelperFixed) : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)

        // One card more than shown waits hidden behind the lowest level.
        val count = min(itemCount, CardConfig.MAX_SHOW_COUNT + 1)
        // Added from the lowest card up, so the top card is drawn last.
        for (position in count - 1 downTo 0) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)

            val params = view.layoutParams as RecyclerView.LayoutParams
            val cardWidth = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
            val cardHeight = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            val left = paddingLeft + (width - paddingLeft - paddingRight - cardWidth) / 2
            val top = paddingTop + (height - paddingTop - paddingBottom - cardHeight) / 2
            layoutDecoratedWithMargins(view, left, top, left + cardWidth, top + cardHeight)

            placeOnLevel(view, min(position, CardConfig.MAX_SHOW_COUNT - 1).toFloat())
        }

        // Only the top card can be taken by a drag.
        val topCard = if (count > 0) recyclerView.getChildViewHolder(getChildAt(count - 1)!!) else null
        itemTouchHelper.setSwipeableViewHolder(topCard)
    }

    /**
     * Raises the shown cards under [view] by [progress] (0 to 1) of a level, as [view] leaves the top;
     * the hidden card stays where it is.
     */
    internal fun liftCardsBelow(view: View, progress: Float) {
        val position = getPosition(view)
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val level = getPosition(child) - position
            if (level in 1 until CardConfig.MAX_SHOW_COUNT) {
                placeOnLevel(child, level - progress)
            }
        }
    }

    /**
     * Level 0 is the top card; between two levels the scale and shift are interpolated.
     */
    private fun placeOnLevel(view: View, level: Float) {
        val scale = 1f - level * CardConfig.SCALE_STEP
        view.scaleX = scale
        view.scaleY = scale
        view.translationY = level * view.dp(CardConfig.TRANSLATE_Y_STEP)
    }
}

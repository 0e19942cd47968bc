/*
 * A card view that forwards its size, radius, corner visibility and drawing to a RoundViewHelper
 * built from the same attributes. Compat padding and corner-overlap prevention are turned off at
 * construction. Both draw and dispatchDraw pass the superclass call to the helper as a lambda
 * instead of calling it directly, so the helper receives both the card's own drawing and its
 * children's drawing.
 */
package com.misario.redesign.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.github.captain_miao.optroundcardview.OptRoundCardView

class RoundCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : OptRoundCardView(context, attrs, defStyleAttr) {

    val roundHelper: RoundViewHelper

    init {
        roundHelper = RoundViewHelper(this, attrs)
        preventCornerOverlap = false
        useCompatPadding = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        roundHelper.setSize(measuredWidth, measuredHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        roundHelper.dispatchDraw(canvas) { super.dispatchDraw(canvas) }
    }

    override fun draw(canvas: Canvas) {
        roundHelper.dispatchDraw(canvas) { super.draw(canvas) }
    }

    /**
     * Keeps the helper's radius in step with the card's radius.
     */
    override fun setRadius(radius: Float) {
        super.setRadius(radius)
        roundHelper.radius = radius
    }

    override fun showCorner(leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        super.showCorner(leftTop, rightTop, leftBottom, rightBottom)
        roundHelper.setCornerVisibility(leftTop, rightTop, leftBottom, rightBottom)
    }

}

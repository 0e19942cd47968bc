/*
 * Makes a FrameLayout clip both its own drawing and its children to the rounded-corner or circular
 * path kept by its RoundViewHelper. The path is rebuilt from the measured size whenever the size
 * changes, so it is ready before drawing needs it.
 */
package com.misario.redesign.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class RoundFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    val roundHelper = RoundViewHelper(this, attrs)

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

}

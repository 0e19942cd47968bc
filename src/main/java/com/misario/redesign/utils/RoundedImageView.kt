/*
 * Image view clipped to its RoundViewHelper path, rebuilt from the measured size on size changes.
 * Only draw is wrapped, which covers the background and the image; the class is open for
 * subclassing.
 */
package com.misario.redesign.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    val roundHelper = RoundViewHelper(this, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        roundHelper.setSize(measuredWidth, measuredHeight)
    }

    override fun draw(canvas: Canvas) {
        roundHelper.dispatchDraw(canvas) { super.draw(canvas) }
    }
}

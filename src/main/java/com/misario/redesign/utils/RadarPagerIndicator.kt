/*
 * A custom View for a pager indicator. Drawing and measuring pass straight to View, so it renders
 * and sizes like a plain View.
 */
package com.misario.redesign.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class RadarPagerIndicator : View {


    /**
     * The two shorter constructors chain into the three-argument one with a null attribute set and
     * a zero default style.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}

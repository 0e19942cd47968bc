/*
 * Holds corner radii and builds a Path shaped as a circle, a uniform rounded rectangle or a
 * rectangle with four separate corners. Each corner has a current radius and a default radius:
 * setting radius or the corner radii updates both, while corner visibility only zeroes current
 * values or restores them from the defaults. A radius change calls onRadiusChanged, but the path
 * itself is rebuilt only by setSize, which subclasses call again from that hook.
 */
package com.misario.redesign.utils

import android.content.Context
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.misario.R

open class RoundHelper {
    var radius = 0f
        set(radius) {
            if (field != radius) {
                field = radius
                radiusTopLeft = radius
                radiusTopRight = radius
                radiusBottomLeft = radius
                radiusBottomRight = radius
                defRadiusTopLeft = radius
                defRadiusTopRight = radius
                defRadiusBottomLeft = radius
                defRadiusBottomRight = radius
                onRadiusChanged()
            }
        }
    var isCircle = false

    val path = Path()
    var tmpRect = RectF()

    /**
     * Initialized from radius before any setter can run, so every corner starts at 0.
     */
    var radiusTopLeft = radius
    var radiusTopRight = radius
    var radiusBottomLeft = radius
    var radiusBottomRight = radius

    /**
     * Remembered radii that setCornerVisibility restores when a corner is shown again.
     */
    var defRadiusTopLeft = radius
    var defRadiusTopRight = radius
    var defRadiusBottomLeft = radius
    var defRadiusBottomRight = radius

    fun loadFromAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.RoundView)
            // Whole-pixel radius, and assigning it fires the setter; corner attributes that are
            // absent fall back to it, while present ones are read unrounded with getDimension.
            radius = arr.getDimensionPixelSize(R.styleable.RoundView_radius, 0).toFloat()
            isCircle = arr.getBoolean(R.styleable.RoundView_circle, false)
            // top left, top right, bottom left, bottom right
            setCornerRadius(
                    arr.getDimension(R.styleable.RoundView_topLeftRadius, radius),
                    arr.getDimension(R.styleable.RoundView_topRightRadius, radius),
                    arr.getDimension(R.styleable.RoundView_bottomLeftRadius, radius),
                    arr.getDimension(R.styleable.RoundView_bottomRightRadius, radius))
            arr.recycle()
        }
    }

    /**
     * Sets visibility for all corners
     */
    fun setCornerVisibility(topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean) {
        // A hidden corner gets radius 0 but keeps its default, e.g. radius 12 with only the top
        // corners visible gives top 12 and bottom 0, which sends setSize to preparePath.
        radiusTopLeft = if (topLeft) defRadiusTopLeft else 0f
        radiusTopRight = if (topRight) defRadiusTopRight else 0f
        radiusBottomLeft = if (bottomLeft) defRadiusBottomLeft else 0f
        radiusBottomRight = if (bottomRight) defRadiusBottomRight else 0f
        onRadiusChanged()
    }

    /**
     * Sets corner radius individually.
     *
     * @param topLeft Top left corner radius
     * @param topRight Top right corner radius
     * @param bottomLeft  Bottom left corner radius
     * @param bottomRight  Bottom right corner radius
     */
    fun setCornerRadius(topLeft:Float = radius, topRight: Float = radius, bottomLeft: Float= radius, bottomRight:Float = radius) {
        radiusTopLeft = topLeft
        radiusTopRight = topRight
        radiusBottomLeft = bottomLeft
        radiusBottomRight = bottomRight

        defRadiusTopLeft = topLeft
        defRadiusTopRight = topRight
        defRadiusBottomLeft = bottomLeft
        defRadiusBottomRight = bottomRight
        onRadiusChanged()
    }

    open fun onRadiusChanged() {}

    fun setSize(width: Int, height: Int) {
        path.reset()
        if (isCircle) {
            // Circle centred in the view with diameter equal to the shorter side, e.g. 200 by 100
            // gives centre (100, 50) and radius 50.
            path.addCircle(width/2f, height/2f, Math.min(width,
                    height)/2f, Path.Direction.CW)
        } else if (radiusTopLeft == radiusTopRight && radiusTopLeft == radiusBottomLeft && radiusTopLeft == radiusBottomRight) {
            tmpRect.set(0f, 0f, width.toFloat(), height.toFloat())
            path.addRoundRect(tmpRect, radiusTopLeft, radiusTopLeft, Path.Direction.CW)
        } else {
            preparePath(0f, 0f, width.toFloat(), height.toFloat())
        }
    }

    /**
     * Traces clockwise from just right of the top-left corner; each corner is a cubic whose second
     * control point sits on the corner itself, giving a rounded curve rather than a true circular
     * arc. Radii are not clamped to the size.
     */
    private fun preparePath(left: Float, top: Float, right: Float, bottom: Float) {
        path.reset()
        path.moveTo(left + radiusTopLeft, top)
        path.lineTo(right - radiusTopRight, top)
        path.cubicTo(right - radiusTopRight, top, right, top, right, top + radiusTopRight)

        path.lineTo(right, bottom - radiusBottomRight)
        path.cubicTo(right, bottom - radiusBottomRight, right, bottom,
                right - radiusBottomRight, bottom)

        path.lineTo(left + radiusBottomLeft, bottom)
        path.cubicTo(left + radiusBottomLeft, bottom, left, bottom,
                left, bottom - radiusBottomLeft)

        path.lineTo(left, top + radiusTopLeft)
        path.cubicTo(left, top + radiusTopLeft, left, top, left + radiusTopLeft, top)
    }
}

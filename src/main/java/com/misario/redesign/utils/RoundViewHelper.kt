/*
 * Attaches RoundHelper to a view: it prepares the view for path clipping, wraps drawing in a clip
 * to the current path, and rebuilds the path and redraws when radii change after layout.
 */
package com.misario.redesign.utils

import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat

class RoundViewHelper(val view: View,attrs: AttributeSet?) : RoundHelper() {

    init {
        if (view is ViewGroup) {
            // ViewGroups skip draw() by default; enabling it lets the overridden draw apply the
            // clip.
            view.setWillNotDraw(false)
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        loadFromAttributes(view.context, attrs)
    }

    fun dispatchDraw(canvas: Canvas, superCall: () -> Unit){
        canvas.save()
        canvas.clipPath(path)
        superCall()
        canvas.restore()
    }

    override fun onRadiusChanged() {
        super.onRadiusChanged()
        // Before layout there is no size; onSizeChanged builds the path then.
        if (ViewCompat.isLaidOut(view) && view.measuredWidth > 0 && view.measuredHeight > 0) {
            setSize(view.measuredWidth, view.measuredHeight)
            view.invalidate()
        }
    }

    companion object {
        const val isOutlineEnabled = false
    }
}

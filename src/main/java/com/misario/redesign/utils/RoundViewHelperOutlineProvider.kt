/*
 * Outline provider that hands the helper's path to the view outline through setConvexPath and
 * switches on clipToOutline, logging whether the outline can clip each time it is queried.
 */
package com.misario.redesign.utils

import android.annotation.SuppressLint
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.misario.Log

class RoundViewHelperOutlineProvider(private val helper: RoundViewHelper) : ViewOutlineProvider() {
    @SuppressLint("NewApi")
    override fun getOutline(view: View, outline: Outline) {
        Log.e("TEST", "outline: ${outline.canClip()}")
        outline.setConvexPath(helper.path)
        view.clipToOutline = true
    }

}

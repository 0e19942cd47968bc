/*
 * A selectable interest with a numeric key, a title and a mutable selection flag. The list of
 * interests comes from the profile/interests resource group, and each key maps to a raw icon.
 */
package com.misario.redesign.components.profile.adapters

import android.content.Context
import com.misario.redesign.utils.Res
import com.misario.redesign.utils.asList

data class Interest constructor(
    val key: Int,
    val title: CharSequence,
    var isSelected: Boolean = false) {

  companion object {

    /**
     * The list is rebuilt on every access, so selection flags are not shared between calls.
     */
    val profileInterests: List<Interest> get() {
      return Res.getGroupValues("profile", "interests").asList {
        Interest(it.optInt("key"), Res.text(it.optString("value")))
      }
    }
  }

  fun getImage(context: Context): Int {
    // For key 7 this looks up ic_interest_7 and returns 0 if no raw resource matches.
    return context.resources.getIdentifier("ic_interest_$key", "raw", context.packageName)
  }

}

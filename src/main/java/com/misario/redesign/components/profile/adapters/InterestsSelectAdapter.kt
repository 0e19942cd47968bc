/*
 * A RecyclerView adapter of Interest tiles with stable IDs. The selected interests are read back
 * by filtering on each item's flag.
 */
package com.misario.redesign.components.profile.adapters

import android.view.ViewGroup
import com.misario.R
import maestro123.pxcomponent.EasyAdapter

class InterestsSelectAdapter : EasyAdapter<Interest, InterestSelectViewHolder>() {

  var onItemSelectionChangeListener: (() -> Unit)? = null

  init {
    // Stable IDs come from getItemId, which lets RecyclerView keep each tile matched to its
    // interest across updates.
    setHasStableIds(true)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestSelectViewHolder {
    return InterestSelectViewHolder(inflate(parent, R.layout.interest_select_item_view))
  }

  /**
   * The interest key is the ID, so keys must be unique within the list.
   */
  override fun getItemId(position: Int): Long {
    return getItemAtPosition(position).key.toLong()
  }

  /**
   * Computed on each read, in list order.
   */
  val selectedItems: List<Interest> get() {
    return items.filter { it.isSelected }
  }
}

/*
 * A RecyclerView adapter that inflates profile_edit_selection_entry rows for ProfileEditEntry
 * items and holds them in ProfileEditSelectionViewHolder.
 */
package com.misario.redesign.components.profile.adapters

import android.view.ViewGroup
import com.misario.R
import maestro123.pxcomponent.EasyAdapter

class ProfileEditSelectionAdapter : EasyAdapter<ProfileEditEntry, ProfileEditSelectionViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileEditSelectionViewHolder {
    return ProfileEditSelectionViewHolder(inflate(parent, R.layout.profile_edit_selection_entry))
  }

}

/*
 * Shows a ProfileEditEntry in one checked text view, which displays the entry's title and checked
 * state.
 */
package com.misario.redesign.components.profile.adapters

import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.misario.R
import maestro123.pxcomponent.IBindableView

class ProfileEditSelectionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), IBindableView<ProfileEditEntry> {

  private val compoundButton = itemView.findViewById<AppCompatCheckedTextView>(R.id.compound_button)

  override fun bind(data: ProfileEditEntry) {
    compoundButton.text = data.title
    // This only copies the stored flag onto the view. Nothing here writes the view's state back to
    // the entry.
    compoundButton.isChecked = data.isChecked
  }
}

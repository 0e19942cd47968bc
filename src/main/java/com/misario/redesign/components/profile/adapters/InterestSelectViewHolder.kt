/*
 * Binds an Interest to a tile holding a title, an SVG icon and a checkmark. syncSelectionState can
 * also be called on its own after a selection changes, which updates the checkmark without
 * reloading the icon.
 */
package com.misario.redesign.components.profile.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.misario.R
import com.pixplicity.sharp.Sharp
import maestro123.pxcomponent.IBindableView

class InterestSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IBindableView<Interest> {

  val image: ImageView = itemView.findViewById(R.id.image)
  val checkmark: ImageView = itemView.findViewById(R.id.checkmark)
  val txtTitle: TextView = itemView.findViewById(R.id.txt_title)

  override fun bind(data: Interest) {
    txtTitle.text = data.title
    // Sharp parses the raw resource from getImage as SVG and draws it into the image view.
    Sharp.loadResource(itemView.context.resources, data.getImage(itemView.context)).into(image)
    syncSelectionState(data)
  }

  fun syncSelectionState(data: Interest) {
    // Animates the checkmark's visibility change. The cast requires the item's root view to be a
    // ViewGroup.
    TransitionManager.beginDelayedTransition(itemView as ViewGroup)
    checkmark.visibility = if (data.isSelected) View.VISIBLE else View.GONE
  }
}

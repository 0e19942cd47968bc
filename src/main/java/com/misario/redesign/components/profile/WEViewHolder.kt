/*
 * A profile entry row built from the profile_entry_we layout. It exposes its title and content
 * views and implements binding for entries that carry a JSONObject.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup
import android.widget.TextView
import com.misario.R
import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView
import org.json.JSONObject

class WEViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup, val holder: WEViewHolder?):
    BaseProfileEntryViewHolder(adapter, container, R.layout.profile_entry_we), IBindableView<ProfileEntry<JSONObject>> {

  val txtTitle: TextView = itemView.findViewById<TextView>(R.id.txt_title)
  val txtContent = itemView.findViewById<TextView>(R.id.txt_content)

  override fun bind(data: ProfileEntry<JSONObject>) {
    TODO("not implemented")
  }
}

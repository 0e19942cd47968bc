/*
 * Shows a profile entry whose data is a title and content pair, using the summary layout.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup
import android.widget.TextView
import com.misario.R
import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class SummaryViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) : BaseProfileEntryViewHolder(adapter, container, R.layout.profile_entry_summary), IBindableView<ProfileEntry<Pair<String, CharSequence>>> {

    /**
     * Both views are looked up once, at construction; a layout without these ids makes `!!` throw.
     */
    val txtTitle: TextView = itemView.findViewById<TextView>(R.id.txt_title)!!
    val txtContent: TextView = itemView.findViewById<TextView>(R.id.txt_content)!!

    override fun bind(data: ProfileEntry<Pair<String, CharSequence>>) {
        // The pair's first part becomes the title and the second the content.
        txtTitle.text = data.data.first
        txtContent.text = data.data.second
    }
}

/*
 * Holder for an about entry: it inflates profile_entry_about through the base holder and shows the
 * entry's pair, the first part as the title and the second as the content.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup
import android.widget.TextView

import com.misario.R

import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class AboutViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        BaseProfileEntryViewHolder(adapter, container, R.layout.profile_entry_about),
        IBindableView<ProfileEntry<Pair<String, CharSequence>>> {

    val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    val txtContent: TextView = itemView.findViewById(R.id.txt_content)

    override fun bind(data: ProfileEntry<Pair<String, CharSequence>>) {
        txtTitle.text = data.data.first
        // Content is a CharSequence, so styled text passes straight to the TextView.
        txtContent.text = data.data.second
    }
}

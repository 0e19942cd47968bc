/*
 * Renders one profile detail row with a title and content. The title is always set, and the
 * content line is shown only when the entry has display content.
 */
package com.misario.redesign.components.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.misario.R

import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class DetailViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        BaseProfileEntryViewHolder(adapter, container, R.layout.profile_entry_detail),
        IBindableView<ProfileEntry<BaseProfilePresenter.DetailEntryHolder>> {

    val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    val txtContent: TextView = itemView.findViewById(R.id.txt_content)

    override fun bind(data: ProfileEntry<BaseProfilePresenter.DetailEntryHolder>) {
        txtTitle.setText(data.data.title)
        val displayContent = data.data.displayContent
        // Both branches set visibility, so a holder bound again after a null-content entry shows
        // its content line once more. GONE also removes the line's space.
        if (displayContent == null) {
            txtContent.visibility = View.GONE
        } else {
            txtContent.setText(displayContent)
            txtContent.visibility = View.VISIBLE
        }
    }

}

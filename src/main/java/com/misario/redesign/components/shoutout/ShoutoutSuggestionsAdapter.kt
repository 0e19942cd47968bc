/*
 * Shows shoutout suggestions in a RecyclerView. The adapter inflates shoutout_suggestion_item_view
 * for each holder, and the holder writes each suggestion's title into its txt_content view.
 */
package com.misario.redesign.components.shoutout

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.misario.R

import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class ShoutoutSuggestionsAdapter : EasyAdapter<ShoutoutSuggestion, ShoutoutSuggestionsAdapter.ShoutoutSuggestionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoutoutSuggestionViewHolder {
        return ShoutoutSuggestionViewHolder(inflate(parent, R.layout.shoutout_suggestion_item_view))
    }

    inner class ShoutoutSuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IBindableView<ShoutoutSuggestion> {

        /**
         * Looked up once per holder, so bind, which runs again whenever the row is reused, only
         * has to set the text.
         */
        private val txtContent = itemView.findViewById<TextView>(R.id.txt_content)

        override fun bind(data: ShoutoutSuggestion) {
            // Only the title is displayed; the suggestion's key is not read here.
            txtContent.text = data.title
        }
    }
}

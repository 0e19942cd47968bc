/*
 * Shows a profile's interests as a horizontal list. The holder installs its own adapter on the
 * recycler view it inherits and sets the section title and its leading icon. The adapter creates
 * one row holder per item from the shared horizontal-list item layout. Each row binds an
 * Interest's title and loads its image resource with Sharp into a rounded image view.
 */
package com.misario.redesign.components.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.misario.R
import com.misario.redesign.components.profile.adapters.Interest
import com.misario.redesign.utils.RoundedImageView
import com.pixplicity.sharp.Sharp
import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class InterestsViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) : HorizontalListViewHolder<Interest>(adapter, container) {

    /**
     * Overrides the base class's adapter property with this holder's interests adapter; the init
     * block attaches the same instance to the recycler view.
     */
    override val recycleAdapter: EasyAdapter<Interest, *> = InterestsAdapter()

    init {
        recyclerView.adapter = recycleAdapter
        // The title text and a left-side icon (no top, right or bottom drawable) are fixed for
        // every instance.
        txtTitle.setText(R.string.interests_plain_text)
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_interests, 0, 0, 0)
    }

    inner class InterestsAdapter : EasyAdapter<Interest, InterestViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestViewHolder {
            return InterestViewHolder(inflate(parent, R.layout.profile_horizontal_list_item_layout))
        }
    }

    /**
     * Inner class, so each row holder is tied to the enclosing list holder instance.
     */
    inner class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IBindableView<Interest> {

        val txtTitle: TextView = itemView.findViewById(R.id.name)
        val imageView: RoundedImageView = itemView.findViewById(R.id.profile_horizontal_list_item_iv)

        init {
            // Turns off circular clipping so interest images keep the view's non-circle rounding
            // rather than a profile-photo circle.
            imageView.roundHelper.isCircle = false
        }

        override fun bind(data: Interest) {
            txtTitle.setText(data.title)
            // The image resource id comes from the Interest with the item's context, then is
            // parsed by Sharp and drawn into the view on each bind.
            Sharp.loadResource(itemView.context.resources, data.getImage(itemView.context)).into(imageView)
        }
    }
}

/*
 * Binds ProfileInfoContainerModel items to radar card holders inflated from
 * radar_card_view_redesign. A tap on a card's photo pager sends the holder and its bound model to
 * the constructor callback. Super-like taps go to superLikeClickListener, which is read at tap
 * time, so it may be set after the holders exist.
 */
package com.misario.redesign.components.radar

import android.view.LayoutInflater
import android.view.ViewGroup

import com.misario.R
import com.misario.core.model.ProfileInfoContainerModel

import maestro123.pxcomponent.EasyAdapter

class RadarAdapter(internal val itemClickListener: (RadarItemViewHolder, ProfileInfoContainerModel) -> Unit) :
        EasyAdapter<ProfileInfoContainerModel, RadarItemViewHolder>() {

    var superLikeClickListener: ((RadarItemViewHolder) -> Unit)? = null

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadarItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.radar_card_view_redesign, parent, false)
        return RadarItemViewHolder(view, {
            superLikeClickListener?.invoke(it)
        }).apply {
            pager.setOnClickListener {
                // A holder with no bound data yet ignores the tap.
                currentData?.let { data -> itemClickListener.invoke(this, data) }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the hashCode of the item's hash widened to Long, so two items whose hash
        // values produce the same hashCode share an id.
        return getItemAtPosition(position).hash.hashCode().toLong()
    }
}

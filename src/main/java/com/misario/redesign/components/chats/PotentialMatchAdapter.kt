/*
 * Recycler adapter for RadarUser items that inflates item_view_potential_match into each holder
 * and keys rows by stable ids.
 */
package com.misario.redesign.components.chats

import android.view.ViewGroup

import com.misario.R
import com.misario.core.model.RadarUser

import maestro123.pxcomponent.EasyAdapter

class PotentialMatchAdapter : EasyAdapter<RadarUser, PotentialUserViewHolder>() {

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PotentialUserViewHolder {
        return PotentialUserViewHolder(inflate(parent, R.layout.item_view_potential_match))
    }

    override fun getItemId(position: Int): Long {
        // The stable id is the hashCode of the item's hash value widened to Long, so every id
        // stays within Int range.
        return getItemAtPosition(position).hash.hashCode().toLong()
    }
}

/*
 * Shows a profile's social groups as a titled horizontal strip. It gives the shared horizontal
 * list holder an adapter whose items reuse the group item holder from the profile groups adapter.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup

import com.misario.R
import com.misario.core.model.SocialGroup
import com.misario.fragments.user.ProfileGroupsAdapter

import maestro123.pxcomponent.EasyAdapter

class CommunitiesViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        HorizontalListViewHolder<SocialGroup>(adapter, container) {

    override val recycleAdapter: EasyAdapter<SocialGroup, *> = CommunitiesAdapter()

    /**
     * The adapter is attached here, not in the parent's init, because the overridden adapter
     * property is still unset while the parent constructor runs.
     */
    init {
        recyclerView.adapter = recycleAdapter
        txtTitle.setText(R.string.communities)
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_community, 0, 0, 0)
    }

    inner class CommunitiesAdapter : EasyAdapter<SocialGroup, ProfileGroupsAdapter.GroupItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileGroupsAdapter.GroupItemHolder {
            return ProfileGroupsAdapter.GroupItemHolder(inflate(parent, R.layout.profile_horizontal_list_item_layout))
        }
    }

}

/*
 * Shows a profile's friends as a titled horizontal strip. It gives the shared horizontal list
 * holder an adapter whose items reuse the friend item holder from the profile friends adapter.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup

import com.misario.R
import com.misario.core.model.SocialFriend
import com.misario.fragments.user.ProfileFriendsAdapter

import maestro123.pxcomponent.EasyAdapter

class FriendsViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        HorizontalListViewHolder<SocialFriend>(adapter, container) {

    override val recycleAdapter: EasyAdapter<SocialFriend, *> = FriendsAdapter()

    /**
     * The parent's init runs before the overridden adapter property is assigned, so the parent
     * cannot attach it and this init must.
     */
    init {
        recyclerView.adapter = recycleAdapter
        txtTitle.setText(R.string.friends_plain_text)
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friends, 0, 0, 0)
    }

    inner class FriendsAdapter : EasyAdapter<SocialFriend, ProfileFriendsAdapter.FriendItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileFriendsAdapter.FriendItemHolder {
            return ProfileFriendsAdapter.FriendItemHolder(inflate(parent, R.layout.profile_horizontal_list_item_layout))
        }
    }

}

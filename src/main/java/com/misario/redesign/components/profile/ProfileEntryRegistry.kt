/*
 * Maps each profile entry view type to a factory that builds the matching view holder, so an
 * adapter can turn a view type number into a holder. The map is filled once, when the object is
 * first used, and `create` only reads it. Most entry kinds get their own holder class, while the
 * ten physical and lifestyle detail types share `DetailViewHolder`.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup
import maestro123.pxcomponent.EasyAdapter

object ProfileEntryRegistry {

    /**
     * Keyed by view type and kept in insertion order; each value takes the owning adapter and the
     * parent view and returns a new holder.
     */
    private val mutableList = linkedMapOf<Int, (adapter: EasyAdapter<*, *>, container: ViewGroup) -> BaseProfileEntryViewHolder>()

    init {
        mutableList[ProfileEntry.typePhotos] = { adapter, container -> ImagesViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeSummary] = { adapter, container -> SummaryViewHolder(adapter, container) }

        mutableList[ProfileEntry.typeAboutMe] = { adapter, container -> AboutViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeInterests] = { adapter, container -> InterestsViewHolder(adapter, container) }
        // From here through `typeWeight`, every type builds the same `DetailViewHolder`, so those
        // rows differ only in the data bound to them.
        mutableList[ProfileEntry.typeLookingFor] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeRelationShip] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeBodyType] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeHairColor] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeEyeColor] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeKids] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeDrinking] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeSmoking] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeHeight] = { adapter, container -> DetailViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeWeight] = { adapter, container -> DetailViewHolder(adapter, container) }

        mutableList[ProfileEntry.typeFriends] = { adapter, container -> FriendsViewHolder(adapter, container) }
        mutableList[ProfileEntry.typeCommunities] = { adapter, container -> CommunitiesViewHolder(adapter, container) }
    }

    fun create(adapter: EasyAdapter<*, *>, container: ViewGroup, viewType: Int): BaseProfileEntryViewHolder {
        // Each call builds a fresh holder; a view type with no registered factory makes `!!` throw
        // a NullPointerException instead of returning a fallback holder.
        return mutableList[viewType]!!(adapter, container)
    }

}

package com.misario.redesign.components.profile

/**
 * One row of the profile screen: a type id, its data and whether the user may edit it.
 */
class ProfileEntry<T>(val id: Int, val data: T, val editable: Boolean) {

    companion object {

        /**
         * All type ids are distinct negative numbers. Their setters are private, so only this
         * companion can reassign them.
         */
        var TypePhotos = -1
            private set
        var TypeSummary = -2
            private set
        var TypeAboutMe = -3
            private set
        var TypeWork = -4
            private set
        var TypeEducation = -5
            private set
        var TypeInterests = -6
            private set
        var TypeLookingFor = -7
            private set
        var TypeRelationShip = -8
            private set
        var TypeBodyType = -9
            private set
        var TypeHeight = -10
            private set
        var TypeWeight = -11
            private set
        var TypeFamilyPlans = -12
            private set
        var TypeKids = -13
            private set
        var TypeHairColor = -14
            private set
        var TypeEyeColor = -15
            private set
        var TypeDrinking = -16
            private set
        var TypeSmoking = -17
            private set
        var TypeInstagram = -18
            private set
        var TypeFriends = -19
            private set
        var TypeCommunities = -20
            private set

    }

}

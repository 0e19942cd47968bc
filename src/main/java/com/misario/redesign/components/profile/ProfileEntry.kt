/*
 * Holds one item of profile data with an integer id and an editable flag. Named negative constants
 * in the companion give each profile section its own type id.
 */
package com.misario.redesign.components.profile

class ProfileEntry<T>(val id: Int, val data: T, val editable: Boolean) {

    companion object {

        /**
         * The ids are distinct negatives from -1 to -20. Private setters stop code outside the
         * companion from reassigning them, and the companion itself never does.
         */
        var typePhotos = -1
            private set
        var typeSummary = -2
            private set
        var typeAboutMe = -3
            private set
        var typeWork = -4
            private set
        var typeEducation = -5
            private set
        var typeInterests = -6
            private set
        var typeLookingFor = -7
            private set
        var typeRelationShip = -8
            private set
        var typeBodyType = -9
            private set
        var typeHeight = -10
            private set
        var typeWeight = -11
            private set
        var typeFamilyPlans = -12
            private set
        var typeKids = -13
            private set
        var typeHairColor = -14
            private set
        var typeEyeColor = -15
            private set
        var typeDrinking = -16
            private set
        var typeSmoking = -17
            private set
        var typeInstagram = -18
            private set
        var typeFriends = -19
            private set
        var typeCommunities = -20
            private set

    }

}

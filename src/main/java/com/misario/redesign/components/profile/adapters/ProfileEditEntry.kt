/*
 * A single checkable row with an ID, an optional key, a title and a mutable checked flag.
 */
package com.misario.redesign.components.profile.adapters

data class ProfileEditEntry(
    val id: Long,
    val key: Any?,
    val title: CharSequence,
    var isChecked: Boolean)

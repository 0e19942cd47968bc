/*
 * Turns a profile record into the ordered list of rows shown by a profile screen, and builds the
 * value choices for editing a single field. buildEntries reads profileInfo, adds photo, summary,
 * about, detail, interest, height, weight, friend and group rows, sorts them and hands them to the
 * view. Subclasses decide through isEditable whether empty fields still get rows and whether
 * performEdit opens a picker. Subclasses also supply submitUpdate for saving a chosen value. The
 * entry list is rebuilt from profileInfo on each bind, so profileInfo must be set before the view
 * binds.
 */
package com.misario.redesign.components.profile

import android.os.Bundle

import com.misario.R
import com.misario.core.model.BaseProfileInfo
import com.misario.redesign.components.profile.adapters.Interest
import com.misario.redesign.components.profile.adapters.ProfileEditEntry
import com.misario.redesign.utils.Res
import com.misario.redesign.utils.getOrNull
import com.misario.redesign.utils.ptext
import com.misario.utils.Utils

import maestro123.pxclean.base.Presenter

import org.json.JSONObject

abstract class BaseProfilePresenter<DataType : BaseProfileInfo, ViewType : BaseProfileFragment<*, *, *>> : Presenter<ViewType>() {

    /**
     * Every builder below accepts null here, so a presenter with no profile still produces the
     * photo, summary and, in edit mode, the blank editable rows.
     */
    var profileInfo: DataType? = null

    override fun onBind(view: ViewType, savedInstanceState: Bundle?) {
        buildEntries()
    }

    /**
     * Nothing is written to the bundle; state comes back by rebuilding entries from profileInfo in
     * onBind.
     */
    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

    }

    fun buildEntries() {
        val entries = mutableListOf<ProfileEntry<*>>()
        entries.add(ProfileEntry(ProfileEntry.typePhotos, profileInfo, isEditable()))
        entries.add(ProfileEntry(ProfileEntry.typeSummary, buildSummaryPair(profileInfo), isEditable()))

        // In edit mode the raw about text is kept so the user edits exactly what is stored; in
        // view mode buildAboutText may add more text.
        val about = if (isEditable()) profileInfo?.about
        else buildAboutText(profileInfo)

        // The about row is dropped in view mode when there is no text, but always shown in edit
        // mode so it can be filled in.
        if (isEditable() || !about.isNullOrEmpty()) {
            entries.add(ProfileEntry(ProfileEntry.typeAboutMe, Pair(if (isEditable()) view?.getString(R.string.about_you_plain_text)
            ?: "" else view?.getString(R.string.about_me_user_profile_simple)
                ?: "", about), isEditable()))
        }
        buildDetailPair(profileInfo, "looking_for", ProfileEntry.typeLookingFor, entries, isEditable())
        buildDetailPair(profileInfo, "relationship_status", ProfileEntry.typeRelationShip, entries, isEditable())
        buildDetailPair(profileInfo, "body_type", ProfileEntry.typeBodyType, entries, isEditable())
        buildDetailPair(profileInfo, "hair_color", ProfileEntry.typeHairColor, entries, isEditable())
        buildDetailPair(profileInfo, "eye_color", ProfileEntry.typeEyeColor, entries, isEditable())
        buildDetailPair(profileInfo, "kids", ProfileEntry.typeKids, entries, isEditable())
        buildDetailPair(profileInfo, "drinking", ProfileEntry.typeDrinking, entries, isEditable())
        buildDetailPair(profileInfo, "smoking", ProfileEntry.typeSmoking, entries, isEditable())

        // Interests, height and weight are read only when a details object exists; without one
        // none of these rows appear, even in edit mode.
        profileInfo?.details?.let { details ->
            val interestsEntry: ProfileEntry<*>? = if (!details.isNull("interests")) {
                val jsonInterestsIds = details.optJSONArray("interests")
                // Each array element is cast to Number, so the stored ids are expected to be
                // numeric; the known interests whose key appears in this array become the row
                // data.
                val interestsIds = Array(jsonInterestsIds.length()) { (jsonInterestsIds.opt(it) as Number).toInt() }
                ProfileEntry(ProfileEntry.typeInterests, Interest.profileInterests.filter { interestsIds.contains(it.key) }, isEditable())
            } else if (isEditable()) {
                ProfileEntry(ProfileEntry.typeInterests, emptyList<Interest>(), isEditable())
            } else null
            interestsEntry?.let {
                entries.add(it)
            }

            if (isEditable() || !details.isNull("height")) {
                // Unlike the lookup-based details, the raw height value is shown as plain text,
                // and the raw value is kept as currentValue for the picker.
                entries.add(ProfileEntry(ProfileEntry.typeWeight, DetailEntryHolder("height", details.getOrNull<Any>("height"), title = Res.text("profile>height.title"), displayContent = details.getOrNull<Any>("height")?.toString()), isEditable()))
            }
            if (isEditable() || !details.isNull("weight")) {
                entries.add(ProfileEntry(ProfileEntry.typeWeight, DetailEntryHolder("weight", details.getOrNull<Any>("weight"), title = Res.text("profile>weight.title"), displayContent = details.getOrNull<Any>("weight")?.toString()), isEditable()))
            }
        }

        profileInfo?.friends?.let {
            // Friend and community rows appear only for non-empty lists, whatever the edit mode.
            if (it.isNotEmpty()) entries.add(ProfileEntry(ProfileEntry.typeFriends, profileInfo?.friends, isEditable()))
        }
        profileInfo?.groups?.let {
            if (it.isNotEmpty()) entries.add(ProfileEntry(ProfileEntry.typeCommunities, profileInfo?.groups, isEditable()))
        }

        // Descending order by entry id
        entries.sortWith(Comparator { o1, o2 -> o2.id.compareTo(o1.id) })
        view?.setEntries(entries)
    }

    open fun buildSummaryPair(profile: DataType?): Pair<String, CharSequence> {
        val lineBuilder = StringBuilder()
        return profile?.let {
            // A zero or negative age is left out, so the line reads as just the gender text rather
            // than "0, ".
            if (it.age > 0) {
                lineBuilder.append(it.age).append(", ")
            }
            lineBuilder.append(ptext("const>gender|" + Utils.Sex.ofChar(it.gender).sex))
            Pair(it.name, lineBuilder)
        } ?: Pair("", "")
    }

    open fun buildAboutText(profile: DataType?): CharSequence {
        return StringBuilder()
            .append(profile?.about ?: "")
            // todo: add summary of profile info here
            .append("\nTODO: add summary of profile")
    }

    open fun buildDetailPair(profileInfo: BaseProfileInfo?, key: String, type: Int, entries: MutableList<ProfileEntry<*>>, editable: Boolean): DetailEntryHolder? {
        // optInt gives 0 for a missing key, so the lookup below needs the isNull check to avoid
        // matching a choice keyed 0.
        val detailValue = profileInfo?.details?.optInt(key)
        val pair = buildDetailPair(key, detailValue, {
            profileInfo?.let { info ->
                if (info.details?.isNull(key) == false) {
                    Res.getGroupValues("profile", key)?.let { groupValues ->
                        if (groupValues.length() > 0) {
                            for (i in 0 until groupValues.length()) {
                                val item = groupValues[i] as JSONObject
                                if (item.optInt("key") == detailValue) {
                                    // Returns from the lambda only, giving the display text of the
                                    // first choice whose key equals the stored number; when no
                                    // choice matches, the lambda falls through to null.
                                    return@buildDetailPair Res.text(item.optString("value"))
                                }
                            }
                        }
                    }
                }
            }
            null
        }, editable)
        pair?.let { entries.add(ProfileEntry(type, it, editable)) }
        return pair
    }

    open fun buildDetailPair(key: String, currentValue: Any?, contentGetter: () -> CharSequence?, allowNulls: Boolean = false): DetailEntryHolder? {
        val pair = contentGetter()
        // Null or empty content drops the row unless allowNulls is set; the title always comes
        // from the key, e.g. "profile>smoking.title".
        if (pair.isNullOrEmpty() && !allowNulls) return null
        return DetailEntryHolder(key, currentValue, Res.text("profile>$key.title"), pair)
    }

    /**
     * Does nothing outside edit mode; otherwise opens a picker with the field's title and all
     * choices, marking the current one.
     */
    fun performEdit(entry: ProfileEntry<BaseProfilePresenter.DetailEntryHolder>) {
        if (!isEditable()) return
        view?.showDialogPicker(entry.data.key, entry.data.title, collectProfileValues(entry.data.key, entry.data.currentValue))
    }

    private fun collectProfileValues(key: String, currentKey: Any?): List<ProfileEditEntry> {
        val result = mutableListOf<ProfileEditEntry>()
        when (key) {
            "height" -> {
                // The first choice, with id 0 and no value, means unset; it is selected when the
                // current value is null or 0.
                result.add(ProfileEditEntry(0, null, Res.text("const>profile.$key.title|0"), currentKey == null || currentKey == 0))
                // The boundary choices 139 and 220 are selected only for an Int current value,
                // while the loop choices match only a Long. A stored 175L therefore selects "175
                // cm", but a stored Int 175 selects nothing.
                result.add(ProfileEditEntry(139, 139.toString(), "<139 " + Res.text("const>cm"), currentKey is Int && 139 == currentKey))
                for (i in 140..219L) {
                    result.add(ProfileEditEntry(i, i.toString(), "$i " + Res.text("const>cm"), currentKey is Long && i == currentKey))
                }
                result.add(ProfileEditEntry(220, 220.toString(), "220+ " + Res.text("const>cm"), currentKey is Int && 220 == currentKey))
            }
            "weight" -> {
                result.add(ProfileEditEntry(0, null, Res.text("const>profile.$key.title|0"), currentKey == null || currentKey == 0))
                result.add(ProfileEditEntry(39, 39.toString(), "<39" + Res.text("const>kg"), currentKey is Int && 39 == currentKey))
                // Weight follows the same layout as height: unset, then "<39", then 40 to 149 kg,
                // then "150+".
                for (i in 40..149L) {
                    result.add(ProfileEditEntry(i, i.toString(), "$i " + Res.text("const>kg"), currentKey is Long && i == currentKey))
                }
                result.add(ProfileEditEntry(150, 150.toString(), "150+ " + Res.text("const>kg"), currentKey is Int && 150 == currentKey))
            }
            else -> {
                result.add(ProfileEditEntry(0, null, Res.text("const>profile.$key.title|0"), currentKey == null || currentKey == 0))
                Res.getGroupValues("profile", key)?.let { groupValues ->
                    if (groupValues.length() > 0) {
                        for (i in 0 until groupValues.length()) {
                            val item = groupValues[i] as JSONObject
                            val itemKey = item.opt("key")
                            val itemValue = item.optString("value")
                            // The ids start at 1 (index 0 gives id 1), so they never clash with
                            // the unset choice at 0. A choice is selected when its key equals the
                            // current value.
                            result.add(ProfileEditEntry(1L + i, itemKey, ptext(itemValue), currentKey == itemKey))
                        }
                    }
                }
            }
        }
        return result
    }

    abstract fun submitUpdate(key: String, value: Any?)
    abstract fun isEditable(): Boolean

    /**
     * Couples a field key with its raw stored value for the picker, the title, and the text shown
     * in the row, which may be null in edit mode.
     */
    data class DetailEntryHolder(
            val key: String,
            val currentValue: Any?,
            val title: CharSequence,
            val displayContent: CharSequence?
    )
}

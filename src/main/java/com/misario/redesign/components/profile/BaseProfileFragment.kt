/*
 * Base screen for profile pages that lists ProfileEntry items in a RecyclerView and turns taps on
 * entries into edit flows. The presenter supplies entries through setEntries. Each entry's id is
 * both its stable id and its view type, so ProfileEntryRegistry builds the holder and
 * onItemClicked picks the action from that same value. Edits come back from a full-screen text
 * input for the about entry, an interests picker, or a single-choice dialog from showDialogPicker,
 * and each of these ends in presenter.submitUpdate with a key and a value.
 */
package com.misario.redesign.components.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.TransitionSet

import com.afollestad.materialdialogs.MaterialDialog
import com.misario.R
import com.misario.core.model.BaseProfileInfo
import com.misario.redesign.base.BaseFragment
import com.misario.redesign.components.profile.adapters.Interest
import com.misario.redesign.components.profile.adapters.ProfileEditEntry
import com.misario.redesign.components.profile.adapters.ProfileEditSelectionAdapter
import com.misario.redesign.utils.FullScreenInputFragment

import maestro123.easyapp.recycle.DividerItemDecoration
import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.OnItemClickListener

abstract class BaseProfileFragment<DType : BaseProfileInfo, SType : BaseProfileFragment<DType, SType, PType>, PType : BaseProfilePresenter<DType, SType>>
    : BaseFragment<SType, PType>(),
        OnItemClickListener<ProfileEntry<*>, RecyclerView.ViewHolder>,
        FullScreenInputFragment.FullScreenInputFragmentListener,
        InterestsSelectFragment.InterestsFragmentListener {

    companion object {
        val TAG: String = BaseProfileFragment::class.java.simpleName
        /**
         * Tag given to the about input dialog; the confirm callback compares it against
         * fragment.tag to tell which input finished.
         */
        var TAG_ABOUT_INPUT = "about_input"
            private set

        /**
         * Runs bounds, transform and image-matrix changes together; onCreate uses it for the
         * enter, shared-enter and shared-return transitions.
         */
        class EnterTransition : TransitionSet() {
            init {
                ordering = ORDERING_TOGETHER
                addTransition(ChangeBounds())
                        .addTransition(ChangeTransform())
                        .addTransition(ChangeImageTransform())
            }
        }
    }

    protected lateinit var recyclerView: RecyclerView

    private val recycleAdapter = ProfileAdapter()

    init {
        // Taps on any row in the list go through onItemClicked.
        recycleAdapter.onItemClickListener = { adapter, holder, item, position -> onItemClicked(adapter, holder, item, position) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = EnterTransition()
        sharedElementEnterTransition = EnterTransition()
        sharedElementReturnTransition = EnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_base_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Divider is drawn above every entry except the first one
        recyclerView.addItemDecoration(object : DividerItemDecoration(recyclerView.context, R.drawable.bg_profile_divider) {
            override fun canDraw(view: View, recyclerView: RecyclerView): Boolean {
                return recyclerView.getChildViewHolder(view).adapterPosition > 0
            }
        })
        recyclerView.adapter = recycleAdapter
        // The base onViewCreated runs last, after the list has its layout manager, decoration and
        // adapter.
        super.onViewCreated(view, savedInstanceState)
    }

    fun setEntries(entries: List<ProfileEntry<*>>) {
        recycleAdapter.setItems(entries, null)
    }

    /**
     * holder.itemViewType equals the entry id, so each branch matches one ProfileEntry type
     * constant; entry types not listed in the chain fall through to presenter.performEdit.
     */
    override fun onItemClicked(adapter: EasyAdapter<ProfileEntry<*>, RecyclerView.ViewHolder>, holder: RecyclerView.ViewHolder, item: ProfileEntry<*>, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == ProfileEntry.typePhotos) {
        } else if (viewType == ProfileEntry.typeFriends) {
        } else if (viewType == ProfileEntry.typeCommunities) {
        } else if (viewType == ProfileEntry.typeSummary) {
        } else if (viewType == ProfileEntry.typeAboutMe) {
            // Assumes the about entry holds a Pair whose second part is a String; other
            // CharSequence types fail the cast.
            FullScreenInputFragment.instance((item.data as Pair<String, CharSequence>).second as String)
                    .show(childFragmentManager, TAG_ABOUT_INPUT)
        } else if (viewType == ProfileEntry.typeWork) {
        } else if (viewType == ProfileEntry.typeEducation) {
        } else if (viewType == ProfileEntry.typeInterests) {
            InterestsSelectFragment().show(childFragmentManager, "")
        } else if (viewType == ProfileEntry.typeInstagram) {
        } else {
            // The unchecked cast relies on every remaining entry type carrying a
            // DetailEntryHolder.
            presenter.performEdit(item as ProfileEntry<BaseProfilePresenter.DetailEntryHolder>)
        }
    }

    fun showDialogPicker(key: String, title: CharSequence, variants: List<ProfileEditEntry>) {
        val adapter = ProfileEditSelectionAdapter()
        adapter.setItems(variants, null)
        // Requires the fragment to be attached, since a null context throws here.
        val dialog = MaterialDialog.Builder(this.context!!)
                .title(title)
                .adapter(adapter, null)
                .show()
        // The listener is set after show because it must close over the dialog instance; a tap
        // dismisses the dialog and then submits the chosen variant's key under the given key.
        adapter.onItemClickListener = { _, _, item, _ ->
            dialog.dismiss()
            presenter.submitUpdate(key, item.key)
        }
    }

    override fun onFullScreenInputFragmentConfirmed(fragment: FullScreenInputFragment) {
        if (fragment.tag == TAG_ABOUT_INPUT) {
            // Only the about input submits its text; a confirmation from any other tag is just
            // dismissed.
            presenter.submitUpdate("about", fragment.getText())
        }
        // Allowing state loss lets the dismiss go through even after the host has saved its state.
        fragment.dismissAllowingStateLoss()
    }

    override fun onFullScreenInputFragmentCanceled(fragment: FullScreenInputFragment) {

    }

    override fun onFullScreenInputFragmentDismissed(fragment: FullScreenInputFragment) {

    }

    override fun onInterestsFragmentConfirmed(fragment: InterestsSelectFragment, list: List<Interest>) {
        // Builds a bracketed, comma-joined list of keys; for example, keys a and b give "[a,b]"
        // and an empty list gives "[]".
        val stringBuilder = StringBuilder("[")
        for (interest in list) {
            // Length above 1 means at least one key follows the opening bracket, so a comma is
            // needed before the next one.
            if (stringBuilder.length > 1) {
                stringBuilder.append(",")
            }
            stringBuilder.append(interest.key)
        }
        stringBuilder.append("]")
        presenter.submitUpdate("interests", stringBuilder.toString())
    }

    override fun onInterestsFragmentCanceled(fragment: InterestsSelectFragment) {

    }

    override fun onInterestsFragmentDismissed(fragment: InterestsSelectFragment) {

    }

    inner class ProfileAdapter : EasyAdapter<ProfileEntry<*>, RecyclerView.ViewHolder>() {

        init {
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The registry builds a holder from the view type, which is the entry id, and the
            // result is cast to a RecyclerView holder.
            return ProfileEntryRegistry.create(this, parent, viewType) as RecyclerView.ViewHolder
        }

        override fun getItemId(position: Int): Long {
            // Entry ids must be unique within the list, because they act as stable ids.
            return getItemAtPosition(position).id.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return getItemAtPosition(position).id
        }
    }
}

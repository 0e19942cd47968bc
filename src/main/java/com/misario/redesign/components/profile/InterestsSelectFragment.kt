/*
 * Runs a full-screen dialog where the user toggles interests in a grid and reports the outcome
 * through a listener. The grid is filled from the predefined profile interests list, and each tap
 * flips an item's selection. Done passes the adapter's selected items to the listener and then
 * dismisses. Cancel and dismiss are forwarded as separate callbacks.
 */
package com.misario.redesign.components.profile

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.misario.R
import com.misario.redesign.components.profile.adapters.Interest
import com.misario.redesign.components.profile.adapters.InterestsSelectAdapter
import com.misario.redesign.utils.BaseFullScreenDialog

import maestro123.easyapp.recycle.SpaceItemDecoration

class InterestsSelectFragment : BaseFullScreenDialog() {

    companion object {}

    lateinit var recyclerView: RecyclerView
    val listAdapter = InterestsSelectAdapter()

    /**
     * An explicitly set listener wins, and the fallback is looked up on each read without being
     * stored.
     */
    var listener: InterestsFragmentListener? = null
        get() {
            // Falls back to the parent fragment or the activity when no listener was set
            if (field == null) {
                (parentFragment as? InterestsFragmentListener)?.let { return it }
                (activity as? InterestsFragmentListener)?.let { return it }
            }
            return field
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_interesets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back closes without the confirm callback. dismissAllowingStateLoss avoids the exception
        // a plain dismiss throws after the host's state is saved.
        view.findViewById<View>(R.id.btn_back).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btn_done).setOnClickListener {
            // Confirm is sent before dismissing, so the listener gets it ahead of the dismissed
            // callback.
            listener?.onInterestsFragmentConfirmed(this, listAdapter.selectedItems)
            dismissAllowingStateLoss()
        }

        val spanCount = resources.getInteger(R.integer.interests_span_count)
        recyclerView = view.findViewById(R.id.list)
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        recyclerView.addItemDecoration(SpaceItemDecoration(context))
        recyclerView.adapter = listAdapter
        // Selection is kept on the Interest item itself, and only the tapped holder is refreshed
        // instead of the whole list.
        listAdapter.onItemClickListener = { _, holder, item, _ ->
            item.isSelected = !item.isSelected
            holder.syncSelectionState(item)
        }
        listAdapter.setItems(Interest.Companion.profileInterests, null)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onInterestsFragmentCanceled(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onInterestsFragmentDismissed(this)
    }

    interface InterestsFragmentListener {

        fun onInterestsFragmentConfirmed(fragment: InterestsSelectFragment, list: List<Interest>)

        fun onInterestsFragmentCanceled(fragment: InterestsSelectFragment)

        fun onInterestsFragmentDismissed(fragment: InterestsSelectFragment)

    }

}

/*
 * Turns DataList callbacks into view updates: item updates are optionally sorted, diffed against
 * the previously shown list and posted to the view, while request finish and failure callbacks
 * post a view state. Every view call is posted to the main thread and is skipped when getView
 * returns null.
 */
package maestro123.pxcomponent.presenters

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.DiffUtil
import java.util.Collections
import maestro123.pxclean.base.Error
import maestro123.pxclean.base.Presenter
import maestro123.pxcomponent.data.DataList
import maestro123.pxcomponent.data.DataListCallback
import maestro123.pxcomponent.views.ListContentView
import maestro123.pxcomponent.views.ViewState

abstract class ListContentPresenter<ItemType, ViewType : ListContentView<ItemType>> : Presenter<ViewType>() {

    var comparator: Comparator<ItemType>? = null

    protected val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Last list sent to the view and the old side of the next diff; it starts empty, so the first
     * update inserts everything.
     */
    private var currentItems = Collections.emptyList<ItemType>()

    protected val dataListCallback = object : DataListCallback<ItemType> {
        override fun onUpdated(list: DataList<*, *>, items: List<ItemType>, from: DataList.UpdateFrom) {
            setListData(items)
        }

        override fun onRequestFinished(list: DataList<*, *>) {
            uiHandler.post {
                // Shows Empty or None by list contents; the last argument separates full requests
                // (false) from diff requests (true).
                getView()?.setState(if (list.isEmpty) ViewState.Empty else ViewState.None, null, false)
            }
        }

        override fun onRequestFailed(list: DataList<*, *>, error: Error) {
            uiHandler.post {
                getView()?.setState(ViewState.Error, error, false)
            }
        }

        override fun onDiffRequestFinished(list: DataList<*, *>) {
            uiHandler.post {
                getView()?.setState(if (list.isEmpty) ViewState.Empty else ViewState.None, null, true)
            }
        }

        override fun onDiffRequestFailed(list: DataList<*, *>, error: Error) {
            uiHandler.post {
                getView()?.setState(ViewState.Error, error, true)
            }
        }

    }

    abstract fun requestList(more: Boolean)

    abstract fun requestDiff()

    open fun setListData(newItems: List<ItemType>) {
        // Sorting happens in place, so newItems must be mutable whenever a comparator is set.
        if (comparator != null) {
            Collections.sort(newItems, comparator!!)
        }
        // Reading, diffing and replacing currentItems under one lock makes each update diff
        // against the list the previous one stored, and posts in that order.
        synchronized(this) {
            val oldItems = currentItems
            val diffResult = DiffUtil.calculateDiff(getDiffCallback(oldItems, newItems))
            currentItems = newItems
            uiHandler.post { getView()?.setListData(newItems, diffResult) }
        }
    }

    open fun getDiffCallback(oldItems: List<ItemType>, newItems: List<ItemType>): DiffUtil.Callback {
        return object : DiffUtil.Callback() {
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                // Both checks use equals, so a changed item counts as a different item; null items
                // never match and are reported as removed and re-inserted.
                return oldItem != null && oldItem == newItem
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                return oldItem != null && oldItem == newItem
            }

            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }
        }
    }

}

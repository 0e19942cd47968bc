package maestro123.pxcomponent.data

import maestro123.pxclean.base.Error

/**
 * Invoked on the thread doing the request or commit, often a background thread.
 */
interface DataListCallback<T> {
    fun onUpdated(list: DataList<T, *>, items: List<T>, from: DataList.UpdateFrom)
    fun onRequestFinished(list: DataList<T, *>)
    fun onRequestFailed(list: DataList<T, *>, error: Error)
    fun onDiffRequestFinished(list: DataList<T, *>)
    fun onDiffRequestFailed(list: DataList<T, *>, error: Error)
}

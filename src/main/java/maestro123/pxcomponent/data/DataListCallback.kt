/*
 * Listener for a DataList's committed updates and for each full or diff request's success or
 * failure.
 */
package maestro123.pxcomponent.data

import maestro123.pxclean.base.Error

interface DataListCallback<T> {
    fun onUpdated(list: DataList<*, *>, items: List<T>, from: DataList.UpdateFrom)
    fun onRequestFinished(list: DataList<*, *>)
    fun onRequestFailed(list: DataList<*, *>, error: Error)
    fun onDiffRequestFinished(list: DataList<*, *>)
    fun onDiffRequestFailed(list: DataList<*, *>, error: Error)
}

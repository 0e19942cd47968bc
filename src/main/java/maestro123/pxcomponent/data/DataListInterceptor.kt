/*
 * Performs a DataList's full or diff fetch; returning an Error marks the request failed.
 */
package maestro123.pxcomponent.data

interface DataListInterceptor<T> {
    fun requestList(list: DataList<T, *>, more: Boolean): Any?
    fun requestDiff(list: DataList<T, *>): Any?
}

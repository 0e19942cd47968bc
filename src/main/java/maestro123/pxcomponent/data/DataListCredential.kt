/*
 * Decides whether an item belongs in a given DataList.
 */
package maestro123.pxcomponent.data

interface DataListCredential<List : DataList<T, *>, T> {
    fun isMatch(dataList: List, item: T): Boolean
}

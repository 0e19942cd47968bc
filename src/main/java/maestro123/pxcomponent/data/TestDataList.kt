/*
 * Minimal DataList keeping any items in an ArrayList, with no initial sync stamp.
 */
package maestro123.pxcomponent.data

class TestDataList : DataList<Any, String>() {

    override var syncStamp: String? = null

    override val items: MutableList<Any> = ArrayList()
}

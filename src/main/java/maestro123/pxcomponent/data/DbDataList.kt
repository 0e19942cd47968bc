/*
 * Backs a DataList with a Database: the first start or diff request loads stored children into the
 * list, child updates are written back with saveChildren and commits with save. database must be
 * assigned before any of these hooks run.
 */
package maestro123.pxcomponent.data

abstract class DbDataList<T : Any, ST : Any> : DataList<T, ST>() {

    lateinit var database: Database<in DataList<*, *>>

    var isDataLoaded = false
        private set

    override fun onRequestStart(more: Boolean) {
        super.onRequestStart(more)
        loadItemsFromDb()
    }

    override fun onRequestDiff() {
        super.onRequestDiff()
        loadItemsFromDb()
    }

    override fun onChildrenUpdate() {
        super.onChildrenUpdate()
        database.saveChildren(this)
    }

    override fun onCommit() {
        super.onCommit()
        database.save(this)
    }

    // Loads the children from the database only once per list instance.
    @Synchronized
    private fun loadItemsFromDb() {
        if (isDataLoaded) {
            return
        }
        database.loadChildren(this)
        // The flag is set only after loadChildren returns, so a throwing load is retried on the
        // next request.
        isDataLoaded = true
        notifyDataUpdated(DataList.UpdateFrom.Load)
    }

}

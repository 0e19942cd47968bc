/*
 * Keeps a list whose edits are staged: the add, remove, replace and update methods record pending
 * work and advance a commit stamp, and commitSync applies it to items and notifies subscribed
 * callbacks. request and requestDiff run the interceptor on a new thread, then commit or drop the
 * staged changes depending on whether it returns an Error, and report the outcome to callbacks
 * from that thread.
 */
package maestro123.pxcomponent.data

import maestro123.pxclean.base.Error
import kotlin.concurrent.thread

abstract class DataList<T, ST> {

    /**
     * Set when items are staged for adding or removing or the list was replaced; only then does
     * performCommit apply the staged lists.
     */
    private var isChildrenDirty: Boolean = false
    private var isChildrenUpdated: Boolean = false

    protected abstract var syncStamp: ST?

    private var commitStamp: Long = 0
    /**
     * Equals commitStamp once the latest change has been committed; any difference means there is
     * pending work.
     */
    private var processedCommitStamp: Long = 0

    open var credentials: DataListCredential<in DataList<T, ST>, T>? = null

    open var interceptor: DataListInterceptor<T>? = null
    protected abstract val items: MutableList<T>

    private val callbacks = mutableListOf<DataListCallback<T>>()

    private val newItems = mutableListOf<T>()
    private val updatedItems = mutableListOf<T>()
    private val removedItems = mutableListOf<T>()

    var isRequesting: Boolean = false
        private set
    var isRequestingDiff: Boolean = false
        private set

    var lastRequestError: Error? = null
    var lastDiffRequestError: Error? = null

    /**
     * When true, requestDiff on an empty list does a full request instead.
     */
    var forRequestIfEmpty = false

    fun request(more: Boolean) {
        // Ignores the call while a full request is running or when there is no interceptor.
        if (interceptor == null || isRequesting) {
            return
        }
        isRequesting = true

        lastRequestError = null

        thread {
            onRequestStart(more)
            try {
                when (val result = interceptor?.requestList(this, more)) {
                    is Error -> {
                        // On failure the staged changes are dropped instead of committed.
                        cleanup()
                        lastRequestError = result
                        notifyRequestError(result)
                    }
                    else -> {
                        // Applies any staged changes, including those made while requestList ran,
                        // and tags the update as Request.
                        commitSync(UpdateFrom.Request)
                        notifyRequestFinished()
                    }
                }
            } catch (e: Throwable) {
                // A thrown exception drops staged changes but notifies no callback and leaves
                // lastRequestError null.
                cleanup()
                e.printStackTrace()
            } finally {
                isRequesting = false
            }
        }
    }

    open fun onRequestStart(more: Boolean) {}

    open fun onRequestDiff() {}

    fun requestDiff() {
        if (interceptor == null) {
            return
        }
        if (isRequestingDiff) {
            return
        }
        isRequestingDiff = true

        lastDiffRequestError = null
        thread {
            onRequestDiff()
            // Nothing to diff against: fall back to a full request
            if ((items.isEmpty() && forRequestIfEmpty) || syncStamp == null) {
                // Cleared first so the flag does not stay set; request starts its own thread and
                // returns at once.
                isRequestingDiff = false
                request(false)
                return@thread
            } else {
                try {
                    when (val result = interceptor?.requestDiff(this)) {
                        is Error -> {
                            cleanup()
                            lastDiffRequestError = result
                            notifyDiffRequestError(result)
                        }
                        else -> {
                            commitSync(UpdateFrom.DiffRequest)
                            notifyDiffRequestFinished()
                        }
                    }
                } catch (e: Throwable) {
                    cleanup()
                    e.printStackTrace()
                } finally {
                    isRequestingDiff = false
                }
            }
        }
    }

    private fun isDirty(): Boolean = commitStamp != processedCommitStamp

    private fun setChildrenDirty(value: Boolean) {
        // Only the false-to-true change advances commitStamp, so repeated edits before a commit
        // bump it once.
        if (isChildrenDirty != value) {
            isChildrenDirty = value
            if (value) {
                markAsDirty()
            }
        }
    }

    private fun setChildrenUpdated(value: Boolean) {
        if (isChildrenUpdated != value) {
            isChildrenUpdated = value
            if (value) {
                markAsDirty()
            }
        }
    }

    fun commitAsync(from: UpdateFrom) {
        if (isDirty()) {
            processedCommitStamp = commitStamp
            thread {
                commitSync(from)
            }
        }
    }


    fun commitSync(from: UpdateFrom) {
        // Records the stamp before committing, so a second call without new changes does nothing.
        if (isDirty()) {
            processedCommitStamp = commitStamp
            performCommit(from)
        }
    }

    @Synchronized
    protected fun performCommit(from: UpdateFrom) {
        // Additions are applied before removals; updates alone skip both and only trigger
        // onChildrenUpdate and the notification.
        if (isChildrenDirty) {
            items.addAll(newItems)
            items.removeAll(removedItems)
        }
        if (isChildrenDirty || isChildrenUpdated) {
            onChildrenUpdate()
            // cleanup resets both flags without marking the list dirty, so the next commit does
            // nothing until another change.
            cleanup()
            notifyDataUpdated(from)
        }
        onCommit()
    }

    protected open fun onChildrenUpdate() {}

    protected open fun onCommit() {}

    @Synchronized
    fun cleanup() {
        newItems.clear()
        updatedItems.clear()
        removedItems.clear()
        setChildrenDirty(false)
        setChildrenUpdated(false)
    }

    fun subscribe(callback: DataListCallback<T>) {
        callbacks += callback
    }

    fun unsubscribe(callback: DataListCallback<T>) {
        callbacks -= callback
    }

    protected fun notifyDataUpdated(from: UpdateFrom) {
        // Iterates a copy so callbacks may subscribe or unsubscribe during dispatch.
        callbacks.toList().forEach { callback ->
            callback.onUpdated(this, listItems, from)
        }
    }

    private fun notifyRequestFinished() {
        callbacks.toList().forEach { callback ->
            callback.onRequestFinished(this)
        }
    }

    private fun notifyRequestError(error: Error) {
        callbacks.toList().forEach { callback ->
            callback.onRequestFailed(this, error)
        }
    }

    private fun notifyDiffRequestFinished() {
        callbacks.toList().forEach { callback ->
            callback.onDiffRequestFinished(this)
        }
    }

    private fun notifyDiffRequestError(error: Error) {
        callbacks.toList().forEach { callback ->
            callback.onDiffRequestFailed(this, error)
        }
    }

    @Synchronized
    fun replaceItems(_items: List<T>) {
        // Drops pending edits, swaps items directly, then marks the list changed so the next
        // commit notifies callbacks.
        cleanup()
        items.clear()
        items += _items
        setChildrenDirty(true)
    }

    @Synchronized
    fun addItem(item: T) {
        // Skips items that are already committed, and cancels a pending removal of the same item.
        if (listItems.contains(item)) {
            return
        }
        newItems += item
        removedItems -= item
        setChildrenDirty(true)
    }

    @Synchronized
    fun addItems(_items: List<T>) {
        newItems += _items
        // Strips already committed items from the pending additions, including ones added by
        // earlier calls.
        newItems.listIterator().run {
            while (hasNext()) {
                if (listItems.contains(next())) {
                    remove()
                }
            }
        }
        removedItems -= newItems
        setChildrenDirty(true)
    }

    @Synchronized
    fun removeItem(item: T) {
        if (item !in this) {
            return
        }
        // A pending addition or update of the item is cancelled, then its removal is queued.
        newItems -= item
        updatedItems -= item
        removedItems += item
        setChildrenDirty(true)
    }

    @Synchronized
    fun removeItems(_items: List<T>) {
        newItems -= _items
        updatedItems -= _items
        removedItems += _items
        setChildrenDirty(true)
    }

    @Synchronized
    fun updateItem(item: T) {
        // Only flags the update; items is not changed, but the next commit runs onChildrenUpdate
        // and notifies callbacks.
        updatedItems += item
        setChildrenUpdated(true)
    }

    @Synchronized
    fun updateItems(_items: List<T>) {
        updatedItems += _items
        setChildrenUpdated(true)
    }

    fun markAsDirty() {
        // Stamps grow strictly: two marks within the same millisecond, say at 5000, give 5000 then
        // 5001.
        commitStamp = maxOf(System.currentTimeMillis(), commitStamp + 1)
    }

    val listItems: List<T>
        get() = synchronized(this) { items.toList() }

    val isEmpty: Boolean get() = items.isEmpty()

    val size: Int get() = items.size

    operator fun contains(item: T): Boolean = synchronized(this) { items.contains(item) || newItems.contains(item) }

    fun isMatchCredential(item: T): Boolean {
        val currentCredentials = credentials
        // With no credentials set, every item matches.
        return if (currentCredentials == null) true else currentCredentials.isMatch(this, item)
    }

    enum class UpdateFrom {
        Load,
        Request,
        DiffRequest,
        External
    }

}

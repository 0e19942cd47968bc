/*
 * Runs one unit of work and reports its start and its result to a callback: execute hops to the
 * main thread, runs doInBackground on a shared pool thread and posts the result back, while
 * executeLock does the same steps inline. Both paths end in deliver, which uses isErrorResult to
 * pick onError or onComplete.
 */
package maestro123.pxclean.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * One unit of work. execute runs it on a background thread and tells the callback on the main
 * thread; executeLock runs it on the calling thread and tells the callback there.
 */
abstract class UseCase {

    interface Params

    /**
     * Holds each callback from its execute call until its result is delivered, so iterateCallbacks
     * sees only work still pending; a callback passed twice is listed twice, and each delivery
     * removes one entry.
     */
    private val callbacks = CopyOnWriteArrayList<UseCaseCallback<*, *>>()

    abstract fun doInBackground(params: Params): Any?

    open fun isErrorResult(result: Any?): Boolean = result is Error

    fun execute(params: Params, callback: UseCaseCallback<*, *>) {
        callbacks.add(callback)
        // onStart is posted even when execute is called on the main thread, so it runs on a later
        // loop turn and never inside the caller.
        mainHandler.post {
            callback.cast().onStart(this, params)
            executor.execute {
                val result = doInBackground(params)
                mainHandler.post { deliver(callback, params, result) }
            }
        }
    }

    fun executeLock(params: Params, callback: UseCaseCallback<*, *>): Any? {
        callbacks.add(callback)
        callback.cast().onStart(this, params)
        val result = doInBackground(params)
        deliver(callback, params, result)
        return result
    }

    fun iterateCallbacks(action: (UseCaseCallback<*, *>) -> Unit) {
        callbacks.forEach(action)
    }

    private fun deliver(callback: UseCaseCallback<*, *>, params: Params, result: Any?) {
        // The callback is removed before it is told, so a callback that starts this use case again
        // from onComplete is listed anew.
        callbacks.remove(callback)
        if (isErrorResult(result)) {
            callback.cast().onError(this, params, result)
        } else {
            callback.cast().onComplete(this, params, result)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun UseCaseCallback<*, *>.cast() = this as UseCaseCallback<Any?, Any?>

    companion object {
        // All use cases share this handler and this cached pool, which starts a thread when none
        // is idle.
        private val mainHandler = Handler(Looper.getMainLooper())
        private val executor = Executors.newCachedThreadPool()
    }
}

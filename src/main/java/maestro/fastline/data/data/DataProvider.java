/*
 * Keeps one in-memory observable list per sync key, filled from local SQL and refreshed from a
 * remote source, while subclasses supply the queries and the result handling. loadList and
 * requestList each register weakly held callbacks and start at most one FutureTask through the
 * core; later callers join the task already pending. A request task first makes sure the local
 * load has run. It then tries a next-page or changes-since-last-sync request and falls back to a
 * full request. When the core reports a commit, it deletes untracked items and notifies callbacks.
 * Paging tokens, the has-more flag and the sync time persist in the core's preferences, and
 * stopTasks cancels both tasks and drops every pending callback.
 */
package maestro.fastline.data.data;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import maestro.fastline.data.CancelState;
import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.sql.FastlineSql;

public abstract class DataProvider<DataType> {
    /**
     * Each prefix is joined with the sync key, so providers with different keys keep separate
     * paging state in the same preferences; for key "inbox" the next-page token lives under
     * "nextPage_inbox".
     */
    public static final String NEXT_PAGE_TOKEN_PREFIX = "nextPage_";
    public static final String PREVIOUS_PAGE_TOKEN_PREFIX = "previousPage_";
    public static final String HAS_MORE_ELEMENTS_PREFIX = "hasMoreElements_";
    public static final String SYNC_TIME_PREFIX = "syncTime_";

    /**
     * Simple name of the runtime subclass, used as the log tag.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Held while the local list loads and while subclass result handlers run, so the load and
     * request tasks never do that work at the same time.
     */
    protected final Object mLock = new Object();
    /**
     * Callbacks are held weakly, so a listener no longer referenced elsewhere is skipped rather
     * than kept alive; each callback list is locked on itself.
     */
    private final ArrayList<WeakReference<IListLoadCallback>> mLoadCallbacks = new ArrayList<WeakReference<IListLoadCallback>>();
    private final ArrayList<WeakReference<IListRequestCallback>> mRequestCallbacks = new ArrayList<WeakReference<IListRequestCallback>>();
    /**
     * Set only after a local load finishes without being canceled; once set, loadList answers from
     * mItems without starting a task.
     */
    private final AtomicBoolean isLoaded = new AtomicBoolean(false);
    private DataCore<DataType> mCore;
    private String mSyncKey;
    /**
     * Non-null while a load task is pending; loadList starts a new task only when this is null,
     * and the task clears it when it finishes.
     */
    private FutureTask<Object> mLoadTaskFeature;
    /**
     * Non-null while a request task is pending; finalizeRequest clears it.
     */
    private FutureTask<Object> mRequestTaskFeature;
    /**
     * Null until the first local load, and null again after destroy.
     */
    private ObservableCollection<DataType> mItems;
    private boolean isLoading = false;
    private boolean isRequesting = false;
    /**
     * Outcome of the last failed request, cleared when a new request task starts; retryRequest
     * acts only while it is set.
     */
    private Object mLastRequestError;
    private boolean isLastRequestErrorIsMore;

    public DataProvider(DataCore<DataType> core, String syncKey) {
        mCore = core;
        mSyncKey = syncKey;
    }

    public DataCore<DataType> getCore() {
        return mCore;
    }

    /**
     * Written asynchronously through apply(); getSyncTime returns -1 when nothing is stored, and
     * that makes the next plain request a full one.
     */
    public void storeSyncTime(long time) {
        mCore.getPreferences().edit().putLong(SYNC_TIME_PREFIX + mSyncKey, time).apply();
    }

    public long getSyncTime() {
        return mCore.getPreferences().getLong(SYNC_TIME_PREFIX + mSyncKey, -1);
    }

    public void clearSyncTime() {
        mCore.getPreferences().edit().remove(SYNC_TIME_PREFIX + mSyncKey).apply();
    }

    public void storeNextPageToken(String token) {
        mCore.getPreferences().edit().putString(NEXT_PAGE_TOKEN_PREFIX + mSyncKey, token).apply();
    }

    /**
     * Returns null when no token is stored; a next-page request with no token then becomes a full
     * request.
     */
    public String getNextPageToken() {
        return mCore.getPreferences().getString(NEXT_PAGE_TOKEN_PREFIX + mSyncKey, null);
    }

    public void clearNextPageToken() {
        mCore.getPreferences().edit().remove(NEXT_PAGE_TOKEN_PREFIX + mSyncKey).apply();
    }

    public void storePreviousPageToken(String token) {
        mCore.getPreferences().edit().putString(PREVIOUS_PAGE_TOKEN_PREFIX + mSyncKey, token).apply();
    }

    public String getPreviousPageToken() {
        return mCore.getPreferences().getString(PREVIOUS_PAGE_TOKEN_PREFIX + mSyncKey, null);
    }

    public void clearPreviousPageToken() {
        mCore.getPreferences().edit().remove(PREVIOUS_PAGE_TOKEN_PREFIX + mSyncKey).apply();
    }

    public void storeHasMoreElements(boolean value) {
        mCore.getPreferences().edit().putBoolean(HAS_MORE_ELEMENTS_PREFIX + mSyncKey, value).apply();
    }

    /**
     * Defaults to true, so a provider that never stored the flag is treated as having more pages.
     */
    public boolean getHasMoreElement() {
        return mCore.getPreferences().getBoolean(HAS_MORE_ELEMENTS_PREFIX + mSyncKey, true);
    }

    public void clearHasMoreElements() {
        mCore.getPreferences().edit().remove(HAS_MORE_ELEMENTS_PREFIX + mSyncKey).apply();
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    /**
     * Answers at once with the cached list (isCache true) if it is already loaded. Otherwise it
     * marks loading, calls onStart and registers the callback once by identity. A load task starts
     * only if none is pending, so concurrent callers share one load and are notified together.
     */
    public synchronized void loadList(IListLoadCallback callback) {
        if (isLoaded.get()) {
            if (callback != null)
                callback.onResult(mItems, true);
        } else {
            setLoading(true);
            if (callback != null) {
                callback.onStart();
                synchronized (mLoadCallbacks) {
                    boolean needToAdd = true;
                    for (int i = 0; i < mLoadCallbacks.size(); i++) {
                        WeakReference<IListLoadCallback> reference = mLoadCallbacks.get(i);
                        if (reference.get() == callback) {
                            needToAdd = false;
                            break;
                        }
                    }
                    if (needToAdd) {
                        mLoadCallbacks.add(new WeakReference<IListLoadCallback>(callback));
                    }
                }
            }
            if (mLoadTaskFeature == null) {
                final LoadListTask taskCallback = new LoadListTask();
                // The cancel override sets the callable's flag before the FutureTask cancel,
                // because the load body checks that flag, not thread interruption, to drop its
                // results.
                mLoadTaskFeature = new FutureTask<Object>(taskCallback) {
                    @Override
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        taskCallback.cancel();
                        return super.cancel(mayInterruptIfRunning);
                    }
                };
                getCore().executeLoad(mLoadTaskFeature);
            }
        }
    }

    /**
     * Cancels any running load or request and drops their callbacks, then runs a fresh local load
     * even if the list was already loaded.
     */
    public void reloadList(IListLoadCallback callback) {
        stopTasks();
        isLoaded.set(false);
        loadList(callback);
    }

    public boolean isLoaded() {
        return isLoaded.get();
    }

    public boolean isLoading() {
        return isLoading;
    }

    protected void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean requestList(IListRequestCallback callback) {
        return requestList(callback, false);
    }

    /**
     * Registers the callback once by identity, and only a newly registered callback gets
     * onRequestStart. Returns true when a new task starts. It returns false when the call joins a
     * pending task, and then the more argument is ignored in favour of the pending task's mode.
     */
    public synchronized boolean requestList(IListRequestCallback callback, boolean more) {
        setRequesting(true);
        if (callback != null) {
            synchronized (mRequestCallbacks) {
                boolean needToAdd = true;
                for (int i = 0; i < mRequestCallbacks.size(); i++) {
                    WeakReference<IListRequestCallback> reference = mRequestCallbacks.get(i);
                    if (reference.get() == callback) {
                        needToAdd = false;
                        break;
                    }
                }
                if (needToAdd) {
                    callback.onRequestStart(more);
                    mRequestCallbacks.add(new WeakReference<IListRequestCallback>(callback));
                }
            }
        }
        if (mRequestTaskFeature == null) {
            final RequestListTask taskCallback = new RequestListTask(more);
            mRequestTaskFeature = new FutureTask<Object>(taskCallback) {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    taskCallback.cancel();
                    return super.cancel(mayInterruptIfRunning);
                }
            };
            // Clearing here makes getLastRequestError describe only the latest finished request.
            mLastRequestError = null;
            isLastRequestErrorIsMore = false;
            getCore().executeRequest(mRequestTaskFeature);
            return true;
        }
        return false;
    }

    public boolean isRequesting() {
        return isRequesting;
    }

    protected void setRequesting(boolean requesting) {
        isRequesting = requesting;
    }

    /**
     * The retry becomes a next-page request only if the failed one was one and more elements are
     * still expected. For example, a failed page fetch after storeHasMoreElements(false) is
     * retried as a plain request. Returns false when no error is stored.
     */
    public boolean retryRequest(IListRequestCallback callback) {
        if (mLastRequestError != null) {
            boolean more = getHasMoreElement() && isLastRequestErrorIsMore;
            requestList(callback, more);
            return true;
        }
        return false;
    }

    public Object getLastRequestError() {
        return mLastRequestError;
    }

    public boolean isLastRequestErrorIsMore() {
        return isLastRequestErrorIsMore;
    }

    /**
     * Removes the first registration of this exact callback; returning right after remove keeps
     * the loop from continuing over the changed list.
     */
    public void detachLoadCallback(IListLoadCallback callback) {
        synchronized (mLoadCallbacks) {
            for (WeakReference<IListLoadCallback> callbackWeakReference : mLoadCallbacks) {
                if (callbackWeakReference.get() == callback) {
                    mLoadCallbacks.remove(callbackWeakReference);
                    return;
                }
            }
        }
    }

    /**
     * Same identity-based removal as detachLoadCallback, for request listeners.
     */
    public void detachRequestCallback(IListRequestCallback callback) {
        synchronized (mRequestCallbacks) {
            for (WeakReference<IListRequestCallback> callbackWeakReference : mRequestCallbacks) {
                if (callbackWeakReference.get() == callback) {
                    mRequestCallbacks.remove(callbackWeakReference);
                    return;
                }
            }
        }
    }

    /**
     * These edits touch only the in-memory list; before the first load or after destroy, mItems is
     * null and they do nothing.
     */
    public void addItem(DataType obj) {
        if (mItems != null) {
            mItems.add(obj);
        }
    }

    public void removeItem(DataType obj) {
        if (mItems != null) {
            mItems.remove(obj);
        }
    }

    /**
     * Inserts the object if the list lacks it, and otherwise passes the change description to the
     * collection's update.
     */
    public void updateItem(DataType obj, ChangeHolder changeHolder) {
        if (mItems != null) {
            if (!mItems.contains(obj)) {
                mItems.add(obj);
            } else {
                mItems.update(obj, changeHolder);
            }
        }
    }

    public void wrap(ObservableCollection.CollectionWrapper wrapper) {
        if (mItems != null) {
            mItems.wrap(wrapper);
        }
    }

    public boolean contains(DataType obj) {
        return mItems != null && mItems.contains(obj);
    }

    public abstract void onNewEntry(DataType obj);

    public abstract void onEntryUpdate(DataType obj, ChangeHolder changeHolder);

    public abstract void onEntryDelete(DataType obj);

    /**
     * Runs the subclass handler under mLock and, once the task is canceled, returns null without
     * calling it. The paging and change variants below follow the same rule.
     */
    protected Object notifyOnRequestListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object result, CancelState state) {
        synchronized (mLock) {
            if (state.get()) {
                return null;
            }
            return onRequestListResult(core, unTrackedObjects, result, state);
        }
    }

    protected Object notifyOnRequestNextListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object result, CancelState state) {
        synchronized (mLock) {
            if (state.get()) {
                return null;
            }
            return onRequestNextListResult(core, unTrackedObjects, result, state);
        }
    }

    protected Object notifyOnRequestChangeListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object result, CancelState state) {
        synchronized (mLock) {
            if (state.get()) {
                return null;
            }
            return onRequestChangeListResult(core, unTrackedObjects, result, state);
        }
    }

    /**
     * Afterwards item edits are ignored until a later load builds a new collection.
     */
    public void destroy() {
        stopTasks();
        mItems = null;
    }

    /**
     * Forgets the stored tokens, flag and sync time without touching the in-memory list, so the
     * next plain request is a full one.
     */
    public void clear() {
        clearSyncTime();
        clearNextPageToken();
        clearPreviousPageToken();
        clearHasMoreElements();
    }

    /**
     * Cancelling first and then clearing the callback lists means a task that finishes after
     * cancellation finds its flag set and reports to no one. The state flags are reset even when
     * no task was running.
     */
    public void stopTasks() {
        if (mLoadTaskFeature != null) {
            mLoadTaskFeature.cancel(true);
            mLoadTaskFeature = null;
            synchronized (mLoadCallbacks) {
                mLoadCallbacks.clear();
            }
        }
        if (mRequestTaskFeature != null) {
            mRequestTaskFeature.cancel(true);
            mRequestTaskFeature = null;
            synchronized (mRequestCallbacks) {
                mRequestCallbacks.clear();
            }
        }
        isLoading = false;
        isLoaded.set(false);
        setRequesting(false);
    }

    protected ObservableCollection<DataType> getCurrentCollection() {
        return mItems;
    }

    /**
     * Returns at once if already loaded, with no notification. Otherwise it runs the subclass
     * query inside the core's wrap and installs the result. The finally block still notifies
     * waiting load callbacks if the query throws; isLoaded then stays false, and callbacks receive
     * whatever mItems holds, possibly null.
     */
    protected void _loadList(final CancelableCallable cancelableCallable) {
        synchronized (mLock) {
            if (isLoaded.get()) return;
            try {
                mCore.wrap(new DataCore.WrapCallback<DataType>() {
                    @Override
                    public void run(DataCore<DataType> core, FastlineSql sql) {
                        final List<DataType> items = loadList(mCore, sql);
                        if (cancelableCallable.isCanceled()) {
                            return;
                        }

                        // An existing collection is refilled in place rather than replaced, so
                        // references handed out earlier through callbacks keep showing current
                        // data.
                        if (mItems != null) {
                            mItems.wrap(new ObservableCollection.CollectionWrapper<DataType>() {
                                @Override
                                public void run(ObservableCollection<DataType> collection) {
                                    collection.clear();
                                    collection.addAll(items);
                                }
                            });
                        } else {
                            mItems = new ObservableCollection<DataType>(items);
                        }
                    }
                });
                // Checked again after the wrap so that a cancel during the query leaves isLoaded
                // false.
                if (cancelableCallable.isCanceled()) {
                    return;
                }
                isLoaded.set(true);
            } finally {
                // A canceled load reports nothing and leaves the flags alone, since stopTasks has
                // already reset them and cleared the callbacks.
                if (!cancelableCallable.isCanceled()) {
                    setLoading(false);
                    ArrayList<WeakReference<IListLoadCallback>> callbacks;
                    synchronized (mLoadCallbacks) {
                        // Callbacks are copied and cleared under the lock, then called after it is
                        // released.
                        callbacks = new ArrayList<WeakReference<IListLoadCallback>>(mLoadCallbacks);
                        mLoadCallbacks.clear();
                    }
                    mLoadTaskFeature = null;
                    for (WeakReference<IListLoadCallback> callbackWeakReference : callbacks) {
                        IListLoadCallback callback = callbackWeakReference.get();
                        if (callback != null) {
                            callback.onResult(mItems, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes from local storage the objects left untracked by a successful request; subclasses
     * may override it.
     */
    protected void processObjectsDelete(FastlineSql sql, List<DataType> objects) {
        sql.delete(objects);
    }

    /**
     * When true, a null paging or change result ends the request without calling the result
     * handler or falling back to a full request.
     */
    public boolean doNotDeliverNullRequestResults() {
        return true;
    }

    /**
     * When true, a change request is skipped in favour of a full one while the list is null or
     * empty.
     */
    protected boolean forceRequestIfEmpty() {
        return false;
    }

    protected abstract List<DataType> loadList(DataCore<DataType> core, FastlineSql sql);

    /**
     * The full request receives unTrackedObjects seeded with every current item; after a
     * successful request, whatever is left there once the handler returns is deleted locally.
     */
    protected abstract Object requestList(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, CancelState state);

    protected abstract Object requestNextList(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, String nextPage, CancelState state);

    protected abstract Object requestChangeList(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, long lastSync, CancelState state);

    protected abstract Object onRequestListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object loadedObject, CancelState state);

    protected abstract Object onRequestNextListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object loadedObject, CancelState state);

    protected abstract Object onRequestChangeListResult(DataCore<DataType> core, ArrayList<DataType> unTrackedObjects, Object loadedObject, CancelState state);

    /**
     * Decides failure for finalizeRequest, alongside any thrown exception.
     */
    public abstract boolean isErrorResult(Object object);

    /**
     * Decides whether an error from a paging or change request, or from its handler, falls back to
     * a full request.
     */
    public abstract boolean shouldRequestList(Object result);

    /**
     * Body of a loadList task: takes mLock and runs the shared local load.
     */
    private class LoadListTask extends CancelableCallable<Object> {

        @Override
        public Object call() throws Exception {
            synchronized (mLock) {
                _loadList(this);
            }
            return null;
        }

    }

    /**
     * Built for one mode, where more selects a next-page request over a change request. The
     * outcome is held in result and unTrackedItems until the core's commit listener calls
     * finalizeRequest.
     */
    private class RequestListTask extends CancelableCallable<Object> {

        private boolean more = false;
        private Object result;
        private ArrayList<DataType> unTrackedItems;

        RequestListTask(boolean more) {
            this.more = more;
        }

        /**
         * Reads the fields written in call's finally block, so finalizeRequest gets the recorded
         * outcome even when call returned early.
         */
        private final DataCore.OnCommitListener mCommitListener = new DataCore.OnCommitListener() {
            @Override
            public void onCommit() {
                finalizeRequest(result, unTrackedItems);
            }
        };

        @Override
        public Object call() throws Exception {
            // Filled during call and copied into the field only in the finally block.
            final ArrayList<DataType> unTrackedItems = new ArrayList<DataType>();
            Object loadedObject = null;
            try {
                synchronized (mLock) {
                    if (isCanceled()) return null;
                    // Ensures the local list is loaded before any remote result is merged; it does
                    // nothing if the list is already loaded.
                    _loadList(this);
                }
                Log.e(TAG, "start request processing");
                if (isCanceled()) return null;
                // Falls back to a full list request unless a partial request succeeds
                boolean fullRequest = true;
                // Next-page mode falls through to the full request when no token is stored, or
                // when the request or its handler returns an error that shouldRequestList accepts.
                if (more) {
                    String nextPage = getNextPageToken();
                    if (nextPage != null) {
                        loadedObject = requestNextList(mCore, unTrackedItems, nextPage, cancelState);
                        if (isErrorResult(loadedObject)) {
                            if (!shouldRequestList(loadedObject))
                                return loadedObject;
                        } else if (loadedObject == null && doNotDeliverNullRequestResults()) {
                            return null;
                        } else {
                            loadedObject = notifyOnRequestNextListResult(mCore, unTrackedItems, loadedObject, cancelState);
                            // Falls back only if the handler itself returned an error that
                            // shouldRequestList accepts; any other handled result finishes the
                            // request.
                            fullRequest = isErrorResult(loadedObject) && shouldRequestList(loadedObject);
                        }
                    }
                } else {
                    long lastSync = getSyncTime();
                    // A change request needs a stored sync time. A getSyncTime() of -1 goes
                    // straight to the full request, as does an empty list when forceRequestIfEmpty
                    // is true.
                    if (!(lastSync < 0 || (forceRequestIfEmpty() && (mItems == null || mItems.isEmpty())))) {
                        loadedObject = requestChangeList(mCore, unTrackedItems, lastSync, cancelState);
                        if (isErrorResult(loadedObject)) {
                            if (!shouldRequestList(loadedObject))
                                return loadedObject;
                        } else if (loadedObject == null && doNotDeliverNullRequestResults()) {
                            return null;
                        } else {
                            loadedObject = notifyOnRequestChangeListResult(mCore, unTrackedItems, loadedObject, cancelState);
                            fullRequest = isErrorResult(loadedObject) && shouldRequestList(loadedObject);
                        }
                    }
                }
                if (!fullRequest) {
                    return loadedObject;
                }
                // Replaces whatever a partial request left in the list with every current item, so
                // that anything the full request does not account for can be deleted.
                unTrackedItems.clear();
                unTrackedItems.addAll(mItems.asList());
                loadedObject = requestList(mCore, unTrackedItems, cancelState);
                if (isErrorResult(loadedObject))
                    return loadedObject;
                loadedObject = notifyOnRequestListResult(mCore, unTrackedItems, loadedObject, cancelState);
                if (isErrorResult(loadedObject))
                    return loadedObject;
                // Success returns null, but the finally block still records the handler's
                // non-error result.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception becomes the recorded result, which finalizeRequest treats as an
                // error.
                loadedObject = e;
            } finally {
                // Runs on every exit, including early returns and cancellation, so checkCommit is
                // asked to deliver each outcome.
                result = loadedObject;
                this.unTrackedItems = unTrackedItems;
                getCore().checkCommit(mCommitListener);
            }
            return null;
        }

        /**
         * Deletes leftover untracked items only on success and only if any remain. Unless
         * canceled, it then records an error for retryRequest, clears the pending task and
         * notifies each live request callback once with the items or the error.
         */
        private void finalizeRequest(Object result, ArrayList<DataType> unTrackedItems) {
            if (cancelState.get()) return;
            boolean isError = result instanceof Exception || isErrorResult(result);
            if (!FastlineUtils.isNullOrEmpty(unTrackedItems) && !isError) {
                mCore.wrap(new DataCore.WrapCallback<DataType>() {
                    @Override
                    public void run(DataCore<DataType> core, FastlineSql sql) {
                        processObjectsDelete(sql, unTrackedItems);
                    }
                });
            }
            // Checked again because stopTasks may cancel while the delete runs; a canceled task
            // must not reset the requesting flag or notify.
            if (cancelState.get()) {
                return;
            }
            setRequesting(false);
            ArrayList<WeakReference<IListRequestCallback>> callbacks;
            synchronized (mRequestCallbacks) {
                callbacks = new ArrayList<WeakReference<IListRequestCallback>>(mRequestCallbacks);
                mRequestCallbacks.clear();
            }
            if (isError) {
                mLastRequestError = result;
                isLastRequestErrorIsMore = more;
            }
            // Cleared before delivery, so a callback that calls requestList starts a new task
            // instead of joining this finished one.
            mRequestTaskFeature = null;
            for (WeakReference<IListRequestCallback> callbackWeakReference : callbacks) {
                IListRequestCallback callback = callbackWeakReference.get();
                if (callback != null) {
                    if (isError)
                        callback.onRequestFailed(result, more);
                    else
                        callback.onRequestFinished(mItems, more);
                }
            }
        }
    }

    /**
     * Holds the CancelState shared by the FutureTask cancel override and the subclass request
     * methods; the shown code only ever sets it to true.
     */
    private abstract class CancelableCallable<T> implements Callable<T> {
        protected CancelState cancelState = new CancelState();

        public void cancel() {
            cancelState.set(true);
        }

        public boolean isCanceled() {
            return cancelState.get();
        }
    }
}

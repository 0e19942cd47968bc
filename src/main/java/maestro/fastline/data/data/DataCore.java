/*
 * Links one table class in FastlineSql to in-memory DataProviders, per-item DataTrackers and
 * GlobalTrackers. Writes go through wrap, which counts nesting and runs the work inside
 * FastlineSql.wrap. While any wrap is open, the table listener buffers inserts and deletes by
 * primary value, and update stores ChangeHolders per item. When the outermost wrap ends, commit
 * sends every provider its deletes, then inserts, then updates, and then notifies trackers. It
 * then clears the buffers and runs any queued commit listeners. Outside a wrap, inserts and
 * deletes go straight to providers, and initialize must run before any other call because it sets
 * the database and preferences.
 */
package maestro.fastline.data.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.FastlineSqlTable;
import maestro.fastline.data.sql.Query;

import org.json.JSONObject;

public abstract class DataCore<DataType> {

    public interface WrapCallback<DataType> {
        void run(DataCore<DataType> core, FastlineSql sql);
    }

    /**
     * Lets a callback save a value during run so that wrapResult can return it after the wrap and
     * any commit have finished.
     */
    public abstract static class ObjectWrapCallback<T, DataType> implements WrapCallback<DataType> {
        T result;

        public void setResult(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    public interface OnCommitListener {
        void onCommit();
    }

    public final String TAG = getClass().getSimpleName();

    /**
     * Registered per item under getPrimaryValue. During commit it receives the item's merged
     * ChangeHolder, or a delete for items in the pending delete map.
     */
    public interface DataTracker<DataType> {
        void onDataUpdate(DataType type, ChangeHolder changeHolder);

        void onDataDelete(DataType type);
    }

    /**
     * Receives the live pending maps during commit. These maps are cleared right after the call,
     * so a tracker must copy anything it wants to keep.
     */
    public interface GlobalTracker<DataType> {
        void onModified(HashMap<Object, FastlineSql.EntryHolder<DataType>> inserts,
                HashMap<Object, FastlineSql.EntryHolder<DataType>> deletes,
                HashMap<DataType, ChangeHolder> updates);
    }

    public interface OnProcessUpdateListener<DataType> {
        void onNew(DataType dataType, JSONObject object);

        void onUpdate(DataType dataType, JSONObject newObject, ChangeHolder changeHolder);
    }

    public interface OnProcessUpdateListenerWithRemove<DataType> extends OnProcessUpdateListener<DataType> {
        void onRemove(DataType dataType, JSONObject newObject);
    }

    /**
     * This lock is static, so every DataCore instance serializes on one monitor, even though each
     * instance keeps its own nesting count and buffers.
     */
    private static final Object mSyncLock = new Object();

    private FastlineSql mSql;
    /**
     * Keyed by primary value rather than by object. Two copies of the same row therefore share one
     * tracker list.
     */
    private final HashMap<Object, ArrayList<DataTracker<DataType>>> mTrackers = new HashMap<>();
    private final ArrayList<DataProvider<DataType>> mDataProviders = new ArrayList<>();
    private final ArrayList<GlobalTracker<DataType>> mGlobalTrackers = new ArrayList<>();
    /**
     * These reusable snapshot lists let callbacks add or remove trackers and providers during
     * delivery without breaking the ArrayList iteration.
     */
    private final ArrayList<DataTracker<DataType>> tmpTrackers = new ArrayList<>();
    private final ArrayList<DataProvider<DataType>> tmpDataProviders = new ArrayList<>();
    private final ArrayList<GlobalTracker<DataType>> tmpGlobalTrackers = new ArrayList<>();
    private final ArrayList<OnCommitListener> mCommitListeners = new ArrayList<>();
    /**
     * Load tasks run on an unbounded cached pool. Request tasks share a fixed pool with one thread
     * per available processor.
     */
    private Executor mLoadTaskExecutor = Executors.newCachedThreadPool();
    private Executor mRequestTasksExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * Holds the wrap nesting depth. It is volatile so isWrapped can read it without taking the
     * lock.
     */
    private volatile int mWrappedCount = 0;

    /**
     * Keyed by the data object itself, so it relies on DataType's equals and hashCode. The insert
     * and delete maps are keyed by primary value instead.
     */
    private final HashMap<DataType, ChangeHolder> mPendingUpdates = new HashMap<>();

    private final HashMap<Object, FastlineSql.EntryHolder<DataType>> mPendingInsert = new HashMap<>();
    private final HashMap<Object, FastlineSql.EntryHolder<DataType>> mPendingDelete = new HashMap<>();
    private Class<?> mDataClass;

    private SharedPreferences mPreferences;

    /**
     * On a schema upgrade, every provider's sync time is cleared unless reset1stTime is set. The
     * preferences file name comes from the class's simple name, and mode 0 is private.
     */
    public void initialize(Context context, FastlineSql sql, Class<?> cls) {
        mSql = sql;
        mSql.addOnUpgradeListener(new FastlineSql.OnUpgradeListener() {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, boolean reset1stTime) {
                if (!reset1stTime) {
                    for (DataProvider<DataType> dataProvider : mDataProviders) {
                        dataProvider.clearSyncTime();
                    }
                }
            }
        });
        mSql.addListener(cls, mTableUpdateListener);
        mDataClass = cls;
        mPreferences = context.getSharedPreferences("DataCoreSyncPreferences_" + mDataClass.getSimpleName(),0);
    }

    public void addListProvider(DataProvider<DataType> dataProvider) {
        this.mDataProviders.add(dataProvider);
    }

    /**
     * A null key is ignored. Registering the same tracker twice under one primary value throws
     * NullPointerException.
     */
    public void addTracker(DataType key, DataTracker<DataType> changeHolderDataTracker) {
        if (key == null) {
            return;
        }
        synchronized (mTrackers) {
            final Object id = getPrimaryValue(key);
            ArrayList<DataTracker<DataType>> dataTrackers = mTrackers.get(id);
            if (dataTrackers == null) {
                dataTrackers = new ArrayList<>();
                mTrackers.put(id, dataTrackers);
            }

            if (dataTrackers.contains(changeHolderDataTracker)) {
                throw new NullPointerException("Duplicate trackers detected!!!");
            }

            dataTrackers.add(changeHolderDataTracker);
        }
    }

    /**
     * Removing a tracker leaves its list in the map even when the list becomes empty.
     */
    public void removeTracker(DataType key, DataTracker<DataType> changeHolderDataTracker) {
        if (key == null) {
            return;
        }
        synchronized (mTrackers) {
            final Object id = getPrimaryValue(key);
            ArrayList<DataTracker<DataType>> dataTrackers = mTrackers.get(id);
            if (dataTrackers != null) {
                dataTrackers.remove(changeHolderDataTracker);
            }
        }
    }

    public void addGlobalTracker(GlobalTracker<DataType> globalTracker) {
        synchronized (mGlobalTrackers) {
            if (mGlobalTrackers.contains(globalTracker))
                throw new NullPointerException("Duplicate global trackers detected!!!");

            mGlobalTrackers.add(globalTracker);
        }
    }

    public void removeGlobalTracker(GlobalTracker<DataType> globalTracker) {
        synchronized (mGlobalTrackers) {
            mGlobalTrackers.remove(globalTracker);
        }
    }

    public abstract Object getPrimaryValue(DataType dataType);

    public FastlineSql getDatabase() {
        return mSql;
    }

    public SharedPreferences getPreferences(){
        return mPreferences;
    }

    /**
     * Providers are destroyed and unregistered, and trackers are dropped. Global trackers, commit
     * listeners and pending buffers stay as they are.
     */
    public void destroy() {
        synchronized (mDataProviders) {
            for (DataProvider<DataType> dataProvider : mDataProviders) {
                dataProvider.destroy();
            }
            mDataProviders.clear();
        }

        synchronized (mTrackers) {
            mTrackers.clear();
        }
    }

    public void lazyLoad() {
        for (DataProvider<DataType> dataProvider : mDataProviders) {
            dataProvider.loadList(null /*no callback will use this list*/);
        }
    }

    public void executeLoad(FutureTask<Object> action) {
        mLoadTaskExecutor.execute(action);
    }

    public void executeRequest(FutureTask<Object> action) {
        mRequestTasksExecutor.execute(action);
    }

    /**
     * The count rises before the work and falls in finally, so a throwing callback still unwinds
     * the count. For example, an outer wrap sets the count to 1 and a save inside it sets it to 2.
     * When the save ends the count returns to 1, so nothing commits yet. When the outer wrap ends
     * the count reaches 0 and commit runs, on that thread and while holding mSyncLock.
     */
    public void wrap(final WrapCallback WrapCallback) {
        synchronized (mSyncLock) {
            ++mWrappedCount;
        }
        try {
            mSql.wrap(new FastlineSql.WrapCallback() {
                @Override
                public void run(FastlineSql sql) {
                    WrapCallback.run(DataCore.this, sql);
                }
            });
        } finally {
            synchronized (mSyncLock) {
                mWrappedCount = Math.max(0, mWrappedCount - 1);
                if (!isWrapped()) {
                    commit();
                }
            }
        }
    }

    /**
     * Returns whatever run stored, or null if it stored nothing. The value is read only after the
     * wrap and its possible commit are finished.
     */
    public <T> T wrapResult(ObjectWrapCallback<T, DataType> callback) {
        wrap(callback);
        return callback.getResult();
    }

    public DataType get(Object value) {
        return mSql.get(mDataClass, value);
    }

    public DataType get(Query query) {
        return mSql.get(mDataClass, query);
    }

    /**
     * Because the insert runs inside wrap, providers see it at commit time and not immediately.
     */
    public void save(final DataType dataType) {
        wrap(new WrapCallback() {
            @Override
            public void run(DataCore dataCore, FastlineSql sql) {
                sql.insert(dataType);
            }
        });
    }

    public void delete(final DataType dataType) {
        wrap(new WrapCallback() {
            @Override
            public void run(DataCore dataCore, FastlineSql sql) {
                sql.delete(new Object[]{dataType});
            }
        });
    }

    public void deleteByKey(final Object key) {
        wrap(new WrapCallback() {
            @Override
            public void run(DataCore dataCore, FastlineSql sql) {
                sql.deleteByKeys(mDataClass, key);
            }
        });
    }

    /**
     * Loads the named reference, then records an update whose ChangeHolder is built from that
     * name. Through update, this also writes the item back.
     */
    public void loadReference(final DataType dataType, final String referenceName) {
        if (dataType == null) {
            return;
        }
        getDatabase().lazyLoad(dataType, referenceName);
        final ChangeHolder holder = ChangeHolder.create(referenceName);
        update(dataType, holder);
    }

    /**
     * When no change is pending, a fresh holder is returned but not stored. The caller must pass
     * it to update for it to count.
     */
    public ChangeHolder obtainChangeHolder(DataType dataType) {
        ChangeHolder update = findChangeHolder(dataType);
        if (update == null) {
            update = new ChangeHolder();
        }
        return update;
    }

    /**
     * The lookup runs through wrap. If no other wrap is open, any pending changes are committed as
     * this call ends.
     */
    public ChangeHolder findChangeHolder(final DataType dataType) {
        return wrapResult(new ObjectWrapCallback<ChangeHolder, DataType>() {
            @Override
            public void run(DataCore<DataType> core, FastlineSql sql) {
                setResult(mPendingUpdates.get(dataType));
            }
        });
    }

    /**
     * The first ChangeHolder for an item is stored as given, and later updates merge into that
     * same object. The write happens under mSyncLock, inside the wrap, so its changes are
     * delivered at commit together with the holder.
     */
    public void update(final DataType dataType, final ChangeHolder update) {
        wrap(new WrapCallback() {
            @Override
            public void run(DataCore dataCore, FastlineSql sql) {
                synchronized (mSyncLock) {
                    if (mPendingUpdates.containsKey(dataType)) {
                        ChangeHolder holder = mPendingUpdates.get(dataType);
                        holder.merge(update);
                    } else {
                        mPendingUpdates.put(dataType, update);
                    }
                    sql.insert(dataType);
                }
            }
        });
    }

    /**
     * If a wrap is open, the listener runs at the end of the next commit, even if that commit has
     * nothing to deliver. The early return in commit still reaches finally.
     */
    public void checkCommit(OnCommitListener listener) {
        synchronized (mSyncLock) {
            if (isWrapped()) {
                mCommitListeners.add(listener);
            } else {
                listener.onCommit();
            }
        }
    }

    /**
     * Returns early when all three buffers are empty. If a delivery throws, the buffers are not
     * cleared, but the queued commit listeners still run in finally.
     */
    private void commit() {
        synchronized (mSyncLock) {
            try {

                if (mPendingInsert.isEmpty() && mPendingDelete.isEmpty() && mPendingUpdates.isEmpty()) {
                    return;
                }

                tmpDataProviders.clear();
                tmpDataProviders.addAll(mDataProviders);

                for (final DataProvider<DataType> dataProvider : tmpDataProviders) {
                    // Deletes go first, then inserts, then updates, all nested in one provider
                    // wrap. This way a row deleted and re-inserted in the same batch ends up
                    // present.
                    dataProvider.wrap(new ObservableCollection.CollectionWrapper<DataType>() {

                        @Override
                        public void run(ObservableCollection<DataType> collection) {
                            deliverDeletes(dataProvider, mPendingDelete.values());
                            deliverInserts(dataProvider, mPendingInsert.values());
                            deliverUpdates(dataProvider, mPendingUpdates);
                        }
                    });

                }

                // Only trackers registered under the updated item's primary value are called.
                // Items that were only inserted do not reach DataTrackers.
                for (DataType key : mPendingUpdates.keySet()) {
                    ChangeHolder updateHolder = mPendingUpdates.get(key);

                    synchronized (mTrackers) {
                        final ArrayList<DataTracker<DataType>> dataTravers = mTrackers.get(getPrimaryValue(key));
                        if (!FastlineUtils.isNullOrEmpty(dataTravers)) {
                            tmpTrackers.clear();
                            tmpTrackers.addAll(dataTravers);
                            for (DataTracker<DataType> dataTracker : tmpTrackers) {
                                dataTracker.onDataUpdate(key, updateHolder);
                            }
                        }
                    }
                }

                for (FastlineSql.EntryHolder<DataType> dataTypeEntryHolder : mPendingDelete.values()) {
                    synchronized (mTrackers) {
                        final ArrayList<DataTracker<DataType>> dataTravers = mTrackers.get(getPrimaryValue(dataTypeEntryHolder.getItem()));
                        if (!FastlineUtils.isNullOrEmpty(dataTravers)) {
                            tmpTrackers.clear();
                            tmpTrackers.addAll(dataTravers);
                            for (DataTracker<DataType> dataTracker : tmpTrackers) {
                                dataTracker.onDataDelete(dataTypeEntryHolder.getItem());
                            }
                        }
                    }
                }

                synchronized (mGlobalTrackers) {
                    tmpGlobalTrackers.clear();
                    tmpGlobalTrackers.addAll(mGlobalTrackers);
                    for (GlobalTracker<DataType> globalTracker : tmpGlobalTrackers) {
                        globalTracker.onModified(mPendingInsert, mPendingDelete, mPendingUpdates);
                    }
                }

                tmpTrackers.clear();
                tmpDataProviders.clear();
                tmpGlobalTrackers.clear();

                mPendingDelete.clear();
                mPendingInsert.clear();
                mPendingUpdates.clear();

                onCommitFinished();
            } finally {
                for (OnCommitListener listener : mCommitListeners) {
                    listener.onCommit();
                }
                mCommitListeners.clear();
            }
        }
    }

    /**
     * A hook that runs after the buffers are cleared, while mSyncLock is still held.
     */
    public void onCommitFinished() {
        //Hook
    }

    /**
     * If a row appears twice, the last entry wins. Removing before putting also stores the newer
     * key object, which a plain HashMap put would not replace.
     */
    private void insertToMap(HashMap<Object, FastlineSql.EntryHolder<DataType>> tmpMap, List<FastlineSql.EntryHolder<DataType>> entries) {
        for (FastlineSql.EntryHolder<DataType> entry : entries) {
            if (tmpMap.containsKey(entry.getPrimaryValue())) {
                tmpMap.remove(entry.getPrimaryValue());
            }
            tmpMap.put(entry.getPrimaryValue(), entry);
        }
    }

    /**
     * Inserts and deletes are buffered while wrapped. Otherwise they are delivered at once,
     * outside the lock.
     */
    private final FastlineSql.OnTableUpdateListener mTableUpdateListener = new FastlineSql.OnTableUpdateListener<DataType>() {
        @Override
        public void onInsert(FastlineSqlTable table, final List<FastlineSql.EntryHolder<DataType>> items) {
            synchronized (mSyncLock) {
                if (isWrapped()) {
                    insertToMap(mPendingInsert, items);
                    return;
                }
            }

            for (DataProvider<DataType> dataProvider : mDataProviders) {
                deliverInserts(dataProvider, items);
            }
        }

        @Override
        public void onDelete(FastlineSqlTable table, final List<FastlineSql.EntryHolder<DataType>> items) {
            synchronized (mSyncLock) {
                if (isWrapped()) {
                    insertToMap(mPendingDelete, items);
                    return;
                }
            }

            for (DataProvider<DataType> dataProvider : mDataProviders) {
                deliverDeletes(dataProvider, items);
            }
        }

        // Pending changes are discarded and providers are destroyed but stay registered. The sync
        // preferences are erased with apply, which writes in the background. All of this runs
        // inside wrap, so the closing commit finds empty buffers unless another thread refills
        // them.
        @Override
        public void onClear(final FastlineSqlTable table) {
            wrap(new WrapCallback() {
                @Override
                public void run(DataCore core, FastlineSql sql) {
                    synchronized (mSyncLock) {
                        mPendingInsert.clear();
                        mPendingDelete.clear();
                        mPendingUpdates.clear();

                        for (DataProvider<DataType> dataProvider : mDataProviders) {
                            dataProvider.destroy();
                        }

                        core.getPreferences().edit().clear().apply();

                        onTableClear(table);
                    }
                }
            });

        }

        // Table update events are ignored here. Providers see updates only through changes
        // recorded by update.
        @Override
        public void onUpdate(FastlineSqlTable table, List<FastlineSql.EntryHolder<DataType>> items) {

        }
    };

    public void onTableClear(FastlineSqlTable table) {
        //Hook
    }

    private void deliverInserts(final DataProvider<DataType> dataProvider, final Collection<FastlineSql.EntryHolder<DataType>> items) {
        dataProvider.wrap(new ObservableCollection.CollectionWrapper<DataType>() {

            @Override
            public void run(ObservableCollection<DataType> collection) {
                for (FastlineSql.EntryHolder<DataType> dataTypeEntryHolder : items) {
                    dataProvider.onNewEntry(dataTypeEntryHolder.getItem());
                }
            }
        });
    }

    private void deliverUpdates(final DataProvider<DataType> dataProvider, final HashMap<DataType, ChangeHolder> items) {
        dataProvider.wrap(new ObservableCollection.CollectionWrapper<DataType>() {
            @Override
            public void run(ObservableCollection<DataType> collection) {
                for (DataType key : items.keySet()) {
                    ChangeHolder value = items.get(key);
                    dataProvider.onEntryUpdate(key, value);
                }
            }
        });
    }

    private void deliverDeletes(final DataProvider<DataType> dataProvider, final Collection<FastlineSql.EntryHolder<DataType>> items) {
        dataProvider.wrap(new ObservableCollection.CollectionWrapper<DataType>() {
            @Override
            public void run(ObservableCollection<DataType> collection) {
                for (FastlineSql.EntryHolder<DataType> dataTypeEntryHolder : items) {
                    dataProvider.onEntryDelete(dataTypeEntryHolder.getItem());
                }
            }
        });
    }

    /**
     * Reads the volatile count without locking. A result can go stale if another thread opens or
     * closes a wrap right after the read.
     */
    public boolean isWrapped() {
        return mWrappedCount > 0;
    }

    /**
     * Passes a null listener and this core's database to the abstract processUpdate.
     */
    public DataType processUpdate(JSONObject object) {
        return processUpdate(object, null);
    }

    public DataType processUpdate(JSONObject object, OnProcessUpdateListener<DataType> listener) {
        return processUpdate(mSql, object, listener);
    }

    public abstract DataType processUpdate(FastlineSql sql, JSONObject object, OnProcessUpdateListener<DataType> listener);
}

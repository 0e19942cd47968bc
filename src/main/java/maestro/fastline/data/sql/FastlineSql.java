/*
 * Maps annotated model classes to SQLite tables through reflection and keeps one shared helper
 * that writes, reads, deletes and watches those objects. A caller creates the instance with
 * CreateInstance and registers classes with loadTables before the database is first opened,
 * because onCreate and onUpgrade build or migrate only the tables, constraint (link) tables and
 * triggers already collected in the registry maps. Writes go through insert, which binds typed
 * columns and writes the object's row with an update fallback on conflict. It then stores each
 * reference field as rows of a two-column constraint table and saves the object in a per-class
 * cache that reads also consult. Reads build objects from cursors, reuse cached instances and
 * follow constraint tables to fill reference fields. Every write or read that runs inside wrap
 * shares one transaction, counted by mWrappedCount, and its table-change notifications wait in
 * mPendingNotifies until the outermost wrap commits.
 */
package maestro.fastline.data.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import maestro.fastline.data.ClassField;
import maestro.fastline.data.FastlineException;
import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.IDbRequiredObject;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlConverter;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;
import maestro.fastline.data.tokenizers.Tokenizer;

/**
 * Holds every registry for the registered classes: table definitions, column holders in a fixed
 * order, constraint holders indexed both by referenced class and by owning class, triggers, the
 * object cache and the listeners.
 */
public class FastlineSql extends SQLiteOpenHelper {

    public static final String TAG = "FastlineSql";

    /**
     * A column marked isRowId is renamed to this name and left out of the table definition, so it
     * maps to SQLite's implicit rowid and is filled from the row id after each insert.
     */
    public static final String ROW_ID = "rowid";

    private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS %s";
    private static final String DROP_TRIGGER_IF_EXISTS = "DROP TRIGGER IF EXISTS %s";

    private static final String COUNT_OF_TEMPLATE = "SELECT COUNT(*) FROM %s";
    private static final String COUNT_OF_WHERE_TEMPLATE = "SELECT COUNT(*) FROM %s %s";

    private static final String LIST_QUERY_TEMPLATE = "SELECT * FROM %s";
    private static final String LIST_QUERY_WHERE_TEMPLATE = "SELECT * FROM %s %s";

    private static final String LIST_QUERY_TEMPLATE_WITH_ROW_ID = "SELECT ROWID,* FROM %s";
    private static final String LIST_QUERY_WHERE_TEMPLATE_WITH_ROW_ID = "SELECT ROWID,* FROM %s %s";

    private static final String DELETE_QUERY_TEMPLATE = "DELETE FROM %s";
    private static final String DELETE_QUERY_WHERE_TEMPLATE = "DELETE FROM %s %s";

    /**
     * Constraint column names are built from the source table and column, and then "_self" or
     * "_ref" is appended in putConstraintColumn.
     */
    private static final String CONSTRAINT_COLUMN_NAME = "constraint_%s_%s"; // constraint_model_column
    private static final String CONSTRAINT_TABLE_NAME_SINGLE = "constraint_%s_%s"; // constraint_user_group
    private static final String CONSTRAINT_TABLE_NAME_MULTI_REFERENCE = "constraint_%s_%s_%s"; // constraint_group_user_imageUrl
    /**
     * Cleanup trigger: after a link row is deleted, the WHEN clause checks that no constraint
     * table still points at the old referenced value, and only then is the referenced row deleted.
     */
    private static final String CONSTRAINT_TRIGGER_TEMPLATE = "CREATE TRIGGER IF NOT EXISTS %s AFTER DELETE ON %s" +
            " WHEN (%s)" +
            " BEGIN DELETE FROM %s WHERE (%s); END";
    private static final String CLEAN_UP_TRIGGER = "cleanUpTrigger_%s";
    private static final String TRIGGER_DELETE_CLAUSE = "%s = old.%s";
    /**
     * Rendered once for each constraint table that points at a referenced class. The clauses are
     * joined with AND in loadTables, so every count has to be zero.
     */
    private static final String TRIGGER_WHEN_CLAUSE = "(SELECT COUNT(*) FROM %s WHERE %s = old.%s)=0";
    private static final String CONSTRAINT_OBJECT_QUERY_TEMPLATE = "SELECT * FROM %s WHERE %s IN(%s)";
    /**
     * Fetches only the referenced-side values linked to one owner key. getLinkedReferences uses it
     * to compare stored links with the current field contents.
     */
    private static final String LINK_REFERENCE_QUERY_TEMPLATE = "SELECT %s FROM %s WHERE (%s=%s)";
    /**
     * Joins the link rows with the referenced table so that each result row carries the full
     * referenced object for createObject.
     */
    private static final String LINK_REFERENCE_QUERY_TEMPLATE_JOIN = "SELECT * FROM %s constrTable INNER JOIN %s refTable ON constrTable.%s=refTable.%s WHERE (%s=%s)";

    private static final String LIMIT = "LIMIT %s";
    private static final String ORDER_BY = "ORDER BY %s";

    private static final String DYNAMIC_TRACK_TRIGGER_NAME_INSERT = "DynamicTrg_%s_%s_insert";
    private static final String DYNAMIC_TRACK_TRIGGER_NAME_DELETE = "DynamicTrg_%s_%s_delete";

    private static final String DYNAMIC_TRACK_TRIGGER_NAME_SELF_INSERT = "DynamicTrg_%s_%s_self_insert";
    private static final String DYNAMIC_TRACK_TRIGGER_NAME_SELF_DELETE = "DynamicTrg_%s_%s_self_delete";

    /**
     * The insert and delete bodies keep a boolean column of one table in step with whether a row
     * that has the same primary key exists in another table.
     */
    private static final String DYNAMIC_TRACK_TRIGGER_BODY_INSERT = "AFTER INSERT ON %s BEGIN UPDATE %s SET %s=%s WHERE %s=new.%s; END";
    private static final String DYNAMIC_TRACK_TRIGGER_BODY_DELETE = "AFTER DELETE ON %s BEGIN UPDATE %s SET %s=%s WHERE %s=old.%s; END";

    /**
     * Fires on the owning table itself. A row inserted after its partner row already exists starts
     * with the flag set to true.
     */
    private static final String DYNAMIC_TRACK_TRIGGER_BODY_SELF_INSERT = "AFTER INSERT ON %s WHEN ((SELECT COUNT(*) FROM %s WHERE %s=new.%s)>0) BEGIN UPDATE %s SET %s=%s WHERE %s=new.%s; END";

    /**
     * SQLite's and Android's bookkeeping tables are excluded so that soft migration never treats
     * them as stale tables to drop.
     */
    private static final String TABLES_QUERY = "SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata' AND name!='sqlite_sequence'";
    private static final String TRIGGERS_QUERY = "SELECT name FROM sqlite_master WHERE type='trigger'";

    private static final String PRAGMA_FOREIGN_KEYS = "PRAGMA foreign_keys=ON";

    /**
     * Set once by CreateInstance. volatile makes the finished object visible to threads that read
     * it without the class lock.
     */
    private static volatile FastlineSql instance;
    /**
     * Static, so setDebug switches logging for every instance at once.
     */
    private static boolean DEBUG;

    /**
     * Class to resolved table name. It is filled lazily by resolveTableName and read directly by
     * clear, copy, collectValues and the listener helpers.
     */
    private final HashMap<Class<?>, String> mTableNames = new HashMap<>();
    /**
     * Registered table per class. loadTable stores the entry before it walks the fields, so a
     * recursive load through a foreign key or reference that reaches this class again gets the
     * same table instead of recursing.
     */
    private final HashMap<Class<?>, FastlineSqlTable> mTables = new HashMap<>();
    /**
     * Searched last by findTable, after entity and constraint tables.
     */
    private final HashMap<String, FastlineSqlTable> mNoClassTables = new HashMap<>();
    /**
     * Keyed first by (owning class, referenced class) and then by the column name of the reference
     * field, because one owner may hold several reference fields to the same class.
     */
    private final HashMap<ClassPair, HashMap<String, FastlineSqlTable>> mConstraintTables = new HashMap<>();
    /**
     * Cascade cleanup triggers built in loadTables. onCreate and onUpgrade run them after all
     * tables exist.
     */
    private final ArrayList<FastlineSqlTrigger> mTriggers = new ArrayList<>();

    private final HashMap<Class<?>, ColumnHolder> mRowIdColumns = new HashMap<>();
    /**
     * One primary column per class. A later primary field of the same class would replace an
     * earlier one here.
     */
    private final HashMap<Class<?>, ColumnHolder> mPrimaryColumns = new HashMap<>();
    /**
     * Constraint holders keyed by the referenced class. findConstraintHolder and the
     * cleanup-trigger builder read this index.
     */
    private final HashMap<Class<?>, ArrayList<ConstraintHolder>> mConstraintHolders = new HashMap<>();
    /**
     * The same holders keyed by the owning class. insertOrReplaceInCache uses them to walk an
     * object's reference fields.
     */
    private final HashMap<Class<?>, ArrayList<ConstraintHolder>> mSelfConstraintHolders = new HashMap<>();
    /**
     * Column name to holder, in the order set by the sort at the end of loadTable: holders with an
     * SQL type come before reference holders. insert and createObject depend on that order.
     */
    private final HashMap<Class<?>, Map<String, ColumnHolder>> mColumnHolders = new HashMap<>();

    /**
     * Listeners keyed by table name. Every access locks the map itself.
     */
    private final HashMap<String, ArrayList<OnTableUpdateListener>> mListeners = new HashMap<>();
    /**
     * Per-class cache keyed by the SQL literal form of the primary value. The inner HashMaps are
     * read and changed only while holding the lock on this outer map.
     */
    private final ConcurrentHashMap<Class<?>, HashMap<Object, Object>> mObjectsCache = new ConcurrentHashMap<>();
    /**
     * Run once at the end of onUpgrade and then cleared, so each listener sees at most one
     * migration.
     */
    private final ArrayList<OnUpgradeListener> mUpgradeListeners = new ArrayList<>();

    /**
     * Filled by loadReferences: for each class pair, the owner value mapped to the list of
     * referenced values taken from the link table.
     */
    private final HashMap<ClassPair, HashMap<Object, ArrayList<Object>>> mReferencesCache = new HashMap<>();

    /**
     * Nesting depth of wrap. The transaction is finished and pending notifications are delivered
     * only when it drops back to zero.
     */
    private int mWrappedCount = 0;

    /**
     * Gate checked by assertTokenize. Every tokenizer-based method, and delete(Class, String),
     * throws until this is set.
     */
    private boolean isTokenizeAllow = false;
    /**
     * Read by onUpgrade to choose between migrating columns in place and dropping and recreating
     * everything.
     */
    private boolean isSoftMigrateAllow = true;
    private boolean isVerifyConstraints = true;
    private boolean isObjectCacheAllow = true;
    /**
     * Read while names are resolved in loadTable, so it must be set before loadTables to take
     * effect.
     */
    private boolean isMultiReferenceAllowed = true;
    /**
     * Memo for findConstraintHolder. Misses are stored as null, so a pair with no holder is not
     * searched again.
     */
    private final HashMap<ClassPair, ConstraintHolder> mPairsConstraintHoldersCache = new HashMap<>();

    /**
     * Notifications raised inside wrap, grouped by table and then change type, waiting for finish.
     */
    private HashMap<FastlineSqlTable, HashMap<ChangeType, List<EntryHolder>>> mPendingNotifies = new HashMap<>();
    /**
     * Converter instances shared per owner class (for the SQL_CONVERTER field) or per converter
     * class.
     */
    private final HashMap<Class<?>, ISqlConverter> mSqlConverters = new HashMap<>();

    /**
     * Throws a NullPointerException instead of creating an instance, because creating one needs a
     * Context, a name and a version.
     */
    public static synchronized FastlineSql get() {
        if (instance == null) {
            throw new NullPointerException("Create single instance before use method #get!" +
                    " See #CreateInstance method.");
        }
        return instance;
    }

    /**
     * Only the first successful call creates the instance. Later calls return it and ignore their
     * arguments, so a different name or version has no effect after that.
     */
    public static synchronized FastlineSql CreateInstance(Context context, String name, int version) {
        if (instance == null) {
            synchronized (FastlineSql.class) {
                if (instance == null) {
                    instance = new FastlineSql(context, name, version);
                }
            }
        }
        return instance;
    }

    /**
     * Turns on the log calls, which write at error level under TAG.
     */
    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Instances made directly with a constructor are separate from the singleton that get returns.
     */
    public FastlineSql(Context context, String name, int revision) {
        this(context, name, revision, null);
    }

    /**
     * Passes a null CursorFactory so the platform default cursor is used. The optional listener is
     * queued for the next onUpgrade.
     */
    public FastlineSql(Context context, String name, int revision, OnUpgradeListener listener) {
        super(context, name, null, revision);
        if (listener != null) {
            mUpgradeListeners.add(listener);
        }
    }

    /**
     * Loads one constraint table into mReferencesCache and returns at once if the pair is already
     * cached. Column 0 is read as the owner side and column 1 as the referenced side. Sorting by
     * the owner column lets consecutive rows reuse one list. For rows (1,a), (1,b), (2,c) the
     * result is {1:[a,b], 2:[c]}.
     */
    public void loadReferences(ConstraintHolder holder) {
        long start = System.currentTimeMillis();
        ClassPair pair = ClassPair.create(holder.selfClassType, holder.refClassType);
        if (mReferencesCache.containsKey(pair)) {
            return;
        }
        HashMap<Object, ArrayList<Object>> references = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + holder.constraintTable.getName()
                    + " ORDER BY " + holder.selfConstraintColumn, null);
            Object selfValue = null;
            Object previousSelfValue = null;
            Object refValue = null;
            ArrayList<Object> refValues = null;
            boolean typesResolved = false;
            int selfType = -1;
            int refType = -1;
            while (cursor.moveToNext()) {
                // column types are taken from the first row
                if (!typesResolved) {
                    selfType = cursor.getType(0);
                    refType = cursor.getType(1);
                    typesResolved = true;
                }
                if (selfType == Cursor.FIELD_TYPE_INTEGER) {
                    selfValue = cursor.getLong(0);
                } else if (selfType == Cursor.FIELD_TYPE_STRING) {
                    selfValue = cursor.getString(0);
                }
                if (refType == Cursor.FIELD_TYPE_INTEGER) {
                    refValue = cursor.getLong(1);
                } else if (refType == Cursor.FIELD_TYPE_STRING) {
                    refValue = cursor.getString(1);
                }
                // A new owner value switches the target list. containsKey also covers an owner
                // value that comes back after another value, so its references go to the existing
                // list instead of replacing it.
                if (!FastlineUtils.equals(selfValue, previousSelfValue)) {
                    if (references.containsKey(selfValue)) {
                        refValues = references.get(selfValue);
                    } else {
                        refValues = new ArrayList<>();
                        references.put(selfValue, refValues);
                    }
                    previousSelfValue = selfValue;
                }
                refValues.add(refValue);
            }
            // Stored only after the whole scan succeeds. If the query throws, nothing is cached
            // and a later call tries again.
            mReferencesCache.put(pair, references);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            log("Reference cache load time: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * When false, onUpgrade drops every table and trigger and calls onCreate, so stored rows are
     * lost on a version change.
     */
    public FastlineSql setSoftMigrateAllow(boolean softMigrateAllow) {
        isSoftMigrateAllow = softMigrateAllow;
        return this;
    }

    /**
     * When false, findInCache returns null and insertOrReplaceInCache only passes the object
     * through, so every read builds new instances.
     */
    public FastlineSql setObjectCacheAllow(boolean objectCacheAllow) {
        isObjectCacheAllow = objectCacheAllow;
        return this;
    }

    public FastlineSql setTokenizeAllow(boolean tokenizeAllow) {
        isTokenizeAllow = tokenizeAllow;
        return this;
    }

    /**
     * Changes the constraint table name from constraint_owner_ref to constraint_owner_ref_column,
     * so an owner may hold several reference fields to one class, each with its own table.
     */
    public FastlineSql setMultiReferenceAllowed(boolean multiReferenceAllowed) {
        isMultiReferenceAllowed = multiReferenceAllowed;
        return this;
    }

    public void addOnUpgradeListener(OnUpgradeListener listener) {
        mUpgradeListeners.add(listener);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL(PRAGMA_FOREIGN_KEYS);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (FastlineSqlTable table : mTables.values()) {
            log("table: " + table.create());
            db.execSQL(table.create());
        }
        for (FastlineSqlTable table : mTables.values()) {
            for (String trigger : table.getTriggers().values()) {
                log("trigger: " + trigger);
                db.execSQL(trigger);
            }
        }
        for (HashMap<String, FastlineSqlTable> tables : mConstraintTables.values()) {
            for (FastlineSqlTable table : tables.values()) {
                log("constraint table: " + table.create());
                db.execSQL(table.create());
            }
        }

        for (FastlineSqlTrigger trigger : mTriggers) {
            log("trigger: " + trigger.getSql());
            db.execSQL(trigger.getSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        log("upgrade start: " + oldVer + " -> " + newVer);
        ArrayList<String> tables = new ArrayList<>();
        Cursor tablesCursor = null;
        try {
            tablesCursor = db.rawQuery(TABLES_QUERY, null);
            if (tablesCursor.moveToFirst()) {
                while (!tablesCursor.isAfterLast()) {
                    tables.add(tablesCursor.getString(tablesCursor.getColumnIndex("name")));
                    tablesCursor.moveToNext();
                }
            }
        } finally {
            if (tablesCursor != null) {
                tablesCursor.close();
            }
        }
        ArrayList<String> triggers = new ArrayList<>();
        Cursor triggersCursor = null;
        try {
            triggersCursor = db.rawQuery(TRIGGERS_QUERY, null);
            if (triggersCursor.moveToFirst()) {
                while (!triggersCursor.isAfterLast()) {
                    triggers.add(triggersCursor.getString(triggersCursor.getColumnIndex("name")));
                    triggersCursor.moveToNext();
                }
            }
        } finally {
            if (triggersCursor != null) {
                triggersCursor.close();
            }
        }

        // Every existing trigger is dropped before any table is rebuilt, so no old trigger fires
        // during the copy steps, and every trigger is created again from the current definitions
        // at the end.
        if (isSoftMigrateAllow) {
            // Only the capacity is estimated here. The loop below adds every table of every class
            // pair.
            ArrayList<FastlineSqlTable> registeredTables = new ArrayList<>(mTables.size() + mConstraintTables.size());
            registeredTables.addAll(mTables.values());
            for (HashMap<String, FastlineSqlTable> hashMap : mConstraintTables.values()) {
                registeredTables.addAll(hashMap.values());
            }

            for (String trigger : triggers) {
                db.execSQL(String.format(DROP_TRIGGER_IF_EXISTS, trigger));
            }

            for (FastlineSqlTable table : registeredTables) {
                if (!tables.contains(table.getName())) {
                    log("create table: " + table);
                    db.execSQL(table.create());
                } else {
                    Cursor cursor = null;
                    try {
                        // "WHERE 0" returns no rows but still exposes the table's current column
                        // names through the cursor.
                        cursor = db.rawQuery("SELECT * FROM " + table.getName() + " WHERE 0", null);
                        cursor.moveToFirst();
                        String[] names = cursor.getColumnNames();
                        Collection<String> columns = table.columnsKeys();

                        // A two-column constraint table whose first column lacks the "_self"
                        // suffix is rebuilt under the current definition. Each old column is
                        // copied into the same name plus "_self" or "_ref". For example, columns
                        // constraint_A_id and constraint_B_id become constraint_A_id_self and
                        // constraint_B_id_ref.
                        if (table.getName().startsWith("constraint_")) {
                            if (names.length == 2 && !names[0].contains("_self")) {
                                db.execSQL("ALTER TABLE " + table.getName() + " RENAME TO " + table.getName() + "_tmp;");
                                db.execSQL(table.create());
                                db.execSQL("INSERT INTO " + table.getName() + "(" + names[0] + "_self," + names[1] + "_ref) SELECT " + names[0] + "," + names[1] + "  FROM " + table.getName() + "_tmp;");
                                db.execSQL("DROP TABLE " + table.getName() + "_tmp;");
                                // After that rebuild the column list matches the registered
                                // definition, so the diff below finds nothing to change.
                                names = columns.toArray(new String[columns.size()]);
                            }
                        }

                        ArrayList<String> newColumns = new ArrayList<>();
                        ArrayList<String> removeColumns = new ArrayList<>();
                        // Columns on disk that the definition no longer has are collected to be
                        // left out of the copy.
                        for (String oldColumn : names) {
                            if (!columns.contains(oldColumn)) {
                                removeColumns.add(oldColumn);
                            }
                        }
                        // Columns in the definition that are missing on disk. They appear in the
                        // rebuilt table with their declared defaults or null.
                        for (String newColumn : columns) {
                            boolean finded = false;
                            for (String oldColumn : names) {
                                if (newColumn.equals(oldColumn)) {
                                    finded = true;
                                    break;
                                }
                            }
                            if (!finded) {
                                newColumns.add(newColumn);
                            }
                        }
                        // Both branches rebuild the table. With nothing to remove, all old columns
                        // are copied. With columns to remove, updateTable leaves those out of the
                        // copy.
                        if (removeColumns.size() > 0) {
                            ArrayList<String> oldColumns = new ArrayList<>();
                            oldColumns.addAll(Arrays.asList(names));
                            updateTable(db, table.create(), table.getName(), oldColumns, removeColumns);
                        } else if (newColumns.size() > 0) {
                            ArrayList<String> oldColumns = new ArrayList<>();
                            oldColumns.addAll(Arrays.asList(names));
                            updateTable(db, table.create(), table.getName(), oldColumns, removeColumns);
                        }
                    } finally {
                        // Each registered name is struck from the list, so the names that remain
                        // afterwards are tables with no registered definition, and they are
                        // dropped below.
                        tables.remove(table.getName());
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

            for (String table : tables) {
                log("drop table: " + table);
                db.execSQL(String.format(DROP_TABLE_IF_EXISTS, table));
            }
            // Triggers are recreated only after every table exists, because trigger bodies name
            // other tables.
            for (FastlineSqlTable table : registeredTables) {
                for (String trigger : table.getTriggers().values()) {
                    log("trigger: " + trigger);
                    db.execSQL(trigger);
                }
            }

            for (FastlineSqlTrigger trigger : mTriggers) {
                log("trigger: " + trigger.getSql());
                db.execSQL(trigger.getSql());
            }
        } else {
            // Hard migration: all user tables and triggers are dropped and the full schema is
            // built again, with no rows kept.
            for (String tableName : tables) {
                db.execSQL(String.format(DROP_TABLE_IF_EXISTS, tableName));
            }

            for (String trigger : triggers) {
                db.execSQL(String.format(DROP_TRIGGER_IF_EXISTS, trigger));
            }

            onCreate(db);
        }

        // Listeners receive the migration mode so they can tell whether rows survived. The list is
        // cleared so they do not run on a later upgrade.
        for (OnUpgradeListener listener : mUpgradeListeners) {
            listener.onUpgrade(db, oldVer, newVer, isSoftMigrateAllow);
        }
        mUpgradeListeners.clear();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        onUpgrade(db, oldVer, newVer);
    }

    private void begin() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Ends the transaction and commits only when failed is false. Pending notifications are
     * delivered only after a commit, and the queues are emptied in both cases so a rolled-back
     * batch does not leak into the next wrap.
     */
    private void finish(boolean failed) {
        SQLiteDatabase db = getWritableDatabase();
        if (db.inTransaction()) {
            // A callback that threw out of the outermost wrap rolls the transaction back and its
            // notifications are dropped.
            if (!failed) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        if (mPendingNotifies.size() > 0) {
            for (Map.Entry<FastlineSqlTable, HashMap<ChangeType, List<EntryHolder>>> entry : mPendingNotifies.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    if (!failed) {
                        for (Map.Entry<ChangeType, List<EntryHolder>> subEntry : entry.getValue().entrySet()) {
                            directNotifyTableChange(entry.getKey(), subEntry.getKey(), subEntry.getValue());
                        }
                    }
                    entry.getValue().clear();
                }
            }
        }
    }

    /**
     * Runs the callback in a transaction that nested calls share: only the call that finds no open
     * transaction begins one, and only the call that brings the depth back to zero finishes it. An
     * exception thrown out of the outermost callback rolls back. An inner exception that an outer
     * callback catches still ends in a commit. The method is synchronized on the instance, so a
     * second thread waits for the whole wrap.
     */
    public synchronized Object wrap(WrapCallback callback) {
        mWrappedCount++;
        if (!getWritableDatabase().inTransaction()) {
            begin();
        }
        boolean completed = false;
        try {
            callback.run(this);
            completed = true;
        } finally {
            // Clamped at zero so an unbalanced count cannot leave the depth negative and stop
            // later wraps from finishing.
            mWrappedCount = Math.max(0, mWrappedCount - 1);
            if (mWrappedCount == 0) {
                finish(!completed);
            }
        }
        // Only an ObjectWrapCallback carries a result. Plain callbacks return null.
        if (callback instanceof ObjectWrapCallback) {
            return ((ObjectWrapCallback) callback).getReturnObject();
        }
        return null;
    }

    public void loadTables(Class<?>... classes) {
        loadTables(true, classes);
    }

    /**
     * Registers each class, including every class reached through foreign keys and references, and
     * then builds one cascade cleanup trigger for each cascading constraint holder. Because the
     * WHEN clause of a referenced class ANDs the counts of all its constraint tables, deleting a
     * link from one owner removes the referenced row only when no owner in any table still links
     * it. With lazyLoading, background threads then read every table to fill the cache.
     */
    public void loadTables(boolean lazyLoading, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            loadTable(clazz);
        }
        for (ArrayList<ConstraintHolder> holders : mConstraintHolders.values()) {
            if (holders == null || holders.size() == 0) {
                continue;
            }
            ArrayList<String> whenClauses = new ArrayList<>();
            for (ConstraintHolder constraintHolder : holders) {
                // Each clause counts rows in one constraint table that still point at the value
                // just unlinked; old. is the deleted link row.
                whenClauses.add(String.format(TRIGGER_WHEN_CLAUSE, constraintHolder.constraintTable.getName()
                        , constraintHolder.refClassConstraintColumn, constraintHolder.refClassConstraintColumn));
            }

            StringBuilder when = new StringBuilder();
            for (String clause : whenClauses) {
                if (when.length() > 0) {
                    when.append(" ").append("AND").append(" ");
                }
                when.append(clause);
            }

            for (ConstraintHolder constraintHolder : holders) {
                if (!constraintHolder.cascadeDelete) {
                    continue;
                }
                String triggerName = String.format(CLEAN_UP_TRIGGER, constraintHolder.constraintTable.getName());
                // The referenced row to delete is the one whose referenced column equals the
                // referenced value in the deleted link row.
                String whereClause = String.format(TRIGGER_DELETE_CLAUSE, constraintHolder.refClassColumn
                        , constraintHolder.refClassConstraintColumn);

                String sql = String.format(CONSTRAINT_TRIGGER_TEMPLATE, triggerName
                        , constraintHolder.constraintTable.getName(), when.toString()
                        , constraintHolder.refClassTable.getName(), whereClause);

                FastlineSqlTrigger trigger = new FastlineSqlTrigger();
                trigger.name = triggerName;
                trigger.sql = sql;

                mTriggers.add(trigger);
            }
        }

        if (lazyLoading) {
            lazy();
        }
    }

    private FastlineSqlTable loadTable(Class<?> clazz) {
        // Already registered classes return at once. This also ends recursion when a foreign key
        // or reference leads back to a class that is still being loaded.
        if (mTables.get(clazz) != null) {
            return mTables.get(clazz);
        }
        String tableName = resolveTableName(clazz);
        log("loadTable: " + tableName);

        FastlineSqlTable table = new FastlineSqlTable(tableName, clazz);
        SqlTable sqlTable = clazz.getAnnotation(SqlTable.class);
        // Every registered class needs SqlTable. Its options (order, rowid, conflict handling,
        // limit, insert-time tracking) are copied onto the table below.
        if (sqlTable == null) {
            throw new NullPointerException("No SqlTable annotation found for class " + clazz);
        }

        // Reused for each column. It collects the parts of that column's definition in order.
        ArrayList<String> pairs = new ArrayList<>();
        ArrayList<ColumnHolder> dynamicColumns = new ArrayList<>();
        ArrayList<Pair<String, ColumnHolder>> holders = new ArrayList<>();

        ClassField[] fields = ClassField.getFields(clazz);
        // Fields are ordered with ClassField's comparator before columns are built, so column
        // declarations follow that order.
        Arrays.sort(fields, ClassField.FIELDS_PRIMITIVE_COMPARATOR);

        // Registered before the field loop so that recursive loadTable calls for foreign or
        // referenced classes that point back here find this table.
        mTables.put(clazz, table);
        table.setAscOrder(sqlTable.orderAsc());
        table.setIncludeRowid(sqlTable.includeRowId());
        table.setIgnoreOnConflict(sqlTable.ignoreOnConflict());
        table.setReplaceOnConflict(sqlTable.replaceOnConflict());

        if (sqlTable.trackInsertTime()) {
            table.addTimeTracking();
        }

        for (ClassField classField : fields) {
            Field field = classField.getField();
            SqlColumn sqlColumn = field.getAnnotation(SqlColumn.class);
            if (sqlColumn != null) {
                pairs.clear();
                String column = resolveColumnName(sqlColumn, field);
                String sqlType = FastlineUtils.toSqlType(sqlColumn, field);
                // The holder gets the resolved column name. The field name is used when
                // SqlColumn.value is empty.
                ColumnHolder sColumn = new ColumnHolder(tableName, column, sqlType, classField, sqlColumn.isDate(), sqlColumn.primary(), sqlColumn.autoincrement(), sqlColumn.isRowId());
                // No built-in SQL type for the field. A SqlConverter annotation may supply one;
                // otherwise the type stays null and the field is handled as a reference.
                if (sqlType == null) {
                    sqlType = resolveConverter(clazz, sColumn);
                }

                holders.add(Pair.create(column, sColumn));
                // Rowid columns are kept as holders for reading and writing but are not declared,
                // because SQLite supplies rowid itself.
                if (sColumn.isRowId) {
                    sColumn.name = ROW_ID;
                    mRowIdColumns.put(clazz, sColumn);
                } else if (sqlType != null) {
                    // Definition parts are added in a fixed order. For a primary autoincrement
                    // long id this gives the SQL type, then "PRIMARY KEY", then "AUTOINCREMENT".
                    pairs.add(sqlType);
                    if (sqlColumn.unique()) {
                        pairs.add("UNIQUE");
                    }
                    if (sqlColumn.primary()) {
                        pairs.add("PRIMARY KEY");
                        mPrimaryColumns.put(clazz, sColumn);
                        // A limit other than -1 adds a trigger keyed on the primary column. The
                        // trigger text comes from addLimitTrigger.
                        if (sqlTable.limit() != -1) {
                            table.addLimitTrigger(column, sqlTable.limit());
                        }
                    }
                    if (sqlColumn.notNull()) {
                        pairs.add("NOT NULL");
                    }
                    if (sqlColumn.autoincrement()) {
                        pairs.add("AUTOINCREMENT");
                    }
                    if (sqlColumn.isDate()) {
                        pairs.add("CURRENT_TIMESTAMP");
                    }
                    // Defaults are parsed by field type, so a non-numeric default on a numeric
                    // field throws NumberFormatException while tables load. For booleans only
                    // "true" gives DEFAULT 1 and any other text gives DEFAULT 0.
                    if (!TextUtils.isEmpty(sqlColumn.defaultValue())) {
                        if (FastlineUtils.isBoolean(field)) {
                            pairs.add(String.format("DEFAULT %s", Boolean.TRUE.toString().equals(sqlColumn.defaultValue()) ? 1 : 0));
                        } else if (FastlineUtils.isInteger(field)) {
                            pairs.add(String.format("DEFAULT %s", Integer.valueOf(sqlColumn.defaultValue())));
                        } else if (FastlineUtils.isLong(field)) {
                            pairs.add(String.format("DEFAULT %s", Long.valueOf(sqlColumn.defaultValue())));
                        } else if (FastlineUtils.isFloat(field)) {
                            pairs.add(String.format("DEFAULT %s", Float.valueOf(sqlColumn.defaultValue())));
                        } else if (FastlineUtils.isDouble(field)) {
                            pairs.add(String.format("DEFAULT %s", Double.valueOf(sqlColumn.defaultValue())));
                        } else {
                            pairs.add(String.format("DEFAULT %s", sqlColumn.defaultValue()));
                        }
                    }
                    // The foreign class is loaded first so that its table name and target column
                    // exist. An empty foreignColumn targets the foreign class's primary column.
                    if (haveForeign(sqlColumn)) {
                        Class<?> foreignClazz = sqlColumn.foreign();
                        FastlineSqlTable foreignTable = loadTable(foreignClazz);
                        ColumnHolder foreignColumn = findColumnOrPrimary(foreignClazz, sqlColumn.foreignColumn());
                        sColumn.foreignClass = foreignClazz;
                        table.putForeign(column, foreignTable.getName(), foreignColumn.name, sqlColumn.deleteCascade());
                    }
                    // Dynamic columns are gathered and finished after the loop, because their
                    // triggers need this class's primary column, which may come from a later
                    // field.
                    if (haveDynamicDependence(sqlColumn)) {
                        sColumn.dynamicDependenceClass = sqlColumn.fromDynamicTable();
                        dynamicColumns.add(sColumn);
                    }
                    table.put(column, pairs.toArray(new String[pairs.size()]));
                } else {
                    // A field with no SQL type but with SqlReference becomes a link table with an
                    // owner column and a referenced column, instead of a column of this table.
                    // With multi-reference allowed, table Group, referenced table User and column
                    // users give constraint_Group_User_users.
                    SqlReference ref = field.getAnnotation(SqlReference.class);
                    if (ref != null) {
                        // The referenced class comes from the field's ClassField, and its table is
                        // loaded recursively before the link table is named.
                        Class<?> refClassChild = classField.getClassForCreateInstance();
                        log("refClass: " + classField.getFieldName() + ", class: " + refClassChild);
                        FastlineSqlTable refTableChild = loadTable(refClassChild);

                        String constraintTableName = resolveConstraintTableName(tableName, refTableChild.getName(), column);
                        FastlineSqlTable constraintTable = new FastlineSqlTable(constraintTableName, null);

                        ClassPair classPair = ClassPair.create(clazz, refClassChild);
                        if (!mConstraintTables.containsKey(classPair)) {
                            mConstraintTables.put(classPair, new HashMap<String, FastlineSqlTable>());
                        }

                        mConstraintTables.get(ClassPair.create(clazz, refClassChild)).put(column, constraintTable);

                        // Empty column names in SqlReference select the primary column of the
                        // owner and of the referenced class.
                        ColumnHolder selfColumn = findColumnOrPrimary(clazz, ref.column());
                        ColumnHolder refColumn = findColumnOrPrimary(refClassChild, ref.referenceColumn());

                        ConstraintHolder constraintHolder = new ConstraintHolder();
                        constraintHolder.selfClassType = clazz;
                        constraintHolder.refClassType = refClassChild;
                        constraintHolder.selfTable = table;
                        constraintHolder.refClassTable = refTableChild;
                        constraintHolder.constraintTable = constraintTable;
                        constraintHolder.selfColumnHolder = selfColumn;
                        constraintHolder.selfFieldColumnHolder = sColumn;
                        constraintHolder.refClassColumnHolder = refColumn;
                        constraintHolder.selfColumn = selfColumn.name;
                        constraintHolder.refClassColumn = refColumn.name;
                        constraintHolder.constraintFromPrimary = ref.constraintFromPrimary();
                        constraintHolder.cleanBind = ref.cleanBind();
                        constraintHolder.skipNullFields = ref.skipNullFields();
                        constraintHolder.cascadeDelete = ref.cascadeDelete();
                        constraintHolder.lazyLoading = ref.lazyLoading();

                        // The same holder is indexed under the referenced class (for
                        // findConstraintHolder and cleanup triggers) and under the owner class
                        // (for cache walks).
                        ArrayList<ConstraintHolder> constraint = mConstraintHolders.get(refClassChild);
                        if (constraint == null) {
                            mConstraintHolders.put(refClassChild, constraint = new ArrayList<>());
                        }
                        constraint.add(constraintHolder);

                        ArrayList<ConstraintHolder> selfConstraint = mSelfConstraintHolders.get(clazz);
                        if (selfConstraint == null) {
                            mSelfConstraintHolders.put(clazz, selfConstraint = new ArrayList<>());
                        }
                        selfConstraint.add(constraintHolder);

                        // Ties the field's holder to its link so that insert, createObject and the
                        // lazy methods can reach the constraint from the column.
                        sColumn.constraintHolder = constraintHolder;

                        // The owner column is added before the referenced column. loadReferences
                        // reads the link table positionally in this order.
                        String selfConstraintColumn = putConstraintColumn(constraintTable, selfColumn, false, true);
                        String refConstraintColumn = putConstraintColumn(constraintTable, refColumn, false, false);

                        constraintHolder.selfConstraintColumn = selfConstraintColumn;
                        constraintHolder.refClassConstraintColumn = refConstraintColumn;
                    }
                }
            }
        }

        // Each dynamic column gets three triggers that set the flag from whether a row with the
        // same primary key exists in the other table.
        for (ColumnHolder sColumn : dynamicColumns) {
            Class<?> dynamicClass = sColumn.dynamicDependenceClass;
            FastlineSqlTable dynamicTable = loadTable(dynamicClass);
            String dynamicTableName = dynamicTable.getName();
            // Checked only here, after the table has been registered, so a non-boolean field stops
            // loading with a FastlineException.
            if (!FastlineUtils.isBoolean(sColumn.classField.getField())) {
                throw new FastlineException("Only boolean are supported in SqlColumn.fromDynamicTable()!");
            }

            String trueVal = FastlineUtils.toSqlStatementValue(true);
            String falseVal = FastlineUtils.toSqlStatementValue(false);

            String selfPrimary = findPrimaryColumn(table.getSelfClass()).name;
            String dynamicPrimary = findPrimaryColumn(dynamicTable.getSelfClass()).name;

            String triggerNameInsert = String.format(DYNAMIC_TRACK_TRIGGER_NAME_INSERT, tableName, dynamicTableName);
            String triggerNameDelete = String.format(DYNAMIC_TRACK_TRIGGER_NAME_DELETE, tableName, dynamicTableName);

            // After a row is inserted into the other table, the flag is set to true on this
            // table's row that has the same primary value.
            table.putTrigger(triggerNameInsert, "CREATE TRIGGER IF NOT EXISTS " + triggerNameInsert + " "
                    + String.format(DYNAMIC_TRACK_TRIGGER_BODY_INSERT, dynamicTableName, tableName
                    , sColumn.name, trueVal, selfPrimary, dynamicPrimary));

            // After a row is deleted from the other table, the flag on the matching row is set
            // back to false.
            table.putTrigger(triggerNameDelete, "CREATE TRIGGER IF NOT EXISTS " + triggerNameDelete + " "
                    + String.format(DYNAMIC_TRACK_TRIGGER_BODY_DELETE, dynamicTableName, tableName
                    , sColumn.name, falseVal, selfPrimary, dynamicPrimary));

            String triggerSelfNameInsert = String.format(DYNAMIC_TRACK_TRIGGER_NAME_SELF_INSERT, tableName, dynamicTableName);
            String triggerSelfNameDelete = String.format(DYNAMIC_TRACK_TRIGGER_NAME_SELF_DELETE, tableName, dynamicTableName);

            // Covers rows that arrive after their partner: when this table gets a row whose key
            // already exists in the other table, that new row's flag is set to true.
            table.putTrigger(triggerSelfNameInsert, "CREATE TRIGGER IF NOT EXISTS " + triggerSelfNameInsert + " "
                    + String.format(DYNAMIC_TRACK_TRIGGER_BODY_SELF_INSERT, tableName, dynamicTableName
                    , dynamicPrimary, selfPrimary, tableName, sColumn.name, trueVal, selfPrimary, selfPrimary));
        }

        // Moves holders that have an SQL type ahead of reference holders. insert binds every typed
        // value before the first reference holder writes the row, and createObject reads the
        // primary value before it loads references.
        Collections.sort(holders, new Comparator<Pair<String, ColumnHolder>>() {
            @Override
            public int compare(Pair<String, ColumnHolder> pair1, Pair<String, ColumnHolder> pair2) {
                return sTypeComparator.compare(pair1.second, pair2.second);
            }
        });

        // LinkedHashMap keeps the sorted order for the loops over values() in insert and
        // createObject.
        LinkedHashMap<String, ColumnHolder> columnHolders = new LinkedHashMap<>();
        for (Pair<String, ColumnHolder> item : holders) {
            columnHolders.put(item.first, item.second);
        }
        mColumnHolders.put(clazz, columnHolders);

        return table;
    }

    /**
     * Cached per class. A class without SqlTable gives null and nothing is cached, so a later call
     * checks the annotation again.
     */
    private String resolveTableName(Class<?> clazz) {
        String tableName = mTableNames.get(clazz);
        if (tableName == null) {
            SqlTable sqlTable = clazz.getAnnotation(SqlTable.class);
            if (sqlTable != null) {
                if (TextUtils.isEmpty(tableName = sqlTable.name())) {
                    tableName = clazz.getSimpleName();
                }
                mTableNames.put(clazz, tableName);
            }
        }
        return tableName;
    }

    private String resolveConstraintTableName(Class<?> selfClass, Class<?> refClass, String refClassColumn) {
        if (isMultiReferenceAllowed) {
            return String.format(CONSTRAINT_TABLE_NAME_MULTI_REFERENCE, resolveTableName(selfClass), resolveTableName(refClass), refClassColumn);
        } else {
            return String.format(CONSTRAINT_TABLE_NAME_SINGLE, resolveTableName(selfClass), resolveTableName(refClass));
        }
    }

    /**
     * The string form is the one loadTable uses. The Class overload resolves both names first.
     */
    private String resolveConstraintTableName(String tableName, String referenceTableName, String referenceColumnName) {
        if (isMultiReferenceAllowed) {
            return String.format(CONSTRAINT_TABLE_NAME_MULTI_REFERENCE, tableName, referenceTableName, referenceColumnName);
        } else {
            return String.format(CONSTRAINT_TABLE_NAME_SINGLE, tableName, referenceTableName);
        }
    }

    /**
     * For table Group and column id the result is constraint_Group_id. putConstraintColumn then
     * appends "_self" or "_ref".
     */
    private String resolveConstrainColumnName(ColumnHolder columnHolder) {
        return String.format(CONSTRAINT_COLUMN_NAME, columnHolder.tableName, columnHolder.name);
    }

    /**
     * Null when the class is not registered or declares no primary column.
     */
    public ColumnHolder findPrimaryColumn(Class<?> clazz) {
        return mPrimaryColumns.get(clazz);
    }

    /**
     * A named column is looked up by column name, not field name, in the class's holder map, so
     * the class must already have finished loading.
     */
    private ColumnHolder findColumnOrPrimary(Class<?> clazz, String columnName) {
        if (TextUtils.isEmpty(columnName)) {
            return findPrimaryColumn(clazz);
        } else {
            return mColumnHolders.get(clazz).get(columnName);
        }
    }

    /**
     * Reads the primary field reflectively. Returns null for classes with no primary column.
     */
    public Object getPrimaryColumnValue(Object object) throws IllegalAccessException {
        ColumnHolder primaryColumnHolder = findPrimaryColumn(object.getClass());
        if (primaryColumnHolder != null) {
            Field primaryField = primaryColumnHolder.classField.getField();
            primaryField.setAccessible(true);
            return primaryField.get(object);
        }
        return null;
    }

    /**
     * Each link column takes the SQL type of its source column and a cascading foreign key to it,
     * so deleting the owner or referenced row also removes its link rows while foreign keys are
     * on.
     */
    private String putConstraintColumn(FastlineSqlTable table, ColumnHolder column, boolean unique, boolean self) {
        String columnName = resolveConstrainColumnName(column) + (self ? "_self" : "_ref");
        table.put(columnName, column.sqlType, unique ? "UNIQUE" : null);
        table.putForeign(columnName, column.tableName, column.name, true);
        return columnName;
    }

    /**
     * Inserts the items without cleanBind, so each item's stale links are cleaned as in a plain
     * insert.
     */
    public Object[] bulkInsert(final Iterable iterable) {
        return bulkInsert(iterable, false);
    }

    /**
     * A null first argument selects the Map overload, so the items are inserted without extra
     * column values.
     */
    public Object[] bulkInsert(final Object... items) {
        return bulkInsert(null, items);
    }

    /**
     * A null or empty iterable returns null instead of an empty array. All items share one wrap,
     * and the array holds each primary key, including keys generated by autoincrement.
     */
    public Object[] bulkInsert(final Iterable iterable, final boolean cleanBind) {
        if (iterable == null) {
            return null;
        }
        Iterator iter = iterable.iterator();
        if (!iter.hasNext()) {
            return null;
        }

        final Iterator iterator = iter;
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql sqlHelper) {
                ArrayList<Object> ids = new ArrayList<>();
                while (iterator.hasNext()) {
                    FastlineTableStatement statement = FastlineSql.this.insert(iterator.next(), null, cleanBind);
                    ids.add(statement.PrimaryKeyValue);
                }
                return ids.toArray();
            }
        }));
    }

    /**
     * Every object gets the same additional column values. The result keeps the order of the
     * arguments.
     */
    public Object[] bulkInsert(final Map<String, Object> additionalParams, final Object... objects) {
        if (FastlineUtils.isNullOrEmpty(objects)) {
            return null;
        }
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                Object[] response = new Object[objects.length];
                for (int i = 0; i < response.length; i++) {
                    FastlineTableStatement statement = FastlineSql.this.insert(objects[i], additionalParams, false);
                    response[i] = statement.PrimaryKeyValue;
                }
                return response;
            }
        }));
    }

    /**
     * Each item is inserted and then linked under rootClass with object as the owner identifier,
     * all in one transaction.
     */
    public Object[] bulkInsertWithConstraint(final Class<?> rootClass, final Object object, final Object... items) {
        if (FastlineUtils.isNullOrEmpty(items)) {
            return null;
        }
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                Object[] response = new Object[items.length];
                for (int i = 0; i < response.length; i++) {
                    FastlineTableStatement statement = FastlineSql.this.insertWithConstraint(items[i], rootClass, object);
                    response[i] = statement.PrimaryKeyValue;
                }
                return response;
            }
        }));
    }

    public FastlineTableStatement insert(Object object) {
        return insert(object, null);
    }

    public FastlineTableStatement insert(Object object, Map<String, Object> additionalParams) {
        return insert(object, additionalParams, false);
    }

    /**
     * Same as insert, because every insert already falls back to an update by primary key when the
     * insert reports failure.
     */
    public FastlineTableStatement insertOrUpdate(Object object) {
        return insertOrUpdate(object, null);
    }

    public FastlineTableStatement insertOrUpdate(Object object, Map<String, Object> additionalParams) {
        return insert(object, additionalParams, false);
    }

    /**
     * After the insert, the owner row is ensured and a link from rootObject to the new key is
     * written. Nothing is linked when the object has no primary value.
     */
    public FastlineTableStatement insertWithConstraint(final Object object
            , final Class<?> rootClass, final Object rootObject) {
        FastlineTableStatement statement = insert(object);
        if (statement.PrimaryKeyValue != null) {
            executeConstraint(rootClass, statement.table.getSelfClass()
                    , rootObject, statement.PrimaryKeyValue);
        }
        return statement;
    }

    public FastlineTableStatement insert(Object object, Map<String, Object> additionalParams, boolean cleanBind) {
        return insert(object, additionalParams, cleanBind, false);
    }

    public FastlineTableStatement insert(final Object object, final Map<String, Object> additionalParams
            , final boolean cleanBind, final boolean skipNullFields) {
        // The runtime class picks the registered table and column holders, so an unregistered
        // subclass has no holder map.
        final Class<?> selfClass = object.getClass();
        return insert(selfClass, object, additionalParams, cleanBind, skipNullFields);
    }

    /**
     * Binds each typed column, writes the object's own row at the first reference holder (or after
     * the loop if there is none), and stores each non-lazy reference through its constraint table.
     * It then copies a generated key back into the object and merges the object into the cache.
     * The whole sequence is one wrap, so nested inserts of referenced objects share its
     * transaction.
     */
    public synchronized FastlineTableStatement insert(final Class<?> selfClass, final Object object
            , final Map<String, Object> additionalParams, final boolean cleanBind
            , final boolean skipNullFields) {
        // An ArrayList has no registered table, and the message points callers to the bulk
        // methods.
        if (object instanceof ArrayList) {
            throw new NullPointerException("You pass ArrayList for simple insert, don't do that... You should use \"bulk\" methods!");
        }
        log("Insert start: " + selfClass);
        return ((FastlineTableStatement) wrap(new ObjectWrapCallback() {
            // Held in the callback so the own row is written once, even when the class has several
            // reference fields.
            boolean selfInserted = false;

            @Override
            public Object perform(FastlineSql helper) {
                final FastlineTableStatement statement = new FastlineTableStatement(mTables.get(selfClass));
                for (ColumnHolder colHolder : mColumnHolders.get(selfClass).values()) {
                    if (colHolder == null) {
                        continue;
                    }
                    if (!colHolder.isRowId) {
                        final Field field = colHolder.classField.getField();
                        if (colHolder.getSqlType() != null) {
                            try {
                                field.setAccessible(true);
                                Object value;
                                // A converter gets the owning object, the holder and the raw field
                                // value, and returns what is bound.
                                if (colHolder.converter != null) {
                                    value = colHolder.converter.toSql(object, colHolder
                                            , field.get(object));
                                } else {
                                    value = field.get(object);
                                }
                                if (colHolder.isPrimary) {
                                    statement.PrimaryColumnName = colHolder.name;
                                    statement.PrimaryKeyValue = value;
                                }
                                // When isPrimitiveNull reports the autoincrement value as unset,
                                // the column is left out so SQLite assigns the key, and
                                // PrimaryKeyValue is cleared until executeInsertOrUpdate fills it
                                // from the new row id.
                                if (colHolder.isAutoincrement) {
                                    statement.isAutoincrementStatement = true;
                                    if (!FastlineUtils.isPrimitiveNull(field, value)) {
                                        statement.put(colHolder.name, value);
                                    } else {
                                        statement.PrimaryKeyValue = null;
                                    }
                                } else {
                                    // A null field is bound as a null column unless skipNullFields
                                    // is set, in which case the column is omitted and an update
                                    // keeps the stored value.
                                    if (!FastlineUtils.isObjectNull(field, value) || !skipNullFields) {
                                        statement.put(colHolder.name, value);
                                    }
                                }
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The own row must exist before link rows are written, because the
                            // link's owner column is a foreign key to it and its generated key is
                            // needed for the link.
                            if (!selfInserted) {
                                insertObjectSelf(selfClass, object, statement, additionalParams);
                                selfInserted = true;
                            }
                            ConstraintHolder constraintHolder = colHolder.constraintHolder;
                            // References marked lazyLoading are not saved here. lazySave or
                            // lazyLinkSave store them on demand.
                            if (constraintHolder != null && !constraintHolder.lazyLoading) {
                                insertObjectConstraints(selfClass, object, constraintHolder
                                        , field, statement, cleanBind);
                            }
                        }
                    }
                }

                if (!selfInserted) {
                    insertObjectSelf(selfClass, object, statement, additionalParams);
                }

                // Copies the key SQLite generated into the object's primary field, for example an
                // autoincrement id that was 0 before the insert becomes 42.
                if (statement.isAutoincrementStatement && statement.PrimaryKeyValue != null) {
                    ColumnHolder primary = findPrimaryColumn(selfClass);
                    try {
                        Field field = primary.getClassField().getField();
                        field.setAccessible(true);
                        field.set(object, statement.PrimaryKeyValue);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                // When another instance with the same key is cached, its fields are overwritten
                // with this object's values. The returned instance is not used here, so the caller
                // keeps its own object.
                insertOrReplaceInCache(selfClass, statement.PrimaryKeyValue, object);

                log("insert finish");
                return statement;
            }
        }));
    }

    /**
     * Writes the object's own row with additional parameters bound, using update fallback and a
     * notification. The row id field is set only after a real insert, because the update path
     * leaves RowId at -1.
     */
    private void insertObjectSelf(final Class<?> selfClass
            , final Object object, final FastlineTableStatement selfStatement
            , final Map<String, Object> additionalParams) {
        bindAdditionalParams(selfStatement, additionalParams);
        executeInsertOrUpdate(selfStatement, object, true, true);
        if (selfStatement.RowId != -1) {
            ColumnHolder rowId = mRowIdColumns.get(selfClass);
            if (rowId != null) {
                try {
                    Field field = rowId.classField.getField();
                    field.setAccessible(true);
                    // An int rowid field receives the row id cast to int. Any other field is set
                    // as a long.
                    if (FastlineUtils.isInteger(field)) {
                        field.setInt(object, (int) selfStatement.RowId);
                    } else {
                        field.setLong(object, selfStatement.RowId);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Brings one reference field's links into line with its current contents. The referenced
     * values linked now are loaded, each current target is inserted or updated and linked if it is
     * new, and its key is struck from that list. Any value left over is a stale link and is
     * deleted. With stored links {1,2,3} and targets keyed 2 and 4, the method inserts 4 and links
     * it, keeps 2, and deletes the links to 1 and 3.
     */
    private void insertObjectConstraints(Class<?> selfClass, final Object object
            , ConstraintHolder constraintHolder, Field field
            , FastlineTableStatement statement, boolean cleaBind) {
        if (constraintHolder != null) {
            try {
                // The values are boxed by the referenced key's field type, which is what lets
                // remove match the keys that processRefClassLink returns (Long for a long key,
                // Integer for an int key).
                ArrayList<Object> previousRefs = getLinkedReferences(statement.PrimaryKeyValue, constraintHolder);
                if (FastlineUtils.isArray(field)) {
                    field.setAccessible(true);
                    Object[] objects = (Object[]) field.get(object);
                    if (objects != null) {
                        for (Object target : objects) {
                            previousRefs.remove(processRefClassLink(constraintHolder
                                    , statement, target, previousRefs, true, constraintHolder.skipNullFields));
                        }
                    }
                } else if (FastlineUtils.isCollection(field)) {
                    field.setAccessible(true);
                    Collection collection = (Collection) field.get(object);
                    if (collection != null) {
                        for (Object target : collection) {
                            previousRefs.remove(processRefClassLink(constraintHolder
                                            , statement, target, previousRefs
                                    , true, constraintHolder.skipNullFields));
                        }
                    }
                } else {
                    field.setAccessible(true);
                    Object target = field.get(object);
                    if (target == null) {
                        // With no target and constraintFromPrimary set, the owner is linked to
                        // itself, with its own key on both sides.
                        if (constraintHolder.constraintFromPrimary) {
                            if (processSelfConstraintLink(constraintHolder, statement)) {
                                previousRefs.remove(statement.PrimaryKeyValue);
                            }
                        }
                    } else {
                        // When the referenced column is a foreign key to the owner class, the
                        // owner's value is copied into the target first, so the child row carries
                        // its parent's key.
                        if (constraintHolder.refClassColumnHolder.foreignClass != null) {
                            if (constraintHolder.refClassColumnHolder.foreignClass.isAssignableFrom(selfClass)) {
                                Field sColumn = constraintHolder.selfColumnHolder.classField.getField();
                                Field tColumn = constraintHolder.refClassColumnHolder.classField.getField();
                                sColumn.setAccessible(true);
                                tColumn.setAccessible(true);
                                tColumn.set(target, sColumn.get(object));
                            }
                        }
                        previousRefs.remove(processRefClassLink(constraintHolder, statement
                                , target, previousRefs, true, constraintHolder.skipNullFields));
                    }
                }
                // Stale links are deleted when the caller's cleanBind is false, or when the
                // holder's cleanBind is true. Only a true caller flag combined with a false holder
                // flag keeps them. Deleting link rows can fire the cascade cleanup trigger for the
                // referenced rows.
                if (previousRefs.size() > 0 && (constraintHolder.cleanBind || !cleaBind)) {
                    StringBuilder query = new StringBuilder(
                            "DELETE FROM " + constraintHolder.constraintTable.getName() + " WHERE " +
                                    constraintHolder.selfConstraintColumn + "=" +
                                    FastlineUtils.toSqlStatementValue(statement.PrimaryKeyValue) + " AND " +
                                    constraintHolder.refClassConstraintColumn + " IN ("
                    );
                    boolean f = true;
                    for (Object obj : previousRefs) {
                        if (!f) {
                            query.append(",");
                        } else {
                            f = false;
                        }
                        query.append(FastlineUtils.toSqlStatementValue(obj));
                    }
                    query.append(")");
                    log("clean up query: " + query);
                    SQLiteStatement delete = getWritableDatabase().compileStatement(query.toString());
                    lockExecute(delete);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reconciliation as insertObjectConstraints, except that targets are not written: only
     * their primary keys are read and linked, so the referenced rows must already exist.
     */
    private void insertObjectConstraintsNoInsert(Class<?> selfClass, final Object object
            , ConstraintHolder constraintHolder, Field field
            , FastlineTableStatement statement, boolean cleaBind) {
        if (constraintHolder != null) {
            try {
                ArrayList<Object> previousRefs = getLinkedReferences(statement.PrimaryKeyValue, constraintHolder);
                if (FastlineUtils.isArray(field)) {
                    field.setAccessible(true);
                    Object[] objects = (Object[]) field.get(object);
                    if (objects != null) {
                        for (Object target : objects) {
                            Object primaryValue = getPrimaryColumnValue(target);
                            // Only keys that are not linked yet get a link row. Every seen key is
                            // then struck, so what remains is the set of stale links.
                            if (!previousRefs.contains(primaryValue)) {
                                processConstraintLink(constraintHolder
                                        , statement.PrimaryKeyValue, primaryValue);
                            }
                            previousRefs.remove(primaryValue);
                        }
                    }
                } else if (FastlineUtils.isCollection(field)) {
                    field.setAccessible(true);
                    Collection collection = (Collection) field.get(object);
                    if (collection != null) {
                        for (Object target : collection) {
                            Object primaryValue = getPrimaryColumnValue(target);
                            if (!previousRefs.contains(primaryValue)) {
                                processConstraintLink(constraintHolder
                                        , statement.PrimaryKeyValue, primaryValue);
                            }
                            previousRefs.remove(primaryValue);
                        }
                    }
                } else {
                    field.setAccessible(true);
                    Object target = field.get(object);
                    if (target == null) {
                        if (constraintHolder.constraintFromPrimary) {
                            if (processSelfConstraintLink(constraintHolder, statement)) {
                                previousRefs.remove(statement.PrimaryKeyValue);
                            }
                        }
                    } else {
                        if (constraintHolder.refClassColumnHolder.foreignClass != null) {
                            if (constraintHolder.refClassColumnHolder.foreignClass.isAssignableFrom(selfClass)) {
                                Field sColumn = constraintHolder.selfColumnHolder.classField.getField();
                                Field tColumn = constraintHolder.refClassColumnHolder.classField.getField();
                                sColumn.setAccessible(true);
                                tColumn.setAccessible(true);
                                tColumn.set(target, sColumn.get(object));
                            }
                        }
                        Object primaryValue = getPrimaryColumnValue(target);
                        if (!previousRefs.contains(primaryValue)) {
                            processConstraintLink(constraintHolder
                                    , statement.PrimaryKeyValue, primaryValue);
                        }
                        previousRefs.remove(primaryValue);
                    }
                }
                if (previousRefs.size() > 0 && (constraintHolder.cleanBind || !cleaBind)) {
                    StringBuilder query = new StringBuilder(
                            "DELETE FROM " + constraintHolder.constraintTable.getName() + " WHERE " +
                                    constraintHolder.selfConstraintColumn + "=" +
                                    FastlineUtils.toSqlStatementValue(statement.PrimaryKeyValue) + " AND " +
                                    constraintHolder.refClassConstraintColumn + " IN ("
                    );
                    boolean f = true;
                    for (Object obj : previousRefs) {
                        if (!f) {
                            query.append(",");
                        } else {
                            f = false;
                        }
                        query.append(FastlineUtils.toSqlStatementValue(obj));
                    }
                    query.append(")");
                    log("clean up query: " + query);
                    SQLiteStatement delete = getWritableDatabase().compileStatement(query.toString());
                    lockExecute(delete);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the current row's primary value as the cache key. A null, float or blob key gives a
     * cache miss, and a cursor without the primary column throws.
     */
    private Object findInCache(Class<?> clazz, Cursor cursor) {
        if (!isObjectCacheAllow) {
            return null;
        }
        ColumnHolder holder = findPrimaryColumn(clazz);
        int index = cursor.getColumnIndexOrThrow(holder.name);
        Object key = null;
        if (cursor.isNull(index)) {
            return null;
        } else {
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                key = cursor.getString(index);
            } else if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
                key = cursor.getLong(index);
            }
        }
        return findInCache(clazz, key);
    }

    /**
     * The key is turned into its SQL literal form, the same form insertOrReplaceInCache stores, so
     * keys of different boxed types can meet on one entry.
     */
    private Object findInCache(Class<?> clazz, Object key) {
        if (key == null || !isObjectCacheAllow) {
            return null;
        }
        if (mObjectsCache.containsKey(clazz)) {
            synchronized (mObjectsCache) {
                return mObjectsCache.get(clazz).get(FastlineUtils.toSqlStatementValue(key));
            }
        }
        return null;
    }

    /**
     * Merges an object into the cache and returns the instance callers should hold. Referenced
     * objects in the object's reference fields are merged into their own class caches first. If a
     * different instance with the same key is cached, the incoming values are copied into it and
     * the cached one is returned, so instances already handed out see the update.
     */
    private Object insertOrReplaceInCache(final Class<?> selfClass
            , final Object primaryColumnValue, final Object incomeObject) {
        if (!isObjectCacheAllow) {
            return incomeObject;
        }
        synchronized (mObjectsCache) {
            HashMap<Object, Object> cache = mObjectsCache.get(selfClass);
            // The second get runs under the lock, and the map is created only if the class still
            // has none.
            if (cache == null) {
                cache = mObjectsCache.get(selfClass);
                if (cache == null) {
                    mObjectsCache.put(selfClass, cache = new HashMap<>());
                }
            }
            String key = FastlineUtils.toSqlStatementValue(primaryColumnValue);
            ArrayList<ConstraintHolder> selfConstraints = mSelfConstraintHolders.get(selfClass);
            if (selfConstraints != null) {
                for (ConstraintHolder holder : selfConstraints) {
                    try {
                        Field tmpField = holder.selfFieldColumnHolder.getClassField().getField();
                        tmpField.setAccessible(true);
                        Object obj = tmpField.get(incomeObject);
                        if (obj != null) {
                            if (FastlineUtils.isCollection(tmpField)) {
                                for (Object objL : ((Collection) tmpField.get(incomeObject))) {
                                    processInsertOrReplaeInCacheReferences(holder, objL);
                                }
                            } else if (FastlineUtils.isArray(tmpField)) {
                                Object[] objArray = (Object[]) tmpField.get(incomeObject);
                                for (Object o : objArray) {
                                    processInsertOrReplaeInCacheReferences(holder, o);
                                }
                            } else {
                                processInsertOrReplaeInCacheReferences(holder, obj);
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cache.containsKey(key)) {
                Object cachedItem = cache.get(key);
                if (cachedItem == incomeObject) {
                    return incomeObject;
                }
                FastlineUtils.objectToObject(incomeObject, cachedItem);
                return cachedItem;
            } else {
                cache.put(key, incomeObject);
            }
            return incomeObject;
        }
    }

    /**
     * A referenced object that is already cached has its values copied into the cached instance.
     * An object that is not cached is added recursively, which also walks its own references.
     */
    private void processInsertOrReplaeInCacheReferences(ConstraintHolder holder, Object object) throws IllegalAccessException {
        Class<?> refClass = holder.refClassType;
        ColumnHolder refClassPrimary = findPrimaryColumn(refClass);
        if (refClassPrimary != null) {
            Field tmpField = refClassPrimary.getClassField().getField();
            tmpField.setAccessible(true);
            Object key = tmpField.get(object);
            Object tmp = findInCache(refClass, key);
            if (tmp != null) {
                FastlineUtils.objectToObject(object, tmp);
            } else {
                insertOrReplaceInCache(refClass, key, object);
            }
        }
    }

    /**
     * The key must already be in SQL literal form. Every caller passes it through
     * toSqlStatementValue.
     */
    private synchronized void removeFromCache(Class<?> clazz, Object obj) {
        if (!isObjectCacheAllow) {
            return;
        }
        if (mObjectsCache.containsKey(clazz)) {
            synchronized (mObjectsCache) {
                mObjectsCache.get(clazz).remove(obj);
            }
        }
    }

    /**
     * Extra columns are bound after the object's columns, so a key that matches a column overrides
     * the field's value.
     */
    private void bindAdditionalParams(FastlineTableStatement statement, Map<String, Object> additionalParams) {
        if (additionalParams != null && additionalParams.size() > 0) {
            for (String key : additionalParams.keySet()) {
                statement.put(key, additionalParams.get(key));
            }
        }
    }

    private boolean processSelfConstraintLink(final ConstraintHolder constraintHolder
            , final FastlineTableStatement statement) {
        // Links a key to itself, with the same value in the owner and referenced columns.
        return processConstraintLink(constraintHolder
                , statement.PrimaryKeyValue, statement.PrimaryKeyValue);
    }

    /**
     * Writes one link row without update fallback or notification. It returns false when the
     * insert reports -1.
     */
    private boolean processConstraintLink(final ConstraintHolder constraintHolder
            , final Object constraintIdentifier, final Object primaryKey) {
        FastlineTableStatement cStatement = new FastlineTableStatement(constraintHolder.constraintTable);
        cStatement.put(constraintHolder.selfConstraintColumn, constraintIdentifier);
        cStatement.put(constraintHolder.refClassConstraintColumn, primaryKey);
        return executeInsertOrUpdate(cStatement, null, false, false);
    }

    /**
     * Saves the target through the full insert, so its own references are saved too, and links it
     * only when the owner does not link it yet. The returned key lets the caller strike it from
     * the stale list.
     */
    private Object processRefClassLink(ConstraintHolder constraintHolder
            , FastlineTableStatement statement, final Object target
            , ArrayList<Object> previousRefs, boolean replace, boolean skipNullFields) {
        final FastlineTableStatement tStatement = insert(constraintHolder.refClassType
                , target, null, replace, skipNullFields);
        if (!previousRefs.contains(tStatement.PrimaryKeyValue)) {
            processConstraintLink(constraintHolder, statement.PrimaryKeyValue
                    , tStatement.PrimaryKeyValue);
        }
        return tStatement.PrimaryKeyValue;
    }

    /**
     * Runs the INSERT and, when it reports -1 and updateOnConflict is set, an UPDATE by primary
     * column. It returns true when a row was inserted or at least one row was updated. A
     * notification is raised only when notify is set, and it is queued if a wrap is open.
     */
    private boolean executeInsertOrUpdate(FastlineTableStatement preparedInsert
            , Object mainObject, boolean updateOnConflict, boolean notify) {
        SQLiteStatement insert = getWritableDatabase().compileStatement(preparedInsert.compileInsert());
        long response = lockExecuteInsert(insert);
        log("---------------------------------------------------------");
        log("executeInsertOrUpdate: id=" + response + ", isUpdateAllow: " +
                updateOnConflict + ", object: " + mainObject);
        try {
            if (response == -1 && updateOnConflict) {
                SQLiteStatement update = getWritableDatabase()
                        .compileStatement(preparedInsert.compileUpdate());
                int count = lockExecuteUpdate(update);
                log("executeInsertOrUpdate: update count = " + count);
                if (count > 0) {
                    preparedInsert.setExecuteUpdate(true);
                    if (notify) {
                        directNotifyTableChange(preparedInsert.table, ChangeType.Update
                                , Collections.singletonList(EntryHolder.Create(mainObject, preparedInsert)));
                    }
                    return true;
                }
            } else {
                // RowId is set on the insert path. -1 here means the insert failed with no update
                // fallback.
                preparedInsert.RowId = response;
                // An autoincrement key is taken from the new row id, boxed as Long for a long
                // primary field and cast to int otherwise. For example, row id 42 with an int id
                // field becomes Integer 42.
                if (preparedInsert.isAutoincrementStatement) {
                    ColumnHolder primary = findPrimaryColumn(preparedInsert.table.getSelfClass());
                    if (primary != null && FastlineUtils.isLong(primary.classField.getField())) {
                        preparedInsert.PrimaryKeyValue = response;
                    } else {
                        preparedInsert.PrimaryKeyValue = (int) response;
                    }
                }
                if (notify && response != -1) {
                    directNotifyTableChange(preparedInsert.table, ChangeType.Insert
                            , Collections.singletonList(EntryHolder.Create(mainObject, preparedInsert)));
                }
            }
            return response != -1;
        } finally {
            // Runs on every path, including a failed insert, so a model that needs the database
            // reference gets this helper.
            if (mainObject instanceof IDbRequiredObject) {
                ((IDbRequiredObject) mainObject).setDatabase(this);
            }
        }
    }

    /**
     * Ensures the owner's row exists and then writes one link. Nothing happens when no holder
     * exists for the class pair.
     */
    private void executeConstraint(final Class<?> rootClass, final Class<?> refClass
            , final Object rootObjectIdentifier
            , final Object refObjectPrimaryKey) {
        ConstraintHolder holder = findConstraintHolder(rootClass, refClass);
        if (holder != null) {
            insertConstraintSelf(holder, rootObjectIdentifier);
            processConstraintLink(holder, rootObjectIdentifier, refObjectPrimaryKey);
        }
    }

    /**
     * For each identifier the owner row is ensured and the identifier is linked to itself, all
     * inside one wrap.
     */
    public void bulkConstraintInsert(final Class<?> rootClass, final Class<?> refClass, final Object... rootObjectIdentifiers) {
        wrap(new WrapCallback() {
            @Override
            public void run(FastlineSql sqlHelper) {
                ConstraintHolder holder = findConstraintHolder(rootClass, refClass);
                if (holder != null) {
                    for (Object identifier : rootObjectIdentifiers) {
                        FastlineTableStatement statement = insertConstraintSelf(holder, identifier);
                        processSelfConstraintLink(holder, statement);
                    }
                }
            }
        });
    }

    /**
     * Writes a row with only the holder's owner column, set to the identifier, falling back to an
     * update of that one column when the row exists. That gives link rows a target for their
     * foreign key.
     */
    public FastlineTableStatement insertConstraintSelf(final ConstraintHolder holder, final Object identifier) {
        FastlineTableStatement statement = new FastlineTableStatement(holder.selfTable);
        statement.put(holder.selfColumn, identifier);
        statement.PrimaryColumnName = holder.selfColumn;
        statement.PrimaryKeyValue = identifier;
        executeInsertOrUpdate(statement, null, true, true);
        return statement;
    }

    /**
     * Builds the full referenced rows linked to one owner key, in the referenced table's default
     * order when it has one. The caller must close the cursor.
     */
    private Cursor getLinkedReferencesCursor(final Object rootIdentifier
            , final ConstraintHolder constraintHolder) {
        String query = String.format(LINK_REFERENCE_QUERY_TEMPLATE_JOIN
                , constraintHolder.constraintTable.getName()
                , constraintHolder.refClassTable.getName()
                , constraintHolder.refClassConstraintColumn
                , constraintHolder.refClassColumn
                , constraintHolder.selfConstraintColumn, FastlineUtils.toSqlStatementValue(rootIdentifier));
        String defaultOrder = constraintHolder.refClassTable.getDefaultOrder();
        if (defaultOrder != null) {
            query += "ORDER BY " + defaultOrder;
        }
        log("getLinkedReferencesCursor.query: " + query);
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Reads the referenced values linked to one owner. Integer storage is boxed by the referenced
     * key's field type, strings stay strings, and null, float and blob values are skipped. No
     * match gives an empty list.
     */
    private ArrayList<Object> getLinkedReferences(Object rootIdentifier, ConstraintHolder constraintHolder) {
        ArrayList<Object> references = new ArrayList<>();
        Cursor constraintCursor = null;
        try {
            constraintCursor = getReadableDatabase().rawQuery(String.format(LINK_REFERENCE_QUERY_TEMPLATE
                            , constraintHolder.refClassConstraintColumn
                            , constraintHolder.constraintTable.getName()
                            , constraintHolder.selfConstraintColumn
                            , FastlineUtils.toSqlStatementValue(rootIdentifier))
                    , null);

            if (constraintCursor != null && constraintCursor.getCount() > 0) {
                Field refId = constraintHolder.refClassColumnHolder.getClassField().getField();
                while (constraintCursor.moveToNext()) {
                    int type = constraintCursor.getType(0);
                    if (type == Cursor.FIELD_TYPE_STRING) {
                        references.add(constraintCursor.getString(0));
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        if (FastlineUtils.isLong(refId)) {
                            references.add(constraintCursor.getLong(0));
                        } else if (FastlineUtils.isDouble(refId)) {
                            references.add(constraintCursor.getDouble(0));
                        } else if (FastlineUtils.isFloat(refId)) {
                            references.add(constraintCursor.getFloat(0));
                        } else {
                            references.add(constraintCursor.getInt(0));
                        }
                    }
                }
            }
        } finally {
            if (constraintCursor != null) {
                constraintCursor.close();
            }
        }
        return references;
    }

    /**
     * Ensures the owner row and links the identifier to itself.
     */
    public void insertWithConstraintBuild(final Class<?> selfClass, final Class<?> refClass
            , Object rootIdentifier) {
        ConstraintHolder holder = findConstraintHolder(selfClass, refClass);
        if (holder != null) {
            insertConstraintSelf(holder, rootIdentifier);
            processConstraintLink(holder, rootIdentifier, rootIdentifier);
        }
    }

    /**
     * Inserts from the tokenizer, then treats refClass as the owner and links the new key to
     * itself in that pair's constraint table.
     */
    public FastlineTableStatement insertWithConstraintBuild(Class<?> selfClass
            , final Class<?> refClass, Tokenizer tokenizer) {
        assertTokenize();
        FastlineTableStatement statement = tokenizeInsert(selfClass, tokenizer);
        if (statement.PrimaryKeyValue != null) {
            executeConstraint(refClass, selfClass, statement.PrimaryKeyValue, statement.PrimaryKeyValue);
        }
        return statement;
    }

    /**
     * Inserts from the tokenizer, then links the new row under the given owner identifier of
     * refClass.
     */
    public FastlineTableStatement insertWithConstraintBuild(Class<?> selfClass
            , final Class<?> refClass, Object refIdentifier, Tokenizer tokenizer) {
        assertTokenize();
        FastlineTableStatement statement = tokenizeInsert(selfClass, tokenizer);
        if (statement.PrimaryKeyValue != null) {
            executeConstraint(refClass, selfClass, refIdentifier, statement.PrimaryKeyValue);
        }
        return statement;
    }

    public Object[] bulkConstraintInsert(final Class<?> selfClass, final Class<?> refClass
            , final Tokenizer... tokenizers) {
        assertTokenize();
        return bulkConstraintInsert(selfClass, new Class<?>[]{refClass}, tokenizers);
    }

    /**
     * All tokenizer inserts and, for each owner class, a self-link for every new key run in one
     * wrap. The new keys are returned in tokenizer order.
     */
    public Object[] bulkConstraintInsert(final Class<?> selfClass, final Class<?>[] refClasses
            , final Tokenizer... tokenizers) {
        assertTokenize();
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                Object[] selfIdentifiers = bulkTokenizeInsert(selfClass, tokenizers);
                for (Class<?> clazz : refClasses) {
                    ConstraintHolder holder = findConstraintHolder(clazz, selfClass);
                    if (holder != null) {
                        for (Object identifier : selfIdentifiers) {
                            insertConstraintSelf(holder, identifier);
                            processConstraintLink(holder, identifier, identifier);
                        }
                    }
                }
                return selfIdentifiers;
            }
        }));
    }

    public Object[] bulkConstraintInsert(final Class<?> selfClass, final Class<?> refClass
            , final Object refIdentifier, final Tokenizer... tokenizers) {
        assertTokenize();
        return bulkConstraintInsert(selfClass, new Class<?>[]{refClass}, refIdentifier, tokenizers);
    }

    /**
     * Every new key is linked to the same owner identifier for each owner class that has a holder.
     */
    public Object[] bulkConstraintInsert(final Class<?> selfClass, final Class<?>[] refClasses
            , final Object refIdentifier, final Tokenizer... tokenizers) {
        assertTokenize();
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                Object[] selfIdentifiers = bulkTokenizeInsert(selfClass, tokenizers);
                for (Class<?> clazz : refClasses) {
                    ConstraintHolder holder = findConstraintHolder(clazz, selfClass);
                    if (holder != null) {
                        insertConstraintSelf(holder, refIdentifier);
                        bulkConstraintLink(holder, refIdentifier, selfIdentifiers);
                    }
                }
                return selfIdentifiers;
            }
        }));
    }

    public void bulkConstraintLink(final Class<?> rootClass, final Class<?> refClass
            , final Object rootObjectIdentifier, final Object... refObjectPrimaryKeys) {
        ConstraintHolder holder = findConstraintHolder(rootClass, refClass);
        if (holder != null) {
            bulkConstraintLink(holder, rootObjectIdentifier, refObjectPrimaryKeys);
        }
    }

    /**
     * All links are written in one wrap, without update fallback or notification.
     */
    public void bulkConstraintLink(final ConstraintHolder constraintHolder
            , final Object rootObjectIdentifier, final Object... refObjectPrimaryKeys) {
        wrap(new WrapCallback() {
            @Override
            public void run(FastlineSql helper) {
                for (Object obj : refObjectPrimaryKeys) {
                    processConstraintLink(constraintHolder, rootObjectIdentifier, obj);
                }
            }
        });
    }

    /**
     * Builds one UPDATE that sets the tokenizer's columns on every row whose primary value is in
     * refValues, with values rendered by toSqlStatementValue. It runs outside wrap and raises no
     * notification. Cached objects are not refreshed.
     */
    public void bulkTokenizeSingleUpdate(final Class<?> tokenType, String[] refValues, Tokenizer tokenizer) {
        assertTokenize();
        tokenizer.prepare(tokenType);
        Iterator<String> iterator = tokenizer.keyIterator();
        StringBuilder builder = new StringBuilder("UPDATE " + getTableName(tokenType) + " SET ");
        boolean firstSetArg = true;
        String arg;
        Object value;
        while (iterator.hasNext()) {
            arg = iterator.next();
            value = tokenizer.value(arg);
            arg = tokenizer.resolveColumnName(arg);
            if (!firstSetArg) {
                builder.append(",");
            }
            builder.append(arg).append("=").append(FastlineUtils.toSqlStatementValue(value));
            if (firstSetArg) {
                firstSetArg = false;
            }
        }

        builder.append(" WHERE ").append(mPrimaryColumns.get(tokenType).getName()).append(" IN (");
        boolean firstClause = true;
        for (String ref : refValues) {
            if (!firstClause) {
                builder.append(",");
            } else {
                firstClause = false;
            }
            builder.append(FastlineUtils.toSqlStatementValue(ref));
        }
        builder.append(")");

        SQLiteStatement statement = getWritableDatabase().compileStatement(builder.toString());
        try {
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Null or empty input returns null. The result array follows the tokenizer order.
     */
    public Object[] bulkTokenizeInsert(final Class<?> selfClass, final Tokenizer... tokenizers) {
        assertTokenize();
        if (FastlineUtils.isNullOrEmpty(tokenizers)) {
            return null;
        }
        return ((Object[]) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                Object[] response = new Object[tokenizers.length];
                for (int i = 0; i < response.length; i++) {
                    FastlineTableStatement statement = tokenizeInsert(selfClass, tokenizers[i]);
                    response[i] = statement.PrimaryKeyValue;
                }
                return response;
            }
        }));
    }

    public FastlineTableStatement tokenizeInsert(Class<?> selfClass, Tokenizer tokenizer) {
        assertTokenize();
        return tokenizeInsert(selfClass, null, null, null, tokenizer);
    }

    public FastlineTableStatement tokenizeInsert(Class<?> selfClass, Object keyValue, Tokenizer tokenizer) {
        assertTokenize();
        return tokenizeInsert(selfClass, keyValue, null, tokenizer);
    }

    /**
     * The key column is the class's primary column. A class without one gives null and nothing is
     * inserted.
     */
    public FastlineTableStatement tokenizeInsert(Class<?> selfClass, Object keyValue
            , Map<String, Object> additionalParams, Tokenizer tokenizer) {
        assertTokenize();
        ColumnHolder holder = findPrimaryColumn(selfClass);
        if (holder != null) {
            return tokenizeInsert(selfClass, holder.name, keyValue, additionalParams, tokenizer);
        }
        return null;
    }

    public FastlineTableStatement tokenizeInsert(Class<?> selfClass
            , Map<String, Object> additionalParams, Tokenizer tokenizer) {
        assertTokenize();
        return tokenizeInsert(selfClass, null, null, additionalParams, tokenizer);
    }

    public FastlineTableStatement tokenizeInsert(Class<?> selfClass, String keyColumn
            , Object keyValue, Tokenizer tokenizer) {
        assertTokenize();
        return tokenizeInsert(selfClass, keyColumn, keyValue, null, tokenizer);
    }

    /**
     * Binds each non-null tokenizer value whose resolved name is a registered column and ignores
     * other keys. It then inserts with update fallback and writes a self-link for each constraint
     * the bound columns touch. An explicit key column and value override the bound primary value.
     * Without them, the autoincrement flag comes from the primary column, so a generated key
     * replaces PrimaryKeyValue.
     */
    public FastlineTableStatement tokenizeInsert(Class<?> selfClass, String keyColumn
            , Object keyValue, Map<String, Object> additionalParams, Tokenizer tokenizer) {
        assertTokenize();
        FastlineTableStatement statement = new FastlineTableStatement(mTables.get(selfClass));

        Map<String, ColumnHolder> columnHolders = mColumnHolders.get(selfClass);
        tokenizer.prepare(selfClass);

        Iterator<String> iterator = tokenizer.keyIterator();
        ArrayList<ConstraintHolder> referencedClasses = null;
        String key;
        String column;
        ColumnHolder colHolder;
        Object keyObj;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (tokenizer.isNull(key)) {
                continue;
            }
            column = tokenizer.resolveColumnName(key);
            colHolder = columnHolders.get(column);
            if (colHolder != null) {
                keyObj = tokenizer.value(key);
                statement.put(column, keyObj);
                if (colHolder.isPrimary) {
                    statement.PrimaryColumnName = colHolder.name;
                    statement.PrimaryKeyValue = keyObj;
                    // A primary column that is also a foreign key queues the constraint between
                    // this class and the foreign class.
                    if (colHolder.foreignClass != null) {
                        ConstraintHolder holder = findConstraintHolder(selfClass, colHolder.foreignClass);
                        if (holder != null) {
                            if (referencedClasses == null) {
                                referencedClasses = new ArrayList<>();
                            }
                            referencedClasses.add(holder);
                        }
                    }
                } else {
                    // A bound reference column queues its own constraint holder.
                    if (colHolder.constraintHolder != null) {
                        if (referencedClasses == null) {
                            referencedClasses = new ArrayList<>();
                        }
                        referencedClasses.add(colHolder.constraintHolder);
                    }
                }
            }
        }
        bindAdditionalParams(statement, additionalParams);
        if (keyColumn != null && keyValue != null) {
            statement.PrimaryColumnName = keyColumn;
            statement.PrimaryKeyValue = keyValue;
        } else {
            statement.isAutoincrementStatement = findPrimaryColumn(selfClass).isAutoincrement;
        }
        executeInsertOrUpdate(statement, null, true, true);

        // Links are written after the row exists, with this row's key on both sides.
        if (referencedClasses != null) {
            for (ConstraintHolder holder : referencedClasses) {
                processSelfConstraintLink(holder, statement);
            }
        }

        return statement;
    }

    /**
     * Finds the holder where rootClass owns a reference to refClass. When rootClass has several
     * reference fields to refClass, the first holder registered wins. Results, including misses,
     * stay cached, so an answer given before a later loadTables does not change.
     */
    private ConstraintHolder findConstraintHolder(Class<?> rootClass, Class<?> refClass) {
        ConstraintHolder holder = null;
        ClassPair pair = ClassPair.create(rootClass, refClass);
        holder = mPairsConstraintHoldersCache.get(pair);
        if (mPairsConstraintHoldersCache.containsKey(pair)) {
            return mPairsConstraintHoldersCache.get(pair);
        }
        ArrayList<ConstraintHolder> holderArray = mConstraintHolders.get(refClass);
        if (holderArray != null && holderArray.size() >= 0) {
            for (ConstraintHolder constraintHolder : holderArray) {
                if (rootClass.equals(constraintHolder.selfClassType)) {
                    holder = constraintHolder;
                    break;
                }
            }
        }
        mPairsConstraintHoldersCache.put(pair, holder);
        return holder;
    }

    public void insert(final String table, final Tokenizer tokenizer) {
        assertTokenize();
        insertOrUpdate(table, tokenizer, false);
    }

    /**
     * The table is any registered table of that name. Every key of the tokenizer is written as it
     * is, and conflicts fall back to an update.
     */
    public void insertOrUpdate(final String table, final Tokenizer tokenizer, boolean update) {
        assertTokenize();
        wrap(new WrapCallback() {
            @Override
            public void run(FastlineSql helper) {
                // Looks up entity tables, then constraint tables, then tables with no class, by
                // exact name.
                FastlineSqlTable sqlTable = findTable(table);
                FastlineTableStatement statement = new FastlineTableStatement(sqlTable);
                Iterator<String> iterator = tokenizer.keyIterator();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    statement.put(key, tokenizer.value(key));
                }

                executeInsertOrUpdate(statement, null, true, true);
            }
        });
    }

    public List<Map<String, Object>> list(String tableName) {
        return list(tableName, null);
    }

    /**
     * Each row becomes a TreeMap sorted by column name. Null and blob values are missing from the
     * map because the cursor reader skips them.
     */
    public List<Map<String, Object>> list(String tableName, Query query) {
        final ArrayList<Map<String, Object>> maps = new ArrayList<>();
        list(tableName, new CursorHandle() {
            Map<String, Object> mCurrentMap;

            @Override
            public void onRowStart() {
                mCurrentMap = new TreeMap<>();
            }

            @Override
            public void onCursorValue(String columnName, Object value) {
                mCurrentMap.put(columnName, value);
            }

            @Override
            public void onRowFinish() {
                maps.add(mCurrentMap);
            }
        }, query != null ? query.build() : null, null, -1);
        return maps;
    }

    /**
     * The where text is inserted after the table name as it is, so it must include its own WHERE
     * keyword, as Query.build output does. The table's default order applies only when no order is
     * given, and -1 means no limit.
     */
    public void list(String tableName, CursorHandle handle, String where, String order, int limit) {
        FastlineSqlTable table = findTable(tableName);
        String q;
        if (where != null) {
            q = String.format(getListQueryWhereTemplate(table), table.getName(), where);
        } else {
            q = String.format(getListQueryTemplate(table), table.getName());
        }
        if (order == null && table.getDefaultOrder() != null) {
            order = String.format(ORDER_BY, table.getDefaultOrder());
        }
        if (order != null) {
            q += " " + order;
        }
        if (limit != -1) {
            q += " " + String.format(LIMIT, limit);
        }
        list(handle, q);
    }

    /**
     * Reads each row by the stored type of each column. Integers come through getInt, floats
     * through getFloat, and null and blob values are not passed to the handle. An empty result
     * makes no callbacks.
     */
    public void list(CursorHandle handle, String query) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnCount = cursor.getColumnNames().length;
                while (cursor.moveToNext()) {
                    handle.onRowStart();
                    for (int i = 0; i < columnCount; i++) {
                        Object value = null;
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_STRING:
                                value = cursor.getString(i);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                value = cursor.getInt(i);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                value = cursor.getFloat(i);
                                break;
                        }
                        if (value != null) {
                            handle.onCursorValue(cursor.getColumnName(i), value);
                        }
                    }
                    handle.onRowFinish();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int delete(String table, Query query) {
        return delete(table, query != null ? query.build() : null);
    }

    /**
     * Deletes by table name with no cache eviction and no listener notification, and returns the
     * number of rows removed.
     */
    public int delete(String table, String where) {
        FastlineSqlTable sqlTable = findTable(table);
        SQLiteStatement statement;
        if (where != null) {
            statement = getWritableDatabase().compileStatement(String.format(DELETE_QUERY_WHERE_TEMPLATE, sqlTable.getName(), where));
        } else {
            statement = getWritableDatabase().compileStatement(String.format(DELETE_QUERY_TEMPLATE, sqlTable.getName()));
        }
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * A cache hit returns the cached instance without reading the row. A miss queries the primary
     * column with LIMIT 1 and builds the object through createObject.
     */
    public <T> T get(Class<?> clazz, Object primaryKey) {
        Object obj = findInCache(clazz, primaryKey);
        if (obj != null) {
            return (T) obj;
        }
        ColumnHolder holder = findPrimaryColumn(clazz);
        ArrayList<T> objects = listQuery(clazz, Query.Create().Where().ColumnEquals(holder.name, primaryKey).build(), null, 1);
        return objects.size() > 0 ? (T) objects.get(0) : null;
    }

    /**
     * Loads every matching row, with no limit, and returns the first.
     */
    public <T> T get(Class<?> clazz, Query query) {
        ArrayList<T> objects = listQuery(clazz, query.build(), null, -1);
        return objects.size() > 0 ? objects.get(0) : null;
    }

    public <T> T getLast(Class<?> clazz) {
        return getLast(clazz, null);
    }

    /**
     * Runs the query without the default order and builds an object only from the last row. Any
     * reflection failure gives null.
     */
    public <T> T getLast(final Class<?> clazz, Query query) {
        FastlineSqlTable table = mTables.get(clazz);
        Cursor cursor = null;
        try {
            String q;
            if (query != null) {
                q = String.format(getListQueryWhereTemplate(table), table.getName(), query.build());
            } else {
                q = String.format(getListQueryTemplate(table), table.getName());
            }
            cursor = getReadableDatabase().rawQuery(q, null);
            if (clazz != null && cursor.getCount() > 0) {
                final Cursor finalCursor = cursor;
                // The object is built inside wrap so that nested reads for its references share
                // one transaction.
                return (T) wrap(new ObjectWrapCallback() {
                    @Override
                    public Object perform(FastlineSql helper) {
                        try {
                            finalCursor.moveToLast();
                            return createObject(clazz, finalCursor, false);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public <T> ArrayList<T> list(Class<?> clazz) {
        return listQuery(clazz, null, null, -1);
    }

    public <T> ArrayList<T> list(Class<?> clazz, Query query) {
        return listQuery(clazz, query != null ? query.build() : null, null, -1);
    }

    /**
     * Returns the raw cursor without a rowid column or default order. The caller owns it and must
     * close it.
     */
    public Cursor cursor(Class<?> clazz, Query query) {
        FastlineSqlTable table = mTables.get(clazz);
        StringBuilder sb = new StringBuilder("SELECT * FROM");
        String where = query != null ? query.build() : null;

        sb.append(" ").append(table.getName());

        if (where != null) {
            sb.append(" ").append(where);
        }
        return getReadableDatabase().rawQuery(sb.toString(), null);
    }

    /**
     * Tables with includeRowId also select ROWID, so a rowid field can be read back.
     */
    private String getListQueryTemplate(FastlineSqlTable table) {
        return table.isIncludeRowid() ? LIST_QUERY_TEMPLATE_WITH_ROW_ID : LIST_QUERY_TEMPLATE;
    }

    private String getListQueryWhereTemplate(FastlineSqlTable table) {
        return table.isIncludeRowid() ? LIST_QUERY_WHERE_TEMPLATE_WITH_ROW_ID : LIST_QUERY_WHERE_TEMPLATE;
    }

    /**
     * Builds "SELECT * FROM table [where] [order] [LIMIT n]". With where "WHERE a=1", default
     * order id and limit 10, the query is "SELECT * FROM T WHERE a=1 ORDER BY id LIMIT 10". Each
     * row is then turned into an object inside one wrap. A row whose object cannot be built is
     * skipped after its stack trace is printed.
     */
    public <T> ArrayList<T> listQuery(final Class<?> clazz, String where, String order, int limit) {
        final FastlineSqlTable table = mTables.get(clazz);
        final ArrayList<T> outList = new ArrayList<>();

        Cursor selfCursor = null;
        try {
            long start = System.currentTimeMillis();

            String listQuery;
            if (where != null) {
                listQuery = String.format(getListQueryWhereTemplate(table), table.getName(), where);
            } else {
                listQuery = String.format(getListQueryTemplate(table), table.getName());
            }

            if (order == null && table.getDefaultOrder() != null) {
                order = String.format(ORDER_BY, table.getDefaultOrder());
            }

            if (order != null) {
                listQuery += " " + order;
            }

            if (limit != -1) {
                listQuery += " LIMIT " + limit;
            }

            log("listQuery: " + listQuery);

            selfCursor = getReadableDatabase().rawQuery(listQuery, null);
            log("listQuery -> selfCursor: " + (System.currentTimeMillis() - start) + "ms");

            final Cursor finalCursor = selfCursor;
            if (clazz != null && finalCursor.getCount() > 0) {
                wrap(new WrapCallback() {
                    @Override
                    public void run(FastlineSql helper) {
                        long start = System.currentTimeMillis();
                        while (finalCursor.moveToNext()) {
                            try {
                                outList.add((T) FastlineSql.this.createObject(clazz, finalCursor, false));

                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                        log("listQuery -> create objects: " + (System.currentTimeMillis() - start));
                    }
                });
            }
        } finally {
            if (selfCursor != null) {
                selfCursor.close();
            }
        }
        return outList;
    }

    /**
     * Reads one column of the row whose primary value equals key, bound as a string argument. The
     * value is converted by the field type of that column. It returns null when no row matches.
     */
    public Object getValue(Class<?> clazz, String key, String what) {
        FastlineSqlTable table = loadTable(clazz);
        ColumnHolder pk = findPrimaryColumn(clazz);
        ColumnHolder cl = findColumnOrPrimary(clazz, what);

        Object result = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(table.getName(), new String[]{what}, pk.getName() + "=?", new String[]{key}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Field field = cl.classField.getField();
                if (FastlineUtils.isLong(field)) {
                    result = cursor.getLong(0);
                } else if (FastlineUtils.isInteger(field)) {
                    result = cursor.getInt(0);
                } else if (FastlineUtils.isFloat(field)) {
                    result = cursor.getFloat(0);
                } else if (FastlineUtils.isDouble(field)) {
                    result = cursor.getDouble(0);
                } else if (FastlineUtils.isBoolean(field)) {
                    // Booleans are stored as integers, so only 1 reads as true.
                    result = cursor.getInt(0) == 1;
                } else if (field.getType().isEnum()) {
                    result = Enum.valueOf((Class<Enum>) field.getType(), cursor.getString(0));
                } else {
                    result = FastlineUtils.backwardString(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Cached objects are added first, in key order. The missing keys are then loaded with one IN
     * query and appended in query order, so the result is not in key order. Keys with no row are
     * left out.
     */
    public <T> ArrayList<T> collectObjects(Class<?> clazz, Object[] keys) {
        ArrayList<T> collectedObjects = new ArrayList<>(keys.length);
        ArrayList<Object> cacheLoadKeys = null;
        for (Object key : keys) {
            Object cachedObject = findInCache(clazz, key);
            if (cachedObject != null) {
                collectedObjects.add((T) cachedObject);
            } else {
                if (cacheLoadKeys == null) {
                    cacheLoadKeys = new ArrayList<>();
                }
                cacheLoadKeys.add(key);
            }
        }
        if (cacheLoadKeys != null) {
            ArrayList<T> additionalObjects = list(clazz, Query.CreateWhere().In(
                    findPrimaryColumn(clazz).getName()
                    , cacheLoadKeys.toArray()));
            collectedObjects.addAll(additionalObjects);
        }
        return collectedObjects;
    }

    public <T> List<T> collectValues(Class<?> clazz, String column) {
        return collectValues(clazz, column, false);
    }

    /**
     * Reads one column of every row, optionally DISTINCT, in the table's default order, and boxes
     * each value by the column's field type.
     */
    public <T> List<T> collectValues(Class<?> clazz, String column, boolean distinct) {
        FastlineSqlTable table = loadTable(clazz);
        ColumnHolder holder = findColumnOrPrimary(clazz, column);

        Cursor cursor = distinct ? getReadableDatabase().query(true,
                mTableNames.get(clazz), new String[]{column}
                , null, null, null, null, table.getDefaultOrder(), null)
                : getReadableDatabase().query(mTableNames.get(clazz)
                , new String[]{column}, null, null, null, null, table.getDefaultOrder());
        return collectValues(cursor, column, holder);
    }

    /**
     * Closes the cursor in every case. Without a holder, values are boxed by storage type and
     * nulls are skipped. With a holder they are converted by field type. An empty cursor returns
     * an immutable empty list.
     */
    public <T> List<T> collectValues(Cursor cursor, String column, ColumnHolder holder) {
        try {
            if (cursor.getCount() > 0) {
                int i = cursor.getColumnIndexOrThrow(column);
                ArrayList<T> objects = new ArrayList<>(cursor.getCount());
                if (holder == null) {
                    while (cursor.moveToNext()) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                objects.add((T) Integer.valueOf(cursor.getInt(i)));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                objects.add((T) Float.valueOf(cursor.getFloat(i)));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                objects.add((T) cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                objects.add((T) cursor.getBlob(i));
                                break;
                        }
                    }
                } else {
                    Field field = holder.classField.getField();
                    while (cursor.moveToNext()) {
                        if (FastlineUtils.isLong(field)) {
                            objects.add((T) Long.valueOf(cursor.getLong(i)));
                        } else if (FastlineUtils.isInteger(field)) {
                            objects.add((T) Integer.valueOf(cursor.getInt(i)));
                        } else if (FastlineUtils.isFloat(field)) {
                            objects.add((T) Float.valueOf(cursor.getFloat(i)));
                        } else if (FastlineUtils.isDouble(field)) {
                            objects.add((T) Double.valueOf(cursor.getDouble(i)));
                        } else if (FastlineUtils.isBoolean(field)) {
                            objects.add((T) Boolean.valueOf(cursor.getInt(i) == 1));
                        } else if (field.getType().isEnum()) {
                            objects.add((T) Enum.valueOf((Class<Enum>) field.getType(), cursor.getString(i)));
                        } else {
                            objects.add((T) FastlineUtils.backwardString(cursor.getString(i)));
                        }
                    }
                }
                return objects;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Collections.emptyList();
    }

    /**
     * The field argument is a column name, because holders are keyed by column name. Only
     * reference holders are loaded, using the object's current primary value.
     */
    public void lazyLoad(Object object, String field) {
        Class<?> clazz = object.getClass();
        ColumnHolder holder = mColumnHolders.get(clazz).get(field);
        if (holder.sqlType == null) {
            ConstraintHolder constraintHolder = holder.constraintHolder;
            if (constraintHolder != null) {
                try {
                    loadConstraint(constraintHolder, holder.classField.getField()
                            , object, getPrimaryColumnValue(object));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void lazySave(Object object, String field) {
        lazySave(object, field, false);
    }

    /**
     * Saves one reference field now, using the same rules as insert. With clean false, stale links
     * are deleted. With clean true, they are deleted only when the holder's cleanBind is set.
     */
    public void lazySave(Object object, String field, boolean clean) {
        Class<?> clazz = object.getClass();
        ColumnHolder holder = mColumnHolders.get(clazz).get(field);
        if (holder.sqlType == null) {
            ConstraintHolder constraintHolder = holder.constraintHolder;
            if (constraintHolder != null) {
                FastlineTableStatement statement = new FastlineTableStatement(mTables.get(clazz));
                ColumnHolder primary = findPrimaryColumn(clazz);
                try {
                    statement.PrimaryColumnName = primary.name;
                    statement.PrimaryKeyValue = getPrimaryColumnValue(object);
                    insertObjectConstraints(clazz, object, constraintHolder, holder.classField.getField(), statement, clean);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void lazyLinkSave(Object object, String field) {
        lazyLinkSave(object, field, false);
    }

    /**
     * Links the field's current targets by their primary keys and removes stale links, without
     * writing the referenced rows themselves.
     */
    public void lazyLinkSave(Object object, String field, boolean clean) {
        Class<?> clazz = object.getClass();
        ColumnHolder holder = mColumnHolders.get(clazz).get(field);
        if (holder.sqlType == null) {
            ConstraintHolder constraintHolder = holder.constraintHolder;
            if (constraintHolder != null) {
                FastlineTableStatement statement = new FastlineTableStatement(mTables.get(clazz));
                ColumnHolder primary = findPrimaryColumn(clazz);
                try {
                    statement.PrimaryColumnName = primary.name;
                    statement.PrimaryKeyValue = getPrimaryColumnValue(object);
                    insertObjectConstraintsNoInsert(clazz, object, constraintHolder, holder.classField.getField(), statement, clean);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the cached instance for the row's key when there is one, with no refresh from the
     * row. Otherwise it creates the object, fills typed fields in holder order and loads
     * references. Because typed holders come first, primaryValue is known before the first
     * reference holder uses it. forced loads lazy references as well, and loadConstraint passes
     * true for nested objects.
     */
    private Object createObject(Class<?> clazz, Cursor cursor, boolean forced) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Object newObject = findInCache(clazz, cursor);
        if (newObject != null) {
            return newObject;
        }
        newObject = FastlineUtils.createObject(clazz);
        if (newObject == null) {
            throw new InstantiationException();
        } else {
            int index;
            Object primaryValue = null;
            for (ColumnHolder holder : mColumnHolders.get(clazz).values()) {
                if (holder == null) {
                    continue;
                }
                Field field = holder.classField.getField();
                if (holder.getSqlType() == null) {
                    ConstraintHolder constraint = holder.constraintHolder;
                    if (constraint != null && (forced || !constraint.lazyLoading)) {
                        loadConstraint(constraint, field, newObject, primaryValue);
                    }
                } else {
                    index = cursor.getColumnIndexOrThrow(holder.name);
                    // A null column leaves the field at its default value.
                    if (!cursor.isNull(index)) {
                        field.setAccessible(true);
                        if (holder.converter != null) {
                                Object value = null;
                                // The stored value is read in the converter's declared type and
                                // passed to fromSql, whose result is assigned to the field.
                                switch (holder.converterType) {
                                    case Integer:
                                        value = cursor.getInt(index);
                                        break;
                                    case Long:
                                        value = cursor.getLong(index);
                                        break;
                                    case Float:
                                        value = cursor.getFloat(index);
                                        break;
                                    case Double:
                                        value = cursor.getDouble(index);
                                        break;
                                    case Boolean:
                                        value = cursor.getInt(index) == 1;
                                        break;
                                    case Text:
                                        value = FastlineUtils.backwardString(cursor.getString(index));
                                        break;
                                    case Datetime:
                                        value = cursor.getLong(index);
                                        break;
                                }
                                field.set(newObject, holder.converter.fromSql(newObject, holder, value));
                        } else {
                            if (FastlineUtils.isLong(field)) {
                                field.setLong(newObject, cursor.getLong(index));
                            } else if (FastlineUtils.isInteger(field)) {
                                field.setInt(newObject, cursor.getInt(index));
                            } else if (FastlineUtils.isFloat(field)) {
                                field.setFloat(newObject, cursor.getFloat(index));
                            } else if (FastlineUtils.isDouble(field)) {
                                field.setDouble(newObject, cursor.getDouble(index));
                            } else if (FastlineUtils.isBoolean(field)) {
                                field.set(newObject, cursor.getInt(index) == 1);
                            } else if (field.getType().isEnum()) {
                                field.set(newObject, Enum.valueOf((Class<Enum>) field.getType(), cursor.getString(index)));
                            } else {
                                field.set(newObject, FastlineUtils.backwardString(cursor.getString(index)));
                            }
                        }
                        // The primary value is taken after any conversion. References loaded later
                        // and the cache key both use this value.
                        if (holder.isPrimary) {
                            primaryValue = field.get(newObject);
                        }
                    }
                }
            }
            if (newObject instanceof IDbRequiredObject) {
                ((IDbRequiredObject) newObject).setDatabase(this);
            }
            // If another thread cached the same key meanwhile, the values are copied into that
            // instance and it is returned instead.
            return insertOrReplaceInCache(clazz, primaryValue, newObject);
        }
    }

    /**
     * Fills one reference field from the joined link rows. An array gets a new array of the
     * referenced class sized to the row count. A collection gets an ArrayList when the field type
     * accepts one, or else a new instance of the field's type. A single field gets the first row.
     * With no rows the field is left as it was.
     */
    private void loadConstraint(ConstraintHolder holder, Field field, Object object, Object primaryValue) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, NoSuchFieldException {
        if (holder == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = getLinkedReferencesCursor(primaryValue, holder);
            if (cursor != null && cursor.getCount() > 0) {
                field.setAccessible(true);
                if (FastlineUtils.isArray(field)) {
                    int count = cursor.getCount();
                    Object[] array = (Object[]) Array.newInstance(holder.refClassType, count);
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        array[i] = createObject(holder.refClassType, cursor, true);
                    }
                    field.set(object, array);
                } else if (FastlineUtils.isCollection(field)) {
                    int count = cursor.getCount();
                    Collection collection = field.getType().isAssignableFrom(ArrayList.class) ? new ArrayList() : (Collection) field.getType().newInstance();
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        collection.add(createObject(holder.refClassType, cursor, true));
                    }
                    field.set(object, collection);
                } else {
                    cursor.moveToFirst();
                    field.set(object, createObject(holder.refClassType, cursor, true));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes all keys with one IN statement. Only keys that have a cached object appear in the
     * Delete notification. Notification and cache eviction run in finally, so they happen even if
     * the statement throws.
     */
    public int deleteByKeys(Class<?> clazz, Object... keys) {
        if (keys == null || keys.length == 0) {
            return 0;
        }
        final List<EntryHolder> deleted = new ArrayList<>();
        DeleteStatement statement = new DeleteStatement(mTables.get(clazz)
                , findPrimaryColumn(clazz).name);
        for (Object key : keys) {
            Object object = findInCache(clazz, key);
            if (object != null) {
                deleted.add(EntryHolder.Create(key, object, null));
                statement.addAffectedObject(object);
            }
            statement.addPrimaryValue(FastlineUtils.toSqlStatementValue(key));
        }
        SQLiteStatement deleteStatement = getWritableDatabase()
                .compileStatement(statement.compile(null));
        try {
            return deleteStatement.executeUpdateDelete();
        } finally {
            deleteStatement.close();
            directNotifyTableChange(statement.table, ChangeType.Delete, deleted);
            for (Object key : keys) {
                removeFromCache(clazz, FastlineUtils.toSqlStatementValue(key));
            }
        }
    }

    /**
     * Collects every primary key of the table and deletes through deleteByKeys. An empty table
     * returns 0.
     */
    public int deleteByTable(Class<?> clazz) {
        List<Object> values = collectValues(clazz, findPrimaryColumn(clazz).getName());
        if (FastlineUtils.isNullOrEmpty(values)) {
            return 0;
        }
        return deleteByKeys(clazz, values.toArray());
    }

    public int delete(Class<?> type, String refColumn, String... vals) {
        return delete(type, refColumn, null, vals);
    }

    /**
     * Without a query, the clause is refColumn=? bound to vals, for example delete(T.class,
     * "groupId", "7") runs SELECT id FROM T WHERE groupId=? with "7". The matching primary keys
     * are then deleted through deleteByKeys.
     */
    public int delete(Class<?> type, String refColumn, String query, String... vals) {
        if (query == null) {
            query = refColumn + "=?";
        }
        FastlineSqlTable table = mTables.get(type);
        ColumnHolder primaryColumn = findPrimaryColumn(type);
        String primaryKey = primaryColumn.getName();

        Cursor cursor = getWritableDatabase().rawQuery("SELECT " + primaryKey
                + " FROM " + table.getName() + " WHERE " + query, vals);
        List<Object> primaryValues = collectValues(cursor, primaryKey, primaryColumn);
        return deleteByKeys(type, primaryValues.toArray());
    }

    public int delete(Class<?> clazz, Query query) {
        return delete(clazz, query.build());
    }

    /**
     * Requires the tokenize flag. The Delete notification holds key-only entries for every primary
     * key collected from the table before the delete, whatever the where clause matched. Cached
     * objects are not evicted.
     */
    public int delete(Class<?> type, String query) {
        assertTokenize();
        List<Object> primaryValues = collectValues(type, findPrimaryColumn(type).getName());
        if (FastlineUtils.isNullOrEmpty(primaryValues)) {
            return 0;
        }
        FastlineSqlTable table = mTables.get(type);
        SQLiteStatement statement;
        if (query != null) {
            statement = getWritableDatabase().compileStatement(String.format(DELETE_QUERY_WHERE_TEMPLATE, table.getName(), query));
        } else {
            statement = getWritableDatabase().compileStatement(String.format(DELETE_QUERY_TEMPLATE, table.getName()));
        }
        int count;
        try {
            count = statement.executeUpdateDelete();
            if (count > 0) {
                List<EntryHolder> deleted = new ArrayList<>(primaryValues.size());
                for (Object primaryKey : primaryValues) {
                    deleted.add(EntryHolder.Create(primaryKey));
                }
                directNotifyTableChange(table, ChangeType.Delete, deleted);
            }
        } finally {
            statement.close();
        }
        return count;
    }

    public int delete(List list) {
        return delete(list.toArray());
    }

    /**
     * Groups objects by runtime class into one IN statement per class and runs them all in one
     * wrap. Each table gets a notification with only the entries of its exact class. The objects
     * are evicted from the cache afterwards, and the method returns the total number of rows
     * deleted.
     */
    public int delete(final Object... objects) {
        if (FastlineUtils.isNullOrEmpty(objects)) {
            return 0;
        }

        final Map<Class<?>, DeleteStatement> deleteStatements = new HashMap<>();
        final List<EntryHolder> entryHolders = new ArrayList<>();

        Class<?> previousClass = null;
        ColumnHolder primaryKey = null;
        FastlineSqlTable table = null;

        for (Object item : objects) {
            Class<?> clazz = item.getClass();
            // Table and primary column are looked up again only when the class changes from the
            // previous object. The statement map still groups objects of one class that are not
            // adjacent.
            if (primaryKey == null || !clazz.equals(previousClass)) {
                previousClass = clazz;
                table = mTables.get(clazz);
                primaryKey = mPrimaryColumns.get(clazz);
            }
            DeleteStatement statement = deleteStatements.get(previousClass);
            if (statement == null) {
                statement = new DeleteStatement(table, primaryKey.name);
                deleteStatements.put(previousClass, statement);
            }
            try {
                Field keyField = primaryKey.classField.getField();
                keyField.setAccessible(true);
                EntryHolder holder = EntryHolder.Create(keyField.get(item), item, null);
                statement.addPrimaryValue(FastlineUtils.toSqlStatementValue(holder.primaryValue));
                statement.addAffectedObject(item);
                entryHolders.add(holder);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return ((int) wrap(new ObjectWrapCallback() {
            @Override
            public Object perform(FastlineSql helper) {
                int deleted = 0;
                for (DeleteStatement statement : deleteStatements.values()) {
                    SQLiteStatement sqLiteStatement = getWritableDatabase()
                            .compileStatement(statement.compile(null));
                    try {
                        deleted += sqLiteStatement.executeUpdateDelete();
                    } finally {
                        sqLiteStatement.close();
                    }
                    List<EntryHolder> tableEntries = new ArrayList<>();
                    for (EntryHolder entryHolder : entryHolders) {
                        if (statement.table.getSelfClass().equals(entryHolder.getItem().getClass())) {
                            tableEntries.add(entryHolder);
                        }
                    }
                    directNotifyTableChange(statement.table, ChangeType.Delete, tableEntries);
                }
                for (EntryHolder entryHolder : entryHolders) {
                    log("remove object: " + entryHolder.getItem());
                    removeFromCache(entryHolder.getItem().getClass(), FastlineUtils.toSqlStatementValue(entryHolder.primaryValue));
                }
                return deleted;
            }
        }));
    }

    /**
     * Rows are read from the table of to and inserted into the table of from. Keys filter on to's
     * primary column. The method returns true when executeInsert reports a positive row id.
     */
    public boolean copy(Class<?> from, Class<?> to, Object... keys) {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append(mTableNames.get(from));
        query.append(" SELECT * FROM ").append(mTableNames.get(to));

        if (!FastlineUtils.isNullOrEmpty(keys)) {
            query.append(" WHERE ");
            query.append(mPrimaryColumns.get(to).getName());
            query.append(" IN (");

            boolean firstKey = true;
            for (Object key : keys) {
                if (!firstKey) {
                    query.append(",");
                } else {
                    firstKey = false;
                }
                query.append(FastlineUtils.toSqlStatementValue(key));
            }
            query.append(")");
        }


        SQLiteStatement statement = getWritableDatabase().compileStatement(query.toString());
        try {
            return statement.executeInsert() > 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes every row, tells the table's listeners through onClear and empties that class's
     * cache. It runs outside wrap.
     */
    public void clear(Class<?> clazz) {
        String tableName = mTableNames.get(clazz);
        if (!TextUtils.isEmpty(tableName)) {
            getWritableDatabase().execSQL(String.format(DELETE_QUERY_TEMPLATE, tableName));
        }

        ArrayList<OnTableUpdateListener> listeners = mListeners.get(tableName);
        if (!FastlineUtils.isNullOrEmpty(listeners)) {
            FastlineSqlTable table = mTables.get(clazz);
            for (OnTableUpdateListener listener : listeners) {
                listener.onClear(table);
            }
        }
        if (mObjectsCache.containsKey(clazz)) {
            mObjectsCache.get(clazz).clear();
        }
    }

    public boolean exists(Class<?> type, Object value) {
        ColumnHolder holder = findPrimaryColumn(type);
        return exists(type, Query.CreateWhere().ColumnEquals(holder.name, value));
    }

    public boolean exists(Class<?> clazz, Query query) {
        return countOf(clazz, query) > 0;
    }

    public long countOf(Class<?> clazz) {
        FastlineSqlTable table = mTables.get(clazz);
        return queryForLong(String.format(COUNT_OF_TEMPLATE, table.getName()));
    }

    public long countOf(Class<?> clazz, Query query) {
        return countOfSql(clazz, query.build());
    }

    public long countOf(Class<?> clazz, Object primary) {
        ColumnHolder holder = findPrimaryColumn(clazz);
        return countOfSql(clazz, Query.Create().Where().ColumnEquals(holder.name, primary).build());
    }

    /**
     * The where text is placed after the table name as it is, so it must include WHERE.
     */
    public long countOfSql(Class<?> clazz, String where) {
        FastlineSqlTable table = mTables.get(clazz);
        return queryForLong(String.format(COUNT_OF_WHERE_TEMPLATE, table.getName(), where));
    }

    /**
     * An empty where counts the whole table.
     */
    public long countOf(String tableName, String where) {
        return queryForLong(TextUtils.isEmpty(where) ? String.format(COUNT_OF_TEMPLATE, tableName) : String.format(COUNT_OF_WHERE_TEMPLATE, tableName, where));
    }

    private long queryForLong(String sql) {
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * Synchronized on the instance and closes the statement even when execution throws.
     */
    private synchronized void lockExecute(SQLiteStatement statement) {
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }

    private synchronized long lockExecuteInsert(SQLiteStatement statement) {
        try {
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    private synchronized int lockExecuteUpdate(SQLiteStatement statement) {
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Clears every named class table and its listeners in one transaction, then empties the whole
     * object cache.
     */
    public void clearAllTables() {
        wrap(new WrapCallback() {
            @Override
            public void run(FastlineSql helper) {
                for (Map.Entry<Class<?>, String> entry : mTableNames.entrySet()) {
                    getWritableDatabase().execSQL(String.format(DELETE_QUERY_TEMPLATE, entry.getValue()));
                    ArrayList<OnTableUpdateListener> listeners = mListeners.get(entry.getValue());
                    if (!FastlineUtils.isNullOrEmpty(listeners)) {
                        FastlineSqlTable table = mTables.get(entry.getKey());
                        for (OnTableUpdateListener listener : listeners) {
                            listener.onClear(table);
                        }
                    }
                }
                mObjectsCache.clear();
            }
        });
    }

    public String getTableName(Class<?> clazz) {
        return mTableNames.get(clazz);
    }

    /**
     * The pair must be registered, otherwise the outer lookup gives null before the column lookup.
     */
    public String getConstraintTableName(ClassPair pair, String columnName) {
        FastlineSqlTable table = mConstraintTables.get(pair).get(columnName);
        return table != null ? table.getName() : null;
    }

    /**
     * Returns the live registry, so changes made by callers change this helper's state.
     */
    public HashMap<Class<?>, FastlineSqlTable> getTables() {
        return mTables;
    }

    public ArrayList<FastlineSqlTrigger> getTriggers() {
        return mTriggers;
    }

    public HashMap<ClassPair, HashMap<String, FastlineSqlTable>> getConstraintTables() {
        return mConstraintTables;
    }

    /**
     * Starts a thread per registered class that lists the whole table into the cache. Classes on
     * the referenced side of a constraint are started first, then the rest. All threads run
     * concurrently and take turns in the synchronized wrap.
     */
    private void lazy() {
        Set<Class<?>> lazyClassSet = new HashSet<>(mTables.keySet());
        for (ClassPair pair : mConstraintTables.keySet()) {
            if (lazyClassSet.contains(pair.second)) {
                new LazyThread(pair.second, this).start();
                lazyClassSet.remove(pair.second);
            }
        }
        for (Class<?> clazz : lazyClassSet) {
            new LazyThread(clazz, this).start();
        }
    }

    private static class LazyThread extends Thread {

        private Class<?> cls;
        private FastlineSql sql;

        LazyThread(Class<?> cls, FastlineSql sql) {
            this.cls = cls;
            this.sql = sql;
        }

        /**
         * An IllegalStateException raised while listing is ignored, so a warm-up thread simply
         * ends.
         */
        @Override
        public void run() {
            try {
                sql.list(cls);
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    /**
     * Rebuilds a table in four steps: rename it, create it from the current definition, copy the
     * kept columns, and drop the renamed copy. Old columns [id, name, age] with remove [age] copy
     * id and name. oldArgs is changed in place.
     */
    private void updateTable(SQLiteDatabase database, String tableSQL, String tableName, List<String> oldArgs, List<String> remove) {
        oldArgs.removeAll(remove);
        String columnNames = TextUtils.join(",", oldArgs);
        database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;"); // 1
        database.execSQL(tableSQL); // 2
        database.execSQL("INSERT INTO " + tableName + "(" + columnNames + ") "
                + "SELECT " + columnNames + " FROM " + tableName + "_old;"); // 3
        database.execSQL("DROP TABLE " + tableName + "_old;");  // 4

    }

    private void renameTableColumn(SQLiteDatabase database, String tableName, String oldColumnName, String newColumnName) {
        database.execSQL("ALTER TABLE " + tableName + " RENAME COLUMN " + oldColumnName + " TO " + newColumnName);
    }


    /**
     * An unregistered class resolves to a null table name.
     */
    public void addListener(Class<?> refClass, OnTableUpdateListener listener) {
        addListener(mTableNames.get(refClass), listener);
    }

    public void removeListener(Class<?> refClass, OnTableUpdateListener listener) {
        removeListener(mTableNames.get(refClass), listener);
    }

    public void addListener(String table, OnTableUpdateListener listener) {
        synchronized (mListeners) {
            ArrayList<OnTableUpdateListener> listeners = mListeners.get(table);
            if (listeners == null) {
                mListeners.put(table, listeners = new ArrayList<>());
            }
            listeners.add(listener);
        }
    }


    public void removeListener(String table, OnTableUpdateListener listener) {
        synchronized (mListeners) {
            ArrayList<OnTableUpdateListener> listeners = mListeners.get(table);
            if (listeners == null) {
                return;
            }
            listeners.remove(listener);
        }
    }

    /**
     * Outside a wrap, listeners are called at once under the listener lock. Inside a wrap, entries
     * are queued per table and change type until finish. An empty or null list does nothing. For
     * example, inserting and then deleting key 5 in one wrap leaves only the queued Delete for key
     * 5.
     */
    public synchronized void directNotifyTableChange(FastlineSqlTable table, ChangeType changeType, List<EntryHolder> entries) {
        if (FastlineUtils.isNullOrEmpty(entries)) {
            return;
        }
        if (mWrappedCount != 0) {
            HashMap<ChangeType, List<EntryHolder>> result = mPendingNotifies.get(table);
            if (result == null) {
                result = new HashMap<>();
                mPendingNotifies.put(table, result);
            }
            List<EntryHolder> stored = result.get(changeType);
            if (stored == null) {
                stored = new ArrayList<>();
                result.put(changeType, stored);
            }
            stored.addAll(entries);
            // A row inserted and deleted in the same wrap was never committed, so its insert is
            // dropped and listeners that deliver deletes first don't keep it.
            List<EntryHolder> inserted = changeType == ChangeType.Delete ? result.get(ChangeType.Insert) : null;
            if (inserted != null) {
                for (EntryHolder entry : entries) {
                    String key = FastlineUtils.toSqlStatementValue(entry.primaryValue);
                    for (Iterator<EntryHolder> iterator = inserted.iterator(); iterator.hasNext(); ) {
                        if (key.equals(FastlineUtils.toSqlStatementValue(iterator.next().primaryValue))) {
                            iterator.remove();
                        }
                    }
                }
            }
            return;
        }
        synchronized (mListeners) {
            ArrayList<OnTableUpdateListener> listeners = mListeners.get(table.getName());
            if (listeners != null) {
                for (OnTableUpdateListener listener : listeners) {
                    switch (changeType) {
                        case Insert:
                            listener.onInsert(table, entries);
                            break;
                        case Update:
                            listener.onUpdate(table, entries);
                            break;
                        case Delete:
                            listener.onDelete(table, entries);
                            break;
                    }
                }
            }
        }
    }

    private void assertTokenize() {
        if (!isTokenizeAllow) {
            throw new FastlineException("Tokenize methods not allowed!");
        }
    }

    /**
     * The column name is SqlColumn.value, or the field name when value is empty.
     */
    public static String resolveColumnName(SqlColumn sqlColumn, Field field) {
        String name = sqlColumn.value();
        if (TextUtils.isEmpty(name)) {
            name = field.getName();
        }
        return name;
    }

    public static String resolveColumnName(SqlColumn sqlColumn, ClassField field) {
        String name = sqlColumn.value();
        if (TextUtils.isEmpty(name)) {
            name = field.getFieldName();
        }
        return name;
    }

    /**
     * SqlColumn.Empty is the marker for "no foreign class". Any other class, or a subclass of the
     * marker, is treated as not set only when it is assignable to Empty.
     */
    private static boolean haveForeign(SqlColumn column) {
        return !SqlColumn.Empty.class.isAssignableFrom(column.foreign());
    }

    private static boolean haveDynamicDependence(SqlColumn column) {
        return !SqlColumn.Empty.class.isAssignableFrom(column.fromDynamicTable());
    }

    /**
     * Without SqlConverter the method returns null and the field stays a possible reference. With
     * the marker converter, the owner's public SQL_CONVERTER field is read once per class.
     * getField throws NoSuchFieldException when the field is absent, which is caught and leaves no
     * converter while the column still takes the annotation's type. An explicit converter class is
     * created once and shared.
     */
    private String resolveConverter(Class<?> clazz, ColumnHolder holder) {
        SqlConverter sqlConverter = holder.getClassField().getField().getAnnotation(SqlConverter.class);
        ISqlConverter converter = null;
        if (sqlConverter == null) {
            return null;
        }
        if (SqlConverter.Empty.class.isAssignableFrom(sqlConverter.converter())) {
            // converter is taken from the static SQL_CONVERTER field of the owner class
            try {
                Field field = clazz.getField("SQL_CONVERTER");
                if (field == null) {
                    field = clazz.getDeclaredField("SQL_CONVERTER");
                }
                if (field != null) {
                    converter = mSqlConverters.get(clazz);
                    if (converter == null) {
                        field.setAccessible(true);
                        converter = (ISqlConverter) field.get(null);
                        mSqlConverters.put(clazz, converter);
                    }
                }
            } catch (NoSuchFieldException e) {
                // no converter field declared
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            converter = mSqlConverters.get(sqlConverter.converter());
            if (converter == null) {
                converter = (ISqlConverter) FastlineUtils.createObject(sqlConverter.converter());
                mSqlConverters.put(sqlConverter.converter(), converter);
            }
        }
        holder.sqlType = sqlConverter.type().getSqlType();
        holder.converter = converter;
        holder.converterType = sqlConverter.type();
        return holder.sqlType;
    }

    /**
     * Logs at error level so debug output shows under any log filter.
     */
    private void log(String message) {
        if (DEBUG) {
            Log.e(TAG, message);
        }
    }

    /**
     * Logs every row of a registered table, mapping each defined column to its cursor index
     * through the table. Null values log only the column name.
     */
    public void dumpTable(String tableName) {
        FastlineSqlTable table = findTable(tableName);
        if (table == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(tableName, null, null, null, null, null, null);
            Log.e(TAG, "dump for " + tableName);
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : table.columnsKeys()) {
                    if (row.length() > 0) {
                        row.append(", ");
                    }
                    row.append(column).append(": ");
                    int index = table.columnIndex(column);
                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.append(cursor.getInt(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.append(cursor.getFloat(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.append(cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.append(Arrays.toString(cursor.getBlob(index)));
                            break;
                    }
                }
                Log.e(TAG, row.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private FastlineSqlTable findTable(String tableName) {
        for (FastlineSqlTable table : mTables.values()) {
            if (table.getName().equals(tableName)) {
                return table;
            }
        }
        for (HashMap<String, FastlineSqlTable> tables : mConstraintTables.values()) {
            for (FastlineSqlTable table : tables.values()) {
                if (table.getName().equals(tableName)) {
                    return table;
                }
            }
        }
        for (FastlineSqlTable table : mNoClassTables.values()) {
            if (table.getName().equals(tableName)) {
                return table;
            }
        }
        return null;
    }

    /**
     * The result depends only on the second holder. For a typed and an untyped holder it puts the
     * typed one first in either argument order, which is all the sort in loadTable relies on.
     */
    public static Comparator<ColumnHolder> sTypeComparator = new Comparator<ColumnHolder>() {
        @Override
        public int compare(final ColumnHolder first, final ColumnHolder second) {
            if (second.getSqlType() != null) {
                return 1;
            }
            return -1;
        }
    };

    public static Comparator<Map.Entry<String, ColumnHolder>> sColumnHolderComparator = new Comparator<Map.Entry<String, ColumnHolder>>() {
        @Override
        public int compare(final Map.Entry<String, ColumnHolder> first, final Map.Entry<String, ColumnHolder> second) {
            return sTypeComparator.compare(first.getValue(), second.getValue());
        }
    };

    public enum ChangeType {
        Insert, Update, Delete
    }

    /**
     * Called once per row: onRowStart, then onCursorValue for each non-null, non-blob column, then
     * onRowFinish.
     */
    public interface CursorHandle {
        public void onRowStart();

        public void onCursorValue(String key, Object value);

        public void onRowFinish();
    }

    /**
     * One changed row in a notification. The item is null for key-only entries, such as those from
     * delete(Class, String).
     */
    public static final class EntryHolder<T> {

        T item;
        Object primaryValue;
        Map<String, Object> values;

        public static EntryHolder Create(Object primary, Object item, Map<String, Object> values) {
            EntryHolder holder = new EntryHolder();
            holder.item = item;
            holder.primaryValue = primary;
            holder.values = values;
            return holder;
        }

        /**
         * Carries the raw bound values of the statement, not the SQL literals.
         */
        public static EntryHolder Create(Object item, FastlineTableStatement statement) {
            EntryHolder holder = new EntryHolder();
            holder.item = item;
            holder.primaryValue = statement.PrimaryKeyValue;
            holder.values = statement.originMap;
            return holder;
        }

        public static EntryHolder Create(Object primary) {
            EntryHolder holder = new EntryHolder();
            holder.primaryValue = primary;
            return holder;
        }

        public T getItem() {
            return item;
        }

        public Object getPrimaryValue() {
            return primaryValue;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public boolean isUnsatisfied() {
            return this.item == null;
        }

    }

    /**
     * Order matters: (A, B) and (B, A) share a hash because the hashes are added, but they are not
     * equal. That is why owner-to-referenced lookups need the pair in the right order.
     */
    public static final class ClassPair {
        Class<?> first;
        Class<?> second;

        public static ClassPair create(Class<?> first, Class<?> second) {
            ClassPair classPair = new ClassPair();
            classPair.first = first;
            classPair.second = second;
            return classPair;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ClassPair) {
                ClassPair compare = (ClassPair) o;
                return first.equals(compare.first) && second.equals(compare.second);
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return first.hashCode() + second.hashCode();
        }
    }

    /**
     * Describes one field. Rowid holders use the name "rowid". Reference holders have a null
     * sqlType and a constraintHolder. Converter holders carry both the converter and the storage
     * type used for reading.
     */
    public static class ColumnHolder {
        String tableName;
        String name;
        ClassField classField;
        String sqlType;
        ISqlConverter converter;
        SqlConverter.Type converterType;
        boolean isDate;
        boolean isPrimary;
        boolean isAutoincrement;
        boolean isRowId;
        Class<?> foreignClass;
        Class<?> dynamicDependenceClass;
        ConstraintHolder constraintHolder;

        public ColumnHolder(String tableName, String name, String sqlType, ClassField classField, boolean isDate, boolean isPrimary, boolean isAutoincrement, boolean isRowId) {
            this.name = name;
            this.isDate = isDate;
            this.isRowId = isRowId;
            this.sqlType = sqlType;
            this.tableName = tableName;
            this.isPrimary = isPrimary;
            this.classField = classField;
            this.isAutoincrement = isAutoincrement;
        }

        public String getName() {
            return name;
        }

        public ClassField getClassField() {
            return classField;
        }

        String getSqlType() {
            return sqlType;
        }

        String getFieldName() {
            return classField.getFieldName();
        }
    }

    public static class FastlineSqlTrigger {
        String name;
        String sql;

        public String getSql() {
            return sql;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * map holds SQL literal values for compiling INSERT and UPDATE, and originMap holds the raw
     * values for notifications. RowId stays -1 until an insert succeeds.
     */
    public static class FastlineTableStatement {

        private FastlineSqlTable table;
        private String PrimaryColumnName;
        private Object PrimaryKeyValue;
        private boolean isAutoincrementStatement;
        private boolean isExecuteUpdate;
        private long RowId = -1;
        public Map<String, String> map = new HashMap<>();
        public Map<String, Object> originMap = new HashMap<>();

        public FastlineTableStatement(FastlineSqlTable table) {
            this.table = table;
        }

        public void put(String key, Object value) {
            map.put(key, FastlineUtils.toSqlStatementValue(value));
            originMap.put(key, value);
        }

        /**
         * Adds the primary key when it was set without being bound, as in insertConstraintSelf or
         * an explicit tokenizer key. map is changed in place.
         */
        public String compileInsert() {
            if (PrimaryColumnName != null && PrimaryKeyValue != null) {
                if (!map.containsKey(PrimaryColumnName)) {
                    map.put(PrimaryColumnName, FastlineUtils.toSqlStatementValue(PrimaryKeyValue));
                }
            }
            return table.insert(map);
        }

        public String compileUpdate(String where) {
            return table.update(where, map);
        }

        /**
         * Updates the row whose primary column equals PrimaryKeyValue with every bound column.
         */
        public String compileUpdate() {
            return table.update("WHERE " + PrimaryColumnName + "=" + FastlineUtils.toSqlStatementValue(PrimaryKeyValue), map);
        }

        public void setExecuteUpdate(boolean executeUpdate) {
            isExecuteUpdate = executeUpdate;
        }

        public boolean isExecuteUpdate() {
            return isExecuteUpdate;
        }
    }

    /**
     * Primary values are stored already rendered as SQL literals. A query passed to compile has
     * every "WHERE" replaced with "AND" so it continues the IN clause.
     */
    private class DeleteStatement {

        private FastlineSqlTable table;
        private String columnName;
        private ArrayList<String> primaryValues = new ArrayList<>();
        private ArrayList<Object> affectObjects = new ArrayList<>();

        public DeleteStatement(FastlineSqlTable table, String columnName) {
            this.table = table;
            this.columnName = columnName;
        }

        public void addPrimaryValue(String value) {
            primaryValues.add(value);
        }

        public String compile(Query query) {
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM ").append(table.getName());
            sb.append(" WHERE ").append(columnName).append(" IN (");
            boolean first = true;
            for (String value : primaryValues) {
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }
                sb.append(value);
            }
            sb.append(")");
            if (query != null) {
                sb.append(" ").append(query.build().
                        replaceAll("WHERE", "AND"));
            }
            return sb.toString();
        }

        public void addAffectedObject(Object object) {
            affectObjects.add(object);
        }

        public Object[] collectAffectedObjects() {
            return affectObjects.toArray();
        }
    }

    /**
     * perform's result is stored when wrap calls run, and wrap returns it.
     */
    public static abstract class ObjectWrapCallback implements WrapCallback {

        Object returnObject;

        @Override
        public void run(FastlineSql helper) {
            returnObject = perform(helper);
        }

        public Object getReturnObject() {
            return returnObject;
        }

        public abstract Object perform(FastlineSql helper);
    }

    /**
     * Describes one reference field: owner and referenced classes and tables, the link table and
     * its two column names, the source columns on each side, and the SqlReference options.
     */
    public static class ConstraintHolder {
        Class<?> selfClassType;
        Class<?> refClassType;
        FastlineSqlTable selfTable;
        FastlineSqlTable constraintTable;
        FastlineSqlTable refClassTable;
        ColumnHolder selfFieldColumnHolder;
        ColumnHolder selfColumnHolder;
        ColumnHolder refClassColumnHolder;
        String selfColumn;
        String refClassColumn;
        String selfConstraintColumn;
        String refClassConstraintColumn;
        boolean lazyLoading;
        boolean skipNullFields;
        boolean cascadeDelete;
        boolean cleanBind;
        boolean constraintFromPrimary;
    }

    public interface WrapCallback {
        public void run(FastlineSql helper);
    }

    public interface OnTableUpdateListener<T> {
        public void onInsert(FastlineSqlTable table, List<EntryHolder<T>> entries);

        public void onUpdate(FastlineSqlTable table, List<EntryHolder<T>> entries);

        public void onDelete(FastlineSqlTable table, List<EntryHolder<T>> entries);

        public void onClear(FastlineSqlTable table);
    }

    /**
     * Called after the schema change. allowSoftMigrate tells whether rows were kept or every table
     * was rebuilt empty.
     */
    public interface OnUpgradeListener {
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer, boolean allowSoftMigrate);
    }
}

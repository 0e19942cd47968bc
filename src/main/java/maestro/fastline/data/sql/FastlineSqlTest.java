/*
 * Exercises the FastlineSql object-to-SQLite mapper on a device, with one scenario per public
 * static method. Each scenario declares local classes marked with @SqlTable and @SqlColumn, opens
 * its own database through createSql and registers the classes with loadTables. It then inserts,
 * lists, queries and deletes, comparing row counts and field values through the check helpers,
 * which throw IllegalArgumentException on the first mismatch. All scenarios share the static
 * CONTEXT and DB_VERSION fields, and prepare must fill them first. test() does that, saves the run
 * counter, calls the scenarios in a fixed order and logs a closing line only if nothing threw.
 */
package maestro.fastline.data.sql;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlConverter;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;
import maestro.fastline.data.json.FastlineJsonSqlConverter;
import maestro.fastline.data.tokenizers.JSONTokenizer;
import maestro.fastline.data.tokenizers.MapTokenizer;
import maestro.fastline.data.tokenizers.Tokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are declared and nothing constructs the class. Any public scenario may be
 * called alone, provided prepare ran first so that the shared context and version are set.
 */
@SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
public class FastlineSqlTest {
    // Log tag for the timing, count and listener messages; dumpMaps logs under the caller string
    // it is given instead.
    public static final String TAG = FastlineSqlTest.class.getSimpleName();

    // Written only by prepare and read by createSql, the migration steps and lazyLoadTest. A
    // scenario called before prepare dereferences a null context and fails with a
    // NullPointerException.
    private static Context CONTEXT;
    // Schema version handed to every FastlineSql built here. It is the stored run counter plus
    // one, and test() saves it back, so consecutive full runs open their databases at rising
    // versions: a stored 4 gives 5 for this run and 6 for the next.
    private static int DB_VERSION;

    // Switches the library into debug mode and fills both static fields. It only reads the counter
    // and never stores it, so calling prepare twice without test() gives the same version both
    // times.
    public static void prepare(Context context) {
        // A static switch, set once here before any scenario builds an instance.
        FastlineSql.setDebug(true);

        CONTEXT = context;
        // A missing counter reads as 0, so the very first run uses version 1.
        DB_VERSION = PreferenceManager.getDefaultSharedPreferences(context).getInt("testNumber", 0) + 1;
    }

    // Runs every listed scenario in order on the calling thread. Each check throws, so the first
    // failed expectation aborts the rest of the sequence, and the closing log line is reached only
    // when all scenarios passed.
    public static void test(Context context) {
        prepare(context);
        // The counter is stored before any scenario runs, so a run that fails part-way still
        // advances the version for the next run. apply() updates the in-memory preferences at once
        // and writes them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("testNumber", DB_VERSION).apply();
        testSingle();
        testOneToOne();
        testOneToManyArray();
        testOneToManyCollection();
        testManyToManySingle();
        testManyToManyArray();
        testManyToManyCollection();
        testSelfToSelf();
        testSelfToSelfNotCascade();
        updateTest();
        constraintUpdateTest();
        constraintMassiveUpdateTest();
        difVariableTest();
        listenerTest();
        testForeignCascadeDelete();
        nullInsertTest();
        constraintFromPrimaryTest();
        mapInsertAndUpdateTest();
        selfConstraintMapInsertTest();
        selfConstraintMapInsertByReturnTest();
        bulkConstraintMapInsertTest();
        bulkConstraintMapInsertByReturnTest();
        bulkConstraintMapTokenizerInsertByReturnTest();
        jsonInsertUpdateTest();
        queryTests();
        multipleJsonConstraintInsertUpdateTest();
        objectConstraintInsertTest();
        booleanTest();
        finalTest();
        // Step 1 calls step 2, which calls step 3, so listing the first step runs the whole
        // migration chain.
        migrateTestStep1();
        insertTimeTest();
        dependenceTest();
        dependenceTestReverse();
        dependenceTestOneClass();
        lazyLoadTest();
        Log.e(FastlineSqlTest.class.getSimpleName(), "test done");
    }

    // First of three steps that reopen one database file with changing schemas. It deletes the
    // file so the chain starts from nothing, whatever a previous run left. It then stores one
    // TestClass row that references a TestRefClass row keyed unique, and checks that exactly one
    // TestClass row is listed before moving on.
    public static void migrateTestStep1() {
        // Steps 2 and 3 do not delete the file; only this step starts it fresh.
        CONTEXT.deleteDatabase("migrateTest");

        // Opened at DB_VERSION; steps 2 and 3 open the same name at DB_VERSION + 1 and + 2, so
        // each step presents a newer version for the same file.
        FastlineSql sql = new FastlineSql(CONTEXT, "migrateTest", DB_VERSION);

        // The explicit table names tie the steps together. Each step declares its own local
        // TestRefClass and TestClass, which are distinct Java types, and only the shared names
        // make them address the same tables.
        @SqlTable(name = "TestRefClass")
        class TestRefClass {
            @SqlColumn(primary = true, unique = true)
            String hash;

            public TestRefClass() {}
        }

        @SqlTable(name = "TestClass")
        class TestClass {
            /**
             * Autoincrement key; hash is an ordinary column here, unlike in the referenced class
             * where it is the primary key.
             */
            @SqlColumn(autoincrement = true, primary = true)
            long id;
            @SqlColumn
            String hash;
            @SqlColumn
            @SqlReference
            TestRefClass refClass;

            public TestClass() {}
        }

        // Only TestClass is passed, yet step 2 counts TestRefClass rows in this file, so the chain
        // expects the referenced table to be set up through the @SqlReference field.
        sql.loadTables(TestClass.class);

        TestClass tc = new TestClass();
        tc.hash = "123";
        tc.refClass = new TestRefClass();
        tc.refClass.hash = "unique";

        // One call stores both objects: the TestClass row and, through its reference, the
        // TestRefClass row.
        sql.insert(tc);

        // Listed through the step-1 TestClass type; step 2 must see this same row through its own
        // type.
        final ArrayList<TestClass> list = sql.list(TestClass.class);
        checkSize(list, 1);

        migrateTestStep2();
    }

    // Reopens the file with two extra String columns in TestClass. It expects the step-1 row and
    // its referenced row to have survived the upgrade. Deleting that row must take the referenced
    // row with it, and both new columns must be present. It then hands over to step 3.
    public static void migrateTestStep2() {
        @SqlTable(name = "TestRefClass")
        class TestRefClass {
            @SqlColumn(primary = true, unique = true)
            String hash;

            public TestRefClass() {}
        }

        // One version above step 1, with the two new fields declared below.
        FastlineSql sql = new FastlineSql(CONTEXT, "migrateTest", DB_VERSION + 1);

        @SqlTable(name = "TestClass")
        class TestClass {
            @SqlColumn(autoincrement = true, primary = true)
            long id;
            @SqlColumn
            String hash;
            @SqlColumn
            String newValue;
            @SqlColumn
            String newValue2;
            @SqlColumn
            @SqlReference
            TestRefClass refClass;

            public TestClass() {}
        }

        // Loading the wider class is where the two new columns are expected to be added to the
        // existing table.
        sql.loadTables(TestClass.class);

        final ArrayList<TestClass> list = sql.list(TestClass.class);
        // Still exactly one row: the upgrade must keep the existing data.
        checkSize(list, 1);

        // The TestRefClass row stored in step 1, reached through this step's own local class of
        // the same table name.
        int vCount = (int) sql.countOf(TestRefClass.class);
        checkInt(vCount, 1);

        // This second row sets no refClass, and id stays 0 for the autoincrement column to assign.
        TestClass tc = new TestClass();
        tc.hash = "123";
        tc.newValue = "newValue";
        tc.newValue2 = "newValue2";

        // Inserted without a reference; the zero count further down confirms that it adds no
        // TestRefClass row.
        sql.insert(tc);

        // The zero count checked next holds only if index 0 is the step-1 row, the only one
        // holding a reference. Deleting it must remove the TestRefClass row too, while the row
        // inserted just above stays behind.
        tc = (TestClass) sql.list(TestClass.class).get(0);
        sql.delete(tc);

        vCount = (int) sql.countOf(TestRefClass.class);
        checkInt(vCount, 0);

        // Only the cursor's column names are read, and a cursor reports them whether or not it has
        // rows.
        String[] columnNames = sql.cursor(TestClass.class, null).getColumnNames();
        boolean foundColumn1 = false;
        boolean foundColumn2 = false;
        for (String columnName : columnNames) {
            if (columnName.equals("newValue")) {
                foundColumn1 = true;
            } else if (columnName.equals("newValue2")) {
                foundColumn2 = true;
            }
        }
        // Both added fields must appear as columns; if either one is missing, the chain fails
        // here.
        if (!foundColumn1 || !foundColumn2) {
            throw new IllegalArgumentException("Column wasn't added");
        }

        migrateTestStep3();
    }

    // Last step: the two added fields are gone from TestClass again, and the file is opened at the
    // next version. It inserts and counts nothing. It only checks that neither added column is
    // still in the table.
    public static void migrateTestStep3() {
        @SqlTable(name = "TestRefClass")
        class TestRefClass {
            @SqlColumn(primary = true, unique = true)
            String hash;

            public TestRefClass() {}
        }

        @SqlTable(name = "TestClass")
        class TestClass {
            @SqlColumn(autoincrement = true, primary = true)
            long id;
            @SqlColumn
            String hash;
            @SqlColumn
            @SqlReference
            TestRefClass refClass;

            public TestClass() {}
        }

        // Two versions above step 1.
        FastlineSql sql = new FastlineSql(CONTEXT, "migrateTest", DB_VERSION + 2);

        // Loading the narrower class is where the two extra columns are expected to be dropped.
        sql.loadTables(TestClass.class);

        // The row count from step 2 is not rechecked; the names alone tell whether the columns
        // were dropped.
        String[] columnNames = sql.cursor(TestClass.class, null).getColumnNames();

        for (String columnName : columnNames) {
            if (columnName.equals("newValue") || columnName.equals("newValue2")) {
                throw new IllegalArgumentException("Column wasnt removed");
            }
        }
    }

    // Single-table round trip with a String primary key: insert, list, compare by value, delete.
    // The delete count and the counts around it are only logged, not checked.
    public static void testSingle() {
        FastlineSql sql = createSql("testSingle");

        // Unlike the migration tables, these carry no explicit name. Local classes with the same
        // simple name in other scenarios live in other database files, since each scenario passes
        // its own name to createSql.
        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String name;

            public TestClass() {}
        }

        TestClass tc = new TestClass();
        tc.name = "TestKey";

        // Every scenario here calls loadTables on its instance before the first insert, list or
        // query on it.
        sql.loadTables(TestClass.class);
        dumpMaps("TestSingle", sql);

        // The class has no other columns, so the key is all that is stored.
        sql.insert(tc);

        // Exactly one row must come back; any other size throws straight away.
        final ArrayList<TestClass> array = sql.list(TestClass.class);
        if (array.size() != 1) {
            throw new IllegalArgumentException("size");
        }

        TestClass tc2 = array.get(0);

        // Compared by field value, not identity, since the listed object is read back from the
        // database.
        if (!tc.name.equals(tc2.name)) {
            throw new IllegalArgumentException("wrong return type");
        }

        // The counts before and after the delete are only logged.
        Log.e(TAG, "countOf (TestClass): " + sql.countOf(TestClass.class));
        final int deleteCount = sql.delete(tc);
        Log.e(TAG, "deleteCount: " + deleteCount);
        Log.e(TAG, "countOf (TestClass): " + sql.countOf(TestClass.class));

        sql.close();
    }

    // One object holding a single reference to another. The reference must come back populated,
    // and deleting the owner must leave no TwoClass rows. The OneClass and reference-table counts
    // are logged on both sides of the delete but not asserted.
    public static void testOneToOne() {
        FastlineSql sql = createSql("testOneToOne");

        @SqlTable
        class OneClass {
            @SqlColumn(primary = true)
            String name;

            public OneClass() {}
        }

        @SqlTable
        class TwoClass {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            OneClass refCls;

            public TwoClass() {}
        }

        // Both classes are registered, the referenced class first.
        sql.loadTables(OneClass.class, TwoClass.class);
        dumpMaps("TestOneToOne", sql);

        OneClass oc = new OneClass();
        oc.name = "OneClassKey";

        TwoClass tc = new TwoClass();
        tc.name = "TwoClassName";
        tc.refCls = oc;

        // Only tc is passed; oc is expected to be stored through the reference.
        sql.insert(tc);

        final ArrayList<TwoClass> array = sql.list(TwoClass.class);

        // One owner row; the referenced object must not show up in the owner table.
        checkSize(array, 1);

        TwoClass from = array.get(0);

        checkCompare(tc.name, from.name);
        // The reference must be filled on load, not left null.
        checkNotNull(from.refCls);
        checkCompare(oc.name, from.refCls.name);

        // The constraint map is keyed first by the pair (owning class, referenced class) and then
        // by field name. Its value is the table holding the reference rows, which the other
        // scenarios count at one row per stored reference.
        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        // Either get returns null if that pair or field was not registered by loadTables, and the
        // chained call would then throw a NullPointerException.
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(TwoClass.class, OneClass.class)).get("refCls");

        Log.e(TAG, "countOf: " + sql.countOf(TwoClass.class));
        Log.e(TAG, "countOf: " + sql.countOf(OneClass.class));
        Log.e(TAG, "countOf: " + sql.countOf(table.getName(), null));

        final int deleteCount = sql.delete(tc);
        Log.e(TAG, "deleteCount: " + deleteCount);

        // Exactly one row removed, and TwoClass empty afterwards.
        checkInt(deleteCount, 1);
        checkSize(sql.list(TwoClass.class), 0);

        Log.e(TAG, "countOf: " + sql.countOf(TwoClass.class));
        Log.e(TAG, "countOf: " + sql.countOf(OneClass.class));
        Log.e(TAG, "countOf: " + sql.countOf(table.getName(), null));

        sql.close();
    }

    // Parent with an array of references. Expected counts (parent, child, reference rows): 1, 2, 2
    // after the insert; 1, 1, 1 after deleting the second child on its own; 0, 0, 0 after deleting
    // the parent, so the remaining child is expected to go with it.
    public static void testOneToManyArray() {
        FastlineSql sql = createSql("testOneToManyArray");

        @SqlTable
        class ChildClass {
            @SqlColumn(primary = true)
            String name;

            public ChildClass() {}
        }

        @SqlTable
        class ParentClass {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            ChildClass[] items;

            public ParentClass() {}
        }

        sql.loadTables(ChildClass.class, ParentClass.class);
        dumpMaps("testOneToManyArray", sql);

        ChildClass cc1 = new ChildClass();
        cc1.name = "ChildClassKey_1";

        ChildClass cc2 = new ChildClass();
        cc2.name = "ChildClassKey_2";

        ParentClass pc = new ParentClass();
        pc.name = "ParentClass";
        pc.items = new ChildClass[]{cc1, cc2};

        // The parent insert stores both children and two reference rows.
        sql.insert(pc);

        final ArrayList<ParentClass> array = sql.list(ParentClass.class);
        // One parent row, however many children it holds.
        checkSize(array, 1);

        final ParentClass parentClass = array.get(0);
        checkCompare(pc.name, parentClass.name);
        // The Object[] overload of checkSize is used for the array field.
        checkSize(parentClass.items, 2);

        // Array order is expected to match insertion order, so index 0 is cc1 and index 1 is cc2.
        ChildClass childClass1 = parentClass.items[0];
        ChildClass childClass2 = parentClass.items[1];

        checkCompare(cc1.name, childClass1.name);
        checkCompare(cc2.name, childClass2.name);

        HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(ParentClass.class, ChildClass.class)).get("items");

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        // Checked in the order parents, children, reference rows.
        checkLong(1, sql.countOf(ParentClass.class));
        checkLong(2, sql.countOf(ChildClass.class));
        checkLong(2, sql.countOf(table.getName(), null));

        // Deleting a child directly must also drop its reference row and shrink the parent's array
        // on reload.
        int deleteCount = sql.delete(cc2);
        checkInt(deleteCount, 1);
        Log.e(TAG, "deleteCount (second child): " + deleteCount);

        // Reloaded after the child delete, so the array reflects the database rather than the
        // inserted object.
        final ArrayList<ParentClass> array_2 = sql.list(ParentClass.class);
        checkSize(array_2, 1);

        final ParentClass pc2 = array_2.get(0);

        checkCompare(pc.name, pc2.name);
        // One child left after the reload, and it is cc1.
        checkSize(pc2.items, 1);

        final ChildClass cc3 = pc2.items[0];
        checkCompare(cc1.name, cc3.name);

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        checkLong(1, sql.countOf(ParentClass.class));
        checkLong(1, sql.countOf(ChildClass.class));
        checkLong(1, sql.countOf(table.getName(), null));

        // Returns 1 for the parent row; the child and reference counts below show what else went.
        deleteCount = sql.delete(pc);
        checkInt(deleteCount, 1);
        Log.e(TAG, "deleteCount (Parent): " + deleteCount);

        // The parent is gone right after its own delete.
        checkLong(0, sql.countOf(ParentClass.class));

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        checkLong(0, sql.countOf(ParentClass.class));
        checkLong(0, sql.countOf(ChildClass.class));
        checkLong(0, sql.countOf(table.getName(), null));

        sql.close();
    }

    // Same scenario and expected counts as the array version, with an ArrayList field. The tables
    // are loaded through the loadTables overload that takes a leading false flag.
    public static void testOneToManyCollection() {
        FastlineSql sql = createSql("testOneToManyCollection");

        @SqlTable
        class ChildClass {
            @SqlColumn(primary = true)
            String name;

            public ChildClass() {}
        }

        @SqlTable
        class ParentClass {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            ArrayList<ChildClass> items;

            public ParentClass() {}
        }

        // Children registered first, parent second.
        sql.loadTables(false, ChildClass.class, ParentClass.class);
        dumpMaps("testOneToManyCollection", sql);

        ChildClass cc1 = new ChildClass();
        cc1.name = "ChildClassKey_1";

        ChildClass cc2 = new ChildClass();
        cc2.name = "ChildClassKey_2";

        ParentClass pc = new ParentClass();
        pc.name = "ParentClass";
        // Copied into a new ArrayList because the field is declared as ArrayList and Arrays.asList
        // returns a fixed-size List of another type.
        pc.items = new ArrayList<>(Arrays.asList(cc1, cc2));

        sql.insert(pc);

        final ArrayList<ParentClass> array = sql.list(ParentClass.class);
        checkSize(array, 1);

        final ParentClass parentClass = array.get(0);
        checkCompare(pc.name, parentClass.name);
        checkSize(parentClass.items, 2);

        ChildClass childClass1 = parentClass.items.get(0);
        ChildClass childClass2 = parentClass.items.get(1);

        checkCompare(cc1.name, childClass1.name);
        checkCompare(cc2.name, childClass2.name);

        HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(ParentClass.class, ChildClass.class)).get("items");

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        checkLong(1, sql.countOf(ParentClass.class));
        checkLong(2, sql.countOf(ChildClass.class));
        checkLong(2, sql.countOf(table.getName(), null));

        // Deleting cc2 by itself must return 1.
        int deleteCount = sql.delete(cc2);
        checkInt(deleteCount, 1);
        Log.e(TAG, "deleteCount (second child): " + deleteCount);

        final ArrayList<ParentClass> array_2 = sql.list(ParentClass.class);
        checkSize(array_2, 1);

        final ParentClass pc2 = array_2.get(0);

        checkCompare(pc.name, pc2.name);
        checkSize(pc2.items, 1);

        final ChildClass cc3 = pc2.items.get(0);
        checkCompare(cc1.name, cc3.name);

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        checkLong(1, sql.countOf(ParentClass.class));
        checkLong(1, sql.countOf(ChildClass.class));
        checkLong(1, sql.countOf(table.getName(), null));

        deleteCount = sql.delete(pc);
        checkInt(deleteCount, 1);
        Log.e(TAG, "deleteCount (Parent): " + deleteCount);

        Log.e(TAG, "countOf (Parent): " + sql.countOf(ParentClass.class));
        Log.e(TAG, "countOf (ChildClass): " + sql.countOf(ChildClass.class));
        Log.e(TAG, "countOf (Constraint): " + sql.countOf(table.getName(), null));

        checkLong(0, sql.countOf(ParentClass.class));
        checkLong(0, sql.countOf(ChildClass.class));
        checkLong(0, sql.countOf(table.getName(), null));

        sql.close();
    }

    // Two parent classes each hold a single reference to the same child. Expected counts
    // (FirstParent, SecondParent, Child, first references, second references): 1, 1, 1, 1, 1 after
    // the insert; 0, 1, 1, 0, 1 after deleting the first parent, since the child is still
    // referenced; all 0 after deleting the second parent.
    public static void testManyToManySingle() {
        FastlineSql sql = createSql("testManyToManySingle");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String name;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            Child child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            Child child;

            public SecondParent() {}
        }

        // Child first, then both parents.
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);
        dumpMaps("testManyToManySingle", sql);

        Child child = new Child();
        child.name = "ChildKey";

        FirstParent firstParent = new FirstParent();
        firstParent.name = "FirstParentKey";
        firstParent.child = child;

        SecondParent secondParent = new SecondParent();
        secondParent.name = "SecondParentKey";
        secondParent.child = child;

        // bulkInsert stores both parents in one call. The shared child is expected once in the
        // Child table, with one reference row in each parent's table.
        sql.bulkInsert(firstParent, secondParent);

        final ArrayList<FirstParent> fpArray = sql.list(FirstParent.class);
        final ArrayList<SecondParent> spArray = sql.list(SecondParent.class);

        // Each parent class lists exactly its one row.
        checkSize(fpArray, 1);
        checkSize(spArray, 1);

        final FirstParent fp = fpArray.get(0);

        checkCompare(firstParent.name, fp.name);
        checkNotNull(fp.child);

        final SecondParent sp = spArray.get(0);

        checkCompare(secondParent.name, sp.name);
        checkNotNull(sp.child);

        // Both parents must load the same child key.
        checkCompare(child.name, fp.child.name);
        checkCompare(child.name, sp.child.name);

        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        // Each parent class gets its own reference table, so the two lookups use different class
        // pairs with the same field name.
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(FirstParent.class, Child.class)).get("child");
        final FastlineSqlTable table_2 = map.get(FastlineSql.ClassPair.create(SecondParent.class, Child.class)).get("child");

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(1, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(1, sql.countOf(Child.class));
        checkLong(1, sql.countOf(table.getName(), null));
        checkLong(1, sql.countOf(table_2.getName(), null));

        // Only the first parent goes and its reference row goes with it. The child stays because
        // SecondParent still refers to it.
        int deleteCount = sql.delete(firstParent);
        checkInt(deleteCount, 1);
        Log.e(TAG, "deleteCount (firstParent): " + deleteCount);

        final ArrayList<SecondParent> spArray_2 = sql.list(SecondParent.class);
        checkSize(spArray_2, 1);

        final SecondParent sp2 = spArray_2.get(0);

        checkCompare(secondParent.name, sp2.name);
        checkNotNull(sp2.child);
        checkCompare(child.name, sp2.child.name);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(1, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(1, sql.countOf(table_2.getName(), null));


        // With the last reference gone, the child is expected to be deleted too; this delete count
        // is only logged.
        deleteCount = sql.delete(secondParent);
        Log.e(TAG, "deleteCount (secondParent): " + deleteCount);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(0, sql.countOf(SecondParent.class));
        checkLong(0, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(0, sql.countOf(table_2.getName(), null));

        sql.close();
    }

    // Many-to-many through arrays, with both parents holding the same two children. Expected
    // counts (FirstParent, SecondParent, Child, first references, second references): 1, 1, 2, 2,
    // 2 after the insert; 0, 1, 2, 0, 2 after deleting the first parent; 0, 1, 1, 0, 1 after
    // deleting child_1 directly; all 0 after deleting the second parent.
    public static void testManyToManyArray() {
        FastlineSql sql = createSql("testManyToManyArray");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String name;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            Child[] child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            Child[] child;

            public SecondParent() {}
        }

        // Child first, then both parents.
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);
        dumpMaps("testManyToManyArray", sql);

        Child child_1 = new Child();
        child_1.name = "ChildKey1";

        Child child_2 = new Child();
        child_2.name = "ChildKey2";

        FirstParent firstParent = new FirstParent();
        firstParent.name = "FirstParentKey";
        // The same child instances go into both arrays, so the Child table must end up with two
        // rows, not four.
        firstParent.child = new Child[]{child_1, child_2};

        SecondParent secondParent = new SecondParent();
        secondParent.name = "SecondParentKey";
        secondParent.child = new Child[]{child_1, child_2};

        // One call stores both parents, both child arrays and the shared children.
        sql.bulkInsert(firstParent, secondParent);

        final ArrayList<FirstParent> fpArray = sql.list(FirstParent.class);
        final ArrayList<SecondParent> spArray = sql.list(SecondParent.class);

        checkSize(fpArray, 1);
        checkSize(spArray, 1);

        final FirstParent fp = fpArray.get(0);

        checkCompare(firstParent.name, fp.name);
        // Each loaded parent carries both children in the inserted order.
        checkSize(fp.child, 2);

        final SecondParent sp = spArray.get(0);

        checkCompare(secondParent.name, sp.name);
        checkSize(sp.child, 2);

        checkCompare(child_1.name, fp.child[0].name);
        checkCompare(child_2.name, fp.child[1].name);
        checkCompare(child_1.name, sp.child[0].name);
        checkCompare(child_2.name, sp.child[1].name);

        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(FirstParent.class, Child.class)).get("child");
        final FastlineSqlTable table_2 = map.get(FastlineSql.ClassPair.create(SecondParent.class, Child.class)).get("child");

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(1, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(2, sql.countOf(Child.class));
        checkLong(2, sql.countOf(table.getName(), null));
        checkLong(2, sql.countOf(table_2.getName(), null));

        int deleteCount = sql.delete(firstParent);
        Log.e(TAG, "deleteCount (firstParent): " + deleteCount);
        checkInt(deleteCount, 1);

        // The first parent's list is empty; the second is untouched.
        final ArrayList<FirstParent> fpArray_2 = sql.list(FirstParent.class);
        final ArrayList<SecondParent> spArray_2 = sql.list(SecondParent.class);
        checkSize(fpArray_2, 0);
        checkSize(spArray_2, 1);

        final SecondParent sp2 = spArray_2.get(0);

        checkCompare(secondParent.name, sp2.name);
        checkSize(sp2.child, 2);
        checkCompare(child_1.name, sp2.child[0].name);
        checkCompare(child_2.name, sp2.child[1].name);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(2, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(2, sql.countOf(table_2.getName(), null));

        // Deleting a child that is still referenced removes it outright and drops its reference
        // row, shrinking the second parent's array to child_2.
        deleteCount = sql.delete(child_1);
        Log.e(TAG, "deleteCount (firstChild): " + deleteCount);
        checkInt(deleteCount, 1);

        final ArrayList<SecondParent> spArray_3 = sql.list(SecondParent.class);
        checkSize(spArray_3, 1);

        final SecondParent sp3 = spArray_3.get(0);

        checkCompare(secondParent.name, sp3.name);
        checkSize(sp3.child, 1);
        checkCompare(child_2.name, sp3.child[0].name);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(1, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(1, sql.countOf(table_2.getName(), null));


        // The last parent takes the remaining child with it; this delete count is only logged.
        deleteCount = sql.delete(secondParent);
        Log.e(TAG, "deleteCount (secondParent): " + deleteCount);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(0, sql.countOf(SecondParent.class));
        checkLong(0, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(0, sql.countOf(table_2.getName(), null));

        sql.close();
    }

    // Same expectations as testManyToManyArray, with ArrayList fields in place of arrays.
    public static void testManyToManyCollection() {
        FastlineSql sql = createSql("testManyToManyCollection");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String name;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            ArrayList<Child> children;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            @SqlReference
            ArrayList<Child> children;

            public SecondParent() {}
        }

        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);
        dumpMaps("testManyToManyCollection", sql);

        Child child_1 = new Child();
        child_1.name = "ChildKey1";

        Child child_2 = new Child();
        child_2.name = "ChildKey2";

        FirstParent firstParent = new FirstParent();
        firstParent.name = "FirstParentKey";
        // Each parent gets its own list object, but both lists hold the same two child instances.
        firstParent.children = new ArrayList<>(Arrays.asList(child_1, child_2));

        SecondParent secondParent = new SecondParent();
        secondParent.name = "SecondParentKey";
        secondParent.children = new ArrayList<>(Arrays.asList(child_1, child_2));

        // One call saves both parents and both child lists.
        sql.bulkInsert(firstParent, secondParent);

        final ArrayList<FirstParent> fpArray = sql.list(FirstParent.class);
        final ArrayList<SecondParent> spArray = sql.list(SecondParent.class);

        checkSize(fpArray, 1);
        checkSize(spArray, 1);

        final FirstParent fp = fpArray.get(0);

        checkCompare(firstParent.name, fp.name);
        checkSize(fp.children, 2);

        final SecondParent sp = spArray.get(0);

        checkCompare(secondParent.name, sp.name);
        checkSize(sp.children, 2);

        checkCompare(child_1.name, fp.children.get(0).name);
        checkCompare(child_2.name, fp.children.get(1).name);
        checkCompare(child_1.name, sp.children.get(0).name);
        checkCompare(child_2.name, sp.children.get(1).name);

        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(FirstParent.class, Child.class)).get("children");
        final FastlineSqlTable table_2 = map.get(FastlineSql.ClassPair.create(SecondParent.class, Child.class)).get("children");

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(1, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(2, sql.countOf(Child.class));
        checkLong(2, sql.countOf(table.getName(), null));
        checkLong(2, sql.countOf(table_2.getName(), null));

        int deleteCount = sql.delete(firstParent);
        Log.e(TAG, "deleteCount (firstParent): " + deleteCount);
        checkInt(deleteCount, 1);

        final ArrayList<FirstParent> fpArray_2 = sql.list(FirstParent.class);
        final ArrayList<SecondParent> spArray_2 = sql.list(SecondParent.class);
        checkSize(fpArray_2, 0);
        checkSize(spArray_2, 1);

        final SecondParent sp2 = spArray_2.get(0);

        checkCompare(secondParent.name, sp2.name);
        checkSize(sp2.children, 2);
        checkCompare(child_1.name, sp2.children.get(0).name);
        checkCompare(child_2.name, sp2.children.get(1).name);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(2, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(2, sql.countOf(table_2.getName(), null));

        // Deleting child_1 directly leaves SecondParent with only child_2 in its reloaded list.
        deleteCount = sql.delete(child_1);
        Log.e(TAG, "deleteCount (firstChild): " + deleteCount);
        checkInt(deleteCount, 1);

        final ArrayList<SecondParent> spArray_3 = sql.list(SecondParent.class);
        checkSize(spArray_3, 1);

        final SecondParent sp3 = spArray_3.get(0);

        checkCompare(secondParent.name, sp3.name);
        checkSize(sp3.children, 1);
        checkCompare(child_2.name, sp3.children.get(0).name);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(1, sql.countOf(SecondParent.class));
        checkLong(1, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(1, sql.countOf(table_2.getName(), null));


        deleteCount = sql.delete(secondParent);
        Log.e(TAG, "deleteCount (secondParent): " + deleteCount);

        Log.e(TAG, "countOf (FirstParent): " + sql.countOf(FirstParent.class));
        Log.e(TAG, "countOf (SecondParent): " + sql.countOf(SecondParent.class));
        Log.e(TAG, "countOf (Child): " + sql.countOf(Child.class));
        Log.e(TAG, "countOf (Constraint -> FirstParent): " + sql.countOf(table.getName(), null));
        Log.e(TAG, "countOf (Constraint -> SecondParent): " + sql.countOf(table_2.getName(), null));

        checkLong(0, sql.countOf(FirstParent.class));
        checkLong(0, sql.countOf(SecondParent.class));
        checkLong(0, sql.countOf(Child.class));
        checkLong(0, sql.countOf(table.getName(), null));
        checkLong(0, sql.countOf(table_2.getName(), null));

        sql.close();
    }

    // A class that references its own type. Inserting tc2 is expected to store tc1 as well, giving
    // 2 rows. Loading each row by key shows the reference only on hash2, and deleting hash2
    // cascades to hash1, leaving 0 rows.
    public static void testSelfToSelf() {
        FastlineSql sql = createSql("testSelfToSelf");

        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String hash;
            @SqlColumn
            @SqlReference
            TestClass refClass;

            public TestClass() {}
        }

        // One class registered; the self-reference needs no second class.
        sql.loadTables(TestClass.class);

        TestClass tc1 = new TestClass();
        tc1.hash = "hash1";

        TestClass tc2 = new TestClass();
        tc2.hash = "hash2";
        tc2.refClass = tc1;

        // Only tc2 is passed; tc1 is reached through its reference.
        sql.insert(tc2);

        checkLong(2, sql.countOf(TestClass.class));

        // get looks a row up by its primary key value; from here on the variable holds the loaded
        // objects.
        tc2 = sql.get(TestClass.class, "hash1");
        checkNotNull(tc2);
        checkNull(tc2.refClass);

        tc2 = sql.get(TestClass.class, "hash2");
        checkNotNull(tc2);
        checkNotNull(tc2.refClass);

        // tc2 now holds the loaded hash2 object; deleting it is expected to remove hash1 as well.
        sql.delete(tc2);

        checkLong(0, sql.countOf(TestClass.class));

        sql.close();
    }

    // Self-reference with cascadeDelete turned off. Here the referenced object is deleted: only
    // that row goes and the reference row is dropped. The referring hash2 row stays and reads back
    // with a null reference.
    public static void testSelfToSelfNotCascade() {
        FastlineSql sql = createSql("testSelfToSelfNotCascade");

        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String hash;
            @SqlColumn
            @SqlReference(cascadeDelete = false)
            TestClass refClass;

            public TestClass() {}
        }

        sql.loadTables(TestClass.class);

        TestClass tc1 = new TestClass();
        tc1.hash = "hash1";

        TestClass tc2 = new TestClass();
        tc2.hash = "hash2";
        tc2.refClass = tc1;

        // As above, the insert stores both rows.
        sql.insert(tc2);

        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        // The pair is the class with itself, keyed by the field name.
        final FastlineSqlTable table = map.get(FastlineSql.ClassPair.create(TestClass.class, TestClass.class)).get("refClass");

        checkLong(2, sql.countOf(TestClass.class));
        // One reference row, for hash2 pointing at hash1.
        checkLong(1, sql.countOf(table.getName(), null));

        // hash1 references nothing.
        tc2 = sql.get(TestClass.class, "hash1");
        checkNotNull(tc2);
        checkNull(tc2.refClass);

        tc2 = sql.get(TestClass.class, "hash2");
        checkNotNull(tc2);
        checkNotNull(tc2.refClass);

        // Deleting the referenced side, not the referrer, removes exactly one row.
        checkInt(sql.delete(tc1), 1);

        checkLong(1, sql.countOf(TestClass.class));

        tc2 = sql.get(TestClass.class, "hash2");
        checkNotNull(tc2);
        checkNull(tc2.refClass);
        // The reference row disappears even without cascading, so the surviving row reads back
        // with no reference.
        checkLong(0, sql.countOf(table.getName(), null));

        // checkInt only tests the two values for inequality, so argument order does not matter.
        checkInt(1, sql.delete(tc2));

        checkLong(0, sql.countOf(TestClass.class));
        checkLong(0, sql.countOf(table.getName(), null));

        sql.close();
    }

    // A parent holding the same child both as a single reference and inside an array, with
    // autoincrement keys on both classes. There must be one Child row per distinct child, which is
    // 2. Deleting cOne clears the single reference and shrinks the array. Re-saving the loaded
    // parent, with the remaining child as single and a null array, keeps one child, and deleting
    // the parent leaves no children.
    public static void testOneToManyMultiple() {
        FastlineSql sql = createSql("testOneToManyMultiple");

        @SqlTable
        class Child {
            @SqlColumn(autoincrement = true, primary = true)
            long id;
            @SqlColumn
            String name;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(autoincrement = true, primary = true)
            long id;
            @SqlColumn
            String name;
            @SqlColumn
            @SqlReference
            Child single;
            @SqlColumn
            @SqlReference
            Child[] multiple;

            public Parent() {}
        }

        // Only Parent is registered, yet Child rows are counted below, so the scenario relies on
        // the Child table being set up through the references.
        sql.loadTables(Parent.class);

        Child cOne = new Child();
        cOne.name = "FirstChild";

        Child cTwo = new Child();
        cTwo.name = "SecondChild";

        Parent parent = new Parent();
        parent.name = "Parent";
        parent.single = cOne;
        // cOne appears twice, once as single and once in the array, and must still be stored as
        // one row.
        parent.multiple = new Child[]{cOne, cTwo};

        sql.insert(parent);

        // parent.id is read after insert, so this lookup depends on insert having written the
        // generated key into the object.
        Parent parentResponse = sql.get(Parent.class, parent.id);

        checkNotNull(parentResponse.single);
        checkSize(parentResponse.multiple, 2);
        checkLong(sql.countOf(Child.class), 2);

        sql.delete(cOne);

        parentResponse = sql.get(Parent.class, parent.id);
        // Deleting cOne directly is expected to null the single reference and leave one element in
        // the array.
        checkNull(parentResponse.single);
        checkSize(parentResponse.multiple, 1);
        checkLong(sql.countOf(Child.class), 1);

        parentResponse.single = parentResponse.multiple[0];
        // Saving the loaded object again with a null array is expected to drop the array's
        // references while keeping the child row.
        parentResponse.multiple = null;

        sql.insert(parentResponse);

        parentResponse = sql.get(Parent.class, parent.id);
        checkNotNull(parentResponse.single);
        // checkSize treats a null array as size 0, so either a null or an empty array passes.
        checkSize(parentResponse.multiple, 0);
        checkLong(sql.countOf(Child.class), 1);

        // The original parent object still carries the id, so deleting it removes the row and, as
        // the count shows, the remaining child.
        sql.delete(parent);

        checkLong(sql.countOf(Child.class), 0);

        sql.close();
    }

    // Insert acts as insert-or-update on the primary key. First Key1/Value1 is stored. Saving the
    // same key with Value2 updates it in place, still 1 row. Changing the key to Key2 and
    // inserting adds a second row, while the Key1 row keeps Value2.
    public static void updateTest() {
        FastlineSql sql = createSql("updateTest");

        @SqlTable
        class UpdateClass {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String value;

            public UpdateClass() {}
        }

        sql.loadTables(UpdateClass.class);

        UpdateClass uc = new UpdateClass();
        uc.key = "Key1";
        uc.value = "Value1";

        // First save of Key1.
        sql.insert(uc);

        ArrayList<UpdateClass> array = sql.list(UpdateClass.class);
        checkSize(array, 1);

        UpdateClass uc2 = array.get(0);
        checkCompare(uc.key, uc2.key);
        checkCompare(uc2.value, "Value1");

        uc.value = "Value2";

        // Same object and same key Key1, so this is an update, not a second row.
        sql.insert(uc);

        array = sql.list(UpdateClass.class);
        checkSize(array, 1);

        uc2 = array.get(0);
        checkCompare(uc.key, uc2.key);
        checkCompare(uc2.value, "Value2");

        uc.key = "Key2";

        // Same object with a new key, so a second row.
        sql.insert(uc);

        array = sql.list(UpdateClass.class);
        checkSize(array, 2);

        // Rows are expected in insertion order, Key1 first.
        uc2 = array.get(0);
        checkCompare("Key1", uc2.key);
        checkCompare(uc2.value, "Value2");

        uc2 = array.get(1);
        checkCompare("Key2", uc2.key);
        checkCompare(uc2.value, "Value2");

        sql.close();
    }

    // A child is updated on its own after being stored through its parent. Reloading the parent
    // must show the new value, while both tables keep one row.
    public static void constraintUpdateTest() {
        FastlineSql sql = createSql("constraintUpdateTest");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String value;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public Parent() {}
        }

        sql.loadTables(Child.class, Parent.class);

        Child child = new Child();
        child.key = "Key1";
        child.value = "Value1";

        Parent parent = new Parent();
        parent.key = "ParentKey1";
        parent.child = child;

        // The parent insert stores the child too.
        sql.insert(parent);

        ArrayList<Parent> parents = sql.list(Parent.class);
        ArrayList<Child> children = sql.list(Child.class);

        checkSize(parents, 1);
        checkSize(children, 1);

        Parent p2 = parents.get(0);

        checkNotNull(p2.child);
        checkCompare(child.key, p2.child.key);
        checkCompare(child.value, p2.child.value);

        child.value = "Value2";

        // Only the child is saved; it is matched on its key Key1 and updated in place.
        sql.insert(child);

        parents = sql.list(Parent.class);
        children = sql.list(Child.class);

        checkSize(parents, 1);
        checkSize(children, 1);

        p2 = parents.get(0);

        checkNotNull(p2.child);
        checkCompare(child.key, p2.child.key);
        checkCompare(child.value, p2.child.value);

        sql.close();
    }

    // Replacing a parent's child array and saving again replaces its children. Counts (children,
    // reference rows) go 2, 2 with Key1 and Key2; 1, 1 after switching to Key3; 2, 2 after
    // switching to Key4 and Key5. The child counts show that old children are expected to be
    // deleted, not just unlinked.
    public static void constraintMassiveUpdateTest() {
        FastlineSql sql = createSql("constraintMassiveUpdateTest");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String value;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child[] children;

            public Parent() {}
        }

        sql.loadTables(Child.class, Parent.class);

        Child child = new Child();
        child.key = "Key1";
        child.value = "Value1";

        Child child2 = new Child();
        child2.key = "Key2";
        child2.value = "Value2";

        Parent parent = new Parent();
        parent.key = "ParentKey1";
        parent.children = new Child[]{child, child2};

        // The reference table is looked up before any insert, so loadTables must already have
        // registered it.
        final HashMap<FastlineSql.ClassPair, HashMap<String, FastlineSqlTable>> map = sql.getConstraintTables();
        FastlineSqlTable constraint = map.get(FastlineSql.ClassPair.create(Parent.class, Child.class)).get("children");

        // Stores the parent, both children and two reference rows.
        sql.insert(parent);

        ArrayList<Parent> parents = sql.list(Parent.class);
        ArrayList<Child> children = sql.list(Child.class);

        checkSize(parents, 1);
        checkSize(children, 2);

        // countOf returns a long; the cast to int feeds checkInt.
        int count = (int) sql.countOf(constraint.getName(), null);
        checkInt(2, count);

        Parent p2 = parents.get(0);

        checkSize(p2.children, 2);

        Child c1 = p2.children[0];
        Child c2 = p2.children[1];

        checkCompare(c1.key, child.key);
        checkCompare(c1.value, child.value);

        checkCompare(c2.key, child2.key);
        checkCompare(c2.value, child2.value);

        Child child3 = new Child();
        child3.key = "Key3";
        child3.value = "Value3";

        // Key1 and Key2 are left out of the new array and must vanish from the Child table.
        parent.children = new Child[]{child3};

        sql.insert(parent);

        parents = sql.list(Parent.class);
        children = sql.list(Child.class);

        checkSize(parents, 1);
        // Only Key3 remains in Child.
        checkSize(children, 1);

        count = (int) sql.countOf(constraint.getName(), null);
        checkInt(1, count);

        p2 = parents.get(0);

        checkSize(p2.children, 1);

        Child c3 = p2.children[0];

        checkCompare(c3.key, child3.key);
        checkCompare(c3.value, child3.value);

        Child child4 = new Child();
        child4.key = "Key4";
        child4.value = "Value4";

        Child child5 = new Child();
        child5.key = "Key5";
        child5.value = "Value5";

        parent.children = new Child[]{child4, child5};

        sql.insert(parent);

        parents = sql.list(Parent.class);
        children = sql.list(Child.class);

        checkSize(parents, 1);
        // Key4 and Key5, with Key3 gone.
        checkSize(children, 2);

        count = (int) sql.countOf(constraint.getName(), null);
        checkInt(2, count);

        p2 = parents.get(0);

        checkSize(p2.children, 2);

        Child c4 = p2.children[0];
        Child c5 = p2.children[1];

        checkCompare(c4.key, child4.key);
        checkCompare(c4.value, child4.value);
        checkCompare(c5.key, child5.key);
        checkCompare(c5.value, child5.value);

        sql.close();
    }

    // Round trip of one column of each supported field type. The values are compared exactly after
    // reading back, so storage must return each one unchanged, including the float and the double.
    public static void difVariableTest() {
        FastlineSql sql = createSql("difVariableTest");

        @SqlTable
        class TestClass {
            /**
             * An int rather than a long serves as the autoincrement primary key here.
             */
            @SqlColumn(autoincrement = true, primary = true)
            int id;
            @SqlColumn
            String strValue;
            @SqlColumn
            boolean boolValue;
            @SqlColumn
            int intValue;
            @SqlColumn
            long longValue;
            @SqlColumn
            float floatValue;
            @SqlColumn
            double doubleValue;
            /**
             * TestEnums is declared near the end of this class; only FirstEnum is stored.
             */
            @SqlColumn
            TestEnums enumValue;

            public TestClass() {}
        }

        sql.loadTables(TestClass.class);

        TestClass tc = new TestClass();
        tc.strValue = "StrValue";
        tc.boolValue = true;
        tc.intValue = 23;
        tc.longValue = 10001111;
        tc.floatValue = 7.245f;
        tc.doubleValue = 1.32516662d;
        tc.enumValue = TestEnums.FirstEnum;

        // id is left at 0 for the autoincrement column.
        sql.insert(tc);

        // Only one row exists, so index 0 is that row.
        final ArrayList<TestClass> list = sql.list(TestClass.class);
        final TestClass tc2 = list.get(0);

        checkCompare(tc.strValue, tc2.strValue);
        checkBool(tc.boolValue, tc2.boolValue);
        checkInt(tc.intValue, tc2.intValue);
        checkLong(tc.longValue, tc2.longValue);
        checkFloat(tc.floatValue, tc2.floatValue);
        checkDouble(tc.doubleValue, tc2.doubleValue);
        checkCompare(tc.enumValue, tc2.enumValue);

        sql.close();
    }

    // Registers a table listener and performs one insert, one update and one delete. Each matching
    // callback is expected to have been called.
    public static void listenerTest() {
        FastlineSql sql = createSql("listenerTest");

        @SqlTable
        class SingleClass {
            @SqlColumn(primary = true)
            String name;
            @SqlColumn
            String value;

            @Override
            public String toString() {
                // Used by the onInsert and onUpdate log lines, which print each holder's item.
                return getClass().getSimpleName() + "[@" + Integer.toHexString(hashCode()) + "]: name = " + name + ", value = " + value;
            }
        }

        sql.loadTables(SingleClass.class);

        // Raw cast to Class<Object> so that it pairs with the OnTableUpdateListener<Object> passed
        // below.
        @SuppressWarnings("unchecked")
        Class<Object> obj = (Class) SingleClass.class;

        // AtomicBoolean serves as a mutable flag that the anonymous listener can set, since
        // captured locals must be effectively final.
        final AtomicBoolean isReceivedInsert = new AtomicBoolean(false);
        final AtomicBoolean isReceivedUpdate = new AtomicBoolean(false);
        final AtomicBoolean isReceivedDelete = new AtomicBoolean(false);

        // The listener is registered after loadTables and before any write, so all three writes
        // below happen while it is attached.
        sql.addListener(obj, new FastlineSql.OnTableUpdateListener<Object>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onInsert(FastlineSqlTable table, List<FastlineSql.EntryHolder<Object>> updatedRows) {
                for (FastlineSql.EntryHolder holder : updatedRows) {
                    Log.e(TAG, "onInsert: " + holder.item);
                }

                isReceivedInsert.set(true);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onUpdate(FastlineSqlTable table, List<FastlineSql.EntryHolder<Object>> updatedRows) {
                for (FastlineSql.EntryHolder holder : updatedRows) {
                    Log.e(TAG, "onUpdate: " + holder.item);
                }

                isReceivedUpdate.set(true);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onDelete(FastlineSqlTable table, List<FastlineSql.EntryHolder<Object>> deletedRow) {
                for (FastlineSql.EntryHolder holder : deletedRow) {
                    Log.e(TAG, "onDelete: " + holder);
                }

                isReceivedDelete.set(true);
            }

            @Override
            public void onClear(FastlineSqlTable table) {
                Log.e(TAG, "onClear");
            }
        });

        SingleClass sc = new SingleClass();
        sc.name = "Key1";
        sc.value = "Value1";

        // The first insert with a new key should fire onInsert, the same key with a new value
        // fires onUpdate, and the delete fires onDelete.
        sql.insert(sc);
        sc.value = "Value2";
        sql.insert(sc);
        sql.delete(sc);

        // The flags are read straight after the calls, so the scenario expects the callbacks to
        // run before insert and delete return. onClear is never asserted.
        checkBool(isReceivedInsert.get(), true);
        checkBool(isReceivedUpdate.get(), true);
        checkBool(isReceivedDelete.get(), true);

        sql.close();
    }

    // The Parent primary key is declared foreign to Child. Parent and child share the key testKey,
    // and deleting the child is expected to delete the parent row as well.
    public static void testForeignCascadeDelete() {
        FastlineSql sql = createSql("testForeignCascadeDelete");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;

            public Parent() {}
        }

        // Child is registered before the Parent that names it as foreign.
        sql.loadTables(Child.class, Parent.class);

        Child child = new Child();
        child.key = "testKey";

        Parent parent = new Parent();
        parent.key = "testKey";

        // The child row is inserted first, so the parent's foreign key has a row to point at.
        sql.insert(child);
        sql.insert(parent);

        final ArrayList<Parent> parentList = sql.list(Parent.class);
        final ArrayList<Child> childList = sql.list(Child.class);

        checkSize(parentList, 1);
        checkSize(childList, 1);

        // Only the child is deleted; the parent list below must be empty too.
        sql.delete(child);

        final ArrayList<Parent> parentList_2 = sql.list(Parent.class);
        final ArrayList<Child> childList_2 = sql.list(Child.class);

        checkSize(parentList_2, 0);
        checkSize(childList_2, 0);

        sql.close();
    }

    // Three parent tables reference one child table, and each parent is inserted with a null
    // reference. Each insert must still store exactly one row.
    public static void nullInsertTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        FastlineSql sql = createSql("nullInsertTest");

        @SqlTable
        class ParentOne {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public ParentOne() {}
        }

        @SqlTable
        class ParentTwo {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public ParentTwo() {}
        }

        @SqlTable
        class ParentThree {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public ParentThree() {}
        }

        // Child is registered along with the three parents that refer to it.
        sql.loadTables(Child.class, ParentOne.class, ParentTwo.class, ParentThree.class);

        ParentOne one = new ParentOne();
        one.key = "parentOne";

        ParentTwo two = new ParentTwo();
        two.key = "parentTwo";

        ParentThree three = new ParentThree();
        three.key = "parentThree";

        // Each insert has a null child field.
        sql.insert(one);
        sql.insert(two);
        sql.insert(three);

        ArrayList<ParentOne> one2 = sql.list(ParentOne.class);
        ArrayList<ParentTwo> two2 = sql.list(ParentTwo.class);
        ArrayList<ParentThree> three2 = sql.list(ParentThree.class);

        checkSize(one2, 1);
        checkSize(two2, 1);
        checkSize(three2, 1);

        sql.close();
    }

    // Parent's key is foreign to Child and its reference is marked constraintFromPrimary. The
    // parent's child field is never set. After child and parent are inserted with the same key
    // Key1, the loaded parent is expected to carry that child and its value.
    public static void constraintFromPrimaryTest() {
        FastlineSql sql = createSql("constraintFromPrimaryTest");

        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String value;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference(constraintFromPrimary = true)
            Child child;

            public Parent() {}
        }

        sql.loadTables(Child.class, Parent.class);

        Child child = new Child();
        child.key = "Key1";
        child.value = "ChildValue1";

        Parent parent = new Parent();
        parent.key = "Key1";

        sql.insert(child);
        // parent.child is null when saved; the link can only come from the shared key.
        sql.insert(parent);

        ArrayList<Parent> parents = sql.list(Parent.class);
        ArrayList<Child> children = sql.list(Child.class);

        checkSize(parents, 1);
        checkSize(children, 1);

        Parent parentResponse = parents.get(0);

        checkNotNull(parentResponse.child);
        checkCompare(parentResponse.child.value, child.value);

        sql.close();
    }

    // Map-driven inserts where the map keys name the fields. A map that leaves a field out keeps
    // the stored value for an existing key and gives null for a new one. For Key1 the (strValue,
    // intValue) pair goes (StringValue1, 123), (StringValue2, 123), (StringValue2, 321), then
    // (StringValue1, 123). Key2 then arrives as (null, 123) in a second row.
    public static void mapInsertAndUpdateTest() {
        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String strValue;
            @SqlColumn
            int intValue;

            public TestClass() {}
        }

        FastlineSql sql = createSql("mapInsertTest");
        sql.loadTables(TestClass.class);

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("key", "Key1");
        map1.put("strValue", "StringValue1");
        map1.put("intValue", 123);
        // Map keys are the field names key, strValue and intValue.
        sql.tokenizeInsert(TestClass.class, MapTokenizer.create(map1));

        ArrayList<TestClass> list = sql.list(TestClass.class);
        checkSize(list, 1);

        TestClass tc = list.get(0);

        checkCompare(tc.key, "Key1");
        checkCompare(tc.strValue, "StringValue1");
        checkInt(tc.intValue, 123);

        checkLong(1, sql.countOf(TestClass.class));

        HashMap<String, Object> map2 = new HashMap<>();
        map2.put("key", "Key1");
        map2.put("strValue", "StringValue2");
        // intValue is absent, so 123 must survive.
        sql.tokenizeInsert(TestClass.class, MapTokenizer.create(map2));

        list = sql.list(TestClass.class);
        checkSize(list, 1);

        tc = list.get(0);

        checkCompare(tc.key, "Key1");
        checkCompare(tc.strValue, "StringValue2");
        checkInt(tc.intValue, 123);

        checkLong(1, sql.countOf(TestClass.class));

        HashMap<String, Object> map3 = new HashMap<>();
        map3.put("key", "Key1");
        map3.put("intValue", 321);
        // strValue is absent, so StringValue2 must survive.
        sql.tokenizeInsert(TestClass.class, MapTokenizer.create(map3));

        list = sql.list(TestClass.class);
        checkSize(list, 1);

        tc = list.get(0);

        checkCompare(tc.key, "Key1");
        checkCompare(tc.strValue, "StringValue2");
        checkInt(tc.intValue, 321);

        checkLong(1, sql.countOf(TestClass.class));

        HashMap<String, Object> map4 = new HashMap<>();
        map4.put("key", "Key1");
        map4.put("strValue", "StringValue1");
        map4.put("intValue", 123);
        sql.tokenizeInsert(TestClass.class, MapTokenizer.create(map4));

        list = sql.list(TestClass.class);
        checkSize(list, 1);

        tc = list.get(0);

        checkCompare(tc.key, "Key1");
        checkCompare(tc.strValue, "StringValue1");
        checkInt(tc.intValue, 123);

        checkLong(1, sql.countOf(TestClass.class));

        HashMap<String, Object> map5 = new HashMap<>();
        map5.put("key", "Key2");
        map5.put("intValue", 123);
        // A new key with no strValue: the row gets null there, and it is listed second.
        sql.tokenizeInsert(TestClass.class, MapTokenizer.create(map5));

        list = sql.list(TestClass.class);
        checkSize(list, 2);

        tc = list.get(1);

        checkCompare(tc.key, "Key2");
        checkNull(tc.strValue);
        checkInt(tc.intValue, 123);

        checkLong(2, sql.countOf(TestClass.class));

        sql.close();
    }

    // One map holding only the key Key1 is inserted into the child table and then into both parent
    // tables, whose primary keys are foreign to Child. Each loaded parent is expected to carry a
    // non-null child.
    public static void selfConstraintMapInsertTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public SecondParent() {}
        }

        FastlineSql sql = createSql("selfConstraintMapInsertTest");
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("key", "Key1");

        // Child first, so the parents' keys have a child row to match.
        sql.tokenizeInsert(Child.class, MapTokenizer.create(map1));
        sql.tokenizeInsert(FirstParent.class, MapTokenizer.create(map1));
        sql.tokenizeInsert(SecondParent.class, MapTokenizer.create(map1));

        ArrayList<Child> children = sql.list(Child.class);
        ArrayList<FirstParent> firstParents = sql.list(FirstParent.class);
        ArrayList<SecondParent> secondParents = sql.list(SecondParent.class);

        checkSize(children, 1);
        checkSize(firstParents, 1);
        checkSize(secondParents, 1);

        final FirstParent fp = firstParents.get(0);
        final SecondParent sp = secondParents.get(0);

        checkNotNull(fp.child);
        checkNotNull(sp.child);

        sql.close();
    }

    // Children are inserted from two maps in one call. The returned primary keys then create one
    // linked row per key in each parent table, giving 2 rows in each of the three tables.
    public static void selfConstraintMapInsertByReturnTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public SecondParent() {}
        }

        FastlineSql sql = createSql("selfConstraintMapInsertByReturnTest");
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("key", "Key1");
        HashMap<String, Object> map_2 = new HashMap<>();
        map_2.put("key", "Key2");

        // Returns the primary keys of the inserted rows, here Key1 and Key2.
        Object[] keys = sql.bulkTokenizeInsert(Child.class,
                MapTokenizer.create(map1),
                MapTokenizer.create(map_2));

        // One parent row per key, each pointing at the child with the same key.
        sql.bulkConstraintInsert(FirstParent.class, Child.class, keys);
        sql.bulkConstraintInsert(SecondParent.class, Child.class, keys);

        ArrayList<Child> children = sql.list(Child.class);
        ArrayList<FirstParent> firstParents = sql.list(FirstParent.class);
        ArrayList<SecondParent> secondParents = sql.list(SecondParent.class);

        checkSize(children, 2);
        checkSize(firstParents, 2);
        checkSize(secondParents, 2);

        checkNotNull(firstParents.get(0).child);
        checkNotNull(firstParents.get(1).child);
        checkNotNull(secondParents.get(0).child);
        checkNotNull(secondParents.get(1).child);

        sql.close();
    }

    // Three children are inserted one at a time from a single map. Three Parent rows are then
    // created from the child keys in one bulkConstraintInsert call.
    public static void bulkConstraintMapInsertTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public Parent() {}
        }

        FastlineSql sql = createSql("bulkConstraintMapInsertTest");
        sql.loadTables(Child.class, Parent.class);

        HashMap<String, Object> map = new HashMap<>();
        map.put("key", "Key1");

        sql.tokenizeInsert(Child.class, MapTokenizer.create(map));

        // The map is reused: each tokenizeInsert call has returned before the next put changes the
        // key.
        map.put("key", "Key2");

        sql.tokenizeInsert(Child.class, MapTokenizer.create(map));

        map.put("key", "Key3");

        sql.tokenizeInsert(Child.class, MapTokenizer.create(map));

        // The keys are passed directly as varargs instead of being taken from an insert result.
        sql.bulkConstraintInsert(Parent.class, Child.class, "Key1", "Key2", "Key3");

        ArrayList<Child> children = sql.list(Child.class);
        ArrayList<Parent> parents = sql.list(Parent.class);

        checkSize(children, 3);
        checkSize(parents, 3);

        checkNotNull(parents.get(0).child);
        checkNotNull(parents.get(0).child);
        checkNotNull(parents.get(0).child);

        sql.close();
    }

    // Children are built from tokenizers and, in the same call, each listed parent class gets a
    // row for each child. Both parent tables are expected to list Key1 then Key2, each linked to
    // the child with that key.
    public static void bulkConstraintMapInsertByReturnTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public SecondParent() {}
        }

        FastlineSql sql = createSql("bulkConstraintMapInsertByReturnTest");
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);

        HashMap<String, Object> map = new HashMap<>();
        map.put("key", "Key1");

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("key", "Key2");

        // The parent classes are given as an array, and the children as an array of tokenizers,
        // one per child.
        sql.bulkConstraintInsert(
                Child.class,
                new Class[]{FirstParent.class, SecondParent.class},
                new Tokenizer[]{MapTokenizer.create(map), MapTokenizer.create(map1)});

        ArrayList<Child> children = sql.list(Child.class);
        ArrayList<FirstParent> firstParents = sql.list(FirstParent.class);
        ArrayList<SecondParent> secondParents = sql.list(SecondParent.class);

        checkSize(children, 2);
        checkSize(firstParents, 2);
        checkSize(secondParents, 2);

        final FirstParent firstParent = firstParents.get(0);

        checkNotNull(firstParent.child);
        checkCompare(firstParent.child.key, "Key1");

        final FirstParent firstParent2 = firstParents.get(1);

        checkNotNull(firstParent2.child);
        checkCompare(firstParent2.child.key, "Key2");

        final SecondParent secondParent = secondParents.get(0);

        checkNotNull(secondParent.child);
        checkCompare(secondParent.child.key, "Key1");

        final SecondParent secondParent2 = secondParents.get(1);

        checkNotNull(secondParent2.child);
        checkCompare(secondParent2.child.key, "Key2");

        sql.close();
    }

    // Runs the same bulk tokenizer insertion and the same checks as the previous scenario, against
    // its own database.
    public static void bulkConstraintMapTokenizerInsertByReturnTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class FirstParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public FirstParent() {}
        }

        @SqlTable
        class SecondParent {
            @SqlColumn(primary = true, foreign = Child.class)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public SecondParent() {}
        }

        FastlineSql sql = createSql("bulkConstraintMapTokenizerInsertByReturnTest");
        sql.loadTables(Child.class, FirstParent.class, SecondParent.class);

        HashMap<String, Object> map = new HashMap<>();
        map.put("key", "Key1");

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("key", "Key2");

        sql.bulkConstraintInsert(
                Child.class,
                new Class[]{FirstParent.class, SecondParent.class},
                new Tokenizer[]{MapTokenizer.create(map), MapTokenizer.create(map1)});

        ArrayList<Child> children = sql.list(Child.class);
        ArrayList<FirstParent> firstParents = sql.list(FirstParent.class);
        ArrayList<SecondParent> secondParents = sql.list(SecondParent.class);

        checkSize(children, 2);
        checkSize(firstParents, 2);
        checkSize(secondParents, 2);

        final FirstParent firstParent = firstParents.get(0);

        checkNotNull(firstParent.child);
        checkCompare(firstParent.child.key, "Key1");

        final FirstParent firstParent2 = firstParents.get(1);

        checkNotNull(firstParent2.child);
        checkCompare(firstParent2.child.key, "Key2");

        final SecondParent secondParent = secondParents.get(0);

        checkNotNull(secondParent.child);
        checkCompare(secondParent.child.key, "Key1");

        final SecondParent secondParent2 = secondParents.get(1);

        checkNotNull(secondParent2.child);
        checkCompare(secondParent2.child.key, "Key2");

        sql.close();
    }

    // Query builder checks over 100 rows whose key, strValue and intValue all come from one index
    // i (Key i, Value i, i). Each condition is checked through both list size and countOf. Deletes
    // by query are checked by the counts they return.
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public static void queryTests() {
        FastlineSql sql = createSql("queryTests");

        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String strValue;
            @SqlColumn
            int intValue;

            public TestClass() {}
        }

        // One table, with no references.
        sql.loadTables(TestClass.class);

        // insert 100 test objects
        sql.wrap(new FastlineSql.WrapCallback() {
            @Override
            public void run(FastlineSql sql) {
                // The loop uses the instance handed to the wrap callback, whose sql parameter
                // shadows the outer variable.
                for (int i = 0; i < 100; i++) {
                    TestClass tc = new TestClass();
                    tc.key = "Key" + i;
                    tc.strValue = "Value" + i;
                    tc.intValue = i;
                    sql.insert(tc);
                }
            }
        });

        // All 100 rows must be present before the query checks.
        checkSize(sql.list(TestClass.class), 100);

        Query q;
        // Key1 is the i = 1 row, the same row that strValue Value1 and intValue 1 select below.
        q = Query.Create().Where().ColumnEquals("key", "Key1");

        checkSize(sql.list(TestClass.class, q), 1);
        checkLong(1, sql.countOf(TestClass.class, q));

        q = Query.Create().Where().ColumnEquals("strValue", "Value1");

        checkSize(sql.list(TestClass.class, q), 1);
        checkLong(1, sql.countOf(TestClass.class, q));

        q = Query.Create().Where().ColumnEquals("intValue", 1);

        checkSize(sql.list(TestClass.class, q), 1);
        checkLong(1, sql.countOf(TestClass.class, q));

        // In matches any listed value: 1, 2 and 3 exist, while -1, -2 and -3 do not.
        q = Query.Create().Where().In("intValue", 1, 2, 3);

        checkSize(sql.list(TestClass.class, q), 3);
        checkLong(3, sql.countOf(TestClass.class, q));

        q = Query.Create().Where().In("intValue", -1, -2, -3);

        checkSize(sql.list(TestClass.class, q), 0);
        checkLong(0, sql.countOf(TestClass.class, q));

        // Or joins the conditions: intValue 1 and intValue 2 match two rows.
        q = Query.Create().Where().ColumnEquals("intValue", 1).Or().ColumnEquals("intValue", 2);

        checkSize(sql.list(TestClass.class, q), 2);
        checkLong(2, sql.countOf(TestClass.class, q));

        // Two different rows match: i = 1 by intValue and i = 2 by strValue.
        q = Query.Create().Where().ColumnEquals("intValue", 1).Or().ColumnEquals("strValue", "Value2");

        checkSize(sql.list(TestClass.class, q), 2);
        checkLong(2, sql.countOf(TestClass.class, q));

        q = Query.Create().Where().ColumnEquals("intValue", 1).And().ColumnEquals("strValue", "Value1");

        checkSize(sql.list(TestClass.class, q), 1);
        checkLong(1, sql.countOf(TestClass.class, q));

        // intValue 1 and strValue Value2 sit in different rows, so And finds none.
        q = Query.Create().Where().ColumnEquals("intValue", 1).And().ColumnEquals("strValue", "Value2");

        checkSize(sql.list(TestClass.class, q), 0);
        checkLong(0, sql.countOf(TestClass.class, q));

        // Strict greater-than matches values 51 to 99, which is 49 rows.
        q = Query.Create().Where().ColumnMore("intValue", 50);

        checkSize(sql.list(TestClass.class, q), 49);
        checkLong(49, sql.countOf(TestClass.class, q));

        // Matches 50 to 99, which is 50 rows.
        q = Query.Create().Where().ColumnMoreOrEqual("intValue", 50);

        checkSize(sql.list(TestClass.class, q), 50);
        checkLong(50, sql.countOf(TestClass.class, q));

        // Matches 0 to 49, which is 50 rows.
        q = Query.Create().Where().ColumnLess("intValue", 50);

        checkSize(sql.list(TestClass.class, q), 50);
        checkLong(50, sql.countOf(TestClass.class, q));

        // Matches 0 to 50, which is 51 rows.
        q = Query.Create().Where().ColumnLessOrEqual("intValue", 50);

        checkSize(sql.list(TestClass.class, q), 51);
        checkLong(51, sql.countOf(TestClass.class, q));

        // Like without wildcards is expected to match only Value1 exactly, not Value10 to Value19.
        q = Query.Create().Where().ColumnLike("strValue", "Value1");

        checkSize(sql.list(TestClass.class, q), 1);
        checkLong(1, sql.countOf(TestClass.class, q));

        // The contains form matches every strValue.
        q = Query.Create().Where().ColumnLikeContains("strValue", "Value");

        checkSize(sql.list(TestClass.class, q), 100);
        checkLong(100, sql.countOf(TestClass.class, q));

        int deleteCount;

        // Deletes by query return the number removed: 1 leaves 99, then 3 more leave 96, then the
        // remaining 96 leave 0.
        deleteCount = sql.delete(TestClass.class, Query.Create().Where().ColumnEquals("strValue", "Value1"));

        checkInt(deleteCount, 1);
        checkLong(99, sql.countOf(TestClass.class));

        deleteCount = sql.delete(TestClass.class, Query.Create().Where().In("intValue", 2, 3, 4));

        checkInt(deleteCount, 3);
        checkLong(96, sql.countOf(TestClass.class));

        deleteCount = sql.delete(TestClass.class, Query.Create().Where().ColumnLikeContains("strValue", "Value"));

        checkInt(deleteCount, 96);
        checkLong(0, sql.countOf(TestClass.class));

        sql.close();
    }

    // JSON-driven insert and update on a class whose fields are marked @JsonKey. A second JSON
    // with the same key overwrites every field. insertWithConstraintBuild is then expected to keep
    // the single child row and create the Parent row whose key matches it, with the child loaded.
    public static void jsonInsertUpdateTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            @JsonKey
            String key;
            @SqlColumn
            @JsonKey
            String strValue;
            @SqlColumn
            @JsonKey
            int intValue;
            @SqlColumn
            @JsonKey
            long longValue;
            @SqlColumn
            @JsonKey
            float floatValue;
            @SqlColumn
            @JsonKey
            double doubleValue;
            @SqlColumn
            @JsonKey
            boolean boolValue;

            public Child() {}
        }

        @SqlTable
        class Parent {
            /**
             * The parent key is both primary and foreign to Child.
             */
            @SqlColumn(foreign = Child.class, primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child child;

            public Parent() {}
        }

        FastlineSql sql = createSql("jsonInsertUpdateTest");
        sql.loadTables(Child.class, Parent.class);

        // JSON property names match the @JsonKey field names.
        String json = "{\n" +
                "\t\"key\":\"ChildKey1\",\n" +
                "\t\"strValue\":\"StringValue1\",\n" +
                "\t\"intValue\":123,\n" +
                "\t\"longValue\":10001111,\n" +
                "\t\"floatValue\":1.345,\n" +
                "\t\"doubleValue\":1.000132,\n" +
                "\t\"boolValue\":true\n" +
                "}";

        // The key ChildKey1 is new, so this inserts.
        sql.tokenizeInsert(Child.class, JSONTokenizer.create(json));

        ArrayList<Child> children = sql.list(Child.class);
        checkSize(children, 1);

        Child response = children.get(0);

        checkCompare(response.key, "ChildKey1");
        checkCompare(response.strValue, "StringValue1");
        checkInt(response.intValue, 123);
        checkLong(response.longValue, 10001111);
        // Compared exactly with the float literal, so the JSON number must read back as the same
        // float.
        checkFloat(response.floatValue, 1.345f);
        checkDouble(response.doubleValue, 1.000132);
        checkBool(response.boolValue, true);

        String json2 = "{\n" +
                "\t\"key\":\"ChildKey1\",\n" +
                "\t\"strValue\":\"StringValue2\",\n" +
                "\t\"intValue\":321,\n" +
                "\t\"longValue\":23131311,\n" +
                "\t\"floatValue\":3.456,\n" +
                "\t\"doubleValue\":3.000888,\n" +
                "\t\"boolValue\":false\n" +
                "}";

        // Same key ChildKey1, so this updates the existing row.
        sql.tokenizeInsert(Child.class, JSONTokenizer.create(json2));

        ArrayList<Child> children2 = sql.list(Child.class);
        checkSize(children2, 1);

        Child response2 = children2.get(0);

        checkCompare(response2.key, "ChildKey1");
        checkCompare(response2.strValue, "StringValue2");
        checkInt(response2.intValue, 321);
        checkLong(response2.longValue, 23131311);
        checkFloat(response2.floatValue, 3.456f);
        checkDouble(response2.doubleValue, 3.000888);
        checkBool(response2.boolValue, false);

        // Uses the same JSON again; the child count stays 1 and exactly one Parent row appears.
        sql.insertWithConstraintBuild(Child.class, Parent.class, JSONTokenizer.create(json2));

        ArrayList<Child> children3 = sql.list(Child.class);
        checkSize(children3, 1);

        ArrayList<Parent> parents = sql.list(Parent.class);
        checkSize(parents, 1);

        Parent pResponse = parents.get(0);

        final Child cResponse = pResponse.child;

        checkCompare(cResponse.key, "ChildKey1");
        checkCompare(cResponse.strValue, "StringValue2");
        checkInt(cResponse.intValue, 321);
        checkLong(cResponse.longValue, 23131311);
        checkFloat(cResponse.floatValue, 3.456f);
        checkDouble(cResponse.doubleValue, 3.000888);
        checkBool(cResponse.boolValue, false);

        sql.close();
    }

    // A parent row is stored with no children. Three children parsed from JSON are then attached
    // to it by its key in one call, and the reloaded parent must show three children.
    public static void multipleJsonConstraintInsertUpdateTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            @JsonKey
            String key;
            @SqlColumn
            @JsonKey
            String strValue;
            @SqlColumn
            @JsonKey
            int intValue;
            @SqlColumn
            @JsonKey
            long longValue;
            @SqlColumn
            @JsonKey
            float floatValue;
            @SqlColumn
            @JsonKey
            double doubleValue;
            @SqlColumn
            @JsonKey
            boolean boolValue;

            public Child() {}
        }

        FastlineSql sql = createSql("multipleJsonConstraintInsertUpdateTest");

        @SqlTable
        class Parent {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child[] child;

            public Parent() {}
        }

        sql.loadTables(Child.class, Parent.class);

        String json = "{\n" +
                "\t\"key\":\"ChildKey1\",\n" +
                "\t\"strValue\":\"StringValue1\",\n" +
                "\t\"intValue\":123,\n" +
                "\t\"longValue\":10001111,\n" +
                "\t\"floatValue\":1.345,\n" +
                "\t\"doubleValue\":1.000132,\n" +
                "\t\"boolValue\":true\n" +
                "}";

        String json2 = "{\n" +
                "\t\"key\":\"ChildKey2\",\n" +
                "\t\"strValue\":\"StringValue1\",\n" +
                "\t\"intValue\":123,\n" +
                "\t\"longValue\":10001111,\n" +
                "\t\"floatValue\":1.345,\n" +
                "\t\"doubleValue\":1.000132,\n" +
                "\t\"boolValue\":true\n" +
                "}";

        String json3 = "{\n" +
                "\t\"key\":\"ChildKey3\",\n" +
                "\t\"strValue\":\"StringValue1\",\n" +
                "\t\"intValue\":123,\n" +
                "\t\"longValue\":10001111,\n" +
                "\t\"floatValue\":1.345,\n" +
                "\t\"doubleValue\":1.000132,\n" +
                "\t\"boolValue\":true\n" +
                "}";

        try {
            Parent parent = new Parent();
            parent.key = "ParentKey1";

            // The parent exists before its children; its child array is null at this point.
            sql.insert(parent);

            // Attaches each tokenized child to the Parent row whose key is ParentKey1.
            sql.bulkConstraintInsert(
                    Child.class,
                    new Class[]{Parent.class},
                    parent.key,
                    JSONTokenizer.list(
                            Child.class,
                            new JSONObject(json),
                            new JSONObject(json2),
                            new JSONObject(json3)));

            // One parent, now holding the three attached children.
            ArrayList<Parent> parents = sql.list(Parent.class);

            checkSize(parents, 1);
            checkSize(parents.get(0).child, 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sql.close();
    }

    // Checks how booleans are stored. One row keeps the initializer true and one is set false.
    // Queries on 1 and on 0 each find one row, so the column is expected to hold 1 and 0.
    public static void booleanTest() {
        FastlineSql sql = createSql("booleanTest");

        @SqlTable
        class TestObject {
            @SqlColumn(primary = true)
            String hash;
            /**
             * The initializer gives true to any object not changed afterwards, here one of the
             * two.
             */
            @SqlColumn
            boolean bValue = true;

            public TestObject() {}
        }

        sql.loadTables(TestObject.class);

        TestObject one = new TestObject();
        one.hash = "key1";

        TestObject two = new TestObject();
        two.hash = "key2";
        two.bValue = false;

        // Both objects are saved in one call.
        sql.bulkInsert(one, two);

        int oneCount = (int) sql.countOf(TestObject.class,
                Query.CreateWhere().ColumnEquals("bValue", 1));

        checkInt(1, oneCount);

        int twoCount = (int) sql.countOf(TestObject.class,
                Query.CreateWhere().ColumnEquals("bValue", 0));

        checkInt(1, twoCount);

        sql.close();
    }

    // Chats own arrays of messages. Three messages from JSON are attached to chat1, and the first
    // one is attached again. A delete of chat1 by query is then expected to remove its messages
    // while chat2 stays.
    public static void finalTest() {
        @SqlTable
        class Message {
            @SqlColumn(primary = true)
            @JsonKey
            String hash;
            @SqlColumn
            @JsonKey
            String text;

            public Message() {}
        }

        FastlineSql sql = createSql("finalTest");

        @SqlTable
        class Chat {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Message[] messages;

            public Chat() {}
        }

        // The owning class is registered before the referenced one here.
        sql.loadTables(Chat.class, Message.class);

        Chat chat1 = new Chat();
        chat1.key = "chat1";

        Chat chat2 = new Chat();
        chat2.key = "chat2";

        // Both chats are stored with null message arrays.
        sql.insert(chat1);

        sql.insert(chat2);

        // Three messages with distinct hashes and the same text.
        String json1 = "{\"hash\":\"1\",\"text\":\"First message\"}";
        String json2 = "{\"hash\":\"2\",\"text\":\"First message\"}";
        String json3 = "{\"hash\":\"3\",\"text\":\"First message\"}";

        sql.bulkConstraintInsert(Message.class, Chat.class, "chat1",
                JSONTokenizer.create(json1),
                JSONTokenizer.create(json2),
                JSONTokenizer.create(json3));

        // Hash 1 is already stored and linked, so the message count must stay at 3.
        sql.bulkConstraintInsert(Message.class, Chat.class, "chat1",
                JSONTokenizer.create(json1));

        checkSize(sql.list(Chat.class), 2);
        checkSize(sql.list(Message.class), 3);

        // Removing chat1 through a query must cascade to its messages, leaving 1 chat and 0
        // messages.
        sql.delete(Chat.class, Query.Create().Where().ColumnEquals("key", "chat1"));

        checkSize(sql.list(Chat.class), 1);
        checkSize(sql.list(Message.class), 0);

        sql.close();
    }

    // Children are saved with a parent key, and those calls are expected to create the parent
    // rows: Parent1 with one child and Parent2 with two.
    public static void objectConstraintInsertTest() {
        @SqlTable
        class Child {
            @SqlColumn(primary = true)
            String key;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            @SqlReference
            Child[] child;

            public Parent() {}
        }

        FastlineSql sql = createSql("objectConstraintInsertTest");
        // Only Parent is registered; Child rows are listed below through the reference.
        sql.loadTables(Parent.class);

        Child c1 = new Child();
        c1.key = "ChildKey1";

        Child c2 = new Child();
        c2.key = "ChildKey2";

        Child c3 = new Child();
        c3.key = "ChildKey3";

        // No Parent object is ever inserted, yet two parents are listed afterwards.
        sql.insertWithConstraint(c1, Parent.class, "Parent1");
        // Two children are attached to Parent2 in one call.
        sql.bulkInsertWithConstraint(Parent.class, "Parent2", c2, c3);

        ArrayList<Parent> parents = sql.list(Parent.class);
        ArrayList<Child> children = sql.list(Child.class);

        checkSize(parents, 2);
        checkSize(children, 3);

        // Parent1 is listed first with one child, and Parent2 second with two.
        checkSize(parents.get(0).child, 1);
        checkSize(parents.get(1).child, 2);

        sql.close();
    }

    // Number of rows inserted by insertTimeTest. It is a static field, so the anonymous callback
    // can read it.
    private static int sInsertCountForTest = 1000;

    // Times 1000 inserts inside one wrap call and a full list of the table, logging both
    // durations. It then checks that every row read back has all its fields set.
    public static void insertTimeTest() {
        FastlineSql sql = createSql("insertTimeTest");

        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn
            String testName;
            @SqlColumn
            String testValue;
            @SqlColumn
            long dateCreate;
            @SqlColumn
            long dateUpdate;

            public TestClass() {}
        }

        sql.loadTables(TestClass.class);

        // Wall-clock milliseconds, so the logged time covers everything done inside wrap.
        long startTime = System.currentTimeMillis();

        // All inserts run inside a single wrap call.
        sql.wrap(new FastlineSql.WrapCallback() {
            @Override
            public void run(FastlineSql sql) {
                for (int i = 0; i < sInsertCountForTest; i++) {
                    TestClass tc = new TestClass();
                    tc.key = "Key_" + i;
                    tc.testName = "Name_" + i;
                    tc.testValue = "Value_" + i;
                    tc.dateCreate = System.currentTimeMillis();
                    tc.dateUpdate = System.currentTimeMillis();
                    sql.insert(tc);
                }
            }
        });

        final long endInsertTime = (System.currentTimeMillis() - startTime);
        Log.e(TAG, "insertTime: " + endInsertTime + " ms");

        startTime = System.currentTimeMillis();

        // The list is timed separately from the inserts.
        final ArrayList<TestClass> list = sql.list(TestClass.class);

        final long endListTime = (System.currentTimeMillis() - startTime);

        // The logged size shows whether all 1000 rows came back; the size itself is not checked.
        Log.e(TAG, "listTime: " + endListTime + ", arraySize: " + list.size());

        for (TestClass tc : list) {
            checkNotNull(tc.key);
            checkNotNull(tc.testName);
            checkNotNull(tc.testValue);
            // currentTimeMillis gives a non-zero value, so a zero here means the long column did
            // not round-trip.
            checkMoreThenNone(tc.dateCreate);
            checkMoreThenNone(tc.dateUpdate);
        }

        sql.close();
    }

    // A boolean column marked fromDynamicTable = TestClass.class. The dependent row keyed Key1 is
    // saved first. After a TestClass row with key Key1 is inserted, the reloaded flag must read
    // true, and after that row is deleted it must read false.
    public static void dependenceTest() {
        FastlineSql sql = createSql("dependenceTest");

        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;

            public TestClass() {}
        }

        @SqlTable
        class TestDependence {
            @SqlColumn(primary = true)
            String dKey;
            /**
             * The scenario never assigns it; its value is expected to reflect whether TestClass
             * has a row with this row's key.
             */
            @SqlColumn(fromDynamicTable = TestClass.class)
            boolean isExistsInTests;

            public TestDependence() {}
        }

        // The source table TestClass is registered before the dependent one.
        sql.loadTables(TestClass.class, TestDependence.class);

        TestClass tc = new TestClass();
        tc.key = "Key1";

        TestDependence td = new TestDependence();
        td.dKey = "Key1";

        checkBool(td.isExistsInTests, false);

        // No TestClass row exists yet when the dependent row is saved.
        sql.insert(td);

        sql.insert(tc);

        td = sql.get(TestDependence.class, "Key1");

        checkBool(td.isExistsInTests, true);

        // Removing the TestClass row must turn the flag back to false on the next load.
        sql.delete(tc);

        td = sql.get(TestDependence.class, "Key1");

        checkBool(td.isExistsInTests, false);

        sql.close();
    }

    // Same as dependenceTest, but the TestClass row is inserted before the dependent row.
    public static void dependenceTestReverse() {
        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;

            public TestClass() {}
        }

        @SqlTable
        class TestDependence {
            @SqlColumn(primary = true)
            String dKey;
            @SqlColumn(fromDynamicTable = TestClass.class)
            boolean isExistsInTests;

            public TestDependence() {}
        }

        FastlineSql sql = createSql("dependenceTestReverse");
        sql.loadTables(TestClass.class, TestDependence.class);

        TestClass tc = new TestClass();
        tc.key = "Key1";

        TestDependence td = new TestDependence();
        td.dKey = "Key1";

        checkBool(td.isExistsInTests, false);

        // The TestClass row exists before the dependent row is saved.
        sql.insert(tc);

        sql.insert(td);

        td = sql.get(TestDependence.class, "Key1");

        checkBool(td.isExistsInTests, true);

        sql.delete(tc);

        td = sql.get(TestDependence.class, "Key1");

        checkBool(td.isExistsInTests, false);

        sql.close();
    }

    // A class whose dynamic flag points at its own table: once its row is stored, the reloaded
    // flag reads true.
    public static void dependenceTestOneClass() {
        @SqlTable
        class TestClass {
            @SqlColumn(primary = true)
            String key;
            @SqlColumn(fromDynamicTable = TestClass.class)
            boolean isExistsInTable;

            public TestClass() {}
        }

        FastlineSql sql = createSql("dependenceTestOneClass");
        sql.loadTables(TestClass.class);

        TestClass tc = new TestClass();
        tc.key = "Key1";

        checkBool(tc.isExistsInTable, false);

        // Saving the row creates the very row its own flag depends on.
        sql.insert(tc);

        tc = sql.get(TestClass.class, "Key1");

        checkBool(tc.isExistsInTable, true);

        sql.close();
    }

    // Lazy loading of a child array. After the insert, the listed parent has null children, and
    // lazyLoad before any lazySave still leaves them null. After lazySave on the original parent,
    // lazyLoad fills the listed parent with all three children.
    public static void lazyLoadTest() {
        CONTEXT.deleteDatabase("lazyTestDb");

        final FastlineSql sql = createSql("lazyTestDb");

        @SqlTable
        class Child {
            @SqlColumn(primary = true, autoincrement = true)
            int id;
            @SqlColumn
            String name;

            public Child() {}
        }

        @SqlTable
        class Parent {
            @SqlColumn(primary = true, autoincrement = true)
            int id;
            @SqlColumn
            String name;
            /**
             * The column is named explicitly, and lazyLoad and lazySave below address it by this
             * same string.
             */
            @SqlColumn(value = "children")
            @SqlReference(lazyLoading = true)
            Child[] children;

            public Parent() {}
        }

        // Parent is registered before Child, through the overload with the leading false flag.
        sql.loadTables(false, Parent.class, Child.class);
        sql.setObjectCacheAllow(false);

        Parent parent = new Parent();

        // Children carry only their default fields; their ids come from autoincrement.
        Child child1 = new Child();

        Child child2 = new Child();

        Child child3 = new Child();

        parent.children = new Child[]{child1, child2, child3};

        // One insert with three children.
        sql.insert(parent);

        List<Parent> parents = sql.list(Parent.class);
        checkInt(1, parents.size());
        // list leaves the lazy field unfilled.
        checkNull(parents.get(0).children);

        sql.lazyLoad(parents.get(0), "children");
        // Still null, so the earlier insert is not expected to have saved the lazy array.
        checkNull(parents.get(0).children);

        // Saved from the original parent object, which holds the three children; the listed copy
        // is then loaded from that saved data.
        sql.lazySave(parent, "children");

        sql.lazyLoad(parents.get(0), "children");
        // All three children are loaded.
        checkNotNull(parents.get(0).children);
        checkInt(3, parents.get(0).children.length);

        sql.close();
    }

    // Field type for difVariableTest; SecondEnum is not used.
    @SuppressWarnings("unused")
    public enum TestEnums {
        FirstEnum, SecondEnum
    }

    // Logs every registered table, every reference table and the SQL of every trigger under the
    // caller's tag, to be read alongside the scenario's own log lines.
    private static void dumpMaps(String caller, FastlineSql sql) {
        Log.e(caller, "----------------------------------------------");

        // Tables as registered by loadTables.
        for (FastlineSqlTable tableName : sql.getTables().values()) {
            Log.e(caller, "tableName: " + tableName);
        }

        // Reference tables, one inner map per class pair.
        for (HashMap<String, FastlineSqlTable> pair : sql.getConstraintTables().values()) {
            for (FastlineSqlTable constraintTable : pair.values()) {
                Log.e(caller, "constraintTable: " + constraintTable);
            }
        }

        // SQL of the triggers set up for the loaded tables.
        for (FastlineSql.FastlineSqlTrigger trigger : sql.getTriggers()) {
            Log.e(caller, "trigger: " + trigger.getSql());
        }
    }

    // Default form. It passes false, so no database built through it allows soft migration.
    private static FastlineSql createSql(String name) {
        return createSql(name, false);
    }

    // each test has its own database, deleted with its journal files before use, so that the lazy
    // loading threads of a test that has ended cannot recreate the next test's database
    private static FastlineSql createSql(String name, boolean deleteConstraint) {
        CONTEXT.deleteDatabase(name);

        // Every scenario database in a run opens at the same DB_VERSION.
        final FastlineSql fastlineSql = new FastlineSql(CONTEXT, name, DB_VERSION);
        // The flag is passed straight to setSoftMigrateAllow.
        fastlineSql.setSoftMigrateAllow(deleteConstraint);
        // Every scenario that goes through this method gets the object cache disabled and
        // tokenized inserts enabled. The migration steps construct FastlineSql directly and keep
        // the library's defaults.
        fastlineSql.setObjectCacheAllow(false);
        fastlineSql.setTokenizeAllow(true);
        return fastlineSql;
    }

    // Passes when the size matches. A null collection counts as empty, so it passes for 0 and
    // fails with size origin = 0 for any other expectation.
    private static void checkSize(Collection array, int expectedSize) {
        if (array == null && expectedSize == 0) return;

        // The message gives the actual size (0 for null), then the expected one.
        if (array == null || array.size() != expectedSize)
            throw new IllegalArgumentException("size origin = "
                    + (array == null ? 0 : array.size())
                    + ", expect = "
                    + expectedSize);
    }

    // Array twin of the collection check, with the same handling of null.
    private static void checkSize(Object[] array, int expectedSize) {
        if (array == null && expectedSize == 0) return;

        if (array == null || array.length != expectedSize)
            throw new IllegalArgumentException("size origin = "
                    + (array == null ? 0 : array.length)
                    + ", expect = "
                    + expectedSize);
    }

    // origin must be non-null, because equals is called on it; the expected value may be null.
    private static void checkCompare(Object origin, Object expect) {
        if (!origin.equals(expect)) {
            throw new IllegalArgumentException("compare");
        }
    }

    // Fails with both values in the message; since it only tests inequality, argument order does
    // not matter.
    private static void checkInt(int origin, int expect) {
        if (origin != expect) {
            throw new IllegalArgumentException("first: " + origin + ", second: " + expect);
        }
    }

    private static void checkLong(long origin, long expect) {
        if (origin != expect) {
            throw new IllegalArgumentException("first: " + origin + ", second: " + expect);
        }
    }

    // Exact float comparison with no tolerance, as in checkDouble below.
    private static void checkFloat(float origin, float expect) {
        if (origin != expect) {
            throw new IllegalArgumentException("first: " + origin + ", second: " + expect);
        }
    }

    private static void checkDouble(double origin, double expect) {
        if (origin != expect) {
            throw new IllegalArgumentException("first: " + origin + ", second: " + expect);
        }
    }

    private static void checkBool(boolean origin, boolean expect) {
        if (origin != expect) {
            throw new IllegalArgumentException("first: " + origin + ", second: " + expect);
        }
    }

    // Fails when the value is missing.
    private static void checkNotNull(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("null");
        }
    }

    // Fails when the value is present.
    private static void checkNull(Object obj) {
        if (obj != null) {
            throw new IllegalArgumentException("null");
        }
    }

    // Only zero fails; any other value, negatives included, passes.
    private static void checkMoreThenNone(long val) {
        if (val == 0) {
            throw new IllegalArgumentException("=0");
        }
    }

    // Stores a parent whose child field goes through a converter instead of a reference, and
    // expects the child to come back non-null. It uses the database name test.
    public static void converterTest() {
        FastlineSql sql = createSql("test");
        sql.loadTables(ConverterParent.class);

        ConverterChild cChild = new ConverterChild();
        cChild.name = "child1";
        cChild.title = "childTitle1";

        ConverterParent cParent = new ConverterParent();
        cParent.child = cChild;

        sql.insert(cParent);

        ArrayList<ConverterParent> holders = sql.list(ConverterParent.class);

        checkSize(holders, 1);
        checkNotNull(holders.get(0).child);

        sql.close();
    }

    // Declared as a static nested class, unlike the local classes of the other scenarios. It holds
    // a static converter field alongside an autoincrement key and one converted column.
    @SuppressWarnings("UnusedAssignment")
    @SqlTable(name = "ConverterParent")
    private final static class ConverterParent {
        /**
         * Holds the JSON converter instance, declared with the ISqlConverter type.
         */
        public static ISqlConverter SQL_CONVERTER = new FastlineJsonSqlConverter();

        @SqlColumn(autoincrement = true, primary = true)
        int id;

        @SqlColumn(value = "child")
        @SqlConverter
        ConverterChild child;

        public ConverterParent() {}
    }

    // Plain holder with two JSON-keyed strings and no table annotation.
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final static class ConverterChild {
        @JsonKey
        String name;
        @JsonKey
        String title;
    }

    // Adds nothing to FastlineJsonSqlConverter.
    @SuppressWarnings("unused")
    private static class ConverterChildConverter extends FastlineJsonSqlConverter {
    }
}

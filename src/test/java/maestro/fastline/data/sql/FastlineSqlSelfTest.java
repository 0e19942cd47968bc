/*
 * Checks the FastlineSql ORM on a Robolectric app database. One test runs the ORM's own self-test;
 * each other test builds a fresh two-table database with parentsAndChildren, where a Parent links
 * to Child rows through an array, and checks one behaviour: a shared child link surviving, a
 * delete count across two classes, chained conditions, and listing and clearing a table by its
 * name.
 */
package maestro.fastline.data.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;

/**
 * The ORM's own self-test: it throws on the first failed check.
 */
@RunWith(RobolectricTestRunner.class)
public class FastlineSqlSelfTest {

    @Test
    public void selfTestPasses() {
        FastlineSqlTest.test(RuntimeEnvironment.getApplication());
    }

    @SqlTable
    static class Child {
        @SqlColumn(primary = true)
        String key;

        public Child() {}

        Child(String key) {
            this.key = key;
        }
    }

    @SqlTable
    static class Parent {
        @SqlColumn(primary = true)
        String key;
        @SqlColumn
        @SqlReference
        Child[] children;

        public Parent() {}

        Parent(String key, Child... children) {
            this.key = key;
            this.children = children;
        }
    }

    private static FastlineSql parentsAndChildren(String name) {
        // Dropping any database left under this name means each test starts with empty tables.
        RuntimeEnvironment.getApplication().deleteDatabase(name);
        FastlineSql sql = new FastlineSql(RuntimeEnvironment.getApplication(), name, 1);
        // Objects are read back from the rows, not from the cache.
        sql.setObjectCacheAllow(false);
        sql.loadTables(Child.class, Parent.class);
        return sql;
    }

    @Test
    public void aParentSavedWithoutAChildLeavesAnotherParentsLinkToIt() {
        FastlineSql sql = parentsAndChildren("sharedChild");
        Child shared = new Child("shared");
        Parent first = new Parent("first", shared, new Child("own"));
        sql.insert(first);
        sql.insert(new Parent("second", shared));

        // Saving first again with only "own" drops its link to shared; second's own link to shared
        // must still be read back.
        first.children = new Child[]{new Child("own")};
        sql.insert(first);

        Parent second = sql.get(Parent.class, "second");
        assertNotNull(second.children);
        assertEquals("shared", second.children[0].key);
        sql.close();
    }

    @Test
    public void deletingObjectsOfTwoClassesCountsBoth() {
        FastlineSql sql = parentsAndChildren("twoClasses");
        Child single = new Child("single");
        Parent parent = new Parent("parent", new Child("linked"));
        sql.insert(single);
        sql.insert(parent);

        // One object of each class is passed, so 2 shows that the count takes in both classes and
        // not just the first one's rows.
        assertEquals(2, sql.delete(parent, single));
        sql.close();
    }

    @Test
    public void conditionsWithNoOperatorBetweenThemMustAllHold() {
        FastlineSql sql = parentsAndChildren("twoConditions");
        sql.insert(new Child("a"));
        // With both conditions true for row "a" the count is 1; no row can have key both "a" and
        // "b", so the next count is 0.
        assertEquals(1, sql.countOf(Child.class, Query.CreateWhere().ColumnEquals("key", "a").NotNull("key")));
        assertEquals(0, sql.countOf(Child.class, Query.CreateWhere().ColumnEquals("key", "a").ColumnEquals("key", "b")));
        sql.close();
    }

    @Test
    public void aTableIsListedAndClearedByItsName() {
        FastlineSql sql = parentsAndChildren("byName");
        sql.insert(new Child("a"));
        assertEquals(1, sql.list(sql.getTableName(Child.class)).size());
        // A null condition selects the whole table, so its one row is deleted and counted.
        assertEquals(1, sql.delete(sql.getTableName(Child.class), (String) null));
        sql.close();
    }
}

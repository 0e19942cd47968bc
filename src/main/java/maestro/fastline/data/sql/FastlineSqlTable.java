/*
 * Holds one SQLite table's schema and generates SQL text from it. The schema is an ordered map
 * from column name to definition text, plus FOREIGN KEY clauses and named trigger statements.
 * Columns are added with put or addTimeTracking and foreign keys with putForeign. create() and the
 * no-argument insert() render their statements once and cache them, so every schema change must
 * come before their first call. The insertion order of mColumns fixes the column order in
 * generated statements and the positions returned by columnIndex and bindIndex.
 */
package maestro.fastline.data.sql;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FastlineSqlTable
{
	/**
	 * Name of the column added by addTimeTracking; getDefaultOrder and addLimitTrigger order by it
	 * only when time tracking is on.
	 */
	public static final String COLUMN_INSERT_TIME = "insertTime";
	/**
	 * Sql commands
	 */
	public static final String INTEGER = "INTEGER";
	public static final String UNIQUE = "UNIQUE";
	public static final String TEXT = "TEXT";
	public static final String DATETIME = "DATETIME";
	public static final String REAL = "REAL";
	public static final String AUTOINCREMENT = "AUTOINCREMENT";
	public static final String PRIMARY_KEY = "PRIMARY KEY";
	/**
	 * Format pattern whose %s takes the default value, e.g. String.format(DEFAULT,
	 * "CURRENT_TIMESTAMP") gives "DEFAULT CURRENT_TIMESTAMP".
	 */
	public static final String DEFAULT = "DEFAULT %s";
	public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
	public static final String NOT_NULL = "NOT NULL";
	public static final String ON_DELETE_CASCADE = "ON DELETE CASCADE";
	public static final String ORDER_BY = "ORDER BY";
	public static final String BRACKET_LEFT = "(";
	public static final String BRACKET_RIGHT = ")";
	public static final String COMMA = ",";
	public static final String AND = "AND";
	public static final String QUESTION = "?";
	private static final String FUNC_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
	public static final String SPACE = " ";
	public static final String SEMICOLON = ";";

	/**
	 * Complete FOREIGN KEY clauses built by putForeign; create() writes them after the columns, in
	 * the order they were added.
	 */
	private final ArrayList<String> mForeign;
	/**
	 * Trigger name to full CREATE TRIGGER text; a second trigger with the same name replaces the
	 * first, and create() does not include these statements.
	 */
	private final HashMap<String, String> mTriggers;
	/**
	 * Cache of column positions found by columnIndex; only found names are stored, so an unknown
	 * name is searched again on every call.
	 */
	private final HashMap<String, Integer> mIndexMap;
	/**
	 * Column name to definition text; LinkedHashMap keeps put order, and putting an existing name
	 * again replaces its definition but keeps its original position.
	 */
	private final LinkedHashMap<String, String> mColumns;

	private String mName;
	private Class<?> mClass;
	private boolean isAscOrder = true;
	private boolean isIncludeRowid = false;
	private boolean isTrackingTime = false;
	private boolean isFailOnConflict = false;
	/**
	 * Set by the first create() call; later put, remove or flag changes do not alter the returned
	 * text.
	 */
	private String mCreateSql;
	private boolean isNotExistsCreate = true;

	/**
	 * Set by the first insert() call and reused afterwards; insert(Map) never reads or writes it.
	 */
	private String mInsertSql;

	/**
	 * Replace takes precedence over ignore when both flags are true; with both false, INSERT gets
	 * no OR clause.
	 */
	private boolean isIgnoreOnConflict = true;
	private boolean isReplaceOnConflict = false;

	public FastlineSqlTable(String name, Class<?> clazz)
	{
		mForeign = new ArrayList<>();
		mTriggers = new HashMap<>();
		mIndexMap = new HashMap<>();
		mColumns = new LinkedHashMap<>();
		mName = name;
		mClass = clazz;
	}

	public String getName()
	{
		return mName;
	}

	public Class<?> getSelfClass()
	{
		return mClass;
	}

	public void setNotExistsCreate(boolean notExistsCreate)
	{
		isNotExistsCreate = notExistsCreate;
	}

	public void setIgnoreOnConflict(boolean ignoreOnConflict)
	{
		isIgnoreOnConflict = ignoreOnConflict;
	}

	public void setReplaceOnConflict(boolean replaceOnConflict)
	{
		isReplaceOnConflict = replaceOnConflict;
	}

	/**
	 * Joins the non-null options, each followed by a space, so put("id", INTEGER, PRIMARY_KEY,
	 * null) stores "INTEGER PRIMARY KEY " and skips the null; with no options the definition is
	 * empty.
	 */
	public void put(String columnName, String... options)
	{
		StringBuilder builder = new StringBuilder();
		for (String op : options)
			if (op != null)
			{
				builder.append(op);
				builder.append(SPACE);
			}
		mColumns.put(columnName, builder.toString());
	}

	public void putForeign(String columnName, String refTable, String refColumn, boolean onDeleteCascade)
	{
		// putForeign("ownerId", "owner", "id", true) gives "FOREIGN KEY (ownerId) REFERENCES owner
		// (id) ON DELETE CASCADE".
		String foreign = String.format("FOREIGN KEY (%s) REFERENCES %s (%s)", columnName, refTable, refColumn) + (onDeleteCascade ? SPACE + ON_DELETE_CASCADE : "");
		mForeign.add(foreign);
	}

	public void putTrigger(String triggerName, String triggerSql)
	{
		mTriggers.put(triggerName, triggerSql);
	}

	/**
	 * Returns the live map, so changes made by the caller affect this table's triggers.
	 */
	public HashMap<String, String> getTriggers()
	{
		return mTriggers;
	}

	/**
	 * Affects only SQL that is generated afterwards; the cached create and insert text and the
	 * positions already cached in mIndexMap stay as they were.
	 */
	public void remove(String columnName)
	{
		mColumns.remove(columnName);
	}

	/**
	 * Builds "create table [if not exists] name(", then each column as "name definition" separated
	 * by commas, then the foreign keys, then ");". For example, columns id→"INTEGER " and
	 * name→"TEXT " give "create table if not exists t(id INTEGER ,name TEXT  );".
	 */
	public String create()
	{
		if (mCreateSql == null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("create table");
			if (isNotExistsCreate)
			{
				builder.append(SPACE);
				builder.append("if not exists");
			}
			builder.append(SPACE);
			builder.append(mName);
			builder.append(BRACKET_LEFT);

			// Becomes true once an item is written and means a comma must precede the next one; it
			// carries over into the foreign-key loop, so the first foreign key is separated from
			// the last column.
			boolean first = false;

			for (String key : mColumns.keySet())
			{
				if (first)
					builder.append(COMMA);
				else
					first = true;

				builder.append(key);
				builder.append(SPACE);
				builder.append(mColumns.get(key));
			}

			if (first)
				builder.append(SPACE);

			for (String foreign : mForeign)
			{
				if (first)
					builder.append(COMMA);
				else
					first = true;

				builder.append(foreign);
				builder.append(SPACE);
			}

			mCreateSql = builder.append(BRACKET_RIGHT).append(SEMICOLON).toString();
		}
		return mCreateSql;
	}

	/**
	 * Lists every column and one ? per column in put order, so placeholder n matches bindIndex for
	 * the nth column. For example, columns a and b with ignore on give "INSERT OR IGNORE INTO
	 * t(a,b) VALUES (?,?);".
	 */
	public String insert()
	{
		if (mInsertSql == null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("INSERT");

			if (isReplaceOnConflict)
			{
				builder.append(SPACE);
				builder.append("OR REPLACE");
			}
			else
				if (isIgnoreOnConflict)
				{
					builder.append(SPACE);
					builder.append("OR IGNORE");
				}

			builder.append(SPACE);
			builder.append("INTO");
			builder.append(SPACE);
			builder.append(mName);
			builder.append(BRACKET_LEFT);
			boolean first = false;

			for (String key : mColumns.keySet())
			{
				if (first)
				{
					builder.append(COMMA);
				}
				else
				{
					first = true;
				}
				builder.append(key);
			}
			mInsertSql = builder
						   .append(BRACKET_RIGHT)
						   .append(SPACE).append("VALUES").append(SPACE)
						   .append(BRACKET_LEFT)
						   .append(TextUtils.join(COMMA, Collections.nCopies(mColumns.size(), QUESTION)))
						   .append(BRACKET_RIGHT).append(SEMICOLON).toString();
		}
		return mInsertSql;
	}

	/**
	 * Builds a new statement on every call, independent of mColumns. Names and value texts come
	 * from customValues in its iteration order and are written verbatim, so values must already be
	 * SQL literals: {a=1} gives "INSERT OR IGNORE INTO t (a) VALUES (1);".
	 */
	public String insert(Map<String, String> customValues)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT");

		if (isReplaceOnConflict)
		{
			builder.append(SPACE);
			builder.append("OR REPLACE");
		}
		else
			if (isIgnoreOnConflict)
			{
				builder.append(SPACE);
				builder.append("OR IGNORE");
			}

		builder.append(SPACE).append("INTO").append(SPACE)
		  .append(mName).append(SPACE);

		boolean first = false;

		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		cols.append(BRACKET_LEFT);
		vals.append(BRACKET_LEFT);
		for (String key : customValues.keySet())
		{
			if (first)
			{
				cols.append(COMMA);
				vals.append(COMMA);
			}
			else
			{
				first = true;
			}
			cols.append(key);
			vals.append(customValues.get(key));
		}
		cols.append(BRACKET_RIGHT);
		vals.append(BRACKET_RIGHT);

		builder.append(cols)
		  .append(SPACE)
		  .append("VALUES")
		  .append(SPACE)
		  .append(vals)
		  .append(SEMICOLON);
		return builder.toString();
	}

	/**
	 * Sets each listed key, or every column when keys is null or empty, to a ? placeholder in that
	 * order. It then appends where directly after the last placeholder with no separator, so where
	 * must begin with its own space: " WHERE id=?" gives "UPDATE t SET a=?,b=? WHERE id=?;".
	 */
	public String update(String where, String... keys)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE").append(SPACE).append(mName).append(SPACE).append("SET").append(SPACE);

		boolean first = false;

		if (keys == null || keys.length == 0)
		{
			for (String key : mColumns.keySet())
			{
				if (first)
					builder.append(COMMA);
				else
					first = true;
				builder.append(key).append("=?");
			}
		}
		else
		{
			for (String key : keys)
			{
				if (first)
					builder.append(COMMA);
				else
					first = true;
				builder.append(key).append("=?");
			}
		}
		return builder.append(where).append(SEMICOLON).toString();
	}

	/**
	 * Values are written verbatim as SQL literals and a space is added before where, e.g. {a=1}
	 * with "WHERE id=2" gives "UPDATE t SET a=1 WHERE id=2;".
	 */
	public String update(String where, Map<String, String> values)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE").append(SPACE).append(mName).append(SPACE).append("SET").append(SPACE);

		boolean first = false;

		for (String key : values.keySet())
		{
			if (first)
				builder.append(COMMA);
			else
				first = true;
			builder.append(key).append("=").append(values.get(key));
		}
		return builder.append(SPACE).append(where).append(SEMICOLON).toString();
	}

	/**
	 * Returns the zero-based position in put order, or -1 when the column is absent; with columns
	 * id, name and age, "name" gives 1.
	 */
	public int columnIndex(String key)
	{
		Integer cursorIndex = mIndexMap.get(key);
		if (cursorIndex == null)
		{
			cursorIndex = -1;
			int i = 0;
			for (String _key : mColumns.keySet())
			{
				if (key.equals(_key))
				{
					cursorIndex = i;
					mIndexMap.put(key, cursorIndex);
					break;
				}
				i++;
			}
		}
		return cursorIndex;
	}

	/**
	 * SQLite bind arguments count from 1, so "name" in the example above gives 2, and an unknown
	 * column gives 0.
	 */
	public int bindIndex(String key)
	{
		return columnIndex(key) + 1;
	}

	public boolean containsColumn(String columnName)
	{
		return mColumns.containsKey(columnName);
	}

	public int columnsCount()
	{
		return mColumns.size();
	}

	/**
	 * Returns the live key-set view of mColumns, so removing from it removes columns.
	 */
	public Collection<String> columnsKeys()
	{
		return mColumns.keySet();
	}

	public String columnValue(String columnName)
	{
		return mColumns.get(columnName);
	}

	/**
	 * Returns "insertTime ASC" or "insertTime DESC", following setAscOrder, only after
	 * addTimeTracking has been called; otherwise it returns null.
	 */
	public String getDefaultOrder()
	{
		if (isTrackingTime)
		{
			return new StringBuilder(COLUMN_INSERT_TIME).append(SPACE).append(isAscOrder ? "ASC" : "DESC").toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * The column definition becomes "DEFAULT CURRENT_TIMESTAMP ", so SQLite fills in the time when
	 * an insert omits the column. It only appears in create() and insert() text if called before
	 * those are cached.
	 */
	public void addTimeTracking()
	{
		isTrackingTime = true;
		put(COLUMN_INSERT_TIME, String.format(DEFAULT, FUNC_CURRENT_TIMESTAMP));
	}

	public void setAscOrder(boolean order)
	{
		isAscOrder = order;
	}

	public void setIncludeRowid(boolean includeRowid)
	{
		isIncludeRowid = includeRowid;
	}

	public boolean isIncludeRowid()
	{
		return isIncludeRowid;
	}

	/**
	 * Stores a trigger named "limitTrigger_" plus the table name, so a later call replaces it. On
	 * each insert, once the row count is already at least limit, it deletes count-limit rows
	 * selected through uniqueKey. With limit 100 and 105 rows it deletes 5, and with time tracking
	 * and ascending order those are the earliest inserted.
	 */
	public void addLimitTrigger(String uniqueKey, int limit)
	{
		String name = "limitTrigger_" + mName;
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TRIGGER").append(SPACE).append(name).append(SPACE).append("INSERT ON").append(SPACE)
		  .append(mName).append(SPACE).append("WHEN (select count(*) from").append(SPACE).append(mName).append(")>=")
		  .append(String.valueOf(limit)).append(SPACE).append("BEGIN").append(SPACE).append("DELETE FROM").append(SPACE).append(mName).append(" WHERE")
		  .append(SPACE).append(uniqueKey).append(" IN").append(SPACE).append("(select").append(" ").append(uniqueKey).append(SPACE).append("FROM").append(SPACE)
		  .append(mName);

		if (isTrackingTime)
			builder.append(SPACE).append(ORDER_BY).append(SPACE).append(COLUMN_INSERT_TIME).append(SPACE).append(isAscOrder ? "ASC" : "DESC");

		builder.append(SPACE).append("limit (select count(*)-").append(String.valueOf(limit)).append(" ").append("FROM").append(SPACE).append(mName).append(")")
		  .append(");").append(SPACE).append("END;");

		mTriggers.put(name, builder.toString());
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[@" + Integer.toHexString(hashCode()) + "]: " + mName;
	}

	/**
	 * Two tables are equal when they map the same model class, whatever their names or columns.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (o instanceof FastlineSqlTable)
		{
			FastlineSqlTable s = (FastlineSqlTable) o;
			return getSelfClass().equals(s.getSelfClass());
		}
		return super.equals(o);
	}

}

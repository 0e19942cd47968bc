/*
 * Fluent builder that appends SQL condition text, such as WHERE groups, IN lists, ORDER BY and
 * LIMIT, to one StringBuilder. Three flags track open brackets. Where opens an outer bracket, and
 * the first comparison in a group opens an inner one. And, Or and In close the inner group, while
 * Where, Limit, OrderBy and build close both. Values are converted by
 * FastlineUtils.toSqlStatementValue and written into the text, not bound as parameters.
 */
package maestro.fastline.data.sql;

import maestro.fastline.data.FastlineUtils;

public class Query
{
	public static final String NOT = "NOT";
	public static final String IN = "IN";
	public static final String OR = "OR";
	public static final String AND = "AND";
	public static final String WHERE = "WHERE";
	public static final String COMMA = ",";
	public static final String SPACE = " ";
	public static final String BRACKET_RIGHT = ")";
	public static final String BRACKET_LEFT = "(";
	public static final String LIMIT = "LIMIT";
	public static final String ORDER_BY = "ORDER BY";

	private final StringBuilder builder;
	/**
	 * Set by Where and never cleared; Clause uses it to choose between opening WHERE and prefixing
	 * AND.
	 */
	private boolean haveWhere;
	/**
	 * True while the "(" written by Where still needs its ")".
	 */
	private boolean isClauseOpen;
	/**
	 * True while a comparison group's "(" is open; the first comparison in a group sets it.
	 */
	private boolean isClauseParamsOpen;
	/**
	 * True until a comparison is written in the current group; later comparisons in that group get
	 * an AND prefix.
	 */
	private boolean isFirstInClauseParams;

	public static Query Create()
	{
		return new Query();
	}

	public static Query CreateWhere()
	{
		return new Query().Where();
	}

	public Query()
	{
		builder = new StringBuilder();
	}

	public Query Where()
	{
		closeClauseIfOpen();
		builder.append(WHERE).append(SPACE).append(BRACKET_LEFT);
		haveWhere = true;
		isClauseOpen = true;
		isFirstInClauseParams = true;
		return this;
	}

	/**
	 * Use when you already have "where" in your clause, it adds parameter "and" before clause
	 */
	public Query Clause(String s)
	{
		// The first call writes "WHERE (" and later calls prefix " AND"; the text never opens a
		// group, so Clause("a=1").Clause("b=2").build() gives "WHERE ( a=1 AND b=2) ".
		if (!haveWhere)
			Where();
		else
			builder.append(SPACE).append(AND);
		builder.append(SPACE).append(s);
		return this;
	}

	public Query ClauseNoWhere(String s)
	{
		// Drops all text built so far and clears the open-bracket flags, so build() appends no
		// closing brackets for it.
		builder.setLength(0);
		isClauseOpen = false;
		isClauseParamsOpen = false;
		isFirstInClauseParams = true;
		builder.append(s);
		return this;
	}

	public Query In(String where, Object... values)
	{
		// Closes any open group but adds no connector, so put And() or Or() before it when it
		// follows another condition.
		compileIn(where, false, values);
		return this;
	}

	public Query NotIn(String where, Object... values)
	{
		compileIn(where, true, values);
		return this;
	}

	public Query ColumnTrue(String columnName)
	{
		return ColumnEquals(columnName, FastlineUtils.toSqlStatementValue(true));
	}

	public Query ColumnFalse(String columnName)
	{
		return ColumnEquals(columnName, FastlineUtils.toSqlStatementValue(false));
	}

	public Query Bracket()
	{
		// These brackets are not tracked by the flags, so the caller must balance them.
		builder.append(BRACKET_LEFT);
		return this;
	}

	public Query EndBracket()
	{
		builder.append(BRACKET_RIGHT);
		return this;
	}

	/**
	 * With X, Y and Z standing for converted values,
	 * CreateWhere().ColumnEquals("a",x).ColumnEquals("b",y).Or().ColumnEquals("c",z).build() gives
	 * "WHERE ((a=X AND b=Y) OR (c=Z) ) ".
	 */
	public Query ColumnEquals(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append("=").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnNotEquals(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append("!=").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query NotNull(String columnName)
	{
		onNewClauseParam();
		builder.append(columnName).append(SPACE).append(FastlineSqlTable.NOT_NULL);
		return this;
	}

	public Query Null(String columnName)
	{
		onNewClauseParam();
		builder.append(columnName).append(SPACE).append("IS NULL");
		return this;
	}

	public Query ColumnMore(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append(">").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnLess(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append("<").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnMoreOrEqual(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append(">=").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnLessOrEqual(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append("<=").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnLike(String columnName, Object value)
	{
		onNewClauseParam();
		builder.append(columnName).append(" LIKE ").append(FastlineUtils.toSqlStatementValue(value));
		return this;
	}

	public Query ColumnLikeContains(String columnName, Object value)
	{
		return ColumnLikeContains(columnName, value, true);
	}

	/**
	 * Wraps the value in % on both sides before conversion, so it matches anywhere in the column;
	 * with caseSensitive false, the converted pattern is wrapped in "LOWER( ...)".
	 */
	public Query ColumnLikeContains(String columnName, Object value, boolean caseSensitive)
	{
		onNewClauseParam();
		builder.append(columnName).append(SPACE).append("LIKE").append(SPACE);
		if (!caseSensitive)
			builder.append("LOWER(").append(SPACE);
		builder.append(FastlineUtils.toSqlStatementValue("%" + value + "%"));
		if (!caseSensitive)
			builder.append(")");
		return this;
	}

	public Query Or()
	{
		// Ends the current group, so the next comparison opens a new "(" and the connector sits
		// between the groups.
		closeClauseParamIfOpen();
		builder.append(OR).append(SPACE);
		return this;
	}

	public Query And()
	{
		closeClauseParamIfOpen();
		builder.append(AND).append(SPACE);
		return this;
	}

	public Query Limit(int limit)
	{
		// Closing both brackets first keeps LIMIT outside the WHERE parentheses, so call it after
		// all conditions.
		closeClauseIfOpen();
		builder.append(LIMIT).append(SPACE).append(limit);
		return this;
	}

	public Query OrderBy(String columnName, boolean asc)
	{
		closeClauseIfOpen();
		builder.append(FastlineSqlTable.ORDER_BY).append(SPACE).append(columnName).append(SPACE).append(asc ? "ASC" : "DESC").append(SPACE);
		return this;
	}

	public String build()
	{
		// Closes any open group and the WHERE bracket, so the returned text is balanced except for
		// brackets added with Bracket().
		closeClauseIfOpen();
		return builder.toString();
	}

	private void compileIn(String where, boolean not, Object... values)
	{
		closeClauseParamIfOpen();
		builder.append(where).append(SPACE);
		if (not)
			builder.append(NOT).append(SPACE);
		builder.append(IN).append(SPACE).append(BRACKET_LEFT);
		boolean first = true;
		// An empty values array produces "IN ()".
		for (Object val : values)
		{
			if (!first)
				builder.append(COMMA);
			else
				first = false;
			builder.append(FastlineUtils.toSqlStatementValue(val));
		}
		builder.append(BRACKET_RIGHT);
	}

	private void onNewClauseParam()
	{
		// The first comparison after Where, And or Or opens its group's bracket.
		if (!isClauseParamsOpen)
		{
			builder.append(BRACKET_LEFT);
			isClauseParamsOpen = true;
		}

		// Conditions in one group without And/Or between them are joined by AND.
		if (!isFirstInClauseParams)
		{
			builder.append(SPACE).append(AND);
			builder.append(SPACE);
		}
		else
		{
			isFirstInClauseParams = false;
		}
	}

	private void closeClauseParamIfOpen()
	{
		if (isClauseParamsOpen)
		{
			// Resets the first-in-group flag so the next group starts without an AND prefix.
			builder.append(BRACKET_RIGHT).append(SPACE);
			isClauseParamsOpen = false;
			isFirstInClauseParams = true;
		}
	}

	private void closeClauseIfOpen()
	{
		// The inner group closes before the outer WHERE bracket so the parentheses nest correctly.
		closeClauseParamIfOpen();
		if (isClauseOpen)
		{
			builder.append(BRACKET_RIGHT).append(SPACE);
			isClauseOpen = false;
		}
	}

}

/*
 * Stores a long array as decimal numbers joined by "|", e.g. {5, 70} becomes "5|70" and back. Null
 * stays null, and an empty array round-trips through "".
 */
package maestro.fastline.data.sql;

public class LongArraySqlConverter implements ISqlConverter<long[], String>
{

	@Override
	public String toSql(Object targetModel, FastlineSql.ColumnHolder accessor, long[] object)
	{
		if (object == null)
		{
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (Long item : object)
		{
			if (stringBuilder.length() > 0)
			{
				stringBuilder.append("|");
			}
			stringBuilder.append(item);
		}
		return stringBuilder.toString();
	}

	@Override
	public long[] fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, String sqlValue)
	{
		if (sqlValue == null)
		{
			return null;
		}
		// The empty string is special-cased because "".split yields one empty piece that parseLong
		// would reject.
		String[] split = sqlValue.isEmpty() ? new String[0] : sqlValue.split("\\|");
		long[] tmp = new long[split.length];
		for (int i = 0; i < split.length; i++)
		{
			tmp[i] = Long.parseLong(split[i]);
		}
		return tmp;
	}
}

/*
 * Stores an int array as decimal numbers joined by "|", e.g. {1, -2, 30} becomes "1|-2|30" and
 * back. Null stays null in both directions.
 */
package maestro.fastline.data.sql;

public class IntArraySqlConverter implements ISqlConverter<int[], String>
{

	@Override
	public String toSql(Object targetModel, FastlineSql.ColumnHolder accessor, int[] object)
	{
		if (object == null)
		{
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (Integer item : object)
		{
			// The buffer is non-empty once any number is written, so the separator goes only
			// between items.
			if (stringBuilder.length() > 0)
			{
				stringBuilder.append("|");
			}
			stringBuilder.append(item);
		}
		return stringBuilder.toString();
	}

	@Override
	public int[] fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, String sqlValue)
	{
		if (sqlValue == null)
		{
			return null;
		}
		// "".split gives one empty piece that parseInt would reject, so the empty string maps to
		// an empty array here.
		if (sqlValue.isEmpty())
		{
			return new int[0];
		}
		String[] split = sqlValue.split("\\|");
		int[] tmp = new int[split.length];
		for (int i = 0; i < split.length; i++)
		{
			// A piece that is not a valid int throws NumberFormatException to the caller.
			tmp[i] = Integer.parseInt(split[i]);
		}
		return tmp;
	}
}

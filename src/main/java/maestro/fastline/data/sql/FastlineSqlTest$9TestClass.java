/*
 * Model class marked @SqlTable with three @SqlColumn fields, of which key is flagged as the
 * primary column.
 */
package maestro.fastline.data.sql;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

@SqlTable 
class FastlineSqlTest$9TestClass 
{
	@SqlColumn(primary = true)
	String key;

	@SqlColumn
	int intValue;

	@SqlColumn
	String strValue;

	public FastlineSqlTest$9TestClass()
	{
	}
}

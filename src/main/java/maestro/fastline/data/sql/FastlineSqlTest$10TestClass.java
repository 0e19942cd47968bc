/*
 * Model class marked @SqlTable whose five @SqlColumn fields, none flagged primary, describe a
 * table's columns.
 */
package maestro.fastline.data.sql;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

@SqlTable 
class FastlineSqlTest$10TestClass 
{
	@SqlColumn
	String key;

	@SqlColumn
	long dateCreate;

	@SqlColumn
	long dateUpdate;

	@SqlColumn
	String testName;

	@SqlColumn
	String testValue;

	public FastlineSqlTest$10TestClass()
	{
	}
}

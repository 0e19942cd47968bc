/*
 * Converts a field value to its stored SQL form and back, given the model object and the column's
 * holder.
 */
package maestro.fastline.data.sql;

public interface ISqlConverter<InputType, OutputType>
{
	OutputType toSql(Object targetModel, FastlineSql.ColumnHolder accessor, InputType object);

	InputType fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, OutputType sqlValue);
}

/*
 * Stores a field as JSON text: toSql serializes the value with FastlineJson, and fromSql parses it
 * back into the type that the column's class field reports for instance creation. Null passes
 * through unchanged in both directions.
 */
package maestro.fastline.data.json;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.ISqlConverter;

public class FastlineJsonSqlConverter implements ISqlConverter<Object, String> {
    @Override
    public String toSql(Object instance, FastlineSql.ColumnHolder holder, Object value) {
        if (value == null) {
            return null;
        }

        return FastlineJson.toJson(value);
    }

    @Override
    public Object fromSql(Object instance, FastlineSql.ColumnHolder holder, String sqlValue) {
        if (sqlValue == null) {
            return null;
        }

        return FastlineJson.fromJson(holder.getClassField().getClassForCreateInstance(), sqlValue);
    }
}

/*
 * Stores a String array as JSON array text through org.json, e.g. {"a","b"} becomes ["a","b"] and
 * back. Null maps to null.
 */
package maestro.fastline.data.sql;

import org.json.JSONArray;
import org.json.JSONException;

public class StringArraySqlConverter implements ISqlConverter<String[], String>
{

	@Override
	public String toSql(Object targetModel, FastlineSql.ColumnHolder accessor, String[] object)
	{
		if(object == null){
			return null;
		}
		JSONArray array = new JSONArray();
		for (int i  = 0; i < object.length; i++){
			array.put(object[i]);
		}
		return array.toString();
	}

	@Override
	public String[] fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, String sqlValue)
	{
		if(sqlValue == null){
			return null;
		}
		// Text that is not a JSON array, or an element that getString rejects, is caught and
		// printed, and the method returns null instead of throwing.
		try
		{
			JSONArray array = new JSONArray(sqlValue);
			String[] out = new String[array.length()];
			for(int i = 0; i < array.length(); i++){
				 out[i] = array.getString(i);
			}
			return out;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}

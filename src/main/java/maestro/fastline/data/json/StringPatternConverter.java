/*
 * Turns a JSON array, chosen by the subclass through obtainArray, into one string of its elements
 * joined by '|' and wrapped in parentheses. For example ["a","b"] becomes (a|b). A null or empty
 * array gives null.
 */
package maestro.fastline.data.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringPatternConverter<T> implements FastlineJson.ValueConverter<T> {
    @Override
    public Object handleConvert(T instance, JSONObject parentJson, String key) {
        JSONArray array = obtainArray(instance, parentJson);
        if (array == null || array.length() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {
            try {
                // An element that getString rejects is skipped after its stack trace is printed,
                // and no separator is added for it.
                String value = array.getString(i);
                if (builder.length() > 0) {
                    builder.append("|");
                }
                builder.append(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If every element was empty or skipped, the builder stays empty and null is returned.
        if (builder.length() > 0) {
            // The "(" is inserted first and builder.length() is read after that insert, so ")"
            // lands at the very end.
            return builder
                    .insert(0, "(")
                    .insert(builder.length(), ")")
                    .toString();
        } else {
            return null;
        }
    }

    public abstract JSONArray obtainArray(T instance, JSONObject parentObject);
}

/*
 * Ties a DataCore to one class and merges incoming JSON into stored objects. processUpdate reads a
 * primary value from the JSON and looks the object up in the database. It then either merges the
 * JSON into the stored object or builds a new object and saves it. Subclasses say how to read the
 * primary value from JSON, and the item form reads the database's primary column.
 */
package maestro.fastline.data.data;

import android.content.Context;

import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.jsonone.JsonOne;
import maestro.fastline.data.sql.FastlineSql;

import org.json.JSONObject;

public abstract class SimpleDataCore<DataType> extends DataCore<DataType> {
    private Class<?> clazz;

    public SimpleDataCore(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void initialize(Context context, FastlineSql fastlineSql) {
        initialize(context, fastlineSql, clazz);
    }

    @Override
    public DataType processUpdate(FastlineSql database, JSONObject obj, OnProcessUpdateListener<DataType> listener) {
        // Without a primary value there is no lookup and the caller gets null.
        Object primaryValue = getPrimaryValue(obj);
        if (primaryValue == null) {
            return null;
        }

        DataType result;

        // Fetching object from database
        result = (DataType) database.get(clazz, primaryValue);

        // if object exists in database, update it
        if (result != null) {
            // The listener runs before update, so it sees the change holder of the merge; update
            // is called only when some field changed.
            ChangeHolder changeHolder =  JsonOne.update(result, obj);
            if (listener != null) {
                listener.onUpdate(result, obj, changeHolder);
            }
            if (!changeHolder.isEmpty()) {
                update(result, changeHolder);
            }
        } else {
            result = (DataType) JsonOne.fromJson(clazz, obj);
            if (listener != null) {
                listener.onNew(result, obj);
            }
            // A new object is built from the JSON, shown to the listener, then saved.
            save(result);
        }
        return result;
    }

    @Override
    public Object getPrimaryValue(DataType item) {
        // On IllegalAccessException the stack trace is printed and null is returned.
        try {
            return getDatabase().getPrimaryColumnValue(item);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract Object getPrimaryValue(JSONObject jsonObject);
}

/*
 * Records which fields of an object changed, optionally with a value pair per field, and nests
 * holders for referenced classes keyed by class. Holders are built with create() or add(),
 * combined with merge(), and queried by field name. The apply() methods write changes back onto
 * objects by reflection, finding fields by name through ClassField.collectFieldsMap. The lists and
 * maps are unsynchronized, and getChanges() returns the live list rather than a copy.
 */
package maestro.fastline.data;

import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChangeHolder {

    public static final String TAG = ChangeHolder.class.getSimpleName();
    /**
     * Changed field names in insertion order; add(String) and create() do not check for
     * duplicates, so a name can appear twice only through them.
     */
    protected ArrayList<String> selfChanges = new ArrayList<>();
    /**
     * For each field, first is the value apply(Object) writes and second is the oldValue given to
     * add(); names added without values have no entry.
     */
    protected HashMap<String, Pair<Object, Object>> mSelfObjects = new HashMap<>();
    protected HashMap<Class<?>, ChangeHolder> mReferenceChanges = new HashMap<>();

    public static ChangeHolder create(String... fields) {
        ChangeHolder holder = new ChangeHolder();
        holder.selfChanges.addAll(Arrays.asList(fields));
        return holder;
    }

    public interface ChangeApplyCallback {
        void onApply(ChangeHolder holder, Object oldValue, Object marker);
    }

    /**
     * Fields of second win. A name already present keeps its list position but loses its stored
     * pair, which is replaced only if second has one. Reference holders from second replace
     * same-class entries whole; they are not merged recursively.
     */
    public void merge(ChangeHolder second) {
        for (String s2 : second.getChanges()) {
            if (selfChanges.contains(s2)) {
                mSelfObjects.remove(s2);
            } else {
                selfChanges.add(s2);
            }
            Pair<Object, Object> value = second.mSelfObjects.get(s2);
            if (value != null) {
                mSelfObjects.put(s2, value);
            }
        }

        for (Class<?> aClass : second.mReferenceChanges.keySet()) {
            if (mReferenceChanges.containsKey(aClass)) {
                mReferenceChanges.remove(aClass);
            }
            mReferenceChanges.put(aClass, second.mReferenceChanges.get(aClass));
        }
    }

    public Pair<Object, Object> getChangeObject(String name) {
        return mSelfObjects.get(name);
    }

    public ArrayList<String> getChanges() {
        return selfChanges;
    }

    public ChangeHolder getReferenceChanges(Class<?> ownerClass) {
        return mReferenceChanges.get(ownerClass);
    }

    public boolean hasReferenceChanges() {
        return mReferenceChanges.size() > 0;
    }

    public boolean isEmpty() {
        return selfChanges.size() == 0
                && mReferenceChanges.size() == 0;
    }

    public void add(String field) {
        selfChanges.add(field);
    }

    /**
     * Re-adding a field moves it to the end and replaces its pair; e.g. changes [a, b] then
     * add("a", x, y) gives [b, a] with a mapped to (x, y).
     */
    public void add(String field, Object object, Object oldValue) {
        if (selfChanges.contains(field)) {
            selfChanges.remove(field);
            mSelfObjects.remove(field);
        }
        selfChanges.add(field);
        mSelfObjects.put(field, Pair.create(object, oldValue));
    }

    public void addReference(Class<?> ownerClass, ChangeHolder holder) {
        mReferenceChanges.put(ownerClass, holder);
    }

    public boolean contains(String field) {
        return selfChanges.contains(field);
    }

    /**
     * True if at least one of the given names was recorded; false for an empty argument list.
     */
    public boolean contains(String... fields) {
        for (String e : fields) {
            if (selfChanges.contains(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets each recorded new value on the field of the same name.
     */
    public void apply(Object object) {
        // Only fields with a stored pair are written; names that match no non-static field of the
        // class or its superclasses are skipped, and reference holders are not applied.
        HashMap<String, ClassField> fields = ClassField.collectFieldsMap(object.getClass());
        for (String name : mSelfObjects.keySet()) {
            Pair<Object, Object> pair = mSelfObjects.get(name);
            if (fields.containsKey(name) && pair != null) {
                Field field = fields.get(name).getField();
                field.setAccessible(true);
                try {
                    // The exception is only printed, so the remaining fields are still written.
                    field.set(object, pair.first);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies each changed field from one object to the other, then tells the callback.
     */
    public void apply(Object dest, Object from, ChangeApplyCallback callback) {
        // Each value is read from from through dest's Field, so from must be an instance of a
        // class declaring or inheriting that field, or Field.get throws IllegalArgumentException.
        HashMap<String, ClassField> fields = ClassField.collectFieldsMap(dest.getClass());
        for (String name : selfChanges) {
            if (fields.containsKey(name)) {
                Field field = fields.get(name).getField();
                field.setAccessible(true);
                try {
                    field.set(dest, field.get(from));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        if (callback != null) {
            // Runs once after all fields are copied; dest goes in as the second argument and from
            // as the third.
            callback.onApply(this, dest, from);
        }
    }

    public boolean isSelfSingle() {
        return selfChanges.size() == 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[@" + Integer.toHexString(hashCode()) + "]";
    }

    /**
     * Logs this holder at error level as its self fields, each with "(first->second)" when a pair
     * exists, then the referenced class names. Each nested holder's dump() logs its own entry
     * during the loop, so nested output appears before this holder's entry.
     */
    public void dump() {
        StringBuilder builder = new StringBuilder();
        for (String f : selfChanges) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(f);
            if (mSelfObjects.containsKey(f)) {
                Pair<Object, Object> pair = mSelfObjects.get(f);
                builder.append("(")
                        .append(pair.first)
                        .append("->")
                        .append(pair.second)
                        .append(")");
            }
        }
        if (mReferenceChanges.size() > 0) {
            builder.append("\nreference: ");
            boolean isFirst = true;
            for (Class<?> r : mReferenceChanges.keySet()) {
                if (!isFirst) {
                    builder.append(", ");
                } else {
                    isFirst = false;
                }
                builder.append(r.getSimpleName());
                if (mReferenceChanges.containsKey(r)) {
                    mReferenceChanges.get(r).dump();
                }
            }
        }
        // The header is prepended only at the end so the length check in the first loop sees an
        // empty builder before the first field.
        builder.insert(0, toString() + "\nself: ");
        Log.e(TAG, builder.toString());
    }
}

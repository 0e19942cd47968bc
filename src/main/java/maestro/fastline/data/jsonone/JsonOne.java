/*
 * Maps org.json objects onto annotated fields by reflection, either filling a new or given
 * instance or updating one and reporting what changed. For each class obtainHolders builds, once,
 * a tree of JsonKeyHolder nodes keyed by JSON name, each carrying JsonKeySetter objects that write
 * one field; the tree is cached in a static concurrent map shared by all calls. fromJson and
 * update walk the top-level keys of the input and hand the whole object to the matching holder,
 * which runs its setters and then descends into nested objects; the OWNER holder runs last. Nested
 * model objects, arrays and collections recurse back into fromJson or update.
 */
package maestro.fastline.data.jsonone;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.ClassField;
import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.sql.FastlineSql;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonOne {

    /**
     * Fallback passed to optLong, optInt and optDouble when a key is missing or not numeric, so
     * such a key reads as -1 before the isNull flag is handed to FastlineUtils.
     */
    private static final int DEF_NOT_SET_VALUE = -1;


    /**
     * A JsonKey whose name is this value binds the field to the whole JSON object rather than to
     * one key; fromJson and update run its holder after all real keys.
     */
    public static final String OWNER = "#Owner";
    /**
     * Per model class, the root map of holders keyed by top-level JSON name; built once by
     * obtainHolders and reused by every later fromJson or update call for that class.
     */
    private static ConcurrentHashMap<Class<?>, HashMap<String, JsonKeyHolder>> sHoldersCache
            = new ConcurrentHashMap<>();
    /**
     * Holds both class-wide JSON_CONVERTER instances, keyed by the model class, and explicit
     * converter instances, keyed by the converter class, so each is read or created once.
     */
    private static ConcurrentHashMap<Class<?>, ValueConverter> sConvertersCache
            = new ConcurrentHashMap<>();


    /**
     * Builds the holder tree for clazz from its fields, or returns the cached one. The cache key
     * is the class alone, so the isSql flag only matters on the first build. Two threads may build
     * at once; putIfAbsent keeps the first stored map and every caller returns that one.
     */
    private static HashMap<String, JsonKeyHolder> obtainHolders(Class<?> clazz, boolean isSql) {
        HashMap<String, JsonKeyHolder> holders = sHoldersCache.get(clazz);
        if (holders == null) {
            holders = new HashMap<>();
            for (ClassField classField : ClassField.getFields(clazz)) {
                JsonKey key = classField.getAnnotation(JsonKey.class);
                if (key != null) {
                    // The default alternateKeys is one empty string, so the length test passes and
                    // the empty entry is skipped below; each real alternate key gets a top-level
                    // holder whose setter reads that key from the root object.
                    if (key.alternateKeys().length > 0) {
                        for (String alterKey : key.alternateKeys()) {
                            if (alterKey != null && !alterKey.isEmpty()) {
                                JsonKeyHolder holder = obtainHolder(alterKey, holders, null);
                                JsonKeySetter setter = new JsonKeySetter(alterKey);
                                setter.classField = classField;
                                setter.valueConverter = instantiateConverter(clazz, key);
                                if (holder != null) {
                                    holder.setters.add(setter);
                                }
                            }
                        }
                    }
                    // Decides whether the field is also bound at its own name on the root object;
                    // it is set when fromObjects is empty or has an empty entry, which the default
                    // holds.
                    boolean setDefKey = false;
                    String jsonKey = resolveJsonName(key, classField);
                    if (key.fromObjects().length > 0) {
                        for (String fromObject : key.fromObjects()) {
                            if (fromObject != null && !fromObject.isEmpty()) {
                                // The inner call gets or creates the top-level holder for
                                // fromObject, the outer one a child of the same name under it.
                                // With fromObjects user and a field name, the root key user
                                // reaches holders[user], which passes the root object on; its
                                // child user then gets root.user, where the setter reads name.
                                JsonKeyHolder hr = obtainHolder(fromObject,
                                        holders, obtainHolder(fromObject, holders, null));
                                JsonKeySetter setter = new JsonKeySetter(jsonKey);
                                setter.classField = classField;
                                setter.valueConverter = instantiateConverter(clazz, key);
                                if (hr != null) {
                                    hr.setters.add(setter);
                                }
                            } else {
                                setDefKey = true;
                            }
                        }
                    } else {
                        setDefKey = true;
                    }
                    if (setDefKey) {
                        // Binds the field at its resolved name; the setter uses holder.jsonKey,
                        // which for a slash-separated name is its last part.
                        JsonKeyHolder holder = obtainHolder(jsonKey, holders, null);
                        JsonKeySetter setter = new JsonKeySetter(holder.jsonKey);
                        setter.classField = classField;
                        setter.valueConverter = instantiateConverter(clazz, key);
                        holder.setters.add(setter);
                    }
                } else if (isSql) {
                    // Fields without JsonKey are still mapped when their SqlColumn allows token
                    // linking: they are bound at their column name with no converter, so only the
                    // built-in type handling applies.
                    SqlColumn column = classField.getAnnotation(SqlColumn.class);
                    if (column != null && column.isTokenizeKeyLinkable()) {
                        String column_name = FastlineSql.resolveColumnName(column, classField);
                        JsonKeyHolder hr = holders.get(column_name);
                        if (hr == null) {
                            hr = new JsonKeyHolder();
                            hr.jsonKey = column_name;
                            holders.put(hr.jsonKey, hr);
                        }
                        JsonKeySetter setter = new JsonKeySetter(hr.jsonKey);
                        setter.classField = classField;
                        hr.setters.add(setter);
                    }
                }
            }
            HashMap<String, JsonKeyHolder> existing = sHoldersCache.putIfAbsent(clazz, holders);
            if (existing != null) {
                holders = existing;
            }
        }
        return holders;
    }

    /**
     * Returns the holder for jsonKey among parent's children, or in the given top-level map when
     * parent is null, creating it if absent. For a slash-separated key every non-empty part is
     * looked up or created in that same map and the holder of the last part is returned.
     */
    private static JsonKeyHolder obtainHolder(String jsonKey, HashMap<String, JsonKeyHolder> holders,
                                              JsonKeyHolder parent) {
        JsonKeyHolder holder = null;
        if (jsonKey.contains("/")) {
            String[] parts = jsonKey.split("/");
            for (String item : parts) {
                if (item != null && !item.isEmpty()) {
                    if (parent != null) {
                        holder = parent.holders.get(item);
                        if (holder == null) {
                            holder = new JsonKeyHolder();
                            holder.jsonKey = item;
                            parent.holders.put(item, holder);
                        }
                    } else {
                        holder = holders.get(item);
                        if (holder == null) {
                            holder = new JsonKeyHolder();
                            holder.jsonKey = item;
                            holders.put(item, holder);
                        }
                    }
                }
            }
        } else {
            if (parent != null) {
                holder = parent.holders.get(jsonKey);
                if (holder == null) {
                    holder = new JsonKeyHolder();
                    holder.jsonKey = jsonKey;
                    parent.holders.put(jsonKey, holder);
                }
            } else {
                holder = holders.get(jsonKey);
                if (holder == null) {
                    holder = new JsonKeyHolder();
                    holder.jsonKey = jsonKey;
                    holders.put(jsonKey, holder);
                }
            }
        }
        return holder;
    }


    /**
     * A null array gives null. Each element goes through the single-object overload; an element
     * that is not an object reads as null from optJSONObject and adds null, so the list length
     * always equals the array length.
     */
    public static <T> List<T> fromJson(Class<?> clazz, JSONArray array) {
        if (array == null) return null;
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonOne.<T>fromJson(clazz, array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Creates a fresh instance through FastlineUtils.createClass and fills it; any reflection
     * failure during creation is printed and yields null.
     */
    public static <T> T fromJson(Class<?> clazz, JSONObject jsonObject) {
         try {
             return fromJson(clazz, FastlineUtils.createClass(clazz), jsonObject);
         } catch (NoSuchMethodException e) {
             e.printStackTrace();
         } catch (IllegalAccessException e) {
             e.printStackTrace();
         } catch (InvocationTargetException e) {
             e.printStackTrace();
         } catch (InstantiationException e) {
             e.printStackTrace();
         }
        return null;
    }

    /**
     * Fills instance in place and returns it, or null when any argument is null. Input keys with
     * no holder are ignored. A JSON or access error under one key is printed and the loop goes on
     * with the next key, so a partly filled instance can come back.
     */
    public static <T> T fromJson(Class<?> clazz, T instance, JSONObject jsonObject) {
        if (clazz != null && instance != null && jsonObject != null) {
            HashMap<String, JsonKeyHolder> holders = obtainHolders(clazz, true);
            Iterator<String> iterator = jsonObject.keys();
            JsonKeyHolder holder;
            while (iterator.hasNext()) {
                String key = iterator.next();
                holder = holders.get(key);
                if (holder == null) {
                    continue;
                }
                try {
                    holder.set(instance, jsonObject);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // The loop only reaches holders whose name is a key of the input, so the OWNER holder
            // is run here with the full object, after the keyed fields are set.
            holder = holders.get(OWNER);
            if (holder != null) {
                try {
                    holder.set(instance, jsonObject);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return  instance;
        }
        return  null;
    }


    /**
     * Uses the runtime class of instance, so instance must not be null.
     */
    public static ChangeHolder update(Object instance, JSONObject jsonObject) {
        return update(instance.getClass(), instance, jsonObject);
    }

    /**
     * Same walk as fromJson, but each setter compares the current field value with the JSON one
     * and writes only on a difference, recording it in the returned ChangeHolder; null comes back
     * when any argument is null.
     */
    public static ChangeHolder update(Class<?> clazz,Object instance, JSONObject jsonObject) {
        if (clazz != null && instance != null && jsonObject != null) {
            HashMap<String, JsonKeyHolder> holders = obtainHolders(clazz, true);
            Iterator<String> iterator = jsonObject.keys();
            ChangeHolder changeHolder = new ChangeHolder();
            JsonKeyHolder holder;
            while (iterator.hasNext()) {
                String key = iterator.next();
                holder = holders.get(key);
                if (holder == null) {
                    continue;
                }
                try {
                    holder.update(instance, jsonObject, changeHolder);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // Runs last, as in fromJson, so owner-bound fields see the whole object.
            holder = holders.get(OWNER);
            if (holder != null) {
                try {
                    holder.update(instance, jsonObject, changeHolder);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return  changeHolder;
        }
        return  null;
    }



    
    /////////////// CONVERTERS //////////////////////////////////////////////////////////////////
    private static ValueConverter instantiateConverter(Class<?> type, JsonKey key) {
        ValueConverter converter = null;
        // With the default Empty converter, a converter stored in a static JSON_CONVERTER field of
        // the model class is used if there is one; it applies to every JsonKey field of that class
        // that names no converter. With no such field, converter stays null and the setter falls
        // back to built-in type handling.
        if (JsonKey.Empty.class.isAssignableFrom(key.converter())) {
            try {
                Field field = type.getField("JSON_CONVERTER");
                if (field == null) field = type.getDeclaredField("JSON_CONVERTER");
                if (field != null) {
                    converter = sConvertersCache.get(type);
                    if (converter == null) {
                        field.setAccessible(true);
                        converter = (ValueConverter) field.get(null);
                        sConvertersCache.put(type, converter);
                    }
                }
            } catch (NoSuchFieldException e) {
                // type has no JSON_CONVERTER field
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // An explicit converter class is instantiated once through FastlineUtils.createClass
            // and shared by every field naming it; on a creation failure the error is printed and
            // null is returned, so built-in handling is used.
            converter = sConvertersCache.get(key.converter());
            if (converter == null) {
                try {
                    converter = (ValueConverter) FastlineUtils.createClass(key.converter());
                    sConvertersCache.put(key.converter(), converter);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        return converter;
    }

    
    /////////////// OTHER ///////////////////////////////////////////////////////////////////////
    private static class JsonKeyHolder {

        /**
         * Name of this node in its parent's map; for a top-level holder, a key of the root object.
         */
        private String jsonKey;
        /**
         * Setters for fields read from the object handed to this holder.
         */
        private ArrayList<JsonKeySetter> setters = new ArrayList<>();
        /**
         * Child holders, each run against the nested object stored under its key in the object
         * this holder receives.
         */
        private HashMap<String, JsonKeyHolder> holders = new HashMap<>();

        /**
         * Runs its own setters first, then each child whose key exists; getJSONObject throws
         * JSONException when that value is not an object, which stops the remaining children and
         * is caught per root key by fromJson.
         */
        void set(Object instance, JSONObject jsonObject) throws JSONException, IllegalAccessException {
            for (JsonKeySetter setter : setters) {
                setter.set(instance, jsonObject);
            }
            for (Map.Entry<String, JsonKeyHolder> entry : holders.entrySet()) {
                if (!jsonObject.has(entry.getKey())) continue;
                entry.getValue().set(instance, jsonObject.getJSONObject(entry.getKey()));
            }
        }

        /**
         * Same order as set, passing the one ChangeHolder down so nested fields add their changes
         * to it.
         */
        void update(Object instance, JSONObject jsonObject, ChangeHolder changeHolder)
                throws org.json.JSONException, IllegalAccessException {
            for (JsonKeySetter setter : setters) {
                setter.update(instance, jsonObject, changeHolder);
            }
            for (Map.Entry<String, JsonKeyHolder> entry : holders.entrySet()) {
                if (!jsonObject.has(entry.getKey())) continue;
                entry.getValue().update(instance, jsonObject.getJSONObject(entry.getKey()), changeHolder);
            }
        }
    }

    /**
     * Writes one model field from one key of a JSON object, either through a converter or by
     * switching on the field type.
     */
    private static class JsonKeySetter {
        private ClassField classField;
        private ValueConverter valueConverter;
        /**
         * Key read from the object passed to set or update; OWNER here means the object itself.
         */
        private String key;

        public JsonKeySetter(String key) {
            this.key = key;
        }

        /**
         * Missing and JSON-null keys reach the converter as null. Without a converter, numeric and
         * boolean fields get the opt value plus the isNull flag, which is also true for a missing
         * key, and FastlineUtils decides what to store.
         */
        void set(Object parent, JSONObject jsonObject) throws IllegalAccessException {
            Field field = classField.getField();
            field.setAccessible(true);
            if (valueConverter != null) {
                field.set(parent, valueConverter.handleConvert(parent, jsonObject,
                        !jsonObject.isNull(key) ? jsonObject.opt(key) : null, key));
            } else{
                if (FastlineUtils.isLong(field)) {
                    FastlineUtils.setLong(parent, field, jsonObject.optLong(key, DEF_NOT_SET_VALUE), jsonObject.isNull(key));
                } else if (FastlineUtils.isInteger(field)) {
                    FastlineUtils.setInteger(parent,field,jsonObject.optInt(key,DEF_NOT_SET_VALUE),jsonObject.isNull(key));
                } else if (FastlineUtils.isDouble(field)) {
                    FastlineUtils.setDouble(parent, field, jsonObject.optDouble(key, DEF_NOT_SET_VALUE),jsonObject.isNull(key));
                } else if (FastlineUtils.isText(field)) {
                    // optString turns numbers and booleans into text; a missing or null key stores
                    // null.
                    field.set(parent, !jsonObject.isNull(key) ? jsonObject.optString(key) : null);
                } else if (FastlineUtils.isBoolean(field)) {
                    FastlineUtils.setBoolean(parent,field,jsonObject.optBoolean(key),jsonObject.isNull(key));
                }
                else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                // Only a non-empty array replaces the field; a missing, null or empty array leaves
                // the current value untouched. Each element is built with fromJson, so non-object
                // elements become null.
                JSONArray array = jsonObject.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    try {
                        if (FastlineUtils.isArray(field)) {
                            Object[] arr = (Object[]) Array.newInstance(
                                    classField.getClassForCreateInstance(), array.length());
                            for (int i = 0; i < arr.length; i++) {
                                arr[i] = JsonOne.fromJson(classField.getClassForCreateInstance(), array.optJSONObject(i));
                            }
                            field.set(parent, arr);
                        } else if (FastlineUtils.isCollection(field)) {
                            // An interface such as List gets an ArrayList; any other declared type
                            // must be a concrete class with a no-arg constructor.
                            Collection collection = field.getType().isAssignableFrom(ArrayList.class) ? new ArrayList() : (Collection) field.getType().newInstance();
                            for (int i = 0; i < array.length(); i++) {
                                collection.add(JsonOne.fromJson(classField.getClassForCreateInstance(), array.optJSONObject(i)));
                            }
                            field.set(parent, collection);
                        }
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // the OWNER key maps the whole object onto the nested field
                JSONObject obj = OWNER.equals(key) ? jsonObject : jsonObject.optJSONObject(key);
                // A missing or non-object value leaves the field as it is.
                if (obj != null) {
                    Object instance = JsonOne.fromJson(classField.getClassForCreateInstance(), obj);
                    field.set(parent, instance);
                }
            }
            }
        }

        /**
         * Writes and records only values that differ from the current field value. A converter
         * result is compared with FastlineUtils.expandedEquals and recorded with its old and new
         * values.
         */
        void update(Object parent, JSONObject jsonObject, ChangeHolder changeHolder)
                throws IllegalAccessException {
            Field field = classField.getField();
            field.setAccessible(true);
            if (valueConverter != null) {
                Object jValue = valueConverter.handleConvert(parent, jsonObject,
                        !jsonObject.isNull(key) ? jsonObject.opt(key) : null, key);
                Object field_value = field.get(parent);
                if (!FastlineUtils.expandedEquals(field_value, jValue)) {
                    field.set(parent, jValue);
                    changeHolder.add(key, field_value, jValue);
                }
            } else {
                if (FastlineUtils.isLong(field)) {
                    long value = field.getLong(parent);
                    // A missing key reads as -1, so a field holding 5 with the key missing counts
                    // as a change recorded as 5 to -1, while a field already at -1 sees no change.
                    long jValue = jsonObject.optLong(key, DEF_NOT_SET_VALUE);
                    if (value != jValue) {
                        FastlineUtils.setLong(parent, field, jValue, jsonObject.isNull(key));
                        changeHolder.add(key, value, jValue);
                    }
                } else if (FastlineUtils.isInteger(field)) {
                    int value = field.getInt(parent);
                    int jValue = jsonObject.optInt(key, DEF_NOT_SET_VALUE);
                    if (value != jValue) {
                        FastlineUtils.setInteger(parent, field, jValue, jsonObject.isNull(key));
                        changeHolder.add(key, value, jValue);
                    }
                } else if (FastlineUtils.isDouble(field)) {
                    double value = field.getDouble(parent);
                    double jValue = jsonObject.optDouble(key, DEF_NOT_SET_VALUE);
                    if (value != jValue) {
                        FastlineUtils.setDouble(parent, field, jValue, jsonObject.isNull(key));
                        changeHolder.add(key, value, jValue);
                    }
                } else if (FastlineUtils.isText(field)) {
                    String value = (String) field.get(parent);
                    String jValue = !jsonObject.isNull(key) ? jsonObject.optString(key) : null;
                    if (!TextUtils.equals(value, jValue)) {
                        field.set(parent, jValue);
                        changeHolder.add(key, value, jValue);
                    }
                } else if (FastlineUtils.isBoolean(field)) {
                    boolean value = field.getBoolean(parent);
                    // optBoolean gives false for a missing key, so a true field with the key
                    // missing is reported as changed to false.
                    boolean jValue = jsonObject.optBoolean(key);
                    if (value != jValue) {
                        FastlineUtils.setBoolean(parent, field, jValue, jsonObject.isNull(key));
                        changeHolder.add(key, value, jValue);
                    }
                }
                else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                    // Stays null when the array is missing or empty, so, unlike set, such input
                    // clears a populated field and is reported.
                    Object collection = null;
                    JSONArray array = jsonObject.optJSONArray(key);
                    if (array != null && array.length() > 0) {
                        try {
                            if (FastlineUtils.isArray(field)) {
                                collection = Array.newInstance(classField.getClassForCreateInstance(), array.length());
                                for (int i = 0; i < ((Object[]) collection).length; i++) {
                                    ((Object[]) collection)[i] = JsonOne.fromJson(
                                            classField.getClassForCreateInstance(), array.optJSONObject(i));
                                }
                            } else if (FastlineUtils.isCollection(field)) {
                                collection = field.getType().isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : field.getType().newInstance();
                                for (int i = 0; i < array.length(); i++) {
                                    ((Collection) collection).add(JsonOne.fromJson(classField.getClassForCreateInstance(),
                                            array.optJSONObject(i)));
                                }
                            }
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        }
                    }
                    Object old = field.get(parent);
                    // A change is assumed when exactly one side is null; when both are non-null
                    // and distinct, contents are compared, and the key is recorded without old or
                    // new values.
                    boolean modified = (collection == null && old != null) || (collection != null && old == null);
                    if (!modified) {
                        if (collection != old) {
                            if (FastlineUtils.isArray(field)) {
                                modified = !FastlineUtils.areArraysSame((Object[]) old, (Object[]) collection);
                            } else if (FastlineUtils.isCollection(field)) {
                                modified = !FastlineUtils.areCollectionsSame((List) collection, (List) old);
                            }
                        }
                    }
                    if (modified) {
                        field.set(parent, collection);
                        changeHolder.add(key);
                    }
                } else {
                    Object value = field.get(parent);
                    JSONObject obj = OWNER.equals(key) ? jsonObject : jsonObject.optJSONObject(key);
                    // A missing or non-object value clears a populated nested field, recording the
                    // old object and null.
                    if (obj == null) {
                        if (value != null) {
                            changeHolder.add(key, value, null);
                            field.set(parent, null);
                        }
                    } else {
                        // An existing nested object is updated in place by recursion on its
                        // runtime class; its own changes are kept as a reference under that class,
                        // and this key is marked only if there were any.
                        if (value != null) {
                            ChangeHolder changeHolder1 = JsonOne.update(value, obj);
                            if (!changeHolder1.isEmpty()) {
                                changeHolder.addReference(value.getClass(), changeHolder1);
                                changeHolder.add(key);
                            }
                        } else {
                            // With no previous object a new one is built, and every key of the
                            // nested JSON is listed as changed in its reference holder.
                            Object instance = JsonOne.fromJson(classField.getClassForCreateInstance(), obj);
                            field.set(parent, instance);
                            ChangeHolder changeHolder1 = new ChangeHolder();
                            Iterator<String> iterator = obj.keys();
                            while (iterator.hasNext()) {
                                changeHolder1.add(iterator.next());
                            }
                            changeHolder.addReference(instance.getClass(), changeHolder1);
                            changeHolder.add(key);
                        }
                    }
                }
            }
        }
    }

    
    /////////////// INTERFACES //////////////////////////////////////////////////////////////////
    public interface ValueConverter<T,V> {
        /**
         * Receives the model instance, the JSON object holding key, the raw value or null when the
         * key is missing or JSON null, and the key; the result is stored into the field, so it
         * must suit the field type.
         */
        Object handleConvert(T parent, JSONObject jsonObject, V v, String key);
    }


    /**
     * Uses the annotation value, falling back to the field's own name when it is empty; the
     * ClassField overload below does the same.
     */
    public static String resolveJsonName(JsonKey key, Field field) {
        String name = key.value();
        return TextUtils.isEmpty(name) ? field.getName() : name;
    }

    public static String resolveJsonName(JsonKey key, ClassField field) {
        String name = key.value();
        return TextUtils.isEmpty(name) ? field.getFieldName() : name;
    }

}

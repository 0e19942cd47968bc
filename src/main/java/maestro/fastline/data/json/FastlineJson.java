/*
 * Maps JSON objects onto annotated Java fields by reflection, and maps those fields back to JSON.
 * getHolders scans a class once and caches three things: a map from JSON name to JsonKeyHolder, a
 * map from field name to ClassField, and lists of "reference" holders keyed by the nested object
 * name they are read from. fromJson walks the keys of a JSONObject, looks each one up in that map
 * and dispatches by field type, recursing for nested objects, arrays and collections. update does
 * the same against an existing instance, but compares old and new values and records the
 * differences in a ChangeHolder. Registered ValueConverters are consulted before type dispatch on
 * every read path, and toJsonObject and toJsonBuilder write each holder's field back under its
 * JSON name.
 */
package maestro.fastline.data.json;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import maestro.fastline.data.ChangeHolder;
import maestro.fastline.data.ClassField;
import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.ParseInfo;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.sql.FastlineSql;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FastlineJson {
    /**
     * Default handed to optLong, optInt and optDouble, so a missing or non-numeric value such as
     * "abc" reads as -1 rather than 0.
     */
    private static final int DEF_NOT_SET_VALUE = -1;
    public static final String TAG = "FastlineJson";
    /**
     * A fromObject value meaning "read this field from the enclosing JSON object". Holders with it
     * are processed after all other keys, from the parent object when one is passed and otherwise
     * from the object being parsed.
     */
    public static final String ROOT = "#root";
    /**
     * Class to field name to ClassField; it is filled only by getHolders. Reference-holder
     * processing resolves a holder's Field through it, so getHolders must already have run for
     * that class, which every caller here does first.
     */
    private static HashMap<Class<?>, HashMap<String, ClassField>> fieldsCache = new HashMap<>();
    /**
     * Class to JSON name to holder. It holds primary names, alternate names whose holder has no
     * fromObject, and SqlColumn names of tokenize-linkable fields.
     */
    private static HashMap<Class<?>, HashMap<String, JsonKeyHolder>> cachedHolders = new HashMap<>();
    /**
     * Class to fromObject name to the holders whose value lives inside the nested JSON object of
     * that name, or inside the enclosing object for ROOT.
     */
    private static HashMap<Class<?>, HashMap<String, List<JsonKeyHolder>>> cachedReferenceHolders = new HashMap<>();

    /**
     * Converters keyed first by class, then by JSON name. Both explicit registrations and
     * converters declared in JsonKey annotations end up here.
     */
    private static HashMap<Class<?>, HashMap<String, ValueConverter>> mAdditionalConverters = new HashMap<>();

    /**
     * Registers a converter for one JSON name of one class, replacing any earlier converter for
     * the same pair. From then on it takes precedence over type-based reading in fromJson,
     * process, update and processUpdate.
     */
    public static void addValueConverter(Class<?> clazz,String key, ValueConverter converter){
        HashMap<String, ValueConverter> converters = mAdditionalConverters.get(clazz);
        if(converters == null){
            converters = new HashMap<String, ValueConverter>();
            mAdditionalConverters.put(clazz, converters);
        }

        converters.put(key, converter);
    }

    /**
     * Uses needToParseSql = true, so SqlColumn fields marked tokenize-linkable are mapped even
     * without a JsonKey.
     */
    public static HashMap<String, JsonKeyHolder> getHolders(Class<?> clazz) {
        return getHolders(clazz, true);
    }

    /**
     * JsonKey.Empty marks "no converter". Any other class is instantiated through
     * FastlineUtils.createObject and registered under the given class and key, so
     * processWithConverter finds it by that JSON name.
     */
    private static ValueConverter instantiateConverterIfPossible(Class<?> clazz, JsonKeyHolder holder,String key){
        if(!JsonKey.Empty.class.isAssignableFrom(holder.valueConverter)){
            ValueConverter converter = (ValueConverter) FastlineUtils.createObject(holder.valueConverter);
            addValueConverter(clazz,key,converter);
            return converter;
        }
        return null;
    }

    /**
     * Builds and caches the holder map on the first call for a class; later calls return the
     * cached map whatever needToParseSql is. The flag of the first call therefore decides whether
     * SQL-only fields are ever included for that class. The method is synchronized so that
     * concurrent first calls do not build two maps.
     */
    public static synchronized HashMap<String, JsonKeyHolder> getHolders(Class<?> clazz,boolean needToParseSql) {
        HashMap<String,JsonKeyHolder> holders;
        // The assignment inside the condition both reads the cache and keeps the cached map for
        // the return at the end.
        if((holders = cachedHolders.get(clazz)) == null) {
            holders = new HashMap<>();
            ClassField[] classFields = ClassField.collectFields(clazz);
            HashMap<String,ClassField> classFieldsMap = new HashMap<>();
            // Both maps are cached before the loop fills them, so the cached instances are the
            // ones that receive the entries.
            fieldsCache.put(clazz,classFieldsMap);
            cachedHolders.put(clazz,holders);
            for (ClassField field : classFields) {
                JsonKey jsonKey = field.getAnnotation(JsonKey.class);
                if (jsonKey != null) {
                    JsonKeyHolder holder = new JsonKeyHolder();
                    holder.classField = field;
                    // The annotation value wins; an empty value falls back to the field name, so
                    // `@JsonKey int id` is read from "id".
                    holder.jsonName = resolveJsonKeyName(jsonKey, field);
                    holder.fromObject = jsonKey.fromObject();
                    holder.valueConverter = jsonKey.converter();
                    // Registers the annotated converter under the primary JSON name.
                    instantiateConverterIfPossible(clazz,holder,holder.getJsonName());
                    SqlColumn column;
                    // The column name is only stored here, for callers of getSqlColumnName; JSON
                    // parsing does not use it.
                    if ((column = field.getAnnotation(SqlColumn.class)) != null) {
                        holder.sqlColumnName = FastlineSql.resolveColumnName(column, field);
                    }
                    holders.put(holder.jsonName, holder);
                    // A holder with fromObject goes into both maps, so it is found when its own
                    // name appears at top level and also when its wrapper object appears.
                    addToCacheReferenceHolderIfRequired(clazz, holder);
                    // An alternate name gives a second holder for the same field. Either JSON key
                    // then fills the field.
                    if (!TextUtils.isEmpty(jsonKey.alternate())) {
                        JsonKeyHolder alternateHolder = new JsonKeyHolder();
                        alternateHolder.classField = field;
                        alternateHolder.jsonName = jsonKey.alternate();
                        alternateHolder.sqlColumnName = holder.sqlColumnName;
                        // Links back to the primary holder, so obtainJsonName reports changes
                        // under the primary name even when the alternate key was matched.
                        alternateHolder.originHolder = holder;
                        alternateHolder.fromObject = jsonKey.fromObject();
                        alternateHolder.valueConverter = jsonKey.converter();
                        // Registers a separate converter instance under the alternate name,
                        // because processWithConverter looks converters up by the matched holder's
                        // own JSON name.
                        instantiateConverterIfPossible(clazz,alternateHolder,alternateHolder.getJsonName());
                        // An alternate holder with fromObject is only reachable through its
                        // wrapper object; without fromObject it is matched directly by name.
                        if (!addToCacheReferenceHolderIfRequired(clazz, alternateHolder)) {
                            holders.put(alternateHolder.jsonName, alternateHolder);
                        }
                    }
                }else if(needToParseSql){
                    SqlColumn sqlColumn = field.getAnnotation(SqlColumn.class);
                    if(sqlColumn != null){
                        // A tokenize-linkable column is mapped under its column name as the JSON
                        // name, with no converter and no fromObject.
                        if(sqlColumn.isTokenizeKeyLinkable()){
                            JsonKeyHolder keyHolder = new JsonKeyHolder();
                            keyHolder.classField = field;
                            keyHolder.jsonName = FastlineSql.resolveColumnName(sqlColumn, field);
                            keyHolder.sqlColumnName = keyHolder.jsonName;
                            holders.put(keyHolder.jsonName, keyHolder);
                        }
                    }
                }
                // Every collected field is recorded by name, annotated or not, which is what later
                // fieldsCache lookups by getFieldName rely on.
                classFieldsMap.put(field.getFieldName(), field);
            }
        }
        return holders;
    }
    /**
     * Appends the holder to the list for its fromObject name, creating the per-class map and the
     * list on first use. It returns true only when the holder had a fromObject and was added; the
     * lists are CopyOnWriteArrayList.
     */
    private synchronized static boolean addToCacheReferenceHolderIfRequired(Class<?> clazz, JsonKeyHolder holder) {
        if (!TextUtils.isEmpty(holder.fromObject)) {
            HashMap<String, List<JsonKeyHolder>> holdersMap = cachedReferenceHolders.get(clazz);
            if (holdersMap == null) {
                holdersMap = new HashMap<>();
                cachedReferenceHolders.put(clazz, holdersMap);
            }
            List<JsonKeyHolder> holdersList = holdersMap.get(holder.fromObject);
            if (holdersList == null) {
                holdersList = new CopyOnWriteArrayList<>();
                holdersMap.put(holder.fromObject, holdersList);
            }
            holdersList.add(holder);
            return true;
        } else return false;
    }

    /**
     * Convenience overloads that pass null for the missing additional values and callback.
     */
    public static <T> ArrayList<T> fromJsonArray(Class<?> clazz, JSONArray jsonArray) {
        return fromJsonArray(clazz, jsonArray, null, null);
    }

    public static <T> ArrayList<T> fromJsonArray(Class<?> clazz, JSONArray jsonArray,OnItemParsedCallback onItemParsedCallback) {
        return fromJsonArray(clazz, jsonArray, null, onItemParsedCallback);
    }

    public static <T> ArrayList<T> fromJsonArray(Class<?> clazz, JSONArray jsonArray, Map<String, Object> additionalValues) {
        return fromJsonArray(clazz, jsonArray,additionalValues,null);
    }

    /**
     * Reads each element with optJSONObject, so a non-object element becomes null. fromJson then
     * returns null for it and nothing is added to the list. The callback still runs for every
     * index, including those with a null item and a null JSON element.
     */
    public static <T> ArrayList<T> fromJsonArray(Class<?> clazz, JSONArray jsonArray, Map<String, Object> additionalValues,OnItemParsedCallback onItemParsedCallback) {
        ArrayList<T> array = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            T t = fromJson(clazz, jsonObject,additionalValues);
            if(t != null) array.add(t);
            if(onItemParsedCallback != null) onItemParsedCallback.onItemParsed(t,jsonObject);
        }
        return array;
    }

    /**
     * Returns null for null or empty text. Text whose first character is "[" becomes an array of
     * clazz, cast to T, in which non-object elements stay null rather than being skipped. Anything
     * else is parsed as a single object. A JSONException is printed and gives null.
     */
    public static <T> T fromJson(Class<?> clazz, String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            else if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                int length = jsonArray.length();
                Object[] array = (Object[]) Array.newInstance(clazz, length);
                for (int i = 0; i < length; i++) {
                    array[i] = fromJson(clazz, jsonArray.optJSONObject(i));
                }
                return (T) array;
            } else {
                JSONObject jsonObject = new JSONObject(json);
                return (T) fromJson(clazz, jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T fromJson(Class<?> clazz, Object instance, InputStream inputStream) {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        if (instance == null && FastlineUtils.createObject(clazz) == null) {
            return null;
        }
        HashMap<String, JsonKeyHolder> holdersMap = getHolders(clazz);
        try {
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    continue;
                }
                Field field = holdersMap.get(name).classField.getField();
                field.setAccessible(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // stream values are not mapped onto the object yet
        return null;
    }

    public static <T> T fromJson(Class<?> clazz, JSONObject jsonObject) {
        return fromJson(clazz, null, jsonObject, true);
    }

    public static <T> T fromJson(Class<?> clazz, JSONObject jsonObject,Map<String, Object> additionalValues) {
        return fromJson(clazz, null, jsonObject,additionalValues, true);
    }

    /**
     * Uses the runtime class of the instance to choose holders, so a subclass instance is filled
     * using the subclass's annotated fields.
     */
    public static <T> T fromJson(Object instance, JSONObject jsonObject) {
        return fromJson(instance, jsonObject, true);
    }

    public static <T> T fromJson(Object instance, JSONObject jsonObject, boolean explicitNulls) {
        return fromJson(instance.getClass(), instance, jsonObject, explicitNulls);
    }

    public static <T> T fromJson(Class<?> clazz, Object instance, JSONObject jsonObject) {
        return fromJson(clazz, instance, jsonObject, true);
    }

    public static <T> T fromJson(Class<?> clazz, Object instance, JSONObject jsonObject, boolean explicitNulls) {
        return fromJson(clazz,instance,jsonObject,null,explicitNulls);
    }

    public static <T> T fromJson(Class<?> clazz, Object instance, JSONObject jsonObject,Map<String,Object> additionalValues, boolean explicitNulls) {
        // Passes no parent, so ROOT holders are read from jsonObject itself.
        return fromJson(clazz,instance,jsonObject,null,additionalValues,explicitNulls);
    }

    /**
     * Returns (converted value, true) when a converter is registered for this class and JSON name;
     * callers then store the value as it is, even if it is null. Returns (null, false) otherwise,
     * so callers fall back to type dispatch. The converter receives the whole containing JSON
     * object and the key, so it can combine sibling values.
     */
    private static Pair<Object,Boolean> processWithConverter(Class<?> clazz,Object instance, JsonKeyHolder jsonKeyHolder, String key,JSONObject json){
        if(!FastlineUtils.isNullOrEmpty(mAdditionalConverters)) {
            HashMap<String, ValueConverter> objectHashMap = mAdditionalConverters.get(clazz);
            if(!FastlineUtils.isNullOrEmpty(objectHashMap)){
                ValueConverter converter = objectHashMap.get(key);
                if(converter != null){
                    return Pair.create(converter.handleConvert(instance,json,key),true);
                }
            }
        }
        return Pair.create(null,false);
    }

    /**
     * Core parse. It returns null when jsonObject is null or no instance can be created, and
     * otherwise the filled instance, which is the same object when one was passed in. parent is
     * the object that contains jsonObject when this call parses a nested field; ROOT holders read
     * from it.
     */
    public static <T> T fromJson(Class<?> clazz, Object instance, JSONObject jsonObject,JSONObject parent,Map<String, Object> additionalValues, boolean explicitNulls) {
        if (jsonObject == null) return null;
        if (instance == null && (instance = FastlineUtils.createObject(clazz)) == null) {
            return null;
        }
        HashMap<String, JsonKeyHolder> holdersMap = getHolders(clazz);
        // Iterates the JSON keys, not the holders, so fields whose key is absent keep their
        // current values; this allows filling an existing instance partially.
        Iterator<String> jsonNames = jsonObject.keys();
        while (jsonNames.hasNext()) {
            String key = jsonNames.next();
            JsonKeyHolder jsonKeyHolder = holdersMap.get(key);
            if (jsonKeyHolder != null) {
                try {
                    // A JSON null skips the key entirely and the field keeps its previous value.
                    // Because the holder was found under this same key, the isNull arguments
                    // further down are always false in this loop.
                    if(!jsonObject.isNull(key)) {
                        Field field = jsonKeyHolder.classField.getField();
                        field.setAccessible(true);
                        //check converter
                        Pair<Object,Boolean> pairValue = processWithConverter(clazz,instance,jsonKeyHolder,jsonKeyHolder.getJsonName(),jsonObject);
                        if(pairValue.second){
                            field.set(instance,pairValue.first);
                        }else if (!TextUtils.isEmpty(jsonKeyHolder.fromObject) && jsonObject.has(jsonKeyHolder.fromObject)) {
                            process(clazz,instance, field, jsonObject.optJSONObject(jsonKeyHolder.fromObject), jsonKeyHolder);
                        } else if (FastlineUtils.isLong(field)) {
                            // A string like "abc" reads as -1 here through DEF_NOT_SET_VALUE; a
                            // numeric string like "12" is coerced by org.json to 12.
                            FastlineUtils.setLong(instance, field, jsonObject.optLong(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE), jsonObject.isNull(jsonKeyHolder.jsonName));
                        } else if (FastlineUtils.isInteger(field)) {
                            FastlineUtils.setInteger(instance, field, jsonObject.optInt(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE), jsonObject.isNull(jsonKeyHolder.jsonName));
                        } else if (FastlineUtils.isDouble(field)) {
                            FastlineUtils.setDouble(instance, field, jsonObject.optDouble(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE), jsonObject.isNull(jsonKeyHolder.jsonName));
                        } else if (FastlineUtils.isText(field)) {
                            field.set(instance, jsonObject.isNull(jsonKeyHolder.jsonName) ? null : jsonObject.optString(jsonKeyHolder.jsonName));
                        } else if (FastlineUtils.isBoolean(field)) {
                            FastlineUtils.setBoolean(instance, field, jsonObject.optBoolean(jsonKeyHolder.jsonName), jsonObject.isNull(jsonKeyHolder.jsonName));
                        } else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                            // The element type comes from the component type for arrays and from
                            // the first generic argument for collections. A collection field must
                            // therefore be declared with a concrete class argument such as
                            // List<Item>; a raw type or wildcard makes the casts throw.
                            Class<?> fieldClass = null;
                            if (FastlineUtils.isArray(field)) {
                                fieldClass = field.getType().getComponentType();
                            } else if (FastlineUtils.isCollection(field)) {
                                Type type = field.getGenericType();
                                ParameterizedType parameterizedType = (ParameterizedType) type;
                                fieldClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
                            }
                            JSONArray array = jsonObject.optJSONArray(jsonKeyHolder.jsonName);
                            // A missing, non-array or empty JSON array sets the field to null, not
                            // to an empty container.
                            if (array == null || array.length() <= 0) {
                                Object obj = field.get(instance);
                                if (obj == null) {//do nothing, already null
                                } else {//update value to null, because we know, that array is empty
                                    field.setAccessible(true);
                                    field.set(instance, null);
                                }
                            } else {
                                try {
                                    // Elements of the boxed types handled by
                                    // getArrayPrimitiveValue are read directly. Any other element
                                    // is parsed as a nested object, and a non-object entry becomes
                                    // null.
                                    boolean isPrimitive = FastlineUtils.isPrimitiveType(fieldClass);
                                    if (FastlineUtils.isArray(field)) {
                                        int length = array.length();
                                        // Array.newInstance with the component type, cast to
                                        // Object[], so array fields must have a reference
                                        // component type such as Long[] or Item[].
                                        Object[] objectArray = (Object[]) Array.newInstance(fieldClass, length);
                                        for (int i = 0; i < length; i++) {
                                            objectArray[i] = isPrimitive ? getArrayPrimitiveValue(fieldClass, array, i) : FastlineJson.fromJson(fieldClass, array.optJSONObject(i));
                                        }
                                        field.set(instance, objectArray);
                                    } else if (FastlineUtils.isCollection(field)) {
                                        int length = array.length();
                                        @SuppressWarnings("unchecked")
                                        Collection<Object> objectArray = newCollection(field.getType());
                                        for (int i = 0; i < length; i++) {
                                            objectArray.add(isPrimitive ? getArrayPrimitiveValue(fieldClass, array, i) : FastlineJson.fromJson(fieldClass, array.optJSONObject(i)));
                                        }
                                        field.set(instance, objectArray);
                                    }
                                } catch (InstantiationException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A value that is not a JSON object, such as a string, leaves the
                            // field unchanged.
                            JSONObject object = jsonObject.optJSONObject(jsonKeyHolder.jsonName);
                            if (object != null) {
                                // Passes this object as the parent, so the child's ROOT holders
                                // can read values from it. Additional values are not handed down.
                                Object child = fromJson(field.getType(), null , object, jsonObject,null, explicitNulls);

                                field.set(instance, child);
                                // After setting the child, holders whose fromObject is this key
                                // are filled from the same nested object. For example, with fields
                                // "address" and "city" (fromObject "address"),
                                // {"address":{"city":"X"}} sets both.
                                HashMap<String, List<JsonKeyHolder>> refHolders = cachedReferenceHolders.get(clazz);
                                if(refHolders != null){
                                    List<JsonKeyHolder> children = refHolders.get(key);
                                    if(children != null){
                                        for(JsonKeyHolder holder : children){
                                            Field refField = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                                            process(clazz,instance,refField,object,holder);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // For a key with no holder, only a nested object value is used: either it is
                // merged into this instance per ParseInfo, or it feeds the reference holders for
                // that key.
                Object val = jsonObject.opt(key);
                if (val instanceof JSONObject) {
                    ParseInfo info = clazz.getAnnotation(ParseInfo.class);
                    boolean parsed = false;
                    if (info != null) {
                        // allToThis merges every unmatched nested object into this instance.
                        // Otherwise fromObject is a regular expression that must match the whole
                        // key. The recursive call has no parent, so ROOT holders inside it read
                        // from the nested object.
                        if (info.allToThis() || (!TextUtils.isEmpty(info.fromObject()) && key.matches(info.fromObject()))) {
                            fromJson(clazz, instance, (JSONObject) val, explicitNulls);
                            parsed = true;
                        }
                    }
                    if(!parsed){
                        //анотации нет, или не совпадает имя объекта, проверим обновления
                        HashMap<String, List<JsonKeyHolder>> refHolders = cachedReferenceHolders.get(clazz);
                        if(refHolders != null){
                            List<JsonKeyHolder> children = refHolders.get(key);
                            if(!FastlineUtils.isNullOrEmpty(children)){
                                for(JsonKeyHolder holder : children){
                                    try {
                                        Field refField = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                                        // Fills fields declared with fromObject equal to this key,
                                        // even though the class has no field for the wrapper
                                        // itself.
                                        process(clazz,instance,refField,(JSONObject) val,holder);
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Additional values are applied after all JSON keys, so they override parsed values. They
        // are set by plain reflection with no conversion, so each value must be assignable to its
        // field; keys with no holder are ignored.
        if(additionalValues != null){
            for(Map.Entry<String,Object> entry : additionalValues.entrySet()){
                JsonKeyHolder jsonKeyHolder = holdersMap.get(entry.getKey());
                if(jsonKeyHolder != null){
                    Field field = jsonKeyHolder.classField.getField();
                    field.setAccessible(true);
                    try {
                        field.set(instance,entry.getValue());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //if needs updates with #root get holder and try to find.
        HashMap<String, List<JsonKeyHolder>> refHolders = cachedReferenceHolders.get(clazz);
        // ROOT holders run last, so they override anything set earlier for the same fields.
        if(refHolders != null){
            List<JsonKeyHolder> children = refHolders.get(ROOT);
            if(!FastlineUtils.isNullOrEmpty(children)){
                for(JsonKeyHolder holder : children){
                    try {
                        Field field = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                        process(clazz,instance,field,parent != null ? parent : jsonObject,holder);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return (T) instance;
    }

    /**
     * Reads one holder's value from the given object, and only when the key is present, including
     * when its value is JSON null. Unlike the main loop, a JSON null reaches the setters here with
     * isNull true, and a text field becomes null.
     */
    private static void process(Class<?> clazz,Object instance,Field field,JSONObject object,JsonKeyHolder holder) throws IllegalAccessException {
        if(object != null) {
            if (object.has(holder.jsonName)) {
                field.setAccessible(true);
                //check converter
                Pair<Object,Boolean> pairValue = processWithConverter(clazz,instance,holder,holder.getJsonName(),object);
                // The converter result is stored first, even when it is null.
                if(pairValue.second){
                    field.set(instance,pairValue.first);
                } else if (FastlineUtils.isLong(field)) {
                    FastlineUtils.setLong(instance, field, object.optLong(holder.jsonName, DEF_NOT_SET_VALUE), object.isNull(holder.jsonName));
                } else if (FastlineUtils.isInteger(field)) {
                    FastlineUtils.setInteger(instance, field, object.optInt(holder.jsonName, DEF_NOT_SET_VALUE), object.isNull(holder.jsonName));
                } else if (FastlineUtils.isDouble(field)) {
                    FastlineUtils.setDouble(instance, field, object.optDouble(holder.jsonName, DEF_NOT_SET_VALUE), object.isNull(holder.jsonName));
                } else if (FastlineUtils.isText(field)) {
                    field.set(instance, object.isNull(holder.jsonName) ? null : object.optString(holder.jsonName));
                } else if (FastlineUtils.isBoolean(field)) {
                    FastlineUtils.setBoolean(instance, field, object.optBoolean(holder.jsonName), object.isNull(holder.jsonName));
                } else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                    //TODO: Parse array as well
                } else {
                    // A non-object value gives null from optJSONObject, and fromJson returns null
                    // for it, so {"child":"x"} sets an object field to null.
                    field.set(instance, FastlineJson.fromJson(field.getType(), object.optJSONObject(holder.jsonName)));
                }
            }
        }
    }

    /**
     * Any declared type that ArrayList can be assigned to (List, Collection, ArrayList) gets a new
     * ArrayList. Any other type is instantiated reflectively and must be concrete with a
     * no-argument constructor: HashSet works, but an interface like Set throws
     * InstantiationException, which callers catch and print.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> type) throws InstantiationException, IllegalAccessException {
        if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        return (Collection<Object>) type.newInstance();
    }

    /**
     * Matches only the boxed classes Long, Integer, Double, String or CharSequence, and Boolean;
     * any other class, or a JSON null entry, gives null. Numeric reads of non-numeric entries give
     * -1, and optString turns a number such as 5 into "5".
     */
    private static Object getArrayPrimitiveValue(Class<?> fieldClass, JSONArray array, int index) throws IllegalAccessException {
        if(array.isNull(index)) return null;
        if (fieldClass.equals(Long.class)) {
            return array.optLong(index, DEF_NOT_SET_VALUE);
        } else if (fieldClass.equals(Integer.class)) {
            return array.optInt(index, DEF_NOT_SET_VALUE);
        } else if (fieldClass.equals(Double.class)) {
            return array.optDouble(index, DEF_NOT_SET_VALUE);
        } else if (fieldClass.equals(String.class) || fieldClass.equals(CharSequence.class)) {
            return array.optString(index);
        } else if (fieldClass.equals(Boolean.class)) {
            return array.optBoolean(index);
        }
        return null;
    }

    /**
     * Uses no parent, so ROOT holders read from jsonObject.
     */
    public static ChangeHolder update(Object instance, JSONObject jsonObject) {
        return update(instance,jsonObject,null);
    }

    /**
     * Applies jsonObject to an existing instance and returns what changed: each changed JSON name,
     * with old and new values where scalar. It returns null for a null jsonObject and needs a
     * non-null instance. Unlike fromJson, JSON nulls are not skipped, and there is no ParseInfo
     * merging and no additional values.
     */
    public static ChangeHolder update(Object instance, JSONObject jsonObject,JSONObject parent) {
        if(jsonObject == null) return null;
        Class<?> clazz = instance.getClass();
        ChangeHolder changes = new ChangeHolder();
        Iterator<String> jsonKeys = jsonObject.keys();
        HashMap<String, JsonKeyHolder> holdersMap = getHolders(clazz);
        while (jsonKeys.hasNext()) {
            String jsonKey = jsonKeys.next();
            JsonKeyHolder jsonKeyHolder = holdersMap.get(jsonKey);
            if (jsonKeyHolder != null) {
                try {
                    Field field = jsonKeyHolder.classField.getField();
                    field.setAccessible(true);
                    // A converter value replaces the field only when FastlineUtils.equals reports
                    // a difference, and the change keeps the old and new objects.
                    Pair<Object,Boolean> pairValue = processWithConverter(clazz,instance,jsonKeyHolder,jsonKeyHolder.getJsonName(),jsonObject);
                    if(pairValue.second){
                        Object oldObj = field.get(instance);
                        if(!FastlineUtils.equals(oldObj,pairValue.first)) {
                            field.set(instance,pairValue.first);
                            // obtainJsonName records the change under the primary name, so
                            // matching an alternate "uid" for primary "id" is reported as "id".
                            changes.add(jsonKeyHolder.obtainJsonName(), oldObj, pairValue.first);
                        }
                    } else  if (!TextUtils.isEmpty(jsonKeyHolder.fromObject) && jsonObject.has(jsonKeyHolder.fromObject)) {
                        processUpdate(clazz,instance, field, jsonObject.optJSONObject(jsonKeyHolder.fromObject), jsonKeyHolder,changes);
                    } else if (FastlineUtils.isLong(field)) {
                        long fieldValue = field.getLong(instance);
                        // Missing, null or non-numeric JSON compares as -1. A field holding 5 with
                        // "n":null records 5 -> -1, while a field already at -1 records nothing
                        // and is not written.
                        long jsonValue = jsonObject.optLong(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                        if (fieldValue != jsonValue) {
                            FastlineUtils.setLong(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                            changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                        }
                    } else if (FastlineUtils.isInteger(field)) {
                        int fieldValue = field.getInt(instance);
                        int jsonValue = jsonObject.optInt(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                        if (fieldValue != jsonValue) {
                            FastlineUtils.setInteger(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                            changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                        }
                    } else if (FastlineUtils.isDouble(field)) {
                        double fieldValue = field.getDouble(instance);
                        double jsonValue = jsonObject.optDouble(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                        if (fieldValue != jsonValue) {
                            FastlineUtils.setDouble(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                            changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                        }
                    } else if (FastlineUtils.isText(field)) {
                        String oldString = (String) field.get(instance);
                        // JSON null maps to Java null, and TextUtils.equals treats two nulls as
                        // equal, so null to null records no change.
                        String newString = jsonObject.isNull(jsonKeyHolder.jsonName) ? null : jsonObject.optString(jsonKeyHolder.jsonName);
                        if (!TextUtils.equals(oldString, newString)) {
                            field.set(instance, newString);
                            changes.add(jsonKeyHolder.obtainJsonName(), oldString, newString);
                        }
                    } else if (FastlineUtils.isBoolean(field)) {
                        boolean oldValue = field.getBoolean(instance);
                        // optBoolean defaults to false, so JSON null or a non-boolean value
                        // against a false field records no change.
                        boolean newValue = jsonObject.optBoolean(jsonKeyHolder.jsonName);
                        if (oldValue != newValue) {
                            FastlineUtils.setBoolean(instance, field, newValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                            changes.add(jsonKeyHolder.obtainJsonName(), oldValue, newValue);
                        }
                    } else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                        Class<?> fieldClass = null;
                        if (FastlineUtils.isArray(field)) {
                            fieldClass = field.getType().getComponentType();
                        } else if (FastlineUtils.isCollection(field)) {
                            Type type = field.getGenericType();
                            ParameterizedType parameterizedType = (ParameterizedType) type;
                            fieldClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
                        }
                        JSONArray array = jsonObject.optJSONArray(jsonKeyHolder.jsonName);
                        // A missing or empty array clears the field and records the old container
                        // as the previous value.
                        if (array == null || array.length() <= 0) {
                            Object obj = field.get(instance);
                            if (obj == null) {
                                //do nothing, already null
                            } else {
                                //update value to null, because we know, that array is empty
                                field.set(instance, null);
                                changes.add(jsonKeyHolder.obtainJsonName(), obj, null);
                            }
                        } else {
                            try {
                                if (FastlineUtils.isArray(field)) {
                                    int length = array.length();
                                    Object[] objectArray = (Object[]) Array.newInstance(fieldClass, length);
                                    for (int i = 0; i < length; i++) {
                                        // Every element is parsed as a nested object with
                                        // fromJson, whatever the component type.
                                        objectArray[i] = FastlineJson.fromJson(fieldClass, array.optJSONObject(i));
                                    }
                                    Object[] oldArray = (Object[]) field.get(instance);
                                    // Array changes are recorded by name only, without old and new
                                    // values.
                                    boolean same = FastlineUtils.areArraysSame(oldArray, objectArray);
                                    if (!same) {
                                        field.set(instance, objectArray);
                                        changes.add(jsonKeyHolder.obtainJsonName());
                                    }
                                } else if (FastlineUtils.isCollection(field)) {
                                    int length = array.length();
                                    Collection<Object> objectArray = newCollection(field.getType());
                                    for (int i = 0; i < length; i++) {
                                        objectArray.add(FastlineJson.fromJson(fieldClass, array.optJSONObject(i)));
                                    }
                                    // Both the old and the new collections are cast to List for
                                    // the comparison, so this branch expects List-typed collection
                                    // fields.
                                    List<Object> oldArray = (List<Object>) field.get(instance);
                                    boolean same = FastlineUtils.areCollectionsSame(oldArray, (List<Object>) objectArray);
                                    if (!same) {
                                        field.set(instance, objectArray);
                                        changes.add(jsonKeyHolder.obtainJsonName());
                                    }
                                }
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Object oldObject = field.get(instance);
                        JSONObject jChild = jsonObject.optJSONObject(jsonKeyHolder.jsonName);
                        // A JSON null or a non-object value clears an existing child.
                        if (jChild == null) {
                            if (oldObject != null) {
                                field.set(instance, null);
                                changes.add(jsonKeyHolder.obtainJsonName(), oldObject, null);
                            } else {
                                //null & null, no changes
                            }
                        } else {
                            if (oldObject != null) {
                                // Updates the existing child in place, with this object as its
                                // parent. The child's own change set is attached under the child's
                                // class, and the field name is also recorded here.
                                ChangeHolder childHolder = update(oldObject, jChild, jsonObject);
                                if (!childHolder.isEmpty()) {
                                    changes.addReference(oldObject.getClass(), childHolder);
                                    changes.add(jsonKeyHolder.obtainJsonName());
                                }
                            } else {
                                // A new child is built from scratch, and every key of its JSON is
                                // listed as changed, whether or not the child class maps that key.
                                Object objectType = fromJson(field.getType(),  null, jsonObject.optJSONObject(jsonKeyHolder.jsonName), jsonObject,null, true);
                                field.set(instance, objectType);

                                ChangeHolder child = new ChangeHolder();
                                Iterator<String> jsonChildKeys = jChild.keys();
                                while (jsonChildKeys.hasNext()) {
                                    child.add(jsonChildKeys.next());
                                }
                                changes.addReference(objectType.getClass(), child);
                                changes.add(jsonKeyHolder.obtainJsonName());
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                //если в нашем объекте нет такого поля, ищем в указателях
                HashMap<String, List<JsonKeyHolder>> refHolders = cachedReferenceHolders.get(clazz);
                // optJSONObject yields null for a non-object value, in which case processUpdate
                // does nothing.
                if(refHolders != null){
                    List<JsonKeyHolder> children = refHolders.get(jsonKey);
                    if(!FastlineUtils.isNullOrEmpty(children)){
                        for(JsonKeyHolder holder : children){
                            try {
                                Field refField = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                                processUpdate(clazz,instance,refField,jsonObject.optJSONObject(jsonKey),holder,changes);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        //if needs updates with #root get holder and try to find.
        HashMap<String, List<JsonKeyHolder>> refHolders = cachedReferenceHolders.get(clazz);
        // ROOT holders run after all keys, reading from the parent when present, as in fromJson.
        if(refHolders != null){
            List<JsonKeyHolder> children = refHolders.get(ROOT);
            if(!FastlineUtils.isNullOrEmpty(children)){
                for(JsonKeyHolder holder : children){
                    try {
                        Field field = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                        processUpdate(clazz,instance,field,parent != null ? parent : jsonObject,holder,changes);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return changes;
    }

    /**
     * Update counterpart of process for a single holder read from a given object. It acts only
     * when the key is present, and it applies the same compare-then-set rules and change recording
     * as update.
     */
    private static void processUpdate(Class<?> clazz,Object instance,Field field,JSONObject jsonObject,JsonKeyHolder jsonKeyHolder,ChangeHolder changes) throws IllegalAccessException {
        if(jsonObject != null) {
            if (jsonObject.has(jsonKeyHolder.jsonName)) {
                field.setAccessible(true);
                Pair<Object,Boolean> pairValue = processWithConverter(clazz,instance,jsonKeyHolder,jsonKeyHolder.getJsonName(),jsonObject);
                if(pairValue.second){
                    Object oldObj = field.get(instance);
                    if(!FastlineUtils.equals(oldObj,pairValue.first)) {
                        field.set(instance,pairValue.first);
                        changes.add(jsonKeyHolder.jsonName, oldObj, pairValue.first);
                    }
                } else if (FastlineUtils.isLong(field)) {
                    long fieldValue = field.getLong(instance);
                    long jsonValue = jsonObject.optLong(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                    if (fieldValue != jsonValue) {
                        FastlineUtils.setLong(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                        changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                    }
                } else if (FastlineUtils.isInteger(field)) {
                    int fieldValue = field.getInt(instance);
                    int jsonValue = jsonObject.optInt(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                    if (fieldValue != jsonValue) {
                        FastlineUtils.setInteger(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                        changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                    }
                } else if (FastlineUtils.isDouble(field)) {
                    double fieldValue = field.getDouble(instance);
                    double jsonValue = jsonObject.optDouble(jsonKeyHolder.jsonName, DEF_NOT_SET_VALUE);
                    if (fieldValue != jsonValue) {
                        FastlineUtils.setDouble(instance, field, jsonValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                        changes.add(jsonKeyHolder.obtainJsonName(), fieldValue, jsonValue);
                    }
                } else if (FastlineUtils.isText(field)) {
                    String oldString = (String) field.get(instance);
                    String newString = jsonObject.isNull(jsonKeyHolder.jsonName) ? null : jsonObject.optString(jsonKeyHolder.jsonName);
                    if (!TextUtils.equals(oldString, newString)) {
                        field.set(instance, newString);
                        changes.add(jsonKeyHolder.obtainJsonName(), oldString, newString);
                    }
                } else if (FastlineUtils.isBoolean(field)) {
                    boolean oldValue = field.getBoolean(instance);
                    boolean newValue = jsonObject.optBoolean(jsonKeyHolder.jsonName);
                    if (oldValue != newValue) {
                        FastlineUtils.setBoolean(instance, field, newValue, jsonObject.isNull(jsonKeyHolder.jsonName));
                        changes.add(jsonKeyHolder.obtainJsonName(), oldValue, newValue);
                    }
                } else if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                    Class<?> fieldClass = null;
                    if (FastlineUtils.isArray(field)) {
                        fieldClass = field.getType().getComponentType();
                    } else if (FastlineUtils.isCollection(field)) {
                        Type type = field.getGenericType();
                        ParameterizedType parameterizedType = (ParameterizedType) type;
                        fieldClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
                    }
                    JSONArray array = jsonObject.optJSONArray(jsonKeyHolder.jsonName);
                    // objectBound stays null for a missing or empty array, and the comparison
                    // below then means "clear the field".
                    Object objectBound = null;
                    if (array == null || array.length() <= 0) {

                    } else {
                        try {
                            if (FastlineUtils.isArray(field)) {
                                int length = array.length();
                                Object[] objectArray = (Object[]) Array.newInstance(fieldClass, length);
                                for (int i = 0; i < length; i++) {
                                    objectArray[i] = FastlineJson.fromJson(fieldClass, array.optJSONObject(i));
                                }
                                objectBound = objectArray;
                            } else if (FastlineUtils.isCollection(field)) {
                                int length = array.length();
                                Collection<Object> objectArray = newCollection(field.getType());
                                for (int i = 0; i < length; i++) {
                                    objectArray.add(FastlineJson.fromJson(fieldClass, array.optJSONObject(i)));
                                }
                                objectBound = objectArray;
                            }
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        }
                    }
                    Object oldArray = field.get(instance);
                    boolean needUpdate = false;
                    // Four cases: both null means no change, null new or null old means change,
                    // and two distinct containers are compared element-wise. The identity check
                    // skips the comparison when both refer to the same object.
                    if (objectBound == null && oldArray == null) {//do nothing, just already same value
                    } else if (objectBound == null && oldArray != null) {//update value to null, because we know, that array is empty
                        needUpdate = true;
                    } else if (objectBound != null && oldArray == null) {//update from null to new array
                        needUpdate = true;
                    } else if(objectBound != oldArray){//if that not the same object, compare values.
                        if (FastlineUtils.isArray(field)) {
                            needUpdate = !FastlineUtils.areArraysSame((Object[]) oldArray, (Object[]) objectBound);
                        } else if (FastlineUtils.isCollection(field)) {
                            needUpdate = !FastlineUtils.areCollectionsSame((List<Object>) objectBound, (List<Object>) oldArray);
                        }
                    }
                    if(needUpdate) {
                        field.set(instance, objectBound);
                        changes.add(jsonKeyHolder.obtainJsonName());
                    }
                } else {
                    Object oldObject = field.get(instance);
                    JSONObject jChild = jsonObject.optJSONObject(jsonKeyHolder.jsonName);
                    if (jChild == null) {
                        if (oldObject != null) {
                            // The change is recorded with the old child before the field is
                            // cleared.
                            changes.add(jsonKeyHolder.obtainJsonName(), oldObject, null);
                            field.set(instance, null);
                        } else {
                            //null & null, no changes
                        }
                    } else {
                        if (oldObject != null) {
                            // The nested update gets no parent, so the child's ROOT holders read
                            // from the child's own JSON.
                            ChangeHolder childHolder = FastlineJson.update(oldObject, jChild);
                            if (!childHolder.isEmpty()) {
                                changes.addReference(oldObject.getClass(), childHolder);
                                changes.add(jsonKeyHolder.obtainJsonName());
                            }
                        } else {
                            // The new child is parsed without a parent; all its JSON keys are then
                            // listed as changed.
                            Object objectType = fromJson(field.getType(), jsonObject.optJSONObject(jsonKeyHolder.jsonName));
                            field.set(instance, objectType);

                            ChangeHolder child = new ChangeHolder();
                            Iterator<String> jsonChildKeys = jChild.keys();
                            while (jsonChildKeys.hasNext()) {
                                child.add(jsonChildKeys.next());
                            }
                            changes.addReference(objectType.getClass(), child);
                            changes.add(jsonKeyHolder.obtainJsonName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Omits null fields; returns null when object is null.
     */
    public static String toJson(Object object) {
        return toJson(object, false);
    }

    public static String toJson(Object object,boolean includeNulls) {
        JSONObject jObject = toJsonObject(object,includeNulls);
        return jObject != null ? jObject.toString() : null;
    }



    public static JSONObject toJsonObject(Object object) {
        return toJsonObject(object,false);
    }

    /**
     * Writes every holder's field under its JSON name in HashMap iteration order, not declaration
     * order. A field with an alternate name that has no fromObject appears twice, once under each
     * name. Fields read from a wrapper are written flat at the top level rather than nested back
     * into it.
     */
    public static JSONObject toJsonObject(Object object,boolean includeNulls) {
        if (object == null) return null;
        HashMap<String, JsonKeyHolder> holdersMap = getHolders(object.getClass());
        JSONObject result = new JSONObject();
        for (JsonKeyHolder key : holdersMap.values()) {
            try {
                Field field = key.classField.getField();
                field.setAccessible(true);
                Object value = field.get(object);
                // A null field is either skipped or written as JSON null, depending on
                // includeNulls.
                if (value == null){
                    if(includeNulls){
                        result.put(key.jsonName, JSONObject.NULL);
                    }
                    continue;
                }
                if (FastlineUtils.isArray(field, value)) {
                    // The element type comes from the declared array type, or, when the field is
                    // not declared as an array, from the runtime class of the value.
                    Class<?> fieldClass = FastlineUtils.isArray(field) ? field.getType().getComponentType() : field.get(object).getClass().getComponentType();
                    JSONArray array = new JSONArray();
                    for (Object obj : (Object[]) value) {
                        // Non-primitive elements are serialized recursively, and nulls are dropped
                        // unless includeNulls is set. Primitive elements are put as they are.
                        if(!FastlineUtils.isPrimitiveType(fieldClass)) {
                            if(obj != null || includeNulls) {
                                array.put(toJsonObject(obj,includeNulls));
                            }
                        }else{
                            array.put(obj);
                        }
                    }
                    result.put(key.jsonName, array);
                } else if (FastlineUtils.isCollection(field, value)) {
                    // The element type comes from the declared generic argument when the field is
                    // declared as a collection.
                    Class<?> fieldClass = FastlineUtils.isCollection(field) ? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : value.getClass().getComponentType();
                    JSONArray array = new JSONArray();
                    for (Object obj : (Collection<?>) value) {
                        if(!FastlineUtils.isPrimitiveType(fieldClass)) {
                            if(obj != null || includeNulls) {
                                array.put(toJsonObject(obj,includeNulls));
                            }
                        }else{
                            array.put(obj);
                        }
                    }
                    result.put(key.jsonName, array);
                } else if (!FastlineUtils.isPrimitiveFieldOrObject(field, value)) {
                    result.put(key.jsonName, toJsonObject(value,includeNulls));
                } else {
                    result.put(key.jsonName, value);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates a builder and fills it without nulls.
     */
    public static JsonBuilder toJsonBuilder(Object object) {
        JsonBuilder builder = new JsonBuilder();
        toJsonBuilder(object, builder,false);
        return builder;
    }

    public static void toJsonBuilder(Object object, JsonBuilder builder) {
        toJsonBuilder(object,builder,false);
    }

    /**
     * Passes each scalar field to builder.Value under its JSON name, and object must be non-null.
     * Array and collection fields are skipped with an error log. With includeNulls, a null becomes
     * "" for text, false for booleans and 0 for anything else.
     */
    public static void toJsonBuilder(Object object, JsonBuilder builder,boolean includeNulls) {
        HashMap<String, JsonKeyHolder> holdersMap = getHolders(object.getClass());
        for (JsonKeyHolder key : holdersMap.values()) {
            try {
                Field field = key.classField.getField();
                field.setAccessible(true);
                if (FastlineUtils.isArray(field) || FastlineUtils.isCollection(field)) {
                    Log.e(TAG, "Array and collections are not supported yet :(");
                    continue;
                }
                Object value = field.get(object);
                if (value == null){
                    if(includeNulls){
                        if(FastlineUtils.isText(field)){
                            builder.Value(key.jsonName,"");
                        }else if(FastlineUtils.isBoolean(field)){
                            builder.Value(key.jsonName,false);
                        }else{//all other numbers
                            builder.Value(key.jsonName,0);
                        }
                    }
                    continue;
                }
                builder.Value(key.jsonName, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-empty annotation value if set, otherwise the declared field name.
     */
    public static String resolveJsonKeyName(JsonKey key, Field field) {
        if (TextUtils.isEmpty(key.value()))
            return field.getName();
        return key.value();
    }

    /**
     * Same rule as above, for a ClassField.
     */
    public static String resolveJsonKeyName(JsonKey key, ClassField field) {
        if (TextUtils.isEmpty(key.value()))
            return field.getFieldName();
        return key.value();
    }

    public static class FastlineJsonChangeHolder extends ChangeHolder {
        /**
         * ChangeHolder that writes values back by JSON name. apply(object) stores the values kept
         * in mSelfObjects into the matching fields, and apply(dest, from, callback) copies the
         * fields named in selfChanges from one instance to another. Keys that match no holder are
         * ignored.
         */
        @Override
        public void apply(Object object) {
            Class<?> clazz = object.getClass();
            HashMap<String, JsonKeyHolder> holdersMap = FastlineJson.getHolders(object.getClass());
            for (String key : mSelfObjects.keySet()) {
                JsonKeyHolder holder = holdersMap.get(key);
                if (holder != null) {
                    // getHolders on the line above guarantees fieldsCache has an entry for this
                    // class.
                    Field field = fieldsCache.get(clazz).get(holder.getFieldName()).getField();
                    field.setAccessible(true);
                    try {
                        field.set(object, mSelfObjects.get(key));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void apply(Object dest, Object from, ChangeApplyCallback callback) {
            Class<?> clazz = dest.getClass();
            HashMap<String, JsonKeyHolder> holdersMap = FastlineJson.getHolders(dest.getClass());
            for (String key : selfChanges) {
                JsonKeyHolder holder = holdersMap.get(key);
                if (holder != null) {
                    Field field = ClassField.collectFieldsMap(clazz).get(holder.getFieldName()).getField();
                    field.setAccessible(true);
                    try {
                        field.set(dest, field.get(from));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (callback != null) {
                callback.onApply(this, dest, from);
            }
        }
    }

    /**
     * One entry per JSON name. An alternate name gets its own holder that points to the same field
     * and back to the primary holder through originHolder.
     */
    public static class JsonKeyHolder {
        private ClassField classField;
        private String jsonName;
        private String fromObject;
        private String sqlColumnName;
        private JsonKeyHolder originHolder;
        private Class<? extends ValueConverter> valueConverter;

        public String getFieldName() {
            return classField.getFieldName();
        }

        public String getJsonName() {
            return jsonName;
        }

        public String getFromObject() {
            return fromObject;
        }

        public String getSqlColumnName(){
            return sqlColumnName;
        }

        /**
         * For an alternate holder this returns the primary holder's name, so change records use
         * one name per field.
         */
        public String obtainJsonName() {
            return originHolder != null ? originHolder.jsonName : jsonName;
        }
    }

    /**
     * Called once per array element by fromJsonArray, with the parsed item, which may be null, and
     * its source JSON.
     */
    public interface OnItemParsedCallback<T>{
        public void onItemParsed(T object,JSONObject jsonItem);
    }

    /**
     * The returned object is assigned straight to the field by reflection, so it must match the
     * field's type. root is the JSON object that contains jsonName.
     */
    public interface ValueConverter<T>{
        public Object handleConvert(T instance,JSONObject root,String jsonName);
    }
}

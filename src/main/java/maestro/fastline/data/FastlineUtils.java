/*
 * Static reflection helpers for an SQL-mapping layer. They classify a Field's declared type
 * (number, boolean, text, enum, array, collection) and write primitive or wrapper fields, map
 * field types to SQL column types and values to SQL literals, and escape apostrophes. They also
 * build instances reflectively, copy and compare objects field by field through
 * ClassField.collectFieldsMap, and escape text as JSON strings. The deprecated getFieldClass
 * family walks generic signatures to find the concrete class behind a type variable, array
 * component or collection element, recursing into superclasses. The type predicates feed the SQL
 * mapping and comparison methods; the only shared state is the static DEF_PARAMS bundle.
 */
package maestro.fastline.data;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.sql.FastlineSql;

public class FastlineUtils {

    /**
     * Pattern that wraps a value in single quotes for SQL literals; strings go through
     * normalizeString first, so an embedded apostrophe cannot end the quoted literal.
     */
    private static final String STR_TO_SQL_STATEMENT_PTRN = "'%s'";
    /**
     * Booleans are stored as 1 and 0, which matches the INTEGER column type that toSqlType gives
     * boolean fields.
     */
    private static final String SQL_TRUE = "1";
    private static final String SQL_FALSE = "0";
    public static final String TAG = FastlineUtils.class.getSimpleName();
    private static final String SQL_NULL = "NULL";
    /**
     * A single static, mutable Bundle shared by every caller, so anything put into it is visible
     * to all users of DEF_PARAMS.
     */
    public static final Bundle DEF_PARAMS = new Bundle();

    //---------- fields type checking --------------------//
    public static boolean isByte(Field field) {
        return ((field.getType().isPrimitive() && field.getType().equals(byte.class))) ||
                field.getType().equals(Byte.class);
    }

    public static void setByte(Object existingObject, Field field, byte value, boolean useWrappers) throws IllegalAccessException {
        // setAccessible lets the write reach private fields, and the primitive branch uses the
        // typed setter so no boxing happens; every setter below follows the same pattern.
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setByte(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Byte(value));
        }
    }

    public static boolean isShort(Field field) {
        return ((field.getType().isPrimitive() && field.getType().equals(short.class))) ||
                field.getType().equals(Short.class);
    }

    public static void setShort(Object existingObject, Field field, short value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setShort(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Short(value));
        }
    }

    public static boolean isChar(Field field) {
        // Only primitive char counts; a Character-typed field is not matched, so setChar writes
        // only to primitive fields.
        return (field.getType().isPrimitive() && field.getType().equals(char.class));
    }

    public static void setChar(Object existingObject, Field field, char value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setChar(existingObject, value);
        }
    }

    public static boolean isLong(Field field) {
        return (field.getType().isPrimitive() && field.getType().equals(long.class)) ||
                field.getType().equals(Long.class);
    }

    public static void setLong(Object existingObject, Field field, long value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setLong(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Long(value));
        }
    }

    public static boolean isDouble(Field field) {
        return (field.getType().isPrimitive() && field.getType().equals(double.class)) ||
                field.getType().equals(Double.class);
    }

    public static void setDouble(Object existingObject, Field field, double value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setDouble(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Double(value));
        }
    }

    public static boolean isFloat(Field field) {
        return (field.getType().isPrimitive() && field.getType().equals(float.class)) ||
                field.getType().equals(Float.class);
    }

    public static void setFloat(Object existingObject, Field field, float value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setFloat(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Float(value));
        }
    }

    public static boolean isInteger(Field field) {
        return (field.getType().isPrimitive() && field.getType().equals(int.class)) ||
                field.getType().equals(Integer.class);
    }

    public static void setInteger(Object existingObject, Field field, int value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setInt(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Integer(value));
        }
    }

    public static boolean isBoolean(Field field) {
        return (field.getType().isPrimitive() && field.getType().equals(boolean.class)) ||
                field.getType().equals(Boolean.class);
    }

    public static void setBoolean(Object existingObject, Field field, boolean value, boolean useWrappers) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.getType().isPrimitive()) {
            field.setBoolean(existingObject, value);
        } else {
            field.set(existingObject, useWrappers ? null : new Boolean(value));
        }
    }

    public static boolean isText(Field field) {
        // Exact type match: a field declared as StringBuilder or another CharSequence subtype is
        // not treated as text here.
        return String.class.equals(field.getType()) ||
                CharSequence.class.equals(field.getType());
    }

    public static boolean isArray(Field field) {
        return field.getType().isArray();
    }

    public static boolean isArray(Field field, Object obj) {
        // For a field declared as Object the runtime value decides, so obj must be non-null there;
        // for any other declared type obj is ignored.
        if (field.getType().equals(Object.class))
            return obj.getClass().isArray();
        return isArray(field);
    }

    public static boolean isCollection(Field field) {
        return Collection.class.isAssignableFrom(field.getType());
    }

    public static boolean isCollection(Field field, Object obj) {
        // Same rule as isArray(Field, Object): an Object-typed field is judged by the runtime
        // class of obj, which must not be null.
        if (field.getType().equals(Object.class))
            return Collection.class.isAssignableFrom(obj.getClass());
        return isCollection(field);
    }

    public static boolean isEnum(Field field) {
        return field.getType().isEnum();
    }

    public static boolean isBooleanInstance(Class<?> clazz) {
        return boolean.class.equals(clazz) ||
                Boolean.class.equals(clazz);
    }

    @SafeVarargs
    public static <T> boolean isNullOrEmpty(T... array) {
        // Called with no arguments, the varargs array is empty, so the result is true.
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isNullOrEmpty(Set<?> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.size() == 0;
    }

    public static String normalizeString(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Apostrophes are swapped for the "&apostraphe;" entity before a string is quoted into
            // SQL, and backwardString reverses the swap; null and empty strings come back
            // unchanged.
            return str.replaceAll("'", "&apostraphe;");
        }
        return str;
    }

    public static String backwardString(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.replaceAll("&apostraphe;", "'");
        }
        return str;
    }

    public static String toSqlStatementValue(Object value) {
        // Order matters: strings are escaped and quoted, null becomes the bare NULL keyword,
        // booleans become 1 or 0, and anything else is quoted through String.valueOf, e.g. 42
        // gives '42' and "it's" gives 'it&apostraphe;s'.
        if (value instanceof String) {
            return String.format(STR_TO_SQL_STATEMENT_PTRN, normalizeString((String) value));
        }

        if (value == null) {
            return SQL_NULL;
        }

        if (isBooleanInstance(value.getClass())) {
            return ((Boolean) value) ? SQL_TRUE : SQL_FALSE;
        }

        return String.format(STR_TO_SQL_STATEMENT_PTRN, String.valueOf(value));
    }

    public static String toSqlType(SqlColumn column, Field field) {
        // The date flag is checked first, so a long field marked as a date still maps to DATETIME;
        // booleans are checked before integers and also map to INTEGER. Byte, short, char, arrays
        // and other objects fall through to null.
        if (column.isDate()) {
            return "DATETIME";
        } else if (isBoolean(field)) {
            return "INTEGER";
        } else if (isText(field) || isEnum(field)) {
            return "TEXT";
        } else if (isInteger(field) || isLong(field)) {
            return "INTEGER";
        } else if (isDouble(field) || isFloat(field)) {
            return "REAL";
        }
        return null;
    }

    public static boolean isPrimitive(Field field) {
        // Wider than the name suggests: text and enum fields count too, as do byte, short and
        // primitive char.
        return isLong(field)    ||
                isDouble(field) ||
                isFloat(field)  ||
                isInteger(field)||
                isBoolean(field)||
                isText(field)   ||
                isEnum(field)   ||
                isByte(field)   ||
                isShort(field)  ||
                isChar(field);
    }

    // A zero long or int value is treated as "not set".
    public static boolean isPrimitiveNull(Field field, Object obj) {
        // The casts require obj to be the Long or Integer read from this field; other field types
        // never count as null here, so a double 0.0 is a real value.
        if (isLong(field) && ((Long) obj).longValue() == 0L) return true;
        if (isInteger(field) && ((Integer) obj).intValue() == 0) return true;

        return false;
    }

    public static boolean isPrimitiveType(Class<?> type) {
        // Narrower than isPrimitive: Float, Short, Byte, Character and enums are left out, and
        // only boxed classes appear because a runtime value's class is never a primitive class.
        return type.equals(String.class) ||
                type.equals(Long.class) ||
                type.equals(Double.class) ||
                type.equals(Integer.class) ||
                type.equals(Boolean.class) ||
                type.equals(CharSequence.class);
    }

    public static boolean isPrimitiveFieldOrObject(Field field, Object object) {
        // An Object-typed field is judged by the runtime class of the value, which must be
        // non-null; any other field is judged by its declaration.
        return Object.class.equals(field.getType()) ? isPrimitiveType(object.getClass()) : isPrimitive(field);
    }

    public static boolean isObjectNull(Field field, Object obj) {
        // True both for a real null and for a zero long or int, via isPrimitiveNull.
        if (obj == null) return true;

        return isPrimitiveNull(field, obj);
    }

    public static String[] convertToStringArray(Object... array) {
        int length = array.length;
        String[] values = new String[array.length];
        for (int i = 0; i < length; i++) {
            // String.valueOf turns a null element into the text "null" instead of leaving it null.
            values[i] = String.valueOf(array[i]);
        }

        return values;
    }

    public static Object createObject(Class<?> type) {
        // First tries Class.newInstance, which needs an accessible no-argument constructor.
        Object object = instantiateObject(type);
        if (object == null) {
            Constructor constructor = null;
            // Fallback: the first public constructor, or else the first declared one, is made
            // accessible and called with no arguments; if it needs parameters, newInstance throws
            // IllegalArgumentException, which is caught like the other failures.
            if (type.getConstructors().length > 0) {
                constructor = type.getConstructors()[0];
            } else if (type.getDeclaredConstructors().length > 0) {
                constructor = type.getDeclaredConstructors()[0];
            }

            if (constructor != null) {
                constructor.setAccessible(true);
                try {
                    object = constructor.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path ends here with a logged error and a null return, so callers must
        // check for null.
        if (object == null) {
            Log.e(TAG, "Can't create new object instance, check if " +
                    type.getSimpleName() + " has empty public constructor");
        }

        return object;
    }

    private static Object instantiateObject(Class<?> type) {
        try {
            return type.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void objectToObject(Object object1, Object object2) {
        Class<?> type1 = object1.getClass();
        Class<?> type2 = object2.getClass();

        // Both maps are keyed by field name, and fields are matched purely by that key, so the two
        // classes need not be related.
        HashMap<String, ClassField> fields1 = ClassField.collectFieldsMap(type1);
        HashMap<String, ClassField> fields2 = ClassField.collectFieldsMap(type2);

        for (String key : fields1.keySet()) {
            try {
                ClassField classField1 = fields1.get(key);
                ClassField classField2 = fields2.get(key);

                // Fields present only in the source are skipped; fields present only in the target
                // are left untouched.
                if (classField2 == null) {
                    continue;
                }

                Field field1 = classField1.getField();
                Field field2 = classField2.getField();

                field1.setAccessible(true);
                field2.setAccessible(true);

                // If either side is a wrapper or object type, the generic get/set pair boxes and
                // unboxes as needed, e.g. an int source into an Integer target. Typed getters are
                // used only when both sides are primitive, so a long source goes through getLong
                // and setLong without boxing.
                if (!field1.getType().isPrimitive() || !field2.getType().isPrimitive()) {
                    field2.set(object2, field1.get(object1));
                } else if (isLong(field1)) {
                    field2.setLong(object2, field1.getLong(object1));
                } else if (isInteger(field1)) {
                    field2.setInt(object2, field1.getInt(object1));
                } else if (isDouble(field1)) {
                    field2.setDouble(object2, field1.getDouble(object1));
                } else if (isBoolean(field1)) {
                    field2.set(object2, field1.getBoolean(object1));
                } else {
                    field2.set(object2, field1.get(object1));
                }
            } catch (IllegalAccessException e) {
                // An access failure skips only this one field; copying continues with the rest.
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean areArraysSame(Object[] first, Object[] second) {
        // Both null counts as equal, one null or different lengths as unequal; otherwise elements
        // are compared pairwise by position with areObjectsSame, so order matters.
        if (first == null && second == null) {
            return true;
        } else if (first == null) {
            return false;
        } else if (second == null) {
            return false;
        } else if (first.length != second.length) {
            return false;
        }

        for (int i = 0, length = first.length; i < length; i++) {
            if (!areObjectsSame(first[i], second[i])) {
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public static boolean areCollectionsSame(List first, List second) {
        // Same rules as areArraysSame, applied to lists by index: [a, b] and [b, a] are different.
        if (first == null && second == null) {
            return true;
        } else if (first == null) {
            return false;
        } else if (second == null) {
            return false;
        } else if (first.size() != second.size()) {
            return false;
        }

        for (int i = 0, length = first.size(); i < length; i++) {
            if (!areObjectsSame(first.get(i), second.get(i))) {
                return false;
            }
        }

        return true;
    }

    public static boolean areObjectsSame(Object object1, Object object2) {
        // Both objects must be non-null because getClass is called on them; different runtime
        // classes are never the same, even when one extends the other.
        Class<?> type1 = object1.getClass();
        Class<?> type2 = object2.getClass();

        if (!type1.equals(type2)) {
            return false;
        }

        HashMap<String, ClassField> fields1 = ClassField.collectFieldsMap(type1);

        for (String key : fields1.keySet()) {
            try {
                ClassField classField1 = fields1.get(key);

                Field field1 = classField1.getField();

                field1.setAccessible(true);

                // Only long, int, double and boolean fields are compared with equals, and arrays
                // and lists recursively; String, float, enum and other fields are not examined, so
                // two objects that differ only in a String field count as the same.
                if (FastlineUtils.isLong(field1) || FastlineUtils.isInteger(field1) ||
                        FastlineUtils.isDouble(field1) || FastlineUtils.isBoolean(field1)) {
                    if (!equals(field1.get(object1), field1.get(object2))) return false;
                } else if (FastlineUtils.isArray(field1)) {
                    // The casts expect the array field to hold a reference array and the
                    // collection field to hold a List.
                    Object[] array1 = (Object[]) field1.get(object1);
                    Object[] array2 = (Object[]) field1.get(object2);

                    if (!areArraysSame(array1, array2)) return false;
                } else if (FastlineUtils.isCollection(field1)) {
                    List array1 = (List) field1.get(object1);
                    List array2 = (List) field1.get(object2);

                    if (!areCollectionsSame(array1, array2)) return false;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static <T> boolean listEqualsNoOrder(List<T> list1, List<T> list2) {
        // Compares as sets, so order and duplicates are ignored: [a, a, b] equals [b, a].
        return new HashSet<T>(list1).equals(new HashSet<T>(list2));
    }

    @SuppressWarnings("unchecked")
    public <T> T getPrimaryValue(FastlineSql fastlineSql, Object object) {
        FastlineSql.ColumnHolder column = fastlineSql.findPrimaryColumn(object.getClass());
        if (column != null) {
            Field field = column.getClassField().getField();
            field.setAccessible(true);
            try {
                return (T) field.get(object);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean equals(Object obj1, Object obj2) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    public static boolean expandedEquals(Object object1, Object object2) {
        // Only when both are Object arrays is the element-wise areArraysSame used; otherwise plain
        // equals applies, so two distinct int[] arrays compare by identity.
        if (object1 instanceof Object[] && object2 instanceof Object[]) {
            return areArraysSame((Object[]) object1, (Object[]) object2);
        }

        return equals(object1, object2);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createClass(Class<?> clazz, Object... arguments) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        int length = arguments.length;
        Class<?>[] types = new Class<?>[length];
        for (int i = 0; i < length; i++) {
            // The constructor lookup uses the exact runtime classes of the arguments, so passing 5
            // looks for a constructor taking Integer. One declared with int or Number is not
            // found, which gives NoSuchMethodException.
            types[i] = arguments[i].getClass();
        }
        return (T) clazz.getConstructor(types).newInstance(arguments);
    }

    public static Object[] createTypedArray(Class<?> clazz, int length) {
        // clazz must be a reference type for the cast to succeed; for example String.class and 3
        // give a String[3] filled with nulls.
        return (Object[]) Array.newInstance(clazz, length);
    }

    public static String toJsonValue(Object value) {
        // CharSequence values become quoted, escaped JSON strings; everything else goes through
        // String.valueOf unquoted, so numbers and booleans stay bare and null becomes the literal
        // null.
        if (value instanceof CharSequence) {
            return toStringJsonValue((CharSequence) value);
        }
        return String.valueOf(value);
    }

    private static String toStringJsonValue(CharSequence charSequence) {
        String result = "\"";
        for (int i = 0, length = charSequence.length(); i < length; i++) {
            char c = charSequence.charAt(i);
            // Quote, backslash and slash get a backslash prefix; the common control characters use
            // their short escapes.
            switch (c) {
                case '"':
                case	'\\':
                case	'/':
                    result += "\\" + c;
                    break;
                case    '\b':
                    result += "\\b";
                    break;
                case    '\f':
                    result += "\\f";
                    break;
                case '\n':
                    result += "\\n";
                    break;
                case '\r':
                    result += "\\r";
                    break;
                case '\t':
                    result += "\\t";
                    break;
                default:
                    if (c <= '\u001F') {
                        result += String.format("\\u%04x", (int)c);
                    } else {
                        result += c;
                    }
            }
        }

        return result + "\"";
    }

    /**
     * Resolve the class that belongs to a generic field, e.g. <T>
     * @param ownClass the class that holds the field
     * @param field the field to resolve
     * @param parentClass the class that holds the parent field;
     *                    if both parentClass and parentField are not null and useParent is set,
     *                    parentClass and parentField are resolved instead
     * @param parentField the parent field of the resolving field
     * @param useParent should we resolve with parent field, or not
     * @return found class or null
     */
    @Deprecated
    public static Class<?> getFieldClass(Class<?> ownClass, Field field, Class<?> parentClass, Field parentField, boolean useParent) {
        // Unless parent resolution is requested and both parent values are given, the field is
        // resolved in its own class with isOwn false; otherwise the parent field is resolved in
        // the parent class with isOwn true.
        if (parentClass == null || parentField == null || !useParent) {
            return getFieldClass(ownClass, field, false);
        }

        return getFieldClass(parentClass, parentField, true);
    }

    @Deprecated
    public static Class<?> getFieldClass(Class<?> ownClass, Field field) {
        // Resolves with isOwn true, so an array of a parameterized type is resolved through its
        // type argument instead of its raw type.
        return getFieldClass(ownClass, field, true);
    }

    /**
     * Resolve the class that belongs to a generic field, e.g. <T>
     * @param ownClass the class that holds the field
     * @param field the field to resolve
     * @param isOwn if false, an array of a parameterized type resolves to its raw type
     * @return found class or null
     */
    @Deprecated
    public static Class<?> getFieldClass(Class<?> ownClass, Field field, boolean isOwn) {
        if (field.getType().equals(Object.class)) {

        }

        Type leafType = field.getGenericType();
        // A bare type variable, such as a field declared T value, is looked up in the generic
        // superclass of ownClass.
        if (leafType instanceof TypeVariable) {
            return resolveGenericClass(leafType, ownClass, field);
        }

        // For a generic array such as List<String>[] with isOwn false, the raw component class
        // List is returned. Otherwise the component goes to resolveGenericClass, which yields a
        // class only when the component, or its first type argument, is a type variable.
        if (leafType instanceof GenericArrayType) {
            Type rawType = ((GenericArrayType) leafType).getGenericComponentType();
            if (!isOwn) {
                if (rawType instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType)rawType;
                    if (parameterizedType.getRawType() != null) {
                        rawType = parameterizedType.getRawType();
                        if (rawType instanceof Class<?>) return (Class<?>) rawType;
                    }
                }
            }
            return resolveGenericClass(rawType, ownClass, field);
        }

        if (leafType instanceof Class<?>) {
            Class<?> rawType = (Class<?>) leafType;
            // A plain array field such as String[] resolves to its component type, String.
            if (rawType.getComponentType() != null) {
                return rawType.getComponentType();
            }
        }

        // For a parameterized field such as List<String> the first type argument, String, is the
        // answer, and Map<String, Integer> likewise yields String. A type-variable argument, as in
        // List<T>, is resolved through the superclass.
        if (field.getGenericType() instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType) field.getGenericType();
            Type[] subType = type.getActualTypeArguments();
            Type tempType = subType[0];
            if (tempType instanceof Class<?>)
                return (Class<?>)tempType;
            return resolveGenericClass(tempType, ownClass, field);
        }

        // Remaining case: the field has an ordinary non-generic type, which is returned as
        // declared.
        return (Class<?>) field.getGenericType();
    }

    @Deprecated
    private static Class<?> resolveGenericClass(Object leafType, Class<?> ownClass, Field field) {
        Object rawType = leafType;
        // Takes the first type argument of a parameterized type. Only a type variable is resolved
        // further, using ownClass's direct superclass; anything else gives null.
        if (rawType instanceof ParameterizedType) {
            rawType = ((ParameterizedType) rawType).getActualTypeArguments()[0];
        }

        if (rawType instanceof TypeVariable) {
            return resolveGenericClass(ownClass, field, ownClass.getSuperclass(), (TypeVariable<?>) rawType);
        }

        return null;
    }

    // Looks up the type argument that the generic superclass binds to the given type variable.
    @Deprecated
    private static Class<?> resolveGenericClass(Class<?> clazz1, Field field, Class<?> superClass, TypeVariable<?> variable) {
        // Without a parameterized generic superclass on clazz1 there are no type arguments to
        // read, so the result is null.
        if (!(clazz1.getGenericSuperclass() instanceof ParameterizedType)) return null;

        ParameterizedType parameterizedType = (ParameterizedType) clazz1.getGenericSuperclass();
        Type resolveType = null;
        TypeVariable<?>[] typeVariables = superClass.getTypeParameters();

        if (!Object.class.equals(parameterizedType)) {
            // When the field is not declared in superClass, resolution restarts from superClass
            // with isOwn false, moving one level up the hierarchy with each recursion.
            if (!field.getDeclaringClass().equals(superClass)) {
                variable = null;
                resolveType = getFieldClass(superClass, field, false);
            }
        } else {
            variable = null;
        }

        if (resolveType == null) {
            // Finds the position of the variable among superClass's type parameters and takes the
            // argument that clazz1's superclass supplies at that position. Example: Box<T>
            // declares T value and IntBox extends Box<Integer>, so getFieldClass(IntBox.class,
            // value) reaches here with T at index 0 and returns Integer. If no parameter matches,
            // resolveType stays null and null is returned.
            for (int i = 0; i < superClass.getTypeParameters().length; i++) {
                if (typeVariables[i].equals(variable)) {
                    resolveType = parameterizedType.getActualTypeArguments()[i];

                    TypeVariable<?>[] variables = clazz1.getTypeParameters();
                    if (variables.length > 0) {
                        TypeVariable<?> variable1 = null;
                        if (!(resolveType instanceof TypeVariable<?>)) {
                            variable1 = typeVariables[i];
                        } else {
                            variable1 = (TypeVariable<?>) resolveType;
                        }

                        for (TypeVariable<?> tmpVariable : variables) {
                            if (variable1.getName().equals(tmpVariable.getName())) {
                                break;
                            }
                        }
                    }

                    break;
                }
            }
        }

        // The cast expects the argument found to be a concrete class.
        return (Class<?>) resolveType;
    }

}

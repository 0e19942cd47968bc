/*
 * Describes one instance field for reflection-based mapping: its name, the class it was collected
 * for, the class declaring it, array, collection and primitive flags, and the class to instantiate
 * for its values. getFields() caches per class the result of loadFields(), which walks the
 * hierarchy, skips static and OrmOneIgnore fields, and resolves type variables against generic
 * superclass declarations. The deprecated collect and sort helpers keep their own caches and do
 * not resolve types. Field objects are not kept; getField() looks the field up again by name on
 * each call.
 */
package maestro.fastline.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;

import maestro.fastline.data.annotations.OrmOneIgnore;

public class ClassField {

    private String fieldName;
    private Class<?> fieldClass;
    /**
     * Set only by loadFields for non-primitive fields: the declared class for plain types, the
     * innermost component for arrays, and the first type argument for parameterized types such as
     * List<Item>.
     */
    private Class<?> genericClass;
    private boolean isArray = false;
    private boolean isCollection = false;
    private boolean isPrimitive = false;

    /**
     * rootOwnerClass is the class whose fields were collected; selfOwnerClass is the class that
     * declares the field, and the deprecated helpers pass null for it when clazz itself declares
     * the field.
     */
    private Class<?> rootOwnerClass;
    private Class<?> selfOwnerClass;

    public ClassField(Field field, Class<?> rootOwnerClass, Class<?> selfOwnerClass) {
        this.rootOwnerClass = rootOwnerClass;
        this.selfOwnerClass = selfOwnerClass;
        this.fieldName = field.getName();
        this.isArray = FastlineUtils.isArray(field);
        this.isCollection = FastlineUtils.isCollection(field);
        this.isPrimitive = FastlineUtils.isPrimitive(field);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class<?> getRootOwnerClass() {
        return rootOwnerClass;
    }

    public Class<?> getSelfOwnerClass() {
        return selfOwnerClass;
    }

    /**
     * Prefers the resolved generic class, so a List<Item> field gives Item; otherwise fieldClass,
     * which for arrays is the component type. Both are null for primitive fields and for fields
     * built by the deprecated helpers.
     */
    public Class<?> getClassForCreateInstance() {
        return genericClass == null ? fieldClass : genericClass;
    }

    /**
     * Looks the field up on the declaring class, or on the root class when that is null. If none
     * is found it prints the trace and returns null, and getAnnotation() then throws
     * NullPointerException.
     */
    public Field getField() {
        try {
            return selfOwnerClass != null
                    ? selfOwnerClass.getDeclaredField(fieldName)
                    : rootOwnerClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public boolean isPrimitive() {
        return isPrimitive;
    }

    public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
        return getField().getAnnotation(annotationType);
    }

    @Override
    public boolean equals(Object another) {
        // Equality compares names only, so same-named fields declared in different classes are
        // equal.
        if (another instanceof ClassField) {
            ClassField af = (ClassField) another;
            return fieldName.equals(af.fieldName);
        }
        return super.equals(another);
    }

    @Override
    public String toString() {
        return "ClassField[@" + Integer.toHexString(hashCode()) + "]: " + fieldName;
    }




    //
    // static cache
    //

    public static final HashMap<Class<?>, ClassField[]> sFieldsCache = new HashMap<>();

    /**
     * Loading and caching happen under the cache's monitor, so concurrent first calls for one
     * class run loadFields once. The cached array itself is returned, not a copy.
     */
    public static ClassField[] getFields(Class<?> clazz) {
        ClassField[] fields;
        synchronized (sFieldsCache) {
            fields = sFieldsCache.get(clazz);
            if (fields == null) {
                fields = loadFields(clazz);
                sFieldsCache.put(clazz, fields);
            }
        }
        return fields;
    }

    public static ClassField[] loadFields(Class<?> clazz) {
        ArrayList<ClassField> result = new ArrayList<>();
        Class<?> iter = clazz;
        // Walks from clazz up to, but not including, Object, so subclass fields come before
        // inherited ones in the result.
        while (iter != null && !Object.class.equals(iter)) {
            Field[] fields = iter.getDeclaredFields();
            if (!FastlineUtils.isNullOrEmpty(fields)) {
                for (Field f : fields) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        if (f.getAnnotation(OrmOneIgnore.class) == null) {
                            ClassField classField = new ClassField(f, clazz, iter);
                            if (!classField.isPrimitive) {
                                Class<?> fieldClass = f.getType();
                                if (classField.isArray()) {
                                    fieldClass = f.getType().getComponentType();
                                }

                                // An Object-typed field or Object[] element is usually an erased
                                // type variable such as T, so its real class is looked up from the
                                // generic superclass declarations of clazz.
                                if (Object.class.equals(fieldClass)) {
                                    fieldClass = resolveFieldClass(clazz, clazz, f);
                                }
                                classField.fieldClass = fieldClass;

                                if (f.getGenericType() != null) {
                                    classField.genericClass = resolveFieldClass(clazz, clazz, f);
                                }
                            }
                            result.add(classField);
                        }
                    }
                }
            }
            iter = iter.getSuperclass();
        }
        return result.toArray(new ClassField[result.size()]);
    }

    /**
     * Resolves only plain classes, unwrapping array classes to their innermost component; any
     * other Type gives null.
     */
    private static Class<?> resolveFieldClass(Stack<Class<?>> stack, Field field) {
        return resolveFieldClass(stack, field, field.getGenericType());
    }

    private static Class<?> resolveFieldClass(Stack<Class<?>> stack, Field field, Type type) {
        if (type instanceof Class) {
            if (FastlineUtils.isArray(field)) {
                Class<?> componentType = (Class<?>) type;
                // Array class names begin with "[", so each call strips one array level;
                // String[][] reaches String after two recursions.
                if (componentType.getName().startsWith("[")) {
                    return resolveFieldClass(stack, field, componentType.getComponentType());
                }
            }
            return (Class<?>) type;

        }
        return null;
    }

    private static Class<?> resolveFieldClass(Class<?> clazz, Class<?> iter, Field field) {
        return resolveFieldClass(clazz, iter, field, field.getGenericType());
    }

    /**
     * Dispatches on the kind of Type. A class is returned, with arrays unwrapped. A generic array
     * recurses on its component. A parameterized type recurses on its first type argument only, so
     * Map<K, V> resolves K. A type variable falls through to the superclass-chain lookup.
     */
    private static Class<?> resolveFieldClass(Class<?> clazz, Class<?> iter, Field field, Type type) {
        if (type instanceof Class) {
            if (FastlineUtils.isArray(field)) {
                Class<?> componentType = (Class<?>) type;
                if (componentType.getName().startsWith("[")) {
                    return resolveFieldClass(clazz, iter, field, componentType.getComponentType());
                }
            }
            return (Class<?>) type;

        }
        TypeVariable<?> typeVariable = null;
        if (type instanceof TypeVariable<?>) {
            typeVariable = (TypeVariable) type;
        } else if (type instanceof GenericArrayType) {
            return resolveFieldClass(clazz, iter, field, ((GenericArrayType) type).getGenericComponentType());
        } else if (type instanceof ParameterizedType) {
            Type t = ((ParameterizedType) type).getActualTypeArguments()[0];
            return resolveFieldClass(clazz, iter, field, t);
        }

        // a subclass may expose its resolved generic type through a static "sGenericClass" field
        if (clazz.getSuperclass() != Object.class) {
            // If the collected class lacks that field or the field is not static, the exception is
            // printed and resolution goes on through the generic superclass.
            try {
                Field hasDeterminedSuperclass = clazz.getDeclaredField("sGenericClass");
                hasDeterminedSuperclass.setAccessible(true);
                return (Class) hasDeterminedSuperclass.get(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resolution starts at iter's direct superclass; typeVariable is still null for other Type
        // kinds, such as wildcards.
        return resolveGenericClass(clazz, iter, field, iter.getSuperclass(), typeVariable);
    }

    /**
     * Maps typeVariable to the argument iter passes to superclass. For Box extends Base<Item> and
     * a field T declared in Base<T>, T is index 0 of Base's parameters, so Item is returned. For a
     * field declared higher up, it first recurses with superclass as the new iter. The result is
     * null when iter's generic superclass is not parameterized or when the argument found is
     * itself a type variable.
     */
    private static Class<?> resolveGenericClass(Class<?> clazz, Class<?> iter, Field field, Class<?> superclass, TypeVariable<?> typeVariable) {
        if (iter.getGenericSuperclass() instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) iter.getGenericSuperclass();
            TypeVariable<?>[] typeParameters = superclass.getTypeParameters();
            Type type = null;
            if (!Object.class.equals(pt)) {
                if (field.getDeclaringClass().equals(superclass)) {
                    type = null;
                } else {
                    type = resolveFieldClass(clazz, superclass, field);
                    typeVariable = null;
                }
            } else {
                typeVariable = null;
            }

            if (type == null) {
                for (int p = 0; p < superclass.getTypeParameters().length; p++) {
                    TypeVariable<?> value = typeParameters[p];
                    if (value.equals(typeVariable)) {
                        type = pt.getActualTypeArguments()[p];
                        TypeVariable<?>[] superTypeParameters = iter.getTypeParameters();
                        if (superTypeParameters.length > 0) {
                            for (TypeVariable<?> superTypeParameter : superTypeParameters) {
                                TypeVariable<?> tv = value;
                                if (type instanceof TypeVariable<?>) {
                                    tv = (TypeVariable<?>) type;
                                }

                                if (tv.getName().equals(superTypeParameter.getName())) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            if (type instanceof Class<?>) {
                return (Class<?>) type;
            }

        }
        return null;
    }







    @Deprecated
    private static final HashMap<Class<?>, HashMap<String, ClassField>> mFieldsMapCache = new HashMap<>();

    /**
     * Includes static and OrmOneIgnore fields and resolves no classes. Fields declared by clazz
     * get a null selfOwnerClass, so getField() falls back to rootOwnerClass for them.
     */
    @Deprecated
    public static ClassField[] collectFields(Class<?> clazz) {
        ArrayList<ClassField> result = new ArrayList<>();
        addFields(result, clazz, null, clazz.getDeclaredFields());
        Class<?> superclass = clazz.getSuperclass();
        while (superclass != null && superclass != Object.class) {
            if (!FastlineUtils.isNullOrEmpty(superclass.getDeclaredFields())) {
                addFields(result, clazz, superclass, superclass.getDeclaredFields());
            }
            superclass = superclass.getSuperclass();
        }
        ClassField[] res = new ClassField[result.size()];
        result.toArray(res);
        return res;
    }

    @Deprecated
    private static void addFields(ArrayList<ClassField> fields, Class<?> clazz, Class<?> superclass, Field ... additionalFields) {
        for (Field f : additionalFields) {
            fields.add(new ClassField(f, clazz, superclass));
        }
    }

    @Deprecated
    public static HashMap<String, ClassField> collectFieldsMap(Class<?> clazz) {
        HashMap<String, ClassField> result;
        synchronized (mFieldsMapCache) {
            result = mFieldsMapCache.get(clazz);
            if (result == null) {
                result = new HashMap<>();
                addFields(result, clazz, null, clazz.getDeclaredFields());
                Class<?> superclass = clazz.getSuperclass();
                while (superclass != null && superclass != Object.class) {
                    if (!FastlineUtils.isNullOrEmpty(superclass.getDeclaredFields())) {
                        addFields(result, clazz, superclass, superclass.getDeclaredFields());
                    }
                    superclass = superclass.getSuperclass();
                }
                mFieldsMapCache.put(clazz, result);
            }
        }
        return result;
    }

    @Deprecated
    private static void addFields(HashMap<String, ClassField> result, Class<?> clazz, Class<?> superclass, Field ... fields) {
        for (Field f : fields) {
            if (!Modifier.isStatic(f.getModifiers()))
                result.put(f.getName(), new ClassField(f, clazz, superclass));
        }
    }

    @Deprecated
    public static ClassField[] getSortedFields(Class<?> clazz) {
        return getSortedFields(clazz, FIELDS_PRIMITIVE_COMPARATOR);
    }

    @Deprecated
    private static final HashMap<Class<?>, ClassField[]> sSortedFields = new HashMap<>();

    /**
     * Puts simple fields (integer, long, text, boolean, float, double, enum) before all others and
     * rates fields within each group equal. Since Arrays.sort on objects is stable, each group
     * keeps its collection order.
     */
    public static final Comparator<ClassField> FIELDS_PRIMITIVE_COMPARATOR = new Comparator<ClassField>() {
        @Override
        public int compare(ClassField field1, ClassField field2) {
            boolean simple1 = isSimpleField(field1);
            boolean simple2 = isSimpleField(field2);
            return simple1 && !simple2
                    ? -1
                    : !simple1 && simple2
                        ? 1
                        : 0;
        }

        private boolean isSimpleField(ClassField field) {
            Field f = field.getField();
            return FastlineUtils.isInteger(f)
                    || FastlineUtils.isLong(f)
                    || FastlineUtils.isText(f)
                    || FastlineUtils.isBoolean(f)
                    || FastlineUtils.isFloat(f)
                    || FastlineUtils.isDouble(f)
                    || FastlineUtils.isEnum(f);
        }
    };

    @Deprecated
    public static synchronized ClassField[] getSortedFields(Class<?> clazz, Comparator<ClassField> comparator) {
        ClassField[] fields = sSortedFields.get(clazz);
        if (fields == null) {
            Field[] selfFields = clazz.getDeclaredFields();
            int length = selfFields.length;
            fields = new ClassField[length];
            for (int i = 0; i < length; i++) {
                fields[i] = new ClassField(selfFields[i], clazz, null);
            }
            Class<?> superclass = clazz.getSuperclass();
            while (superclass != null && superclass != Object.class) {
                Field[] superclassFields = superclass.getDeclaredFields();
                if (!FastlineUtils.isNullOrEmpty(superclassFields)) {
                    int currentLength = fields.length;
                    int addedLength = superclassFields.length;
                    fields = Arrays.copyOf(fields, currentLength + addedLength);
                    for (int i = 0; i < addedLength; i++) {
                        fields[i + currentLength] = new ClassField(superclassFields[i], clazz, superclass);
                    }
                }
                superclass = superclass.getSuperclass();
            }
            Arrays.sort(fields, comparator);
            sSortedFields.put(clazz, fields);
        }
        return fields;
    }
}

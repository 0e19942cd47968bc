/*
 * Declares a field annotation, kept at runtime, that describes a column through flags, names and
 * class references. Among the flags, only deleteCascade and isTokenizeKeyLinkable default to true.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SqlColumn {
    boolean primary() default false;

    boolean autoincrement() default false;

    boolean notNull() default false;

    String defaultValue() default "";

    String value() default "";

    boolean isRowId() default false;

    boolean isDate() default false;

    boolean unique() default false;

    Class<?> converter() default Empty.class;

    /**
     * Annotation members cannot default to null, so this class is the default for converter,
     * foreign and fromDynamicTable.
     */
    class Empty {

    }

    Class<?> foreign() default Empty.class;

    String foreignColumn() default "";

    boolean deleteCascade() default true;

    boolean isTokenizeKeyLinkable() default true;

    Class<?> fromDynamicTable() default Empty.class;
}

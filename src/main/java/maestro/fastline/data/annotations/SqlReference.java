/*
 * Declares a field annotation, kept at runtime, that links a field to another table class and
 * column. The table defaults to the nested Empty class, and cleanBind and cascadeDelete default to
 * true.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SqlReference {
    Class<?> table() default Empty.class;

    boolean lazyLoading() default false;

    boolean cleanBind() default true;

    boolean skipNullFields() default false;

    String column() default "";

    String referenceColumn() default "";

    boolean cascadeDelete() default true;

    boolean constraintFromPrimary() default false;

    class Empty {

    }
}

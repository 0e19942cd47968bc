/*
 * Declares a class annotation, kept at runtime, with a table name and options for conflicts,
 * ordering and row ids. Its defaults are ignoreOnConflict true, replaceOnConflict false, orderAsc
 * true and limit -1.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SqlTable {
    String name() default "";

    boolean ignoreOnConflict() default true;

    boolean replaceOnConflict() default false;

    boolean trackInsertTime() default false;

    boolean orderAsc() default true;

    int limit() default -1;

    boolean includeRowId() default false;
}

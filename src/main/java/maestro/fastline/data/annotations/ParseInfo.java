/*
 * Declares a type-level annotation, kept at runtime, that holds three string settings and one
 * boolean flag. The strings default to empty and the flag to false.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParseInfo {
    String value() default "";
    String alternate() default "";
    String fromObject() default "";
    boolean allToThis() default false;

}

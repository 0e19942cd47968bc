/*
 * Declares a marker annotation for fields. It has no members and is kept at runtime so it can be
 * read by reflection.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OrmOneIgnore {
}

/*
 * Declares a field annotation, kept at runtime, that carries three string settings and a converter
 * class. The converter defaults to the nested Empty class, whose handleConvert returns null for
 * any input.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import maestro.fastline.data.json.FastlineJson;

import org.json.JSONObject;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String value() default "";
    String fromObject() default "";
    String alternate() default "";

    Class<? extends FastlineJson.ValueConverter> converter() default Empty.class;

    /**
     * Annotation members cannot default to null, so this class is the default converter. It
     * ignores all three arguments.
     */
    class Empty implements FastlineJson.ValueConverter {
        @Override
        public Object handleConvert(Object value, JSONObject processing, String field) {
            return null;
        }
    }
}

/*
 * Field annotation read at runtime by JsonOne to bind a field to a JSON name, extra root keys,
 * enclosing objects and an optional value converter.
 */
package maestro.fastline.data.jsonone;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.json.JSONObject;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonKey {

    String value() default "";

    String[] alternateKeys() default {""};

    String[] fromObjects() default {""};

    Class<? extends JsonOne.ValueConverter> converter() default Empty.class;


    /**
     * Marker default: JsonOne treats it as no explicit converter and looks for a class-wide
     * JSON_CONVERTER field on the model class instead.
     */
    public static class Empty implements JsonOne.ValueConverter {

        @Override
        public Object handleConvert(Object parent, JSONObject jsonObject, Object o, String key) {
            return null;
        }

    }

}

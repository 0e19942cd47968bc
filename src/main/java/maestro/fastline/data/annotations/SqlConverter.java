/*
 * Declares a field annotation, kept at runtime, that pairs a storage Type with a converter class.
 * Each Type constant holds a SQL type name, and several constants share one name.
 */
package maestro.fastline.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SqlConverter {
    class Empty {
    }

    // Integer, Long and Boolean all map to INTEGER, and Double and Float both map to REAL. A
    // caller that reads only getSqlType therefore cannot tell these constants apart.
    enum Type {
        Integer("INTEGER"),
        Long("INTEGER"),
        Double("REAL"),
        Float("REAL"),
        Text("TEXT"),
        Boolean("INTEGER"),
        Datetime("DATETIME");

        private String sqlType;

        Type(String sqlType) {
            this.sqlType = sqlType;
        }

        public String getSqlType() {
            return this.sqlType;
        }
    }

    Type type() default Type.Text;

    Class<?> converter() default Empty.class;
}

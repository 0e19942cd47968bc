// Part of the stand-in for the sign-in services' servers (Facebook's Graph API, VK's API): the JSON
// that it answers with, written with the JDK alone.
package stub.social;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the answers' objects and lists; the server stand-in's writer writes them. */
final class Json {

    private Json() {
    }

    /** An object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static String write(Object value) {
        return stub.backend.Json.write(value);
    }
}

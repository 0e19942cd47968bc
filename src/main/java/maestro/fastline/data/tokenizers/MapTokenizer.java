/*
 * Adapts a String-to-Object map to the tokenizer contract, with add for fluent population; keys
 * double as column names and prepare does nothing.
 */
package maestro.fastline.data.tokenizers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapTokenizer implements Tokenizer {

    public static MapTokenizer create() {
        return new MapTokenizer(new HashMap<String, Object>());
    }

    public static MapTokenizer create(Map<String, Object> map) {
        return new MapTokenizer(map);
    }

    Map<String, Object> map;

    public MapTokenizer(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Iterator<String> keyIterator() {
        return map.keySet().iterator();
    }

    @Override
    public Object value(String key) {
        return map.get(key);
    }

    @Override
    public int getCount() {
        return map.size();
    }

    @Override
    public boolean isNull(String key) {
        // A missing key and a key mapped to null both count as null, since get returns null for
        // either.
        return map.get(key) == null;
    }

    /**
     * Writes into the wrapped map itself, so the caller's map changes too.
     */
    public MapTokenizer add(String key, Object object) {
        map.put(key, object);
        return this;
    }

    @Override
    public void prepare(Class<?> factory) {
        // do nothing
    }

    @Override
    public String resolveColumnName(String keyName) {
        return keyName;
    }

}

/*
 * Reads a keyed record: iterate keys, fetch values, test nulls and map keys to column names.
 */
package maestro.fastline.data.tokenizers;

import java.util.Iterator;

public interface Tokenizer {

    void prepare(Class<?> factory);

    Iterator<String> keyIterator();

    Object value(String key);

    int getCount();

    boolean isNull(String key);

    String resolveColumnName(String keyName);

}

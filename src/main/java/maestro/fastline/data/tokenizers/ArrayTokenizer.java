/*
 * Exposes two parallel arrays as key/value pairs, where the key at index i pairs with the value at
 * the same index. Both arrays come from the constructor or the fluent withKeys/withValues setters
 * and must be set before any lookup, since every method reads them directly. Keys pass through
 * unchanged as column names.
 */
package maestro.fastline.data.tokenizers;

import java.util.Iterator;

public class ArrayTokenizer implements Tokenizer {

    private String[] mKeys;
    private Object[] mValues;

    public ArrayTokenizer() {

    }

    public ArrayTokenizer(String[] keys, Object[] values) {
        mKeys = keys;
        mValues = values;
    }

    public ArrayTokenizer withKeys(String... keys) {
        mKeys = keys;
        return this;
    }

    public ArrayTokenizer withValues(Object... values) {
        mValues = values;
        return this;
    }

    @Override
    public Iterator<String> keyIterator() {
        return new ArrayIterator(this);
    }

    /**
     * Linear scan where the first matching key wins, so a duplicate key hides later entries; an
     * unknown key gives null.
     */
    @Override
    public Object value(String key) {
        final int length = mKeys.length;
        for (int i = 0; i < length; i++) {
            if (key.equals(mKeys[i])) {
                return mValues[i];
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mKeys.length;
    }

    /**
     * Only tests whether the key is present, so a present key mapped to a null value still reports
     * not null.
     */
    @Override
    public boolean isNull(String key) {
        for (String mKey : mKeys) {
            if (key.equals(mKey)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void prepare(Class<?> modelClass) {
        // do nothing
    }

    @Override
    public String resolveColumnName(String key) {
        return key;
    }

    public static final class ArrayIterator implements Iterator<String> {

        private int mPosition = -1;

        private ArrayTokenizer mTokenizer;

        public ArrayIterator(ArrayTokenizer tokenizer) {
            mTokenizer = tokenizer;
        }

        @Override
        public boolean hasNext() {
            return mPosition + 1 < mTokenizer.getCount();
        }

        @Override
        public String next() {
            mPosition++;
            return mTokenizer.mKeys[mPosition];
        }

    }

}

/*
 * An append-only list that stores each value with a primary and an alternate key in three parallel
 * arrays sharing one index. Lookups scan linearly in insertion order and return the first match;
 * get() tries primary keys before alternate ones. All three arrays grow by the same fixed step
 * when full.
 */
package maestro.fastline.data;

import java.util.Iterator;

public class DoubleKeyArray<Key, AltKey, T>
        implements Iterable<T> {

    private static final int INCREMENT_CAPACITY = 12;

    private Object[] mKeys = new Object[INCREMENT_CAPACITY];
    private Object[] mAlternateKeys = new Object[INCREMENT_CAPACITY];
    private Object[] mObjects = new Object[INCREMENT_CAPACITY];

    private int mSize = 0;

    /**
     * Keys are not checked for duplicates, so an earlier entry with an equal key shadows later
     * ones in lookups.
     */
    public void put(Key primary, AltKey secondary, T object) {
        checkCapacity();
        mKeys[mSize] = primary;
        mAlternateKeys[mSize] = secondary;
        mObjects[mSize] = object;
        mSize++;
    }

    public T get(Object key) {
        if (key == null) { return null; }
        T t = getByPrimary(key);
        // A stored null value looks like a miss, so in that case alternate keys are searched as
        // well.
        return t == null ? getBySecondary(key) : t;
    }

    public T getAtPosition(int position) {
        // A position at or beyond size but within capacity returns null; a position past capacity
        // throws ArrayIndexOutOfBoundsException.
        return (T) mObjects[position];
    }

    public T getByPrimary(Object key) {
        return findByKey(mKeys, key);
    }

    public T getBySecondary(Object key) {
        return findByKey(mAlternateKeys, key);
    }

    private T findByKey(Object[] array, Object key) {
        for (int i = 0; i < mSize; i++) {
            Object o = array[i];
            if (o != null && o.equals(key)) {
                return (T) mObjects[i];
            }
        }
        return null;
    }

    public int size() {
        return mSize;
    }

    private void checkCapacity() {
        if (mKeys.length == mSize) {
            // e.g. with 12 entries, the 13th put grows all three arrays to 24 slots.
            int size = mSize + INCREMENT_CAPACITY;
            mKeys = incrementArray(mKeys, size);
            mAlternateKeys = incrementArray(mAlternateKeys, size);
            mObjects = incrementArray(mObjects, size);
        }
    }

    private Object[] incrementArray(Object[] original, int newCapacity) {
        Object[] n = new Object[newCapacity];
        System.arraycopy(original, 0, n, 0, original.length);
        return n;
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator keeps the backing array it was created with but reads mSize live, so the
        // extra items.length check stops it if puts have since grown the store.
        return new ValueIterator<>(mObjects);
    }

    private class ValueIterator<T> implements Iterator<T> {

        Object[] items;
        int position = 0;

        public ValueIterator(Object[] list) {
            items = list;
        }

        @Override
        public boolean hasNext() {
            return items != null && position < mSize && position < items.length;
        }

        @Override
        public T next() {
            return (T) items[position++];
        }
    }
}

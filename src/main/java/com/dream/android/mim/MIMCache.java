/*
 * Keeps an in-memory cache of key-value pairs in two parallel lists, measured in kilobytes, with a
 * shared instance from getInstance. put sizes a value with sizeOf and, when the limit would be
 * passed, calls free, which removes entries in insertion order until enough is released. Every
 * removal hands the value to objectRemoved, which recycles plain bitmaps and clears the cached
 * mark on recycling drawables. All list access locks on mKeys. Values must be a Bitmap, a
 * RecyclingBitmapDrawable or an ImageLoadObject whose result is one of those, or sizeOf throws.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class MIMCache {

    public static final String TAG = MIMCache.class.getSimpleName();
    private static final int DEF_PART = 10;
    private static volatile MIMCache instance;

    /**
     * Parallel lists: the value at index i belongs to the key at index i, and list order is
     * insertion order, which free uses as eviction order.
     */
    private final ArrayList<Object> mKeys = new ArrayList<Object>();
    private final ArrayList<Object> mValues = new ArrayList<Object>();

    private int usedSize;

    private int maxSize;

    public static synchronized MIMCache getInstance() {
        if (instance != null)
            return instance;
        instance = new MIMCache();
        return instance;
    }

    public MIMCache() {
        init(partOfRuntime(DEF_PART));
    }

    public MIMCache(int size) {
        init(size);
    }

    public void setSize(int size) {
        clear();
        init(size);
    }

    private void init(int size) {
        maxSize = size;
    }

    /**
     * Heap limit in kilobytes divided by part; e.g. a 262,144 KB limit with part 10 gives 26,214
     * KB.
     */
    public static int partOfRuntime(int part) {
        return Math.round(Runtime.getRuntime().maxMemory() / 1024 / part);
    }

    /**
     * Duplicate keys are not checked, so a second put adds another entry and get keeps returning
     * the first; if freeing every entry still leaves too little room, the value is stored anyway.
     */
    public void put(Object key, Object value) {
        synchronized (mKeys) {
            int size = sizeOf(value);
            if (usedSize + size > maxSize) {
                Log.e(TAG, "free spacing");
                free(size);
            }
            usedSize += size;
            mKeys.add(key);
            mValues.add(value);
            if (value instanceof RecyclingBitmapDrawable)
                ((RecyclingBitmapDrawable) value).setIsCached(true);
            else
            if (value instanceof ImageLoadObject) {
                Object obj = ((ImageLoadObject) value).getResultObject();
                if (obj instanceof RecyclingBitmapDrawable)
                    ((RecyclingBitmapDrawable) obj).setIsCached(true);
            }
        }
    }

    public Object get(Object key) {
        synchronized (mKeys) {
            int index = mKeys.indexOf(key);
            if (index != -1) {
                Object value = mValues.get(index);
                return value;
            }
            return null;
        }
    }

    public void remove(Object key) {
        synchronized (mKeys) {
            Object value = removeValue(key);
            if (value != null) {
                int size = sizeOf(value);
                usedSize -= size;
                objectRemoved(value);
            }
        }
    }

    public void free(int size) {
        synchronized (mKeys) {
            int startSize = usedSize;
            // Iterates a copy because remove changes mKeys; re-entering its lock works since Java
            // monitors are reentrant. E.g. needing 500 KB with oldest entries of 200 and 400 KB
            // removes both, freeing 600.
            ArrayList<Object> temp = new ArrayList<Object>(mKeys);
            for (Object key : temp) {
                remove(key);
                int resultSize = startSize - usedSize;
                if (resultSize >= size)
                    return;
            }
        }
    }

    public void clear() {
        synchronized (mKeys) {
            for (Object value : mValues)
                objectRemoved(value);
            usedSize = 0;
            mKeys.clear();
            mValues.clear();
        }
    }

    /**
     * Integer division drops the remainder: a 100x100 ARGB_8888 bitmap is 40,000 bytes, counted as
     * 39 KB, and anything under 1 KB counts as 0.
     */
    public int sizeOf(Object o) {
        int size = 0;
        if (o instanceof ImageLoadObject)
            o = ((ImageLoadObject) o).getResultObject();
        if (o instanceof Bitmap)
            size = ((Bitmap) o).getByteCount() / 1024;
        else
        if (o instanceof RecyclingBitmapDrawable)
            size = ((RecyclingBitmapDrawable) o).getBitmap().getByteCount() / 1024;
        else
            throw new UnsupportedOperationException("Unknown object for get size");
        return size;
    }

    /**
     * Plain bitmaps are recycled here, so a bitmap returned by get becomes unusable once evicted
     * or cleared.
     */
    public void objectRemoved(Object o) {
        //For process object, if required
        //Example Bitmap.Recycle
        if (o instanceof ImageLoadObject)
            o = ((ImageLoadObject) o).getResultObject();
        if (o instanceof Bitmap) {
            ((Bitmap) o).recycle();
        } else
        if (o instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) o).setIsCached(false);
        } else
        throw new UnsupportedOperationException("Unknown object for process remove");
    }

    /**
     * Callers must already hold the mKeys lock.
     */
    private Object removeValue(Object key) {
        int index = mKeys.indexOf(key);
        if (index != -1) {
            Object value = mValues.remove(index);
            mKeys.remove(key);
            return value;
        }
        return null;
    }

}

package com.misario.utils;

import com.misario.Log;

import java.util.Arrays;
import java.util.Collection;

/**
 * Array-backed list kept sorted by ListCallback.compare, reversed while isReverse is set. Identity
 * is decided by areSame, not equals. Adding an item that is already present replaces it and moves
 * it instead of inserting a second copy.
 */
public class ChatList<T> {

    public static final String TAG = "ChatList";

    public static final int INVALID_POSITION = -1;

    private static final int MIN_CAPACITY = 10;
    private static final int CAPACITY_GROWTH = MIN_CAPACITY;

    /**
     * While true, every compare result is negated. Changing this on a non-empty list does not
     * re-sort the existing items.
     */
    private boolean isReverse = true;
    /**
     * While true, every add, move and update writes to the error log, and moves dump the whole
     * array.
     */
    private boolean isDebug = true;

    private Object[] mData;
    private int mSize;

    private ListCallback mCallback;

    public ChatList(ListCallback callback) {
        this(callback, 10);
    }

    /**
     * A capacity of 0 is allowed and grows on the first add; a negative capacity throws when the
     * array is created.
     */
    public ChatList(ListCallback callback, final int initialCapacity) {
        mCallback = callback;
        mData = new Object[initialCapacity];
    }

    public int size() {
        return mSize;
    }

    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public synchronized void add(T item) {
        addItem(item, true);
    }

    /**
     * Inserts are reported here in batches instead of per item. A batch is flushed when the next
     * index is not batchStart + 1. For example, indexes 3, 4, 5 give onInserted(3, 2) and then
     * onInserted(5, 1). An empty call sends no callback.
     */
    @SafeVarargs
    public final synchronized void addAll(T... items) {
        int insertedPageStart = -1;
        int insertedPageCount = 0;

        for (T item : items) {
            final int sizeBefore = mSize;
            int index = addItem(item, false);
            if (mSize == sizeBefore) continue;
            if (insertedPageStart == -1) {
                insertedPageStart = index;
            } else if (insertedPageStart + 1 != index) {
                mCallback.onInserted(insertedPageStart, insertedPageCount);
                insertedPageStart = index;
                insertedPageCount = 0;
            }
            insertedPageCount++;
        }

        if (insertedPageStart != -1) {
            mCallback.onInserted(insertedPageStart, insertedPageCount);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void addAll(Collection items) {
        int insertedPageStart = -1;
        int insertedPageCount = 0;

        for (Object item : items) {
            final int sizeBefore = mSize;
            int index = addItem((T) item, false);
            if (mSize == sizeBefore) continue;
            if (insertedPageStart == -1) {
                insertedPageStart = index;
            } else if (insertedPageStart + 1 != index) {
                mCallback.onInserted(insertedPageStart, insertedPageCount);
                insertedPageStart = index;
                insertedPageCount = 0;
            }
            insertedPageCount++;
        }

        if (insertedPageStart != -1) {
            mCallback.onInserted(insertedPageStart, insertedPageCount);
        }
    }

    /**
     * @param position Item position
     * @return The item at the given position
     * @throws IndexOutOfBoundsException if {@code position} < 0 || {@code position} >= {@link #size()}
     */
    @SuppressWarnings("unchecked")
    public T get(int position) throws IndexOutOfBoundsException {
        // Checked against mSize, not mData.length, because slots past mSize are spare capacity.
        if (position >= mSize || position < 0) {
            throw new IndexOutOfBoundsException("Asked to get item at " + position + " but size is " + mSize);
        }
        return (T) mData[position];
    }

    /**
     * @param fromPosition position of item to swap
     * @param withPosition position of item to swap with
     *                     Swaps two items and calls {@link ListCallback#onSwap}, but does not check duplicates.
     */
    public void swap(int fromPosition, int withPosition) {

        final Object toMove = mData[fromPosition];
        mData[fromPosition] = mData[withPosition];
        mData[withPosition] = toMove;

        mCallback.onSwap(fromPosition, withPosition);
    }

    /**
     * <p>
     * Moves an existing item to a given position.
     * <p>
     * You can use this method instead of calling {@link #remove(Object)} and {@link #add(Object)} together to
     * change the position of an item. This method also triggers a different callback
     * ({@link ListCallback#onMoved}).
     *
     * @param fromPosition The previous position of the item before the move.
     * @param toPosition   The new position of the item.
     */
    private void move(int fromPosition, int toPosition) {
        log("-------------move start---------------");
        dump();
        final Object item = mData[fromPosition];

        // shift the items after fromPosition one position back
        System.arraycopy(mData, fromPosition + 1, mData, fromPosition, mSize - fromPosition - 1);
        // The first copy closed the gap at fromPosition. Any target after it has therefore slid
        // one slot back. Example: from 1 to 3 becomes 2.
        final int movingForward = toPosition >= mSize || toPosition > fromPosition ? -1 : 0;
        final int newToPosition = movingForward + toPosition;

        // move the items from newToPosition to mSize - 1 on position newToPosition + 1
        if (newToPosition < mSize) {
            System.arraycopy(mData, newToPosition, mData, newToPosition + 1, mSize - newToPosition - 1);
        }
        log("move: " + fromPosition + " -> " + newToPosition);
        mData[newToPosition] = item;

        // callback
        mCallback.onMoved(fromPosition, newToPosition);
        dump();
        log("-------------move finish---------------");
    }

    /**
     * Tries to add a new item to the ChatList
     *
     * @param item         Item to be added into the list.
     * @param notifyInsert True to notify the callback about an insertion of a new item.
     * @return Position where item was added.
     */
    private int addItem(T item, boolean notifyInsert) {
        log("--------------addItem---------------------");
        // Must run before obtainIndex. That call searches with exact=true and can return the
        // existing slot instead of an insertion point.
        int prevIndex = indexOf(item);
        final int newIndex = obtainIndex(item, true);
        log("addItem start: " + prevIndex + " / " + newIndex + ", size: " + mSize);
        if (prevIndex != INVALID_POSITION) {
            // The new instance is stored before move() so the moved reference is the updated one.
            mData[prevIndex] = item; // prevIndex could be different than newIndex.
            // that means that we know that the item is already somewhere on the list, so only change it.
            mCallback.onChanged(prevIndex, 1);
            if (newIndex != prevIndex) {
                move(prevIndex, newIndex);
            }
        } else {
            if (mSize == mData.length) {
                // Growth rule: fewer than 5 items gain MIN_CAPACITY slots, otherwise half the
                // size. So 4 grows to 14, and 10 grows to 15.
                final Object[] newItems = new Object[mSize
                        + (mSize < 5 ? MIN_CAPACITY
                        : mSize >> 1)];
                System.arraycopy(mData, 0, newItems, 0, mSize);
                mData = newItems;
            }
            // move everything after this position
            System.arraycopy(mData, newIndex, mData, newIndex + 1, mSize - newIndex);
            mData[newIndex] = item;
            mSize++;
            // When false, the caller reports the insert itself.
            if (notifyInsert) {
                mCallback.onInserted(newIndex, 1);
            }
        }
        log("addItem end: " + prevIndex + " / " + newIndex + ", size: " + mSize);
        return newIndex;
    }

    /**
     * Removes the given item from the list. If item is removed, {@link ListCallback#onRemoved}
     * will be called with the position of the removed item.
     *
     * @param item The item we want to remove.
     * @return True if item is removed, false if item cannot be found in the list.
     */
    public boolean remove(T item) {
        final int index = indexOf(item);
        if (index != INVALID_POSITION) {
            removeItemAtIndex(index, true);
            return true;
        }
        return false;
    }

    public T removeItemAt(int index) {
        T item = get(index);
        removeItemAtIndex(index, true);
        return item;
    }

    private boolean remove(T item, boolean removeExact) {
        final int index = indexOf(item);
        if (index == INVALID_POSITION) {
            return false;
        }
        removeItemAtIndex(index, removeExact);
        return true;
    }

    private void removeItemAtIndex(int index, boolean removeExact) {
        // Shifts the tail left over the removed slot.
        System.arraycopy(mData, index + 1, mData, index, mSize - index - 1);
        mSize--;
        // Clears the vacated last slot so spare capacity holds no stale reference.
        mData[mSize] = null;
        if (removeExact) {
            mCallback.onRemoved(index, 1);
        }
    }

    public boolean update(T item) {
        final int index = indexOf(item);
        if (index != INVALID_POSITION) {
            updateItemAtIndex(index, item);
            return true;
        }
        return false;
    }

    /**
     * index must be below mSize. The position is computed with exact=false while the old version
     * still sits at index; move() then corrects for its removal.
     */
    public void updateItemAtIndex(int index, T item) {
        log("-----------updateItem----------");
        log("updateItem: " + index + ", item: " + item);
        int newIndex = obtainIndex(item, false);
        mData[index] = item;
        mCallback.onChanged(index, 1);
        log("updateItem: " + index + ", newIndex: " + newIndex + ", size: " + mSize);
        if (newIndex != index) {
            move(index, newIndex);
        }
    }

    /**
     * compare() only picks which half to scan first. The other half is scanned too, so an item
     * whose sort key changed is still found, at linear cost in the worst case. With size 6 and
     * middle 3, it scans 3..0 then 5..4, or 5..3 then 3..0.
     */
    public int indexOf(T item) {
        if (mSize == 0) {
            return -1;
        }
        if (mSize == 1) {
            return mCallback.areSame(mData[0], item) ? 0 : -1;
        }
        int middleIndex = mSize / 2;
        int start = middleIndex;
        int end = mSize;
        int middleCompare = compare(mData[middleIndex], item);
        if (middleCompare == 0) {
            if (mCallback.areSame(mData[middleIndex], item)) {
                return middleIndex;
            }
        }
        if (middleCompare < 0) {
            start = 0;
            end = middleIndex + 1;
        }
        for (int i = end - 1; i > start - 1; i--) {
            if (mCallback.areSame(mData[i], item)) {
                return i;
            }
        }
        if (middleCompare < 0) {
            start = end;
            end = mSize;
        } else {
            start = 0;
            end = middleIndex + 1;
        }
        for (int i = end - 1; i > start - 1; i--) {
            if (mCallback.areSame(mData[i], item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position at which {@code item} belongs according to {@link ListCallback#compare}.
     * If {@code exact} is true and an item for which {@link ListCallback#areSame} returns true is met
     * among the compared ones, its index is returned.
     *
     * @param item  The item whose index is sought
     * @param exact Whether to return the index of the same item when it is met
     * @return The index of {@code item}, or wherever {@code item} can be inserted
     * if not found in the data.
     */
    private synchronized int obtainIndex(T item, boolean exact) {
        log("obtainIndex: " + item);
        if (mSize == 0) {
            return 0; // Adding to an empty data.
        }
        if (mSize == 1) {
            final int res = compare(mData[0], item);
            if (res == 0) {
                if (mCallback.areSame(mData[0], item)) return 0;
            }
            // With one element, item goes after it when it compares >= 0 and is not the same,
            // otherwise at 0.
            return res >= 0 ? mSize : 0;
        }
        int middle = mSize / 2;
        int min = middle, max = mSize;

        int res = compare(mData[middle], item);
        log("middle compare: " + res + ", middle");
        if (res == 0 && exact) {
            if (mCallback.areSame(mData[middle], item)) return middle;
        }
        // Middle not above item: only 0..middle can hold the insertion point; otherwise only
        // middle..end.
        if (res <= 0) {
            min = 0;
            max = middle + 1;
        }
        log("search: " + max + " / " + min);
        for (int idx = max - 1; idx > min - 1; idx--) {
            res = compare(mData[idx], item);
            log("compare: " + idx + " = " + res);
            if (res == 0) {
                if (exact) {
                    if (mCallback.areSame(mData[idx], item)) return idx;
                }
            }
            if (res > 0) return idx + 1;
        }

        return 0;
    }

    /**
     * Removes all items from the list.
     */
    public void clear() {
        // Sends a single onRemoved(0, prevSize), and nothing at all when already empty.
        if (mSize == 0) return;
        final int prevSize = mSize;
        Arrays.fill(mData, 0, prevSize, null);
        mSize = 0;
        mCallback.onRemoved(0, prevSize);
    }

    private int compare(Object o1, Object o2) {
        int res = mCallback.compare((T) o1, (T) o2);
        // Negating Integer.MIN_VALUE yields Integer.MIN_VALUE, so compare implementations must not
        // return it.
        return isReverse ? res * -1 : res;
    }

    private void log(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    private void dump() {
        log("-------------dump--------------------");
        // Walks the whole array; null spare slots are skipped.
        for (Object item : mData) {
            if (item != null) {
                log(item.toString());
            }
        }
    }

    public interface ListCallback<T> {
        /**
         * Called by the ChatList when a new set of items is inserted into the list. <br>
         * Be aware that no check for duplicates is performed.
         *
         * @param position Index where items are inserted
         * @param count    Number of items inserted
         */
        void onInserted(int position, int count);

        /**
         * Called by the ChatList when items are removed from the list. <br>
         * {@link ChatList#clear} calls it once with all the removed items.
         *
         * @param position Index of the first removed object.
         * @param count    Number of items removed
         */
        void onRemoved(int position, int count);

        /**
         * Called by the ChatList when an item's position changes.
         *
         * @param fromPosition Previous position of the item.
         * @param toPosition   New position of the item.
         */
        void onMoved(int fromPosition, int toPosition);

        /**
         * Called by the ChatList when items change their data.
         *
         * @param position Index of the first changed item.
         * @param count    Number of items changed
         */
        void onChanged(int position, int count);

        /**
         * Called by the ChatList when two items swap their positions.
         *
         * @param position1 Position of the first item.
         * @param position2 Position of the second item.
         */
        void onSwap(int position1, int position2);

        /**
         * Returns whether two objects represent the same object or not. {@link #compare}
         * may return 0 also when two objects represent the same object. To avoid
         * problems, {@code areSame} has to return true when two objects are exactly the same (i.e, ==).
         * <p>
         * As an example, assuming {@code item} has id, when two objects point to an object with
         * same {@code id}, {@code areSame} should return true, even if some of the fields on object
         * differ,
         *
         * @param oldItem The previous representation of the object.
         * @param newItem The new object that replaces the previous one.
         * @return True if the items represent the same object.
         */
        boolean areSame(T oldItem, T newItem);

        /**
         * Similar to {@link java.util.Comparator#compare(Object, Object)}, should compare two items and
         * return their position relative to each other.
         * If the item1 < item2, this method should return negative, 0 if item1 = item2 and
         * some positive value if item1 > item2.
         *
         * @param item1 The first item to compare.
         * @param item2 The second item to compare.
         * @return a negative integer, zero, or a positive integer as the first argument is less
         * than, equal to, or greater than the second.
         */
        int compare(T item1, T item2);
    }
}

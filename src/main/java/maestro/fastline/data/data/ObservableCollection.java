/*
 * Keeps a committed list of items and batches changes to it. add, remove and update only queue
 * work in pending lists, and commit applies removes, then inserts, resorts with the comparator and
 * passes the batch to every listener. wrap raises a nesting depth so that calls inside it only
 * queue, and the outermost wrap commits them all as one batch. Reads see committed items only,
 * while contains also counts queued inserts.
 */
package maestro.fastline.data.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import maestro.fastline.data.ChangeHolder;

public class ObservableCollection<T> implements Iterable<T> {

    /**
     * Committed items; get, size, iterator, asList and asArray read only this list, so queued
     * changes stay invisible until commit.
     */
    private final ArrayList<T> mOriginItems = new ArrayList<>();
    private final ArrayList<T> mPendingInserts = new ArrayList<>();
    private final ArrayList<T> mPendingRemoves = new ArrayList<>();
    private final ArrayList<Pair<T, ChangeHolder>> mPendingUpdates = new ArrayList<>();
    /**
     * Copies of one committed batch that are handed to listeners; they are filled and cleared
     * under mNotifyObject so the pending lists can be reset before notification runs.
     */
    private final ArrayList<T> mTempPendingInserts = new ArrayList<>();
    private final ArrayList<T> mTempPendingRemoves = new ArrayList<>();
    private final ArrayList<Pair<T, ChangeHolder>> mTempPendingUpdates = new ArrayList<>();
    private final ArrayList<CollectionChangeListener> mChangeListeners = new ArrayList<>();
    private final Object mSyncObject = new Object();
    private final Object mNotifyObject = new Object();

    private Comparator<T> mComparator;
    /**
     * Nesting depth of wrap calls; while it is above zero, every change only queues.
     */
    private int mWrappedCount;

    public ObservableCollection() {}

    public ObservableCollection(Collection<T> collection) {
        mOriginItems.addAll(collection);
    }

    /**
     * sort also runs at each commit that changes something, so inside a wrap the new order takes
     * effect at that commit.
     */
    public void setComparator(Comparator<T> comparator) {
        mComparator = comparator;

        if (!isWrapped()) {
            sort(mComparator);
        }
    }

    /**
     * The finally block lowers the depth and commits even when the wrapper throws; only the
     * outermost wrap commits, so nested wraps form one batch.
     */
    public synchronized void wrap(CollectionWrapper<T> wrapper) {
        mWrappedCount++;
        try {
            wrapper.run(this);
        } finally {
            mWrappedCount = Math.max(0, mWrappedCount - 1);

            if (!isWrapped()) {
                commit();
            }
        }
    }

    public T get(int position) {
        return mOriginItems.get(position);
    }

    /**
     * Re-adding an item that is queued for removal cancels the removal; if the item is still
     * committed, contains is true and the call stops. Example: remove(x) then add(x) inside a wrap
     * leaves x in place and sends no event.
     */
    public void add(final T item) {
        if (mPendingRemoves.contains(item)) {
            mPendingRemoves.remove(item);
        }

        if (contains(item)) {
            return;
        }

        if (mPendingInserts.contains(item)) {
            return;
        }

        mPendingInserts.add(item);
        commitIfNotWrapped();
    }

    /**
     * wrap already commits when it is the outermost call, so the later commitIfNotWrapped finds
     * nothing pending and returns early.
     */
    public void addAll(final Collection<T> items) {
        wrap(new CollectionWrapper<T>() {
            @Override
            public void run(ObservableCollection<T> collection) {
                for (T item : items) {
                    add(item);
                }
            }
        });

        commitIfNotWrapped();
    }

    public void addAll(final T[] items) {
        wrap(new CollectionWrapper<T>() {
            @Override
            public void run(ObservableCollection<T> collection) {
                for (T item : items) {
                    add(item);
                }
            }
        });

        commitIfNotWrapped();
    }

    /**
     * Mirror of add: removing an item that is only queued for insertion drops that insert, and
     * since the item is then not contained the call stops with nothing queued.
     */
    public void remove(final T item) {
        if (mPendingInserts.contains(item)) {
            mPendingInserts.remove(item);
        }

        if (!contains(item)) {
            return;
        }

        if (mPendingRemoves.contains(item)) {
            return;
        }

        mPendingRemoves.add(item);
        commitIfNotWrapped();
    }

    public void removeAll(final Collection<T> items) {
        wrap(new CollectionWrapper<T>() {
            @Override
            public void run(ObservableCollection<T> collection) {
                for (T item : items) {
                    remove(item);
                }
            }
        });

        commitIfNotWrapped();
    }

    /**
     * Updates are ignored for items that are not present or are already queued for removal;
     * several updates for one item are all kept in order.
     */
    public void update (final T item,
                        final ChangeHolder changeHolder) {
        if (!contains(item)) {
            return;
        }

        if (mPendingRemoves.contains(item)) {
            return;
        }

        mPendingUpdates.add(Pair.create(item, changeHolder));
        commitIfNotWrapped();
    }

    /**
     * Entries are queued as given, without the presence checks that update applies.
     */
    public void updateAll (final Collection<Pair<T, ChangeHolder>> items) {
        mPendingUpdates.addAll(items);
        commitIfNotWrapped();
    }

    /**
     * Queues every committed item for removal and discards all other queued work, so listeners
     * receive only removals.
     */
    public void clear() {
    	synchronized (mSyncObject) {
	        mPendingRemoves.clear();
	        mPendingRemoves.addAll(mOriginItems);
	        mPendingInserts.clear();
	        mPendingUpdates.clear();
	
	        commitIfNotWrapped();
    	}
    }

    public int size() {
        return mOriginItems.size();
    }

    public boolean isEmpty() {
        return mOriginItems.isEmpty();
    }

    /**
     * Counts queued inserts as present, but does not treat queued removals as absent.
     */
    public boolean contains (T item) {
        synchronized (mSyncObject) {
	        return mOriginItems.contains(item) || mPendingInserts.contains(item);
        }
    }

    private void sort(Comparator<T> comparator) {
        if (comparator != null) {
			synchronized (mSyncObject) {
				Collections.sort(mOriginItems, comparator);
			}
        }
    }

    public ArrayList<T> asList() {
        return new ArrayList<>(mOriginItems);
    }

    public T[] asArray() {
        return (T[]) mOriginItems.toArray();
    }

    public boolean isWrapped() {
        return mWrappedCount > 0;
    }

    public void addCollectionChangeListener(CollectionChangeListener<T> listener) {
		synchronized (mChangeListeners) {
	        mChangeListeners.add(listener);
		}
    }

    public void removeCollectionChangeListener(CollectionChangeListener<T> listener) {
    	synchronized (mChangeListeners) {
    		mChangeListeners.remove(listener);
    	}
    }

    public void commitIfNotWrapped() {
        if (!isWrapped()) {
            commit();
        }
    }

    /**
     * Applies removes before inserts, then copies the batch to the temp lists and resets the
     * pending lists before releasing mSyncObject.
     */
    private void commit() {
        boolean isChanged = false;
        synchronized (mSyncObject) {
            if (mPendingRemoves.size() == 0 && mPendingInserts.size() == 0 && mPendingUpdates.size() == 0) {
            	return;
            }
            
            isChanged = mOriginItems.removeAll(mPendingRemoves);
            isChanged = mOriginItems.addAll(mPendingInserts) || isChanged;
            // Updates change no list content but still mark the batch as changed, so listeners
            // hear about them and the list is resorted.
            isChanged = mPendingUpdates.size() > 0 || isChanged;

            synchronized (mNotifyObject) {
            	mTempPendingRemoves.addAll(mPendingRemoves);
            	mTempPendingInserts.addAll(mPendingInserts);
            	mTempPendingUpdates.addAll(mPendingUpdates);
            }

            mPendingRemoves.clear();
            mPendingInserts.clear();
            mPendingUpdates.clear();
        }

        // Notification runs outside mSyncObject; sort takes that lock itself.
        synchronized (mNotifyObject) {
	        try {
		        if (isChanged) {
		            sort(mComparator);
		            synchronized (mChangeListeners) {
			            for (CollectionChangeListener listener : mChangeListeners) {
			                listener.onCollectionChanged(this, mTempPendingInserts, mTempPendingRemoves, mTempPendingUpdates);
			            }
		            }
		        }
	        } finally {
		        // The lists passed to listeners are cleared right after notification, also when a
		        // listener throws. Listeners must copy them if they need them later.
		        mTempPendingRemoves.clear();
		        mTempPendingInserts.clear();
		        mTempPendingUpdates.clear();
	        }
        }
    }

    @Override
    public Iterator<T> iterator() {
        return mOriginItems.iterator();
    }

    public interface CollectionWrapper<T> {
        void run (ObservableCollection<T> collection);
    }

    public interface CollectionChangeListener<T> {
        void onCollectionChanged(ObservableCollection<T> items,
                                 List<T> pendingInserts,
                                 List<T> pendingRemoves,
                                 List<Pair<T, ChangeHolder>> pendingUpdates);
    }
}

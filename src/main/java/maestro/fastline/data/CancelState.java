/*
 * Holds a cancel flag that readers poll with get() and that set() pushes to registered listeners.
 * The flag is volatile, so get() reads it without the lock, while set(), addListener() and
 * removeListener() share one private lock.
 */
package maestro.fastline.data;

import java.util.ArrayList;

public class CancelState {

    private final Object syncLock = new Object();

    public CancelState() {

    }

    public CancelState(boolean state) {
        isCanceled = state;
    }

    public boolean get() {
        return isCanceled;
    }

    /**
     * Listeners are notified on every call, even when the value does not change. The flag is
     * written while the lock is held.
     */
    public void set(boolean state) {
        synchronized (syncLock) {
            isCanceled = state;
            if (listeners != null) {
                // Iterating over a copy lets a listener add or remove listeners from inside its
                // callback without a ConcurrentModificationException; such changes apply from the
                // next set().
                ArrayList<OnStateChangeListener> clone = (ArrayList<OnStateChangeListener>) listeners.clone();
                for (OnStateChangeListener listener : clone) {
                    listener.onStateChanged(state);
                }
            }
        }
    }

    private volatile boolean isCanceled;

    public void addListener(OnStateChangeListener listener) {
        synchronized (syncLock) {
            if (listeners == null) {
                // The list is created on the first listener. Equal listeners are skipped, so
                // adding one twice still gives one callback per set().
                listeners = new ArrayList<>(1);
                listeners.add(listener);
            } else {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(OnStateChangeListener listener) {
        synchronized (syncLock) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    private ArrayList<OnStateChangeListener> listeners;

    public interface OnStateChangeListener {
        void onStateChanged(boolean isCanceled);
    }
}

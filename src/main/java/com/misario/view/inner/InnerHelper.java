package com.misario.view.inner;

import android.util.SparseArray;

import com.misario.Log;

import java.util.Collections;
import java.util.Stack;

/**
 * Process-wide holder of the popup registry by id and of the queue used by immediate popups.
 * Public methods synchronize on the instance.
 */
public class InnerHelper {
    public static final String TAG = "InnerHelper";
    /**
     * volatile makes the double-checked initialisation publish a fully built instance.
     */
    private static volatile InnerHelper instance;
    private Stack<InnerPopup> mStack = new Stack<>();
    private SparseArray<InnerPopup> mPopups = new SparseArray<>();

    public static InnerHelper getInstance() {
        if (instance == null) {
            synchronized (InnerHelper.class) {
                if (instance == null) {
                    instance = new InnerHelper();
                }
            }
        }
        return instance;
    }

    public synchronized void add(InnerPopup innerPopup, int id) {
        mPopups.put(id, innerPopup);
    }

    public synchronized InnerPopup get(int id) {
        return mPopups.get(id);
    }

    public synchronized void remove(int id) {
        mPopups.remove(id);
    }

    public synchronized boolean contains(int id) {
        return mPopups.indexOfKey(id) > -1;
    }

    /**
     * The popup is shown at once only if it is the sole queue entry. Otherwise it waits for
     * removeFromQueue.
     */
    public synchronized void showIfAllow(InnerBuilder builder, InnerPopup innerPopup) {
        mStack.push(innerPopup);
        if (mStack.size() == 1) {
            innerPopup.show(builder);
        }
    }

    public synchronized void removeFromQueue(InnerPopup innerPopup) {
        boolean wasShown = mStack.indexOf(innerPopup) == 0;
        // A popup asked for again while it waited stands in the queue twice; every copy goes.
        mStack.removeAll(Collections.singleton(innerPopup));
        if (wasShown) {
            showNext();
        }
        Log.e(TAG,"RemoveFromQueue: " + mStack.size());
    }

    /**
     * Shows the most recently queued popup without a builder and keeps it at the bottom of the
     * queue until it is removed.
     */
    public synchronized void showNext() {
        if (mStack.size() > 0) {
            InnerPopup next = mStack.pop();
            mStack.add(0, next);
            next.show(null);
        }
    }
}

/*
 * Tracks the app's activities through Application lifecycle callbacks once register has been
 * called with the Application. Created activities stay in one list until destroyed, and started
 * ones in another until stopped. A counter rises on each resume and falls on each pause, and every
 * change is pushed to registered listeners. The lookup methods report which activities exist or
 * are started and which was started last. Only the listener list is guarded by a lock; the
 * activity lists are read and written without one.
 */
package com.misario.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built instance
     * across threads.
     */
    private static volatile ActivityMonitor instance;
    private Application mApplication; // Global application class
    private final ArrayList<OnActiveCountChangeListener> mActiveChangeListeners = new ArrayList<>();
    private final ArrayList<Activity> mActivities = new ArrayList<>(); // Started activities
    private final ArrayList<Activity> mCreated = new ArrayList<>(); // Created activities
    /**
     * Counts resumes minus pauses, so haveActive() is true while at least one activity sits
     * between onResume and onPause.
     */
    private int mActiveCount = 0;

    public interface OnActiveCountChangeListener {
        public void onActiveCountChange(int newCount);
    }

    public static ActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (ActivityMonitor.class) {
                if (instance == null) {
                    instance = new ActivityMonitor();
                }
            }
        }
        return instance;
    }

    public void register(Application aApplication) {
        mApplication = aApplication;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    // Add a listener to be notified of any changes to active count
    public void addOnActiveCountChangeListener(OnActiveCountChangeListener aListener) {
        synchronized (mActiveChangeListeners) {
            mActiveChangeListeners.add(aListener);
        }
    }

    // Remove listener
    public void removeOnActiveCountChangeListener(OnActiveCountChangeListener aListener) {
        synchronized (mActiveChangeListeners) {
            mActiveChangeListeners.remove(aListener);
        }
    }

    // Activity lifecycle callbacks

    @Override
    public void onActivityCreated(Activity aActivity, Bundle savedInstanceState) {
        mCreated.add(aActivity);
    }

    @Override
    public void onActivityStarted(Activity aActivity) {
        mActivities.add(aActivity);
    }

    @Override
    public void onActivityResumed(Activity aActivity) {
        mActiveCount++;
        notifyCountChange();
    }

    @Override
    public void onActivityPaused(Activity aActivity) {
        mActiveCount--;
        notifyCountChange();
    }

    @Override
    public void onActivityStopped(Activity aActivity) {
        mActivities.remove(aActivity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCreated.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    // Return the most recently started activity
    public Activity getTopActivity() {
        Activity act = null;

        // Activities are appended on start, so the last entry is the one started most recently; an
        // empty list gives null.
        if(mActivities.size() > 0) {
            act = mActivities.get(mActivities.size() - 1);
        }

        return act;
    }

    public boolean haveActive() {
        return mActiveCount > 0;
    }

    /**
     * Matches the exact runtime class, so a subclass of klass is not found. This checks started
     * activities, not the resumed count.
     */
    public boolean haveActive(Class klass) {
        for(Activity act : mActivities) {
            if(act != null && act.getClass().equals(klass))
                return true;
        }
        return false;
    }

    public boolean haveCreated(Class klass) {
        for(Activity act : mCreated) {
            if(act != null && act.getClass().equals(klass))
                return true;
        }
        return false;
    }

    /**
     * Returns the earliest started match when several instances of one class are started.
     */
    public Activity get(Class klass) {
        for(Activity act : mActivities) {
            if(act != null && act.getClass().equals(klass))
                return act;
        }
        return null;
    }

    public Activity getCreated(Class klass) {
        for(Activity act : mCreated) {
            if(act != null && act.getClass().equals(klass))
                return act;
        }

        return null;
    }

    private void notifyCountChange() {
        synchronized (mActiveChangeListeners) {
            // Listeners are called while the lock is held, and each receives the count after the
            // change.
            Iterator<OnActiveCountChangeListener> it = mActiveChangeListeners.iterator();
            while (it.hasNext()) {
                OnActiveCountChangeListener listener = it.next();
                listener.onActiveCountChange(mActiveCount);
            }
        }

    }

    /**
     * Finishes every started activity; activities that were created but are stopped are left
     * alone.
     */
    public void closeAll() {
        for(Activity act : mActivities) {
            act.finish();
        }
    }
}

/*
 * Keeps a local table of shoutouts in step with a server and tells UI listeners about each change.
 * A full request, a paged "back" request and a timed changes request each store the items they
 * receive through onShoutoutsUpdate, which sorts them into deletes, updates and inserts and
 * notifies event listeners. Preferences hold the last sync time, in seconds, and the back-paging
 * cursor. The main-thread handler runs the changes request 60 seconds after a finished request
 * reschedules it. initialize must run before any call that reads preferences.
 */
package com.misario.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.misario.core.model.Shoutout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created single shared instance; the three listener kinds are held in copy-on-write lists,
 * so each notify loop iterates a snapshot.
 */
public class ShoutoutProvider {

    public static interface OnShoutoutRequestEventListener {
        void onShoutoutRequestSuccess();

        void onShoutoutRequestError(ApiError error);
    }

    public static interface OnShoutoutProviderStateChangeListener {
        void onShoutoutProviderStateChange(boolean shoutoutsList, boolean updatesRequest);
    }

    public static interface OnShoutoutEventListener {
        void onShoutoutInsert(List<Shoutout> inserted);

        void onShoutoutUpdate(List<Shoutout> updated);

        void onShoutoutDelete(List<Shoutout> deleted);

        void clearShoutouts();
    }

    private static volatile ShoutoutProvider instance;

    private static final String PREF_LAST_REQUESTED_TIME = "lastRequestedTime";
    private static final String PREF_LAST_BACK_PAGINATION_TIME = "lastPaginationTime";

    private static final long UPDATE_DELAY = 60000;

    public static synchronized ShoutoutProvider get() {
        if (instance == null) {
            synchronized (ShoutoutProvider.class) {
                if (instance == null) {
                    instance = new ShoutoutProvider();
                }
            }
        }
        return instance;
    }

    private final List<OnShoutoutEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<OnShoutoutRequestEventListener> mRequestListeners = new CopyOnWriteArrayList<>();
    private final List<OnShoutoutProviderStateChangeListener> mStateChangeListeners = new CopyOnWriteArrayList<>();

    private Context mContext;
    private SharedPreferences mPreferences;

    /**
     * Bound to the main looper, so timed updates and state-change callbacks run on the main thread
     * whatever thread triggered them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE) {
                updateShoutouts();
            }
        }
    };

    private static final int MSG_UPDATE = 0;

    /**
     * These two flags are also used as the locks around their own check-and-set, so a second full
     * or changes request cannot start while one is in flight.
     */
    private final AtomicBoolean isRequestingUpdates = new AtomicBoolean(false);
    private final AtomicBoolean isRequestingShoutouts = new AtomicBoolean(false);

    private ApiRequest mMoreShoutoutRequest;
    private boolean canScheduleTimer = false;

    /**
     * Precondition for every method that touches mPreferences; calling those first leaves
     * mPreferences null.
     */
    public void initialize(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void addOnShoutoutEventListener(OnShoutoutEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeOnShoutoutEventListener(OnShoutoutEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void addOnShoutoutRequestEventListener(OnShoutoutRequestEventListener listener) {
        synchronized (mRequestListeners) {
            mRequestListeners.add(listener);
        }
    }

    public void removeOnShoutoutRequestEventListener(OnShoutoutRequestEventListener listener) {
        synchronized (mRequestListeners) {
            mRequestListeners.remove(listener);
        }
    }

    public void addStateChangeListener(OnShoutoutProviderStateChangeListener listener) {
        synchronized (mStateChangeListeners) {
            mStateChangeListeners.add(listener);
        }
    }

    public void removeStateChangeListener(OnShoutoutProviderStateChangeListener listener) {
        synchronized (mStateChangeListeners) {
            mStateChangeListeners.remove(listener);
        }
    }

    public void notifyInsert(ArrayList<Shoutout> shoutouts) {
        synchronized (mListeners) {
            for (OnShoutoutEventListener listener : mListeners)
                listener.onShoutoutInsert(shoutouts);
        }
    }

    public void notifyUpdate(ArrayList<Shoutout> shoutouts) {
        synchronized (mListeners) {
            for (OnShoutoutEventListener listener : mListeners)
                listener.onShoutoutUpdate(shoutouts);
        }
    }

    public void notifyDelete(List<Shoutout> shoutouts) {
        synchronized (mListeners) {
            for (OnShoutoutEventListener listener : mListeners)
                listener.onShoutoutDelete(shoutouts);
        }
    }

    public void notifyClear() {
        synchronized (mListeners) {
            for (OnShoutoutEventListener listener : mListeners)
                listener.clearShoutouts();
        }
    }

    public void notifyProviderStateChange() {
        // Removing the pending runnable before posting collapses several state changes into one
        // callback, which reads both flags at the time it runs.
        mHandler.removeCallbacks(mProviderStateChangeNotifyRunnable);
        mHandler.post(mProviderStateChangeNotifyRunnable);
    }

    public void notifyRequestFinishSuccessful() {
        synchronized (mRequestListeners) {
            for (OnShoutoutRequestEventListener eventListener : mRequestListeners)
                eventListener.onShoutoutRequestSuccess();
        }
    }

    public void notifyRequestError(ApiError error) {
        synchronized (mRequestListeners) {
            for (OnShoutoutRequestEventListener eventListener : mRequestListeners)
                eventListener.onShoutoutRequestError(error);
        }
    }

    private final Runnable mProviderStateChangeNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mStateChangeListeners) {
                for (OnShoutoutProviderStateChangeListener listener : mStateChangeListeners) {
                    listener.onShoutoutProviderStateChange(isRequestingShoutouts(), isRequestingUpdates());
                }
            }
        }
    };

    /**
     * Only gates startTimer; setting false does not cancel an update already queued, which needs
     * stopTimer.
     */
    public void setCanScheduleTimer(boolean canScheduleTimer) {
        this.canScheduleTimer = canScheduleTimer;
    }

    public void startTimer() {
        // Removing pending messages first keeps at most one timed update queued, restarting the
        // 60-second delay.
        if (canScheduleTimer) {
            mHandler.removeMessages(MSG_UPDATE);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_DELAY);
        }
    }

    public void stopTimer() {
        mHandler.removeMessages(MSG_UPDATE);
    }

    public void scheduleUpdate() {
        startTimer();
    }

    /**
     * Clears the table and the stored sync time, tells listeners to empty their lists, then starts
     * a fresh full request.
     */
    public void reload() {
        stopTimer();
        mPreferences.edit().remove(PREF_LAST_REQUESTED_TIME).apply();
        FastlineSql.get().clear(Shoutout.class);
        notifyClear();
        requestShoutouts();
    }

    public List<Shoutout> getShoutouts() {
        // When a full refresh is forced the table has just been cleared, so an empty list is
        // returned and the items arrive later through insert events.
        boolean shouldForce = forceRequestShoutouts();
        if (shouldForce) {
            return Collections.emptyList();
        }

        // Drop shoutouts whose lifetime has already run out
        final String expression = "date_created+lifetime<=" + (System.currentTimeMillis() / 1000);
        FastlineSql.get().delete(Shoutout.class, "WHERE " + expression);

        final List<Shoutout> list = FastlineSql.get().list(Shoutout.class);
        // An empty table starts a full request; requestShoutouts ignores the call if one is
        // already running.
        if (list.size() == 0) {
            requestShoutouts();
        }
        return list;
    }

    public void requestShoutouts() {
        synchronized (isRequestingShoutouts) {
            if (!isRequestingShoutouts.get()) {
                isRequestingShoutouts.set(true);
                notifyProviderStateChange();
                AmrApi.ListShoutout("forward", 0l).async(mShoutoutsRequestListener);
                // In seconds, as the server's last_updated that replaces it on success, or removed when
                // nothing was stored.
                mPreferences.edit().putLong(PREF_LAST_REQUESTED_TIME, System.currentTimeMillis() / 1000)
                        .apply();
            }
        }
    }

    /**
     * At most one back-page request runs at a time; mMoreShoutoutRequest is cleared in its
     * listener's release. Without a stored cursor the request starts from 0.
     */
    public void requestMoreShoutouts() {
        if (mMoreShoutoutRequest == null) {
            final long pagBackTime = mPreferences.getLong(PREF_LAST_BACK_PAGINATION_TIME, 0);
            mMoreShoutoutRequest = AmrApi.ListShoutout("back", pagBackTime);
            mMoreShoutoutRequest.async(mMoreShoutoutsRequestListener);
        }
    }

    /**
     * The cursor key exists only while the server last answered "more" on a full or back-page
     * request.
     */
    public boolean haveMoreElements() {
        return mPreferences.contains(PREF_LAST_BACK_PAGINATION_TIME);
    }

    public void updateShoutouts() {
        synchronized (isRequestingUpdates) {
            // Skips while another request is running or when a forced refresh started; the
            // refresh's listener reschedules the timer.
            final boolean shouldForce = forceRequestShoutouts();
            if (shouldForce || isRequestingUpdates() || isRequestingShoutouts()) {
                return;
            }
            // Without a stored sync time there is nothing to ask changes since, so no request
            // starts and the timer is not restarted here.
            if (mPreferences.contains(PREF_LAST_REQUESTED_TIME)) {
                // Stopped while the changes request runs; the update listener restarts it or calls
                // updateShoutouts again.
                stopTimer();
                isRequestingUpdates.set(true);
                notifyProviderStateChange();
                final long lastRequestedTime = mPreferences.getLong(PREF_LAST_REQUESTED_TIME, 0);
                AmrApi.ListShoutoutChanges(lastRequestedTime).async(mUpdateRequestListener);
            }
        }
    }

    // Clears the cache and requests a fresh list when the last request is older than an hour
    private boolean forceRequestShoutouts() {
        final long lastRequestedTime = mPreferences.getLong(PREF_LAST_REQUESTED_TIME, 0);
        final long currentTime = System.currentTimeMillis();
        if ((currentTime - (lastRequestedTime * 1000)) > (1000 * 60 * 60)) {
            FastlineSql.get().clear(Shoutout.class);
            mPreferences.edit()
                    .remove(PREF_LAST_BACK_PAGINATION_TIME)
                    .apply();

            // A running back-page request is cancelled because its cursor belongs to the cleared
            // data.
            if (mMoreShoutoutRequest != null) {
                mMoreShoutoutRequest.cancel();
            }

            notifyClear();
            requestShoutouts();
            return true;
        } else {
            return false;
        }
    }

    private final ShoutoutRequestListener mShoutoutsRequestListener = new ShoutoutRequestListener() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject object) {
            // The base class stores the items first, so countOf below includes what this response
            // added.
            super.onRequestFinishSuccessful(request, object);

            final SharedPreferences.Editor editor = mPreferences.edit();
            final long localShoutoutCount = FastlineSql.get().countOf(Shoutout.class);

            // With nothing stored both keys are dropped: updateShoutouts then does nothing and the
            // next getShoutouts forces a full refresh.
            if (localShoutoutCount == 0) {
                editor.remove(PREF_LAST_REQUESTED_TIME)
                        .remove(PREF_LAST_BACK_PAGINATION_TIME);
            } else {
                final long last_updated_time = object.optLong("last_updated");
                editor.putLong(PREF_LAST_REQUESTED_TIME, last_updated_time);
                if (!object.optBoolean("more")) {
                    editor.remove(PREF_LAST_BACK_PAGINATION_TIME);
                } else {
                    editor.putLong(PREF_LAST_BACK_PAGINATION_TIME, object.optLong("pg_back"));
                }
            }

            editor.apply();
            scheduleUpdate();
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            notifyRequestError(error);
            scheduleUpdate();
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            synchronized (isRequestingShoutouts) {
                isRequestingShoutouts.set(false);
            }
            notifyProviderStateChange();
        }
    };

    private final ShoutoutRequestListener mMoreShoutoutsRequestListener = new ShoutoutRequestListener() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject object) {
            super.onRequestFinishSuccessful(request, object);

            // Keeps or drops the cursor that haveMoreElements and the next requestMoreShoutouts
            // read.
            if (!object.optBoolean("more")) {
                mPreferences.edit().remove(PREF_LAST_BACK_PAGINATION_TIME).apply();
            } else {
                mPreferences.edit().putLong(PREF_LAST_BACK_PAGINATION_TIME, object.optLong("pg_back")).apply();
            }
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            mMoreShoutoutRequest = null;
        }
    };

    public boolean isRequestingShoutouts() {
        synchronized (isRequestingShoutouts) {
            return isRequestingShoutouts.get();
        }
    }

    public boolean isRequestingUpdates() {
        synchronized (isRequestingUpdates) {
            return isRequestingUpdates.get();
        }
    }

    public boolean isRequestingAnything() {
        // Takes the locks in a fixed order: updates, then shoutouts.
        synchronized (isRequestingUpdates) {
            synchronized (isRequestingShoutouts) {
                return isRequestingUpdates.get() || isRequestingShoutouts.get();
            }
        }
    }

    public void deleteShoutout(String hash) {
        final Shoutout find = FastlineSql.get().get(Shoutout.class, hash);
        if (find != null) {
            FastlineSql.get().delete(find);
            notifyDelete(Collections.singletonList(find));
        }
    }

    public void deleteWhereUser(String user) {
        final Query query = Query.CreateWhere().
                ColumnEquals("author_hash", user);
        final ArrayList<Shoutout> list = FastlineSql.get().list(Shoutout.class, query);
        if (!FastlineUtils.isNullOrEmpty(list)) {
            FastlineSql.get().delete(Shoutout.class, query);
            notifyDelete(list);
        }
    }

    private final ApiRequest.OnRequestEventListener mUpdateRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        // Carries the server's "more" flag from the success callback to release.
        private volatile boolean mHasMore;

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject object) {
            super.onRequestFinishSuccessful(request, object);
            onShoutoutsUpdate(object.optJSONArray("items"));

            mPreferences.edit()
                    .putLong(PREF_LAST_REQUESTED_TIME, object.optLong("last_updated"))
                    .apply();

            // When the server reports more, updateShoutouts is called from release instead of
            // scheduling the timer.
            if (object.optBoolean("more")) {
                mHasMore = true;
            } else {
                scheduleUpdate();
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            // Dropping the sync time makes forceRequestShoutouts read 0, so the hour check passes
            // and the cache is cleared and refetched.
            if (error.isReason("err_expired")) {
                mPreferences.edit().remove(PREF_LAST_REQUESTED_TIME).apply();
                forceRequestShoutouts();
            } else {
                scheduleUpdate();
                notifyRequestError(error);
            }
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            // The flag must be false before updateShoutouts runs, as that method returns early
            // while a changes request is in flight.
            synchronized (isRequestingUpdates) {
                isRequestingUpdates.set(false);
            }
            notifyProviderStateChange();
            if (mHasMore) {
                mHasMore = false;
                updateShoutouts();
            }
        }
    };

    /**
     * Shared success step for the full and back-page requests: store the items, then tell request
     * listeners; subclasses call super first.
     */
    private abstract class ShoutoutRequestListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject object) {
            super.onRequestFinishSuccessful(request, object);
            onShoutoutsUpdate(object.optJSONArray("items"));
            notifyRequestFinishSuccessful();
        }
    }

    private void onShoutoutsUpdate(JSONArray array) {
        // A missing or empty items array changes nothing and notifies no one.
        if (array == null || array.length() == 0) {
            return;
        }

        final ArrayList<Shoutout> list = FastlineJson.fromJsonArray(Shoutout.class, array);
        final ArrayList<Shoutout> forRemove = new ArrayList<>();
        final ArrayList<Shoutout> forUpdate = new ArrayList<>();
        final ArrayList<Shoutout> forInsert = new ArrayList<>();

        for (Shoutout next : list) {
            // Sorting by state: "disappeared" is deleted, "updated" or a hash already stored is
            // written and reported as an update, anything else is inserted. Lookups happen before
            // any write, so duplicates within one batch are judged against the table as it was.
            if ("disappeared".equals(next.getState())) {
                forRemove.add(next);
            } else if ("updated".equals(next.getState()) || FastlineSql.get().exists(Shoutout.class, next.getHash())) {
                forUpdate.add(next);
            } else {
                forInsert.add(next);
            }
        }

        // Deletes, then updates, then inserts are written inside the wrap callback, each group
        // notifying listeners right after its write.
        FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
            @Override
            public void run(FastlineSql sql) {
                if (!FastlineUtils.isNullOrEmpty(forRemove)) {
                    FastlineSql.get().delete(forRemove.toArray());
                    notifyDelete(forRemove);
                }
                if (!FastlineUtils.isNullOrEmpty(forUpdate)) {
                    FastlineSql.get().bulkInsert(forUpdate.toArray());
                    notifyUpdate(forUpdate);
                }
                if (!FastlineUtils.isNullOrEmpty(forInsert)) {
                    FastlineSql.get().bulkInsert(forInsert.toArray());
                    notifyInsert(forInsert);
                }
            }
        });
    }
}

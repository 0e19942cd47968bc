package com.misario.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Process-wide tracker of Wi-Fi and mobile connectivity that notifies listeners on every
 * connectivity or Wi-Fi state broadcast and can poll the bytes this app has received once a
 * second.
 */
public class NetworkTracker {
    public static final String TAG = "NetworkTracker";

    private static volatile NetworkTracker instance;
    private IntentFilter mFilter = new IntentFilter();
    private boolean isNetworkMobile;
    private boolean isNetworkWiFi;
    private Context mContext;
    private final BroadcastReceiver mConnectionReceiver;
    private final ArrayList<OnConnectionChangeListener> mListeners = new ArrayList<>();
    private Thread mTrafficMonitorThread;
    private final ArrayList<OnTrafficUpdateListener> mTrafficListeners;
    private Handler trafficHandler;

    /**
     * Synchronized instance of this class
     *
     * @return instance of this model
     */
    public static synchronized NetworkTracker getInstance() {
        // The volatile field is read once into a local so the reference that was checked is the
        // one returned.
        NetworkTracker localInstance = instance;
        if (localInstance == null) {
            synchronized (NetworkTracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NetworkTracker();
                }
            }
        }
        return localInstance;
    }

    /**
     * Handling OnConnectionChangeListener interface
     */
    public interface OnConnectionChangeListener {
        /**
         * Возвращает текущее состояние сети
         *
         * @param isNetworkAvailable  текущее состояние сети
         */
        void onConnectionChange(boolean isNetworkAvailable);
    }

    /**
     * Receives the number of bytes received by the application
     */
    public interface OnTrafficUpdateListener {
        void onTrafficUsageUpdate(long downloadedBytes);
    }

    /**
     * The Handler below binds to the looper of the thread running this constructor, so the first
     * getInstance call must come from a thread with a Looper, normally the main thread, or Handler
     * creation throws.
     */
    NetworkTracker() {
        /**
         * Регистрируем желание слушать изменения от wifi и соединения
         */
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        /**
         * обработчик состояния подключения
         */
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast recomputes both flags from scratch rather than reading the intent
                // extras.
                ensureConnection(context);
            }
        };

        /**
         * handler on traffic usage change
         */
        mTrafficListeners = new ArrayList<>();
        // Traffic listeners run on the looper that owned the constructing thread, not on the
        // monitor thread.
        trafficHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                synchronized (mTrafficListeners) {
                    for (OnTrafficUpdateListener listener : new ArrayList<>(mTrafficListeners)) {
                        // msg.obj is the boxed Long passed to obtainMessage in the monitor loop.
                        listener.onTrafficUsageUpdate((long) msg.obj);
                    }
                }
            }
        };
    }

    /**
     * initialization state getter
     *
     * @return true - is initialized, else - not
     */
    public boolean isInitialized() {
        return mContext != null;
    }

    /**
     * NetworkTracker initializer
     *
     * @param mContext - current context
     */
    public void initialize(Context mContext) {
        // Registering and then checking at once makes the flags valid before the first broadcast
        // arrives.
        this.mContext = mContext;
        this.mContext.registerReceiver(mConnectionReceiver, mFilter);
        ensureConnection(mContext);
    }

    /**
     * Unregisters the connection receiver and releases the context
     */
    public void deinitialize() {
        // The null check makes repeated calls no-ops; the receiver is unregistered from the same
        // context it was registered on.
        if (this.mContext != null) {
            this.mContext.unregisterReceiver(mConnectionReceiver);
            this.mContext = null;
        }
    }

    private void ensureConnection(Context context) {
        // A broadcast arriving without a stored context adopts the broadcast's context, so
        // isInitialized can become true here.
        if (mContext == null) {
            mContext = context;
        }

        // Both flags are cleared first so a network that has dropped is no longer reported.
        isNetworkWiFi = isNetworkMobile = false;
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                        if (ni.isConnected() && ni.isAvailable())
                            isNetworkWiFi = true;
                    if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                        if (ni.isConnected() && ni.isAvailable())
                            isNetworkMobile = true;
                }

                // Listeners are called once per broadcast with the result over all entries.
                // Nothing is sent when the service or the list is null.
                notifyConnectionChange(isNetworkWiFi || isNetworkMobile);
            }
        }
    }

    /**
     * check network connected
     *
     * @return true - is connected
     */
    public boolean isConnected() {
        return isNetworkMobile || isNetworkWiFi;
    }

    /**
     * check mobile data
     *
     * @return true - is enabled
     */
    public boolean isNetworkMobile() {
        return isNetworkMobile;
    }

    /**
     * check wifi enabled
     *
     * @return true - is enabled
     */
    public boolean isNetworkWiFi() {
        return isNetworkWiFi;
    }

    /**
     * проверить можно ли использовать лучшое качество
     */
    public boolean canLoadGoodImage() {
        // With "image_quality" off, good images are always allowed; with it on (the default), only
        // on Wi-Fi. Needs a non-null context.
        return !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("image_quality", true) || isNetworkWiFi;
    }

    /**
     * Проверить, разрешена ли синхронизация с учётом настройки синхронизации только по WI-FI
     *
     * @return {true}-синхронизация разрешена
     */
    public boolean canSynchronize() {
        // Sync is refused only when "sync_wifi_only" is on (default off) and Wi-Fi is not
        // connected.
        return !PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(
                        "sync_wifi_only",
                        false)
                || isNetworkWiFi;
    }

    /**
     * Returns null before initialize or after deinitialize.
     */
    public String tryGetString(int resid) {
        return mContext != null ? mContext.getString(resid) : null;
    }

    public String getNetworkStateString(Context context) {
        String status = "No connection...";
        // Wi-Fi wins when both flags are set; any mobile connection is labelled "3G".
        if (isNetworkWiFi) {
            status = "Wi-Fi";
        } else if (isNetworkMobile) {
            status = "3G";
        }
        return status;
    }

    /**
     * Добавляет слушателя состояния сети
     *
     * @param listener слушатель
     */
    public void attachOnConnectionChangeListener(OnConnectionChangeListener listener) {
        // Each list has its own lock. Adding the same listener twice makes it fire twice; remove
        // drops one occurrence.
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Удаляет слушателя состояния сети
     *
     * @param listener слушатель
     */
    public void detachOnConnectionChangeListener(OnConnectionChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Оповестить всех что состояние изменилось
     *
     * @param isNetworkAvailable текущее состояние сети
     */
    public void notifyConnectionChange(boolean isNetworkAvailable) {
        // Callbacks run under the lock on the caller's thread over a copy of the list, so a
        // listener may attach or detach from inside its callback.
        synchronized (mListeners) {
            for (OnConnectionChangeListener i : new ArrayList<>(mListeners)) {
                i.onConnectionChange(isNetworkAvailable);
            }
        }
    }

    /**
     * add receive traffic usage listener
     *
     * @param listener - listener object
     */
    public void attachTrafficListener(OnTrafficUpdateListener listener) {
        synchronized (mTrafficListeners) {
            mTrafficListeners.add(listener);
        }
    }

    /**
     * remove receive traffic usage listener
     *
     * @param listener - listener object
     */
    public void detachTrafficListener(OnTrafficUpdateListener listener) {
        synchronized (mTrafficListeners) {
            mTrafficListeners.remove(listener);
        }
    }

    /**
     * start tracking received traffic
     */
    public void startTrafficMonitor() {
        // Only one monitor thread exists at a time; repeated starts are no-ops. The loop uses
        // this process's uid and does not read mContext.
        if (mTrafficMonitorThread == null) {
            mTrafficMonitorThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (!isInterrupted()) {
                        // A cumulative total of bytes received by this app's uid, not a per-second
                        // delta.
                        long usage = android.net.TrafficStats
                                .getUidRxBytes(android.os.Process.myUid());
                        trafficHandler.obtainMessage(0, usage).sendToTarget();
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // restore the flag cleared by sleep so the loop ends
                            interrupt();
                        }
                    }
                }
            };
            mTrafficMonitorThread.start();
        }
    }

    /**
     * stop tracking received traffic
     */
    public void stopTrafficMonitor() {
        // Interrupt ends the loop at the next check or out of sleep; clearing the field lets a
        // later start create a new thread.
        if (mTrafficMonitorThread != null) {
            mTrafficMonitorThread.interrupt();
            mTrafficMonitorThread = null;
        }
    }
}

package com.misario.core.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, handles the started intents one at a time on a worker thread, but does not
 * stop itself once they are handled: it runs until stopped from outside.
 */
public abstract class NotSelfFinishIntentService extends Service {

    private final String mName;
    private Looper mServiceLooper;
    private Handler mServiceHandler;

    /**
     * @param name names the worker thread, for debugging
     */
    public NotSelfFinishIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("NotSelfFinishIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    /**
     * Queues the intent; START_NOT_STICKY, as IntentService does by default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    /**
     * Intents still queued are dropped.
     */
    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on the worker thread for each started intent, in order.
     */
    protected abstract void onHandleIntent(Intent intent);
}

/*
 * Broadcast receiver that, on any broadcast it gets, logs a line and asks the application object
 * to start its scheduled tasks.
 */
package com.misario.core.network.repeating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misario.AmorettoApplication;
import com.misario.Log;

public class BootReceiver extends BroadcastReceiver {

    public static final String TAG = BootReceiver.class.getSimpleName();

    /**
     * The cast requires the app's Application class to be AmorettoApplication.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e(TAG, "onReceive boot complete");
        ((AmorettoApplication) context.getApplicationContext()).startScheduleTasks();
    }

}

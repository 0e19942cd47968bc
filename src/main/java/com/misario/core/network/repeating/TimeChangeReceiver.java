/*
 * Broadcast receiver that, unlike BootReceiver, logs nothing and on each broadcast it receives
 * asks the application object to start its scheduled tasks.
 */
package com.misario.core.network.repeating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misario.AmorettoApplication;

public class TimeChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "TimeChangeReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        ((AmorettoApplication) context.getApplicationContext()).startScheduleTasks();
    }

}

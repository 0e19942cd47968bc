/*
 * When the broadcast arrives and NetworkTracker reports a connection, it checks the radar and
 * shoutout workers separately. Each one that Utils marks as waiting for the network is rescheduled
 * with 0.
 */
package com.misario.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misario.core.network.repeating.RadarAlarmWorker;
import com.misario.core.network.repeating.ShoutoutAlarmWorker;
import com.misario.utils.NetworkTracker;
import com.misario.utils.Utils;

public class ExternalNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkTracker networkTracker = NetworkTracker.getInstance();
        if (networkTracker.isConnected()) {
            if (Utils.isWaitingNetwork(context, RadarAlarmWorker.class)) {
                RadarAlarmWorker.reSchedule(context, 0);
            }
            if (Utils.isWaitingNetwork(context, ShoutoutAlarmWorker.class)) {
                ShoutoutAlarmWorker.reSchedule(context, 0);
            }
        }
    }
}

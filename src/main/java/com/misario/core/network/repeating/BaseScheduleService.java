/*
 * Extends NotSelfFinishIntentService with an empty onHandleIntent, so intents delivered here are
 * received and dropped.
 */
package com.misario.core.network.repeating;

import android.content.Intent;

import com.misario.core.base.NotSelfFinishIntentService;

public class BaseScheduleService extends NotSelfFinishIntentService {

    public BaseScheduleService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}

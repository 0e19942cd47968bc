package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: a crash-reporting service can't be had here; it only holds its core.
 */
public class Crashlytics extends Kit {

    private static Crashlytics sInstance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        sInstance = this;
    }

    public static Crashlytics getInstance() {
        return sInstance;
    }
}

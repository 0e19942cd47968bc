package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: an analytics service can't be had here. Its trackers keep what
 * they are sent.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

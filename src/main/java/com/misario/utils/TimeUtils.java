package com.misario.utils;

import android.text.format.DateUtils;

/**
 * Formats moments for display relative to now.
 */
public class TimeUtils {

    /**
     * time is in epoch seconds, as the server sends it; the result reads like "5 minutes ago" or
     * "2 days ago" in the device language.
     */
    public static CharSequence getTimeString(long time) {
        return DateUtils.getRelativeTimeSpanString(time * 1000, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }
}

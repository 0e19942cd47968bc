/*
 * Chooses the VK app id and GCM sender id once, when the class loads, from BuildConfig.DEV, into
 * fields that stay writable.
 */
package com.misario;

public class AppSettings2 {

    public static String VK_APP_ID;
    public static String GCM_SENDER_ID;

    static {
        if (BuildConfig.DEV) {
            VK_APP_ID = AppSettings.VK_APP_ID_DEV;
            GCM_SENDER_ID = AppSettings.GCM_SENDER_ID_DEV;
        } else {
            VK_APP_ID = AppSettings.VK_APP_ID_LIVE;
            GCM_SENDER_ID = AppSettings.GCM_SENDER_ID_LIVE;
        }
    }
}

/*
 * One shared manager, made on the first getInstance call, maps names to MIM instances; each lookup
 * and addition locks the map.
 */
package com.dream.android.mim;

import java.util.HashMap;

/**
 * Process-wide registry of MIM instances by name.
 */
public class MIMManager {

    private static volatile MIMManager instance;

    private final HashMap<String, MIM> mMIMs = new HashMap<String, MIM>();

    public static synchronized MIMManager getInstance() {
        if (instance != null)
            return instance;
        instance = new MIMManager();
        return instance;
    }

    public MIM getMIM(String key) {
        synchronized (mMIMs) {
            return mMIMs.get(key);
        }
    }

    public void addMIM(String key, MIM mim) {
        synchronized (mMIMs) {
            // A repeated key replaces the earlier MIM.
            mMIMs.put(key, mim);
        }
    }

}

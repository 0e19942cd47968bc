package com.crashlytics.android.core;

/**
 * Stand-in for Crashlytics' core: it keeps the user identifier that reports would carry.
 */
public class CrashlyticsCore {

    private String mUserIdentifier;

    public void setUserIdentifier(String identifier) {
        mUserIdentifier = identifier;
    }
}

/*
 * Reports whether a profile request completed or failed, without passing any results.
 */
package com.misario.fb.callback;

public interface FBProfileCallback {

    void onFBProfileComplete();

    void onFBProfileError();
}

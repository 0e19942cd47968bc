/*
 * Reports whether a photos request completed or failed, without passing any results.
 */
package com.misario.fb.callback;

public interface FBPhotosCallback {

    void onFBPhotosComplete();

    void onFBPhotosError();
}

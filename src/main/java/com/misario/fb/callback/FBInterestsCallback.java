/*
 * Reports whether an interests request completed or failed, without passing any data.
 */
package com.misario.fb.callback;

public interface FBInterestsCallback {

    void onFBInterestsComplete();

    void onFBInterestsError();

}

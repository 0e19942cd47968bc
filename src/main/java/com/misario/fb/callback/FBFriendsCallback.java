/*
 * Reports whether a friends request completed or failed, without passing any data.
 */
package com.misario.fb.callback;

public interface FBFriendsCallback {

    void onFBFriendsComplete();

    void onFBFriendsError();

}

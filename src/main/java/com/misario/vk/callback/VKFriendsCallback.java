/*
 * Callback pair signalling a friends request completed or failed.
 */
package com.misario.vk.callback;

public interface VKFriendsCallback {

    void onVKFriendsRequestComplete();
    void onVKFriendsRequestError();

}

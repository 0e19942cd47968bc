/*
 * Callback pair signalling a groups request completed or failed.
 */
package com.misario.vk.callback;

public interface VKGroupsCallback {

    void onVKGroupsRequestComplete();
    void onVKGroupsRequestError();

}

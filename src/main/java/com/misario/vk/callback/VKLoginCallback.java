/*
 * Callback pair signalling a login succeeded or failed.
 */
package com.misario.vk.callback;

public interface VKLoginCallback {

    void loginVKSuccess();
    void loginVKFailed();

}

/*
 * Callback pair signalling a photos request completed or failed.
 */
package com.misario.vk.callback;

public interface VKPhotosCallback {

    void onVKPhotosRequestComplete();
    void onVKPhotosRequestError();

}

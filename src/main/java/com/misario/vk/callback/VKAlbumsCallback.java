/*
 * Callback pair signalling an albums request completed or failed.
 */
package com.misario.vk.callback;

public interface VKAlbumsCallback {

    void onVKAlbumsRequestComplete();
    void onVKAlbumsRequestError();

}

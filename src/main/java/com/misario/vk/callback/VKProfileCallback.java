/*
 * Callback reporting a finished profile request with a boolean result.
 */
package com.misario.vk.callback;

public interface VKProfileCallback {

    void onVKProfileRequestComplete(boolean result);

}

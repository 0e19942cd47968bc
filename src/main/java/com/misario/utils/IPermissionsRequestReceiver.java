/*
 * Callback that asks a receiver to request the given permissions under a request id.
 */
package com.misario.utils;

public interface IPermissionsRequestReceiver {

    void requestPermissions(int requestId, String[] permissions);

}

/*
 * Reports the outcome of a login: success, an error, or a denied permission.
 */
package com.misario.fb.callback;

public interface FBLoginCallback {

    void onFacebookLoginComplete();

    void onFacebookLoginError();

    void onFacebookPermissionDenied();

}

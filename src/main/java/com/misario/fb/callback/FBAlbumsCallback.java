/*
 * Tells a caller whether an albums request finished or failed, without passing any data.
 */
package com.misario.fb.callback;

public interface FBAlbumsCallback {

    void onFBAlbumsRequestComplete();

    void onFBAlbumsRequestError();

}

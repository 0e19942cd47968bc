/*
 * Holds fixed API keys, server addresses, endpoint paths, VK and GCM ids, and cipher settings. The
 * CURRENT_ fields choose which value is in effect: the server and API key always use the live
 * values, while the VK and GCM ids follow BuildConfig.DEV.
 */
package com.misario;

public class AppSettings {

    /* *******************   Api Key Variables    **********************/
    public static final String API_KEY_DEV = "<API_KEY_DEV>";
    public static final String API_KEY_LIVE = "<API_KEY>";


    public static final String DEV_SERVER = "https://devapi.service.example/2.3";
    public static final String LIVE_SERVER = "https://api.service.example/2.3";


    /**
     * Each path ends in "?" so that query parameters can be appended straight after it.
     */
    public static final String API_VERIFY_PHONE = "authorization/verify_phone?";
    public static final String API_REQUEST_INVITATION_CODE = "authorization/request_invitation_code?";
    public static final String API_CONFIRM_PHONE = "authorization/confirm_phone?";

    public static final String S2S_SERVER = "http://s2s.example/s2s.php?";
    public static final int REQUEST_FINISH = 228;
    public static final String CURRENT_API_KEY = API_KEY_LIVE;

    /**
     * Web Contents Debugging
     **/
    public static final boolean WEB_CONTENTS_DEBUGGING = BuildConfig.DEBUG;


    public static final String CURRENT_SERVER = LIVE_SERVER;

    /* ********************************************************/
    /* *****************     VK SETTINGS     ****************/
    /* ********************************************************/
    public static final String VK_APP_ID_DEV = "<VK_APP_ID>";
    public static final String VK_APP_ID_LIVE = "<VK_APP_ID>";
    /**
     * BuildConfig.DEV is false, so this resolves to the live id.
     */
    public static final String CURRENT_VK_APP_ID = BuildConfig.DEV ? VK_APP_ID_DEV : VK_APP_ID_LIVE;


    /* ********************************************************/
    /* *****************     GCM SETTINGS     ****************/
    /* ********************************************************/
    public static final String GCM_SENDER_ID_DEV = "<GCM_SENDER_ID_DEV>";
    public static final String GCM_SENDER_ID_LIVE = "<GCM_SENDER_ID_LIVE>";
    public static final String CURRENT_GCM_SENDER_ID = BuildConfig.DEV ? GCM_SENDER_ID_DEV : GCM_SENDER_ID_LIVE;

    public static final String ENCRYPTION_KEY = "0123456789ABCDEF";
    public static final String ENCRYPTION_ALGORITHM = "AES";
    /**
     * Uses the Cipher transformation form of algorithm, mode and padding.
     */
    public static final String ENCRYPTION_TRANSFORM = "AES/ECB/PKCS7Padding";

    public static final String CONST_GP = "GP";

}

package com.misario.utils;

public class AppConst {
    public final static String TAG = "Amoretto"; // Default tag for debugging
    
    public final static String API_KEY = "api_key";
    public final static String API_REQUEST = "json_request";
    public final static String USER_HASH = "user_hash";
    public final static String ITEM = "item";
    public final static String ITEMS = "items";
    public final static String HASH = "hash";
    public final static String NAME = "name";
    public final static String ORDER = "order";
    public final static String PHONE = "phone";
    public final static String COUNTRY = "country";
    public final static String TIMEZONE = "timezone";
    public static final String APP_TYPE = "app_type";


    public final static String NETWORK_HASH = "network_hash";
    public final static String NETWORK_TYPE = "network_type";
    public final static String NETWORK_ACCESS_TOKEN = "network_access_token";

    public final static String DEVICE_VERSION = "device_version"; // Device OS version
    public final static String DEVICE_TOKEN = "device_token"; // Device push token
    public final static String DEVICE_TYPE = "device_type"; // Device type
    public final static String DEVICE_ID = "device_identifier"; // Device static ID
    public final static String DEVICE_VIBRATION = "device_vibration"; // Settings of user: is vibration for receiving new message turned on
    public final static String DEVICE_SOUND = "device_sound"; // Settings of user: is sound for receiving new message turned on
    public final static String DEVICE_SUPER_LIKE_PUSH = "push_super_like"; // Settings of user: is push for receiving new super like turned on

    public final static String APP_VERSION = "app_version"; // Application version

    public final static String PHONE_COUNTRY = "phone_country"; // User's country phone
    public final static String PHONE_REGION = "phone_region"; // User's region phone

    // Additional info fields
    public final static String AGE_FROM = "age_from";
    public final static String AGE_TO = "age_to";
    public final static String DISTANCE_LIMIT = "distance_limit";
    public final static String DISTANCE_MEASURE = "distance_measure";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String TARGET_GENDER = "target_gender";
    public final static String UNLIMITED_DISTANCE = "distance_unlimited";
    public final static String AUTH_TOKEN = "auth_token";
    public final static String FNAME = "fname";
    public final static String LNAME = "lname";
    public final static String GENDER = "gender";
    public final static String BIRTHDAY = "birthday";
    public final static String EMAIL = "email";
    public final static String ABOUT = "about";
    public final static String LANGUAGE = "language";
    public static final String INVITATION_CODE = "code";
    /* Social networks */
    public final static String FB = "fb";
    public final static String VK = "vk";

    // Messages
    public final static String MESSAGE_HASH = "message_hash";
    public final static String PHOTO_HASH = "photo_hash";
    public final static String CODE = "code";

    public static final String MESSSAGE_DIRECTION = "direction";
    public static final String MESSSAGE_DIRECTION_FORWARD = "forward";
    public static final String MESSSAGE_DIRECTION_BACK = "back";

    /* WS Actions */
    public static final String ACTION_LOAD = "load";

    /* Text messages format*/
    public static final String TEXT = "text";

    /* Limits */
    public static final int ELLIPSIZE_STR_SIZE = 10;
}

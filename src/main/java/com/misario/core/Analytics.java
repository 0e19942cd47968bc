/*
 * Wraps one shared Google Analytics Tracker and uses it to send screen views, prebuilt event hits
 * and notification events. initialize creates the tracker only when the is_ga_enabled boolean
 * resource is true. Until a tracker exists, Screen and Event do nothing because both check
 * mTracker for null, so calls made before or without initialization are silently dropped. The
 * event maps are built once, when the class loads, and are reused for every send. Notification
 * tracking travels inside Intents: withExtras writes a category and an action extra, and
 * handleIntent on the receiving side turns them into a notification event and then strips them
 * from the Intent.
 */
package com.misario.core;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.misario.Log;
import com.misario.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Every member is static and the class has no instance fields, so all callers share the single
 * tracker and the constant hits.
 */
public class Analytics {

    /**
     * Screen names that callers pass to Screen; the string given is what the tracker reports as
     * the screen name.
     */
    public static final String VERIFY_EMAIL = "Verify Email";
    public static final String MY_POINTS = "My Points";

    public static final String DASHBOARD = "Dashboard";
    public static final String USER_PROFILE = "User Profile";
    public static final String RADAR = "Radar";
    public static final String SELFIE_CAMERA = "Selfie Camera";
    public static final String PHOTO_FILTERS = "Photo Filters";
    public static final String MATCH_LIST = "Match List";
    public static final String CHAT = "Individual Chat";

    public static final String ACCOUNT = "Account";
    public static final String MY_PROFILE = "My Profile";
    public static final String SHOUTOUT = "Shoutout";
    public static final String ADD_SHOUTOUT = "Add Shoutout";

    public static final String SHOUTOUT_FILTERS = "Shoutout Filters";
    public static final String SET_BIRTHDAY = "Set Birthday";
    public static final String SELECT_FB_PHOTOS = "Select FB Photos";
    public static final String SELECT_VK_PHOTOS = "Select VK Photos";
    public static final String NO_LOCATION_AVAILABLE = "No Location Available";
    public static final String MOVE_AND_SCALE = "Move and Scale";

    public static final String SHOUTOUT_PERMISSIONS = "Shoutout Permissions";
    public static final String INVITE_FRIENDS = "Invite Friends";
    public static final String SETTINGS = "Settings";
    public static final String UPDATE_REQUIRED = "App Update Required";

    /**
     * Public because callers pass it to withExtras as the category; handleIntent sends an event
     * only when the category extra equals this exact string.
     */
    public static final String CATEGORY_NOTIFICATION = "Notification";

    /**
     * These categories are private because they are used only to build the prebuilt event maps in
     * this class.
     */
    private static final String CATEGORY_AUTHORIZATION = "Authorization";
    private static final String CATEGORY_SIGN_UP = "Sign Up";
    private static final String CATEGORY_RADAR = "Radar";
    private static final String CATEGORY_EDIT_PROFILE = "Edit Profile";
    private static final String CATEGORY_MY_ACCOUNT = "My Account";
    private static final String CATEGORY_SHOUTOUT = "Shoutout";
    private static final String CATEGORY_RECEIPT_VALIDATION = "Receipt Validation";
    private static final String CATEGORY_STORE = "Store";

    /**
     * Set as the label on every hit this class builds, including notification and timing hits.
     */
    private static final String LABEL = "Android";

    /**
     * Intent extra keys that withExtras writes and handleIntent reads and removes; both sides must
     * use these same keys for a notification to be tracked.
     */
    private static final String EXTRA_ANALYTICS_CATEGORY = "analyticsCategory";
    private static final String EXTRA_ANALYTICS_ACTION = "analyticsAction";

    /**
     * Null means analytics is disabled or initialize has not run yet. It is volatile so that a
     * tracker assigned in initialize is visible to threads that later call Screen or Event.
     */
    private static volatile Tracker mTracker;

    public static final String TAG = Analytics.class.getSimpleName();

    /**
     * Events types
     */
    public static final Map<String, String> VK_AUTH_START = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_AUTHORIZATION)
            .setAction("VK Auth Start")
            .setLabel(LABEL)
            .build();

    /**
     * Each map is the hit parameter set returned by EventBuilder.build and is sent as is by Event;
     * category and action are what distinguish one event from another.
     */
    public static final Map<String, String> VK_AUTH_END = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_AUTHORIZATION)
            .setAction("VK Auth Done")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> FB_AUTH_START = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_AUTHORIZATION)
            .setAction("FB Auth Start")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> FB_AUTH_END = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_AUTHORIZATION)
            .setAction("FB Auth Done")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> SIGN_UP_COMPLETE = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_SIGN_UP)
            .setAction("Completed")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> LIKE = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Like")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> DISLIKE = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Dislike")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> SUPER_LIKE = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("SuperLike")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> UNDO = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Undo")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> MATCH = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Match")
            .setLabel(LABEL)
            .build();

    /**
     * The two reset events share the Radar category with Like, Dislike, SuperLike, Undo and Match
     * and differ from them only in their action string.
     */
    public static final Map<String, String> RADAR_RESET_LIKES_LIMIT = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Reset Likes Limit")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> RADAR_RESET_SUPER_LIKES_LIMIT = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_RADAR)
            .setAction("Reset Super Likes")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> PHOTO_UPLOAD = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_EDIT_PROFILE)
            .setAction("Photo Added")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> VERIFICATION_EMAIL_SENT = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_MY_ACCOUNT)
            .setAction("Verification Email Sent")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> VERIFICATION_EMAIL_RESENT = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_MY_ACCOUNT)
            .setAction("Verification Email Resent")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> SHOUTOUT_POST_CREDIT = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_SHOUTOUT)
            .setAction("Post Shoutout Credit")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> SHOUTOUT_BLOCKED_WORD = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_SHOUTOUT)
            .setAction("Shoutout Blocked Word")
            .setLabel(LABEL)
            .build();

    /**
     * The Store events come in groups of three per purchase kind (Start, Requested, Success), told
     * apart only by their action string.
     */
    public static final Map<String, String> STORE_PURCHASE_CREDITS_START = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Purchase Credits Start")
            .setLabel(LABEL)
            .build();
    public static final Map<String, String> STORE_PURCHASE_CREDITS_REQUESTED = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Purchase Credits Requested")
            .setLabel(LABEL)
            .build();
    public static final Map<String, String> STORE_PURCHASE_CREDITS_SUCCESS = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Purchase Credits Success")
            .setLabel(LABEL)
            .build();

    public static final Map<String, String> STORE_GET_PLUS_START = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Get Plus Start")
            .setLabel(LABEL)
            .build();
    public static final Map<String, String> STORE_GET_PLUS_REQUESTED = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Get Plus Requested")
            .setLabel(LABEL)
            .build();
    public static final Map<String, String> STORE_GET_PLUS_SUCCESS = new HitBuilders.EventBuilder()
            .setCategory(CATEGORY_STORE)
            .setAction("Get Plus Success")
            .setLabel(LABEL)
            .build();

    /**
     * Notifications Actions
     */

    public static final String NOTIFICATION_RADAR = "Notification Radar";
    /**
     * These are plain action strings, not prebuilt maps, because createNotificationEvent builds
     * each notification hit at send time with a fresh timestamp value.
     */
    public static final String NOTIFICATION_RADAR_DISPLAY = "Notification Radar Display";
    public static final String NOTIFICATION_RADAR_OPEN = "Notification Radar Open";

    public static final String NOTIFICATION_LOGIN = "Notification Login";
    public static final String NOTIFICATION_LOGIN_DISPLAY = "Notification Login Display";
    public static final String NOTIFICATION_LOGIN_OPEN = "Notification Login Open";

    public static final String NOTIFICATION_SHOUTOUTS = "Notification Shoutouts";
    public static final String NOTIFICATION_SHOUTOUTS_DISPLAY = "Notification Shoutout Display";
    public static final String NOTIFICATION_SHOUTOUTS_OPEN = "Notification Shoutouts Open";


    /**
     * When the resource flag is false no tracker is created, and every later Screen and Event call
     * becomes a no-op. The null check means repeated calls keep the first tracker instead of
     * replacing it.
     */
    public static void initialize(Application context) throws Exception {
        boolean gaEnabled = context.getResources().getBoolean(R.bool.is_ga_enabled);
        if (gaEnabled && mTracker == null) {
            // The tracker's configuration comes from the app_tracker XML resource, not from code.
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
        }
    }

    /**
     * Sends only when savedInstanceState is null, which is the case for a fresh activity or
     * fragment. A screen that is recreated from saved state, for example after a configuration
     * change, is not counted a second time.
     */
    public static void Screen(String name, Bundle savedInstanceState) {
        if (savedInstanceState == null) Screen(name);
    }

    /**
     * The screen name must be set on the tracker before the empty ScreenViewBuilder hit is sent,
     * because that hit takes its screen name from the tracker's current state.
     */
    public static void Screen(String name) {
        if (mTracker != null) {
            Log.e(TAG, "screen: " + name);
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Uses the same saved-state gate as Screen, so an event fired during creation is not sent
     * again when the screen is restored.
     */
    public static void Event(Map<String, String> event, Bundle savedInstanceState) {
        if (savedInstanceState == null) Event(event);
    }

    /**
     * Does nothing when there is no tracker; otherwise the map is sent exactly as given.
     */
    public static void Event(Map<String, String> event) {
        if (mTracker != null) {
            Log.e(TAG, "event: " + event);
            mTracker.send(event);
        }
    }

    /**
     * Builds a new map on every call, with the current time in milliseconds as the event value.
     * For example, createNotificationEvent(NOTIFICATION_LOGIN_OPEN) yields category Notification,
     * action Notification Login Open, label Android.
     */
    public static Map<String, String> createNotificationEvent(String action) {
        return new HitBuilders.EventBuilder()
                .setCategory(CATEGORY_NOTIFICATION)
                .setAction(action)
                .setLabel(LABEL)
                .setValue(System.currentTimeMillis())
                .build();
    }

    /**
     * Returns true whenever the action extra is present, even if no event is sent because the
     * category is not Notification. Null or unmarked intents return false. Example: an intent from
     * withExtras(i, CATEGORY_NOTIFICATION, NOTIFICATION_RADAR_OPEN) sends one Notification event
     * and returns true, and a second call on the same intent returns false.
     */
    public static boolean handleIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ANALYTICS_ACTION)) {
            String action = data.getStringExtra(EXTRA_ANALYTICS_ACTION);
            // The category may be null if only the action extra was set; calling equals on the
            // constant handles a null category without throwing.
            String category = data.getStringExtra(EXTRA_ANALYTICS_CATEGORY);
            if (CATEGORY_NOTIFICATION.equals(category)) {
                Event(createNotificationEvent(action));
            }
            // Removing both extras keeps a reused or redelivered Intent from being counted again.
            data.removeExtra(EXTRA_ANALYTICS_ACTION);
            data.removeExtra(EXTRA_ANALYTICS_CATEGORY);
            return true;
        }
        return false;
    }

    /**
     * Changes the given Intent and returns the same instance, so the call can be chained inside an
     * Intent construction expression.
     */
    public static Intent withExtras(Intent intent, String category, String action) {
        intent.putExtra(EXTRA_ANALYTICS_CATEGORY, category);
        intent.putExtra(EXTRA_ANALYTICS_ACTION, action);
        return intent;
    }

    /**
     * Builds a timing hit: the action goes into the variable field and the interval becomes the
     * timing value, with the shared Android label.
     */
    private static Map<String, String> obtainTimingEvent(String category, String action, long interval) {
        return new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(interval)
                .setVariable(action)
                .setLabel(LABEL)
                .build();
    }
}

/*
 * Receives Firebase data pushes, reads a push type, user hash and message hash from the JSON in
 * the "d" key, and sends each push either as an in-app broadcast, when an activity is showing, or
 * as a system notification. Message, match and shoutout-reply pushes first fetch the sender's
 * profile through AmrApi, store it through Amr, load the avatar, and only then build the
 * notification. Every notification goes through prepareNotification, which applies the user's
 * sound and vibration settings and registers the channel on API 26 and up. Notification ids come
 * from the user hash's hashCode, so a later push for the same user replaces the earlier one, and
 * removeNotification cancels it by the same rule.
 */
package com.misario.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.ChatProvider;
import com.misario.core.EventHelper;
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.MeSettings;
import com.misario.core.model.UserInfo;
import com.misario.redesign.MainActivity;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.CountBuilder;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Messaging service whose static helpers (token upload, text notifications, channel setup,
 * cancelling, pending intents) take a Context and can be called without a running service
 * instance.
 */
public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Fixed notification ids; the per-user notifications use userHash.hashCode() instead, so they
     * live in a separate id space from these small numbers.
     */
    public static final int NOTIFICATION_SUMMARY_ID = 1;
    public static final int NOTIFICATION_MATCH_ID = 2;
    public static final int NOTIFICATION_REF_ID = 3;
    public static final int NOTIFICATION_GENERAL_ID = 4;
    public static final int NOTIFICATION_NOTIFY_ID = 5;
    public static final int NOTIFICATION_SUPER_LIKE_ID = 6;
    public static final int NOTIFICATION_EMAIL_CONFIRM = 7;
    public static final int NOTIFICATION_SYSTEM = 8;
    public static final int NOTIFICATION_SERVER = 9;
    public static final int NOTIFICATION_SHOUTOUT_REPLY = 10;
    public static final int NOTIFICATION_SHOUTOUT_SUSPENDED = 11;
    public static final int NOTIFICATION_NEW_RADAR_USERS = 12;
    public static final int NOTIFICATION_NEW_SHOUTOUTS = 13;
    public static final int NOTIFICATION_NOT_LOGGED_IN = 14;
    public static final int NOTIFICATION_NEW_RADAR_FOREGROUND = 15;
    public static final int NOTIFICATION_SOCIAL_UPDATE_FOREGROUND = 16;
    /**
     * Shares id 16 with the social update foreground notification, so showing one replaces the
     * other.
     */
    public static final int NOTIFICATION_NEW_SHOUTOUT_FOREGROUND = NOTIFICATION_SOCIAL_UPDATE_FOREGROUND;

    /**
     * Channel ids are the key the system keeps a channel under, so changing one makes a new
     * channel and the user's settings for the old one no longer apply.
     */
    public static final String CHANNEL_MESSAGE_NOTIFICATION_ID = "com.amoretto.MESSAGE_NOTIFICATIONS";
    public static final String CHANNEL_MESSAGE_NOTIFICATION_NAME = "Messages";
    public static final String CHANNEL_MATCH_NOTIFICATION_ID = "com.amoretto.MATCH_NOTIFICATIONS";
    public static final String CHANNEL_MATCH_NOTIFICATION_NAME = "Matches";
    public static final String CHANNEL_REGULAR_NOTIFICATION_ID = "com.amoretto.REGULAR_NOTIFICATIONS";
    public static final String CHANNEL_REGULAR_NOTIFICATION_NAME = "Notifications";
    public static final String CHANNEL_SHOUTOUT_NOTIFICATION_ID = "com.amoretto.SHOUTOUT_NOTIFICATIONS";
    public static final String CHANNEL_SHOUTOUT_NOTIFICATION_NAME = "Shoutouts";
    public static final String NOTIFICATION_NEW_RADAR_FOREGROUND_CHANNEL_ID = "com.amoretto.NEW_RADAR_FOREGROUND";
    public static final String NOTIFICATION_NEW_RADAR_FOREGROUND_CHANNEL_NAME = "Radar Search Foreground";
    public static final String NOTIFICATION_SOCIAL_UPDATE_FOREGROUND_CHANNEL_ID = "com.amoretto.SOCIAL_UPDATE";
    public static final String NOTIFICATION_SOCIAL_UPDATE_FOREGROUND_CHANNEL_NAME = "Social Synchronization Foreground";
    public static final String NOTIFICATION_NEW_SHOUTOUT_FOREGROUND_CHANNEL_ID = "com.amoretto.NEW_SHOUTOUT_FOREGROUND";
    public static final String NOTIFICATION_NEW_SHOUTOUT_FOREGROUND_CHANNEL_NAME = "Shoutout Search Foreground";

    public static final String TAG = "GCMIntentService";

    /**
     * Hash used for messages from the system account; it selects the system title and icon instead
     * of a profile lookup result.
     */
    public static final String SYSTEM_USER_HASH = "SYSTEM";
    /**
     * Intent extra key for every broadcast below; it carries a user hash for some push types and
     * the raw push text for others.
     */
    public static final String USER_HASH = "message_recieved";
    public static final String TEXT = "textForDisplay";

    /**
     * Nothing is sent while logged out, so a token that arrives then is not uploaded from here.
     */
    public static void sendTokenToServer(String token) {
        if (Amr.get().isLoggedIn()) {
            AmrApi.MeEdit(JsonBuilder.Create().Value("device_token", token)
                    .Value("device_type", "ADR").build()).async();
        }
    }

    /**
     * Handler bound to the main thread's looper.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Avatar size in pixels; set from 96 dp at the start of each onHandleIntent and read later by
     * the icon-loading callbacks.
     */
    private int mIconSize = 0;

    /**
     * Called when Firebase issues a new registration token; forwards it unchanged to
     * sendTokenToServer.
     */
    @Override
    public void onNewToken(@NotNull String token) {
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is handled, so a push without data fields arrives as an empty map and
        // produces no notification.
        onHandleIntent(message.getData());
    }

    protected void onHandleIntent(Map<String, String> extras) {
        // The values stay "" when the "d" payload is missing or is not valid JSON, because the
        // exception is only logged. text becomes null when the "t" key is absent, so each later
        // use of text has to allow for null.
        String text = "", type = "", hash = "", messageHash = "";

        // Set before any branch so the asynchronous profile callbacks started below see the right
        // icon size.
        mIconSize = Utils.dp(this, 96);

        // An empty map skips all handling and goes straight to stopSelf.
        if (!extras.isEmpty()) {
            text = extras.get("t");
            try {
                JSONObject data = new JSONObject(extras.get("d"));
                type = data.optString("t");
                hash = data.optString("a");
                messageHash = data.optString("m");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(TAG, "receivePush: " + type + ", hash: " + hash + ", messageHash: " + messageHash + ", name (t): " + text);

            // Read once, so every branch, including the delayed SUPER_LIKE settings callback,
            // decides on whether an activity was showing when the push arrived.
            boolean hasActivity = ActivityMonitor.getInstance().haveActive();

            // Final copy of the hash so the anonymous callback classes below can capture it.
            final String eventName = hash;

            EventHelper.PushType pushType = EventHelper.PushType.getPushType(type);
            switch (pushType) {
                case GENERAL:
                    // The text is expected as "name:text", and only the part after the first colon
                    // is shown. With no colon, or a null text, the generic new-message string is
                    // used.
                    String[] generalMessageParse = (text != null) ? text.split(":", 2) : null;
                    String generalMessage = (generalMessageParse != null && generalMessageParse.length >= 2) ? generalMessageParse[1]
                            : getString(R.string.notification_new_message);

                    if (hasActivity) {
                        Intent intent = new Intent("General");
                        intent.putExtra(USER_HASH, SYSTEM_USER_HASH);
                        intent.putExtra(TEXT, generalMessage);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        onMessageNotification(SYSTEM_USER_HASH, generalMessage);
                    }

                    // Runs whether or not an activity is showing, so the system chat is synced in
                    // both cases.
                    ChatProvider
                            .get(this)
                            .LoadAdditionalMessagesOrList(SYSTEM_USER_HASH, messageHash, "forward", false);

                    break;

                case MATCH:
                    // With an activity showing only the broadcast is sent; otherwise onMatchPush
                    // fetches the profile before notifying.
                    if (hasActivity) {
                        Intent intent = new Intent("Match");
                        intent.putExtra(USER_HASH, eventName);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        onMatchPush(eventName);
                    }
                    break;

                case MESSAGE:
                    // Same "name:text" split as for GENERAL pushes, with the same fallback.
                    String[] messageParse = (text != null) ? text.split(":", 2) : null;
                    String message = (messageParse != null && messageParse.length >= 2) ? messageParse[1]
                            : getString(R.string.notification_new_message);

                    if (hasActivity) {
                        Intent intent = new Intent("Message");
                        intent.putExtra(USER_HASH, eventName);
                        intent.putExtra(TEXT, message);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        onMessageNotification(eventName, message);
                    }

                    // The chat with the sender is synced forward from messageHash whichever way
                    // the push was shown.
                    ChatProvider
                            .get(this)
                            .LoadAdditionalMessagesOrList(eventName, messageHash, "forward", false);
                    break;

                case SHOUTOUT:
                    // Only the "refresh" event triggers an update, and any other value of hash is
                    // ignored.
                    if ("refresh".equals(eventName)) {
                        ShoutoutProvider.get().updateShoutouts();
                    }
                    break;

                case SHOUTOUT_REPLY:
                    if (hasActivity) {
                        Intent intent = new Intent("ShoutoutReply");
                        intent.putExtra(USER_HASH, eventName);
                        // The raw push text is passed here, not split like message text, and may
                        // be null.
                        intent.putExtra(TEXT, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        onShoutoutReply(eventName, text);
                    }
                    break;

                case SHOUTOUT_NEW:
                    // Set before the branch so the new-shoutout flag is raised whether the
                    // broadcast or the notification path runs.
                    Amr.get().setHaveNewShoutouts(true);
                    if (hasActivity) {
                        Intent intent = new Intent("ShoutoutNew");
                        intent.putExtra(USER_HASH, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        // The last argument is the screen id that MainActivity.newScreenIntent
                        // opens and that ReqCode maps to a request code.
                        showTextNotification(text, NOTIFICATION_NEW_SHOUTOUTS, 6);
                    }
                    break;

                case SHOUTOUT_SUSPENDED:
                    if (hasActivity) {
                        Intent intent = new Intent("ShoutoutSuspended");
                        intent.putExtra(USER_HASH, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        showTextNotification(text, NOTIFICATION_SHOUTOUT_SUSPENDED,
                                NOTIFICATION_SUPER_LIKE_ID);
                    }
                    // Runs after either path, so the profile's shoutout state is refreshed whether
                    // or not an activity is showing.
                    Amr.get().requestProfileShoutout();
                    break;

                case SUPER_LIKE:
                    // The push is shown only when settings are already loaded and allow super-like
                    // pushes; with no settings, notExists does nothing and the push is dropped.
                    Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
                        @Override
                        public void exists(MeSettings settings) {
                            if (settings.isAcceptSuperLikePush()) {
                                if (hasActivity) {
                                    Intent intent = new Intent("SuperLike");
                                    intent.putExtra(USER_HASH, eventName);
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else {
                                    // showTextNotification adds the "refreshSearch" extra for this
                                    // id, so the opened screen reloads its search.
                                    showTextNotification(getString(R.string.push_super_like),
                                            NOTIFICATION_SUPER_LIKE_ID);
                                }
                            }
                        }

                        @Override
                        public void notExists() {

                        }
                    });
                    break;

                case REF_SENT:
                    if (hasActivity) {
                        Intent intent = new Intent("Ref");
                        intent.putExtra(USER_HASH, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        showTextNotification(text, NOTIFICATION_REF_ID, NOTIFICATION_MATCH_ID);
                    }
                    break;

                case MESSAGE_EDITED:
                    // Edits and deletions show nothing; they only refresh the sender's profile and
                    // update the stored chat.
                    Amr.get().requestMatchUser(eventName);
                    ChatProvider
                            .get(GCMIntentService.this)
                            .LoadAdditionalMessages(eventName, messageHash, "forward", false);

                    // Unlike GENERAL and MESSAGE, this uses LoadAdditionalMessages, not the OrList
                    // variant.
                    stopSelf();
                    break;

                case MESSAGE_DELETED:
                    Amr.get().requestMatchUser(eventName);
                    // Removes the local copy of the message identified by messageHash in the
                    // sender's chat.
                    ChatProvider.get().DeleteLocalMessage(eventName, messageHash);
                    break;

                case EMAIL_CONFIRM:
                    if (hasActivity) {
                        Intent intent = new Intent("EmailConfirm");
                        intent.putExtra(USER_HASH, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        showTextNotification(text, NOTIFICATION_EMAIL_CONFIRM, NOTIFICATION_MATCH_ID);
                    }
                    break;

                case NOTIFY:
                    if (hasActivity) {
                        Intent intent = new Intent("Notify");
                        intent.putExtra(USER_HASH, text);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        showTextNotification(text, NOTIFICATION_NOTIFY_ID);
                    }
                    break;

                case SYSTEM:
                    if (hasActivity) {
                        // Shown as an in-app banner that opens screen 0 of MainActivity, with the
                        // app name as title and the system avatar.
                        EventHelper.with(this)
                                .showInAppNotification(
                                        MainActivity.newScreenIntent(this, 0),
                                        getString(R.string.app_name), text, R.drawable.system_user_avatar);
                    } else {
                        showTextNotification(text, NOTIFICATION_SYSTEM, 0);
                    }
                    break;

                case SERVER:
                    // onServerAlivePush is only called when an activity is showing, because of the
                    // short-circuit; when it returns true the push is consumed there and nothing
                    // else happens.
                    if (!hasActivity || !Amr.get().onServerAlivePush()) {
                        if (Amr.get().isMaintenanceNotifyRequired()) {
                            // Shown in-app: the maintenance flag is intentionally left as is
                            if (hasActivity && EventHelper.with(this)
                                    .showInAppNotification(
                                            MainActivity.newScreenIntent(this, 0),
                                            getString(R.string.app_name), text, R.drawable.system_user_avatar)) {
                                // This break leaves the whole switch, so the flag reset below is
                                // skipped and control goes to stopSelf.
                                break;
                            }
                            showTextNotification(text, NOTIFICATION_SERVER, 0);
                        }
                        // Cleared after a system notification or when no notice was required, so
                        // one maintenance period gives at most one system notification.
                        Amr.get().setMaintenanceNotifyRequired(false);
                    }
                    break;
            }

        }

        // Runs after the asynchronous requests are only started; their callbacks fire later and
        // use the application context, not this service.
        stopSelf();
    }

    /**
     * Fetches the matched user's profile, stores it through insertMatchUser, loads the avatar at
     * mIconSize, then shows the match notification from the icon callback.
     */
    private void onMatchPush(final String userHash) {
        ApiRequest.SimpleRequestEventListener<JSONObject> listener =
                new ApiRequest.SimpleRequestEventListener<JSONObject>() {
                    @Override
                    public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
                        Log.e(TAG, "onRequestFinish");
                        UserInfo userInfo = Amr.get().insertMatchUser(userHash, result);
                        EventHelper.with(getApplicationContext()).loadUserIcon(userInfo, new EventHelper.OnIconLoadListener() {
                            @Override
                            public void onIconLoad(Bitmap bitmap) {
                                showMatchNotification(getApplicationContext(), userInfo, userHash, bitmap);
                            }
                        }, mIconSize);
                    }

                    @Override
                    public void onRequestFail(ApiRequest request, ApiError error) {
                        // A user-not-found error shows nothing; any other failure still shows a
                        // generic match notification with no name and no icon.
                        if (!error.isReason("err_user_not_found")) {
                            showMatchNotification(getApplicationContext(), null, userHash, null);
                        }
                    }

                    @Override
                    public void onRequestCancel(ApiRequest request) {
                    }
                };
        Log.e(TAG, "startRequest match info request");
        AmrApi.MatchUserInfo(userHash).setNotReferenceListener(listener).async();
    }

    /**
     * Uses userHash.hashCode() as both the request code and the notification id, which is the same
     * id showMessageNotification uses, so a match notice and a message notice from one user
     * replace each other.
     */
    private void showMatchNotification(Context context, UserInfo userInfo, String userHash, Bitmap icon) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String matchText = getString(R.string.you_have_a_match_plain_text);

        final int id = userHash.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                id,
                ChatActivity.createIntent(context, userHash),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder itemNotification = new NotificationCompat.Builder(context, CHANNEL_MATCH_NOTIFICATION_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(matchText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // With a known non-empty name, the title is the match text and the body names the user;
        // otherwise the app name is the title and the match text is the body.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getName())) {
            itemNotification
                    .setContentTitle(matchText)
                    .setContentText(getString(R.string.match_with, userInfo.getName()));
        } else {
            itemNotification
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(matchText);
        }

        if (icon != null) {
            itemNotification.setLargeIcon(icon);
        }

        prepareNotification(context, itemNotification, CHANNEL_MATCH_NOTIFICATION_ID,
                CHANNEL_MATCH_NOTIFICATION_NAME);

        notificationManager.notify(id, itemNotification.build());
    }

    /**
     * Same fetch, store and icon flow as onMatchPush, but ends in the shoutout reply notification
     * carrying the push text.
     */
    private void onShoutoutReply(final String userHash, final String text) {
        ApiRequest.SimpleRequestEventListener<JSONObject> listener =
                new ApiRequest.SimpleRequestEventListener<JSONObject>() {
                    @Override
                    public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
                        Log.e(TAG, "onRequestFinish");
                        UserInfo userInfo = Amr.get().insertMatchUser(userHash, result);
                        EventHelper.with(getApplicationContext()).loadUserIcon(userInfo, new EventHelper.OnIconLoadListener() {
                            @Override
                            public void onIconLoad(Bitmap bitmap) {
                                showShoutoutReplyNotification(getApplicationContext(), userInfo, userHash, text, bitmap);
                            }
                        }, mIconSize);
                    }

                    @Override
                    public void onRequestFail(ApiRequest request, ApiError error) {
                        // A user-not-found error shows nothing; other failures notify without
                        // profile or icon.
                        if (!error.isReason("err_user_not_found")) {
                            showShoutoutReplyNotification(getApplicationContext(), null, userHash, text, null);
                        }
                    }

                    @Override
                    public void onRequestCancel(ApiRequest request) {
                    }
                };
        Log.e(TAG, "startRequest match info request");
        AmrApi.MatchUserInfo(userHash).setNotReferenceListener(listener).async();
    }

    private void showShoutoutReplyNotification(Context context, UserInfo userInfo, String userHash,
                                               String text, Bitmap icon) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Offset by 10 so the reply notice does not replace the message or match notice for the
        // same user; for example a hash of 100 gives id 110. The sum wraps around for hashes near
        // Integer.MAX_VALUE, which still gives a valid id.
        final int id = userHash.hashCode() + NOTIFICATION_SHOUTOUT_REPLY;
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                userHash.hashCode(),
                ChatActivity.createIntent(context, userHash),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder itemNotification =
                new NotificationCompat.Builder(context, CHANNEL_SHOUTOUT_NOTIFICATION_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setTicker(text)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        itemNotification
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);

        if (icon != null) {
            itemNotification.setLargeIcon(icon);
        } else if (SYSTEM_USER_HASH.equals(userHash)) {
            itemNotification.setLargeIcon(Utils.getSystemUserIcon(context));
        }

        prepareNotification(context, itemNotification, CHANNEL_SHOUTOUT_NOTIFICATION_ID,
                CHANNEL_SHOUTOUT_NOTIFICATION_NAME);

        notificationManager.notify(id, itemNotification.build());
    }

    /**
     * Метод отображения нотификации о новом сообщении.
     * Выбор отображения за класс, вызывающий метод в завимимости от ситуации.
     *
     * @param userHash hash пользователя, от которого пришло сообщение.
     * @param text     текст сообщения.
     */
    public void onMessageNotification(final String userHash, final String text) {
        // Returning here also skips the unread count increase, since the user is reading the chat.
        if (ChatProvider.get().isChatActive(userHash)) {
            return;
        }

        // Read before the request, so it tells whether the sender was already stored locally and
        // decides where the unread count is raised.
        final UserInfo localInfo = FastlineSql.get().get(UserInfo.class, userHash);

        ApiRequest.SimpleRequestEventListener<JSONObject> listener =
                new ApiRequest.SimpleRequestEventListener<JSONObject>() {
                    @Override
                    public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
                        Log.e(TAG, "onRequestFinishSuccessful");

                        UserInfo userInfo = Amr.get().insertMatchUser(userHash, result);
                        // A sender not stored before has no local record to count on, so the count
                        // is raised only after insertMatchUser has stored it; on failure such a
                        // sender's count is not raised.
                        if (localInfo == null) {
                            Amr.get().increaseUnreadMessagesCount(userInfo);
                        }
                        EventHelper.with(getApplicationContext()).loadUserIcon(userInfo, new EventHelper.OnIconLoadListener() {
                            @Override
                            public void onIconLoad(Bitmap bitmap) {
                                showMessageNotification(userHash, text, userInfo, bitmap);
                            }
                        }, mIconSize);
                    }

                    @Override
                    public void onRequestFail(ApiRequest request, ApiError error) {
                        if (!error.isReason("err_user_not_found")) {
                            // Read again because the failure path has no fresh profile; it may be
                            // null, which gives the app-name title and no inbox lines.
                            UserInfo info = FastlineSql.get().get(UserInfo.class, userHash);
                            showMessageNotification(userHash, text, info, null);
                        }
                    }

                    @Override
                    public void onRequestCancel(ApiRequest request) {
                    }
                };
        Log.e(TAG, "match user info from messages request start");
        AmrApi.MatchUserInfo(userHash).setNotReferenceListener(listener).asyncSingle();

        // For a known sender the count is raised right away, while the request is still running,
        // so it is raised once either way.
        if (localInfo != null) {
            Amr.get().increaseUnreadMessagesCount(localInfo);
        }
    }

    /**
     * Непосредственное отображение нотификации
     *
     * @param userHash hash пользователя
     * @param text     текст сообщения
     * @param userInfo принемающий объект
     * @param icon     картинка пользователя
     */
    public void showMessageNotification(final String userHash, final String text, UserInfo userInfo, Bitmap icon) {
        // Same id as the match notification and removeNotification, so a newer message replaces
        // the older notice from this user.
        final int id = userHash.hashCode();
        // obtainIntent sets a time-based action, so each notification gets its own pending intent
        // instead of updating an older one.
        PendingIntent contentIntent = obtainIntent(GCMIntentService.this,
                ChatActivity.createIntent(this, userHash), id);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        NotificationCompat.Builder itemNotification = new NotificationCompat.Builder(this, CHANNEL_MESSAGE_NOTIFICATION_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(text)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent);

        final String title;

        // For the system account the title and large icon are fixed values, replacing any avatar
        // passed in.
        if (SYSTEM_USER_HASH.equals(userHash)) {
            title = getString(R.string.system_user_name);
            itemNotification
                    .setContentTitle(title)
                    .setLargeIcon(Utils.getSystemUserIcon(getApplicationContext()));
        } else {
            title = userInfo != null ? userInfo.getName() : getString(R.string.app_name);
            itemNotification.setContentTitle(title);
        }

        // Example: with a local unread count of 3 the first inbox line is formatted with 3, the
        // matching plural word from CountBuilder and the title, and the second line is the stored
        // last message; a count of 1 keeps the plain single-line text.
        if (userInfo != null && userInfo.getLocalUnreadCount() > 1) {
            itemNotification.setStyle(new NotificationCompat.InboxStyle()
                    .addLine(String.format(getString(R.string.notification_message_unread),
                            userInfo.getLocalUnreadCount(),
                            getString(CountBuilder.unreadMessageOf(userInfo.getLocalUnreadCount())),
                            title))
                    .addLine(userInfo.getLastMessage()));
        }

        prepareNotification(this, itemNotification, CHANNEL_MESSAGE_NOTIFICATION_ID,
                CHANNEL_MESSAGE_NOTIFICATION_NAME);

        notificationManager.notify(id, itemNotification.build());
    }

    /**
     * Opens screen 0 of MainActivity.
     */
    public void showTextNotification(final String text, final int id) {
        showTextNotification(text, id, 0);
    }

    /**
     * Builds the MainActivity intent for screenId and uses ReqCode's per-screen request code, so
     * notifications for the same screen share one pending intent whose extras FLAG_UPDATE_CURRENT
     * replaces.
     */
    public void showTextNotification(final String text, final int id, final int screenId) {
        Intent intent = MainActivity.newScreenIntent(this, screenId);
        if (NOTIFICATION_SUPER_LIKE_ID == id) {
            intent.putExtra("refreshSearch", true);
        }
        showTextNotification(this, text, id, ReqCode.getScreenRequestId(screenId), intent);
    }

    /**
     * Posts a regular-channel notification showing the text with the system icon; static so
     * callers outside the service can use it with their own intent and request code.
     */
    public static void showTextNotification(Context context, String text, int notificationId,
                                            int requestCode, Intent contentIntent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        PendingIntent pi = PendingIntent.getActivity(context, requestCode, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notification = new NotificationCompat
                .Builder(context, CHANNEL_REGULAR_NOTIFICATION_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(Utils.getSystemUserIcon(context))
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(text)
                .setContentTitle(text)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setContentTitle(context.getString(R.string.app_name));

        // Only referral notices get BigTextStyle, so their full text can expand beyond one line.
        if (notificationId == NOTIFICATION_REF_ID) {
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        prepareNotification(context, notification, CHANNEL_REGULAR_NOTIFICATION_ID,
                CHANNEL_REGULAR_NOTIFICATION_NAME);

        notificationManager.notify(notificationId, notification.build());
    }

    /**
     * Applies sound and vibration to the builder and, on API 26 and up, creates the
     * high-importance channel and attaches the builder to it.
     */
    public static void prepareNotification(Context context, NotificationCompat.Builder notification,
                                           String channelId, String channelName) {
        // With loaded settings, vibration and sound each follow their own switch; with no settings
        // both are turned on.
        Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings settings) {
                if (settings.isVibrateOnNotification()) {
                    // Pattern starts with 0 ms wait, then 200 ms on and 100 ms off, repeated,
                    // giving three 200 ms pulses over 800 ms in total.
                    notification.setVibrate(new long[]{0, 200, 100, 200, 100, 200});
                }

                if (settings.isSoundOnNotification()) {
                    // Resource URI built from the package name and the raw resource id, so the
                    // file must stay in res/raw.
                    notification.setSound(Uri.parse("android.resource://"
                            + context.getPackageName()
                            + "/" + R.raw.advanced));
                }
            }

            @Override
            public void notExists() {
                notification.setVibrate(new long[]{0, 200, 100, 200, 100, 200});
                notification.setSound(Uri.parse("android.resource://"
                        + context.getPackageName()
                        + "/" + R.raw.advanced));
            }
        });

        // On API 26 and up the channel's own settings decide sound and vibration, so the builder
        // values set above matter mainly on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's changes to it, so
            // calling this for every notification is harmless.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            notification.setChannelId(channelId);
        }
    }

    /**
     * Cancels the notification posted under userHash.hashCode(), which covers message and match
     * notices but not shoutout replies, whose ids are offset; a null or empty hash does nothing.
     */
    public static void removeNotification(Context context, String userHash) {
        if (!TextUtils.isEmpty(userHash)) {
            final int id = userHash.hashCode();
            NotificationManagerCompat.from(context).cancel(id);
        }
    }

    /**
     * Changes the caller's intent by setting its action to the current time in milliseconds, so
     * intents built in different milliseconds never match and each gets a new pending intent.
     * Unlike the other pending intents here, this one is not one-shot.
     */
    public static PendingIntent obtainIntent(Context context, Intent intent, int id) {
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        return PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

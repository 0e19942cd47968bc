/*
 * Turns app-internal broadcasts into in-app popup notifications shown at the top of whatever
 * activity is currently in front. A single application-wide instance registers for the push action
 * names, and onReceive picks a path per action: message pushes first update unread counts and load
 * the sender's profile, points pushes first refresh profile stats, and the rest build a popup
 * right away. Every path ends in an InnerBuilder from createBuilder, which needs a foreground
 * activity and returns null without one, so no popup appears while the app is in the background.
 * Sound and vibration follow the user's settings in verifyOptions, and most builders are shown
 * through a main-thread Handler.
 */
package com.misario.core;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;

import com.misario.AmorettoApplication;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.ChatActivity;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeSettings;
import com.misario.core.model.MeStats;
import com.misario.core.model.UserInfo;
import com.misario.redesign.MainActivity;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.CircleTransform;
import com.misario.utils.DeviceUtils;
import com.misario.utils.PointPushBackground;
import com.misario.utils.Utils;
import com.misario.view.inner.InnerBuilder;
import com.misario.view.inner.InnerPopup;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.json.JSONObject;

/**
 * Because its constructor keeps only the application context, passing an activity to with() or the
 * constructor does not keep that activity alive; start() must be called before any broadcast is
 * delivered, and stop() only after start().
 */
public class EventHelper extends BroadcastReceiver {
    public static final String TAG = "EventHelper";

    /**
     * Volatile so the double-checked locking in with() sees a fully built instance from any
     * thread; the first caller's context decides the application stored.
     */
    private static volatile EventHelper instance;

    public static EventHelper with(Context context) {
        if (instance == null) {
            synchronized (EventHelper.class) {
                if (instance == null) {
                    instance = new EventHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Popup kind passed to showInAppNotification; of these, only ID_MATCH changes behaviour, by
     * replacing the message with the fixed match text.
     */
    public final static int ID_POINTS = 100;
    public final static int ID_MESSAGE = 200;
    public final static int ID_MATCH = 300;
    public final static int ID_SUPER_LIKE = 400;
    public final static int ID_SHOUTOUT_REPLY = 500;

    /**
     * Broadcast action names; each one is added to mFilter and has its own case in onReceive.
     */
    public static final String PUSH_MESSAGE = "Message";
    public static final String PUSH_MATCH = "Match";
    public static final String PUSH_REF = "Ref";
    public static final String PUSH_GENERAL = "General";
    public static final String PUSH_NOTIFY = "Notify";
    public static final String PUSH_SUPER_LIKE = "SuperLike";
    public static final String PUSH_EMAIL_CONFIRM = "EmailConfirm";
    public static final String PUSH_SHOUTOUT_REPLY = "ShoutoutReply";
    public static final String PUSH_SHOUTOUT_SUSPENDED = "ShoutoutSuspended";
    public static final String PUSH_SHOUTOUT_NEW = "ShoutoutNew";

    private static final IntentFilter mFilter;

    /**
     * Layout variants chosen in createBuilder through layoutByType; TYPE_SIMPLE also gets the
     * shadow padding.
     */
    private static final int TYPE_SIMPLE = 0;
    private static final int TYPE_POINTS = 1;
    private static final int TYPE_POINTS_SINGLE = 2;
    private static final int TYPE_EMAIL_CONFIRM = 3;

    /**
     * Bound to the main looper so builder.show() runs on the main thread whichever thread the
     * notification was requested from, such as a network callback.
     */
    private final Handler uiHandler;

    static {
        mFilter = new IntentFilter();
        mFilter.addAction(PUSH_MESSAGE);
        mFilter.addAction(PUSH_MATCH);
        mFilter.addAction(PUSH_REF);
        mFilter.addAction(PUSH_GENERAL);
        mFilter.addAction(PUSH_NOTIFY);
        mFilter.addAction(PUSH_SUPER_LIKE);
        mFilter.addAction(PUSH_EMAIL_CONFIRM);
        mFilter.addAction(PUSH_SHOUTOUT_REPLY);
        mFilter.addAction(PUSH_SHOUTOUT_SUSPENDED);
        mFilter.addAction(PUSH_SHOUTOUT_NEW);
    }

    private AmorettoApplication mApplication;

    public EventHelper(Context context) {
        uiHandler = new Handler(Looper.getMainLooper());
        mApplication = (AmorettoApplication) context.getApplicationContext();
    }

    /**
     * From API 33 a runtime receiver must state whether it is exported. These action names are
     * plain strings, so NOT_EXPORTED limits delivery to broadcasts from this app. Below API 33 the
     * app's own signature permission does the same.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplication.registerReceiver(this, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplication.registerReceiver(this, mFilter, mApplication.getPackageName() + ".permission.EVENTS", null);
        }
    }

    public void stop() {
        mApplication.unregisterReceiver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();
    }

    /**
     * Returns false when no activity is in front, because createBuilder then gives no builder;
     * sound and vibration only happen once a builder exists.
     */
    public boolean showInAppNotification(final Intent intent, String title, String message, int drawableRes) {
        final InnerBuilder builder = createBuilderWithIntentLaunch(intent, TYPE_SIMPLE);
        if (builder == null) return false;

        builder.title(title);
        builder.message(message);
        builder.icon(drawableRes);
        verifyOptions();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
        return true;
    }

    /**
     * Reads only the locally stored user row and shows its last message; returns false when the
     * user is not stored yet, leaving the caller to fetch it.
     */
    public boolean showInAppNotification(String userHash, final Intent intent, int id) {
        final UserInfo info = FastlineSql.get().get(UserInfo.class, userHash);
        if (info != null) {
            showInAppNotification(info, info.getLastMessage(), intent, id);
            return true;
        }
        return false;
    }

    public void showInAppNotification(UserInfo info, String textDisplay, Intent intent, int id) {
        showInAppNotification(info.getHash(), info.getGender(), Utils.resolvePhoto(info), info.getName(), textDisplay, intent, id);
    }

    /**
     * System users get the fixed avatar and name; other users get a gender placeholder icon that a
     * non-empty photo path then replaces, and the display name as title.
     */
    public void showInAppNotification(String hash, String gender, String photo, String displayName, String textDisplay, Intent intent, int id) {
        final InnerBuilder builder = createBuilderWithIntentLaunch(intent, TYPE_SIMPLE);
        if (builder == null) return;

        if (Utils.isSystemUser(hash)) {
            builder.icon(R.drawable.system_user_avatar);
            builder.title(R.string.system_user_name);
        } else {
            builder.icon(Utils.Sex.ofChar(gender).getSmallResource());
            if (!TextUtils.isEmpty(photo)) {
                builder.iconPath(photo);
            }
            builder.title(displayName);
        }

        if (id == ID_MATCH) {
            builder.message(R.string.you_have_a_match_plain_text);
        } else {
            builder.message(textDisplay);
        }
        verifyOptions();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Wraps createBuilder with a click listener that opens the given intent from the popup's own
     * activity context and dismisses the popup; returns null when createBuilder does.
     */
    public InnerBuilder createBuilderWithIntentLaunch(final Intent intent, final int type) {
        InnerBuilder builder = createBuilder(type);
        if (builder == null) return null;

        builder.listener(new InnerPopup.SimpleInnerPopupListener() {
            @Override
            public boolean onClick(InnerPopup popup) {
                super.onClick(popup);
                popup.getContext().startActivity(intent);
                popup.dismiss(true);
                return true;
            }
        });
        return builder;
    }

    /**
     * Text that is all digits counts as a point amount, so "25" gives TYPE_POINTS with the
     * formatted points title and the message "+25"; any other text becomes the only title in the
     * single-line layout. A null intent means a plain builder and a click that only dismisses.
     */
    private void showInAppPointsNotification(final String text, final Intent intent) {
        boolean valid = TextUtils.isDigitsOnly(text);
        int type = valid ? TYPE_POINTS : TYPE_POINTS_SINGLE;
        final InnerBuilder builder;
        if (intent != null) {
            builder = createBuilderWithIntentLaunch(intent, type);
        } else {
            builder = createBuilder(type);
        }
        if (builder == null) return;

        builder.parent(R.layout.points_push_parent);
        builder.background(new PointPushBackground());
        if (valid) {
            builder.title(String.format(mApplication.getString(R.string.push_points_title), text));
            builder.message(String.format("+%s", text));
        } else {
            builder.title(text);
        }
        // Starts the intent only when there is one, so a click on a popup without a target still
        // closes it.
        builder.listener(new InnerPopup.SimpleInnerPopupListener() {
            @Override
            public boolean onClick(InnerPopup popup) {
                super.onClick(popup);
                if (intent != null) {
                    popup.getContext().startActivity(intent);
                }
                popup.dismiss();
                return true;
            }
        });
        verifyOptions();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * With stored settings, sound and a 500 ms vibration each follow their own switch; with no
     * settings yet, both happen.
     */
    private void verifyOptions() {
        Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings settings) {
                if (settings.isSoundOnNotification()) {
                    DeviceUtils.playDefaultNotificationSound(mApplication);
                }
                if (settings.isVibrateOnNotification()) {
                    Vibrator vibrator = (Vibrator) mApplication.getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(500L);
                }
            }

            @Override
            public void notExists() {
                DeviceUtils.playDefaultNotificationSound(mApplication);
                Vibrator vibrator = (Vibrator) mApplication.getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(500L);
            }
        });
    }

    /**
     * The current top activity hosts the popup, so a null top means the app is not in front and
     * every caller gets null and shows nothing.
     */
    public InnerBuilder createBuilder(int type) {
        Activity top = ActivityMonitor.getInstance().getTopActivity();
        if (top == null) return null;

        InnerBuilder builder = new InnerBuilder(top);
        builder.gravity(Gravity.TOP);
        builder.immediately();
        builder.parent(-1);
        builder.stack(false);
        builder.type(InnerPopup.Type.Notification);
        builder.layout(layoutByType(type));
        // Only the simple layout is drawn over the top shadow, so its left padding is passed to
        // outSize.
        if (type == TYPE_SIMPLE) {
            Drawable shadow_drawable = mApplication.getResources().getDrawable(R.drawable.shadow_top);
            if (shadow_drawable != null) {
                Rect rect = new Rect();
                shadow_drawable.getPadding(rect);
                builder.outSize(rect.left);
            }
        }
        return builder;
    }

    public void deleteMessage(String id, String sender) {
        ChatProvider.get().DeleteMessage(id, sender);
    }

    /**
     * Server push type codes turned into values by getPushType; an unknown code maps to EMPTY, and
     * a null code throws NullPointerException because a switch on a String dereferences it.
     */
    public enum PushType {
        MESSAGE,
        MATCH,
        SUPER_LIKE,
        REF_SENT,
        GENERAL,
        NOTIFY,
        MESSAGE_EDITED,
        MESSAGE_DELETED,
        EMAIL_CONFIRM,
        SYSTEM,
        SERVER,
        SHOUTOUT,
        SHOUTOUT_REPLY,
        SHOUTOUT_SUSPENDED,
        SHOUTOUT_NEW,
        EMPTY;

        public static PushType getPushType(String type) {
            switch (type) {
                case "msg":
                    return MESSAGE;
                case "match":
                    return MATCH;
                case "slike":
                    return SUPER_LIKE;
                case "ref":
                    return REF_SENT;
                case "general":
                    return GENERAL;
                case "notify":
                    return NOTIFY;
                case "msg_edited":
                    return MESSAGE_EDITED;
                case "msg_deleted":
                    return MESSAGE_DELETED;
                case "email":
                    return EMAIL_CONFIRM;
                case "system":
                    return SYSTEM;
                case "server":
                    return SERVER;
                case "shoutout":
                    return SHOUTOUT;
                case "shoutout_reply":
                    return SHOUTOUT_REPLY;
                case "shoutout_sd":
                    return SHOUTOUT_SUSPENDED;
                case "shoutout_new":
                    return SHOUTOUT_NEW;
                default:
                    return EMPTY;
            }
        }
    }

    /**
     * Runs on the main thread, since the receiver is registered without a Handler. The user hash
     * extra is required, and any broadcast without it is dropped before its action is checked,
     * even for actions that use that extra as display text rather than as a hash.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String userHash = intent.getStringExtra("message_recieved");
        final String text = intent.getStringExtra("textForDisplay");

        if (TextUtils.isEmpty(userHash)) return;

        switch (intent.getAction()) {
            case PUSH_MESSAGE:
            case PUSH_GENERAL: {
                // Nothing happens while this user's chat is open. The unread count is raised
                // before the profile loads, and if that first attempt reports no update it is
                // retried with the loaded info; the chat state is checked again because it may
                // have been opened while the request was running.
                if (!ChatProvider.get().isChatActive(userHash)) {
                    final boolean isCountUpdated = Amr.get().increaseUnreadMessagesCount(userHash);
                    loadUserInfo(userHash, new UserInfoLoadListener() {
                        @Override
                        public void onUserInfoLoad(UserInfo info) {
                            if (!ChatProvider.get().isChatActive(userHash)) {
                                if (!isCountUpdated) {
                                    Amr.get().increaseUnreadMessagesCount(info);
                                }
                                final Activity top = ActivityMonitor.getInstance().getTopActivity();
                                final Intent launchIntent = ChatActivity.createIntent(mApplication, userHash);
                                // No activity is in front right now, so the chat intent gets
                                // FLAG_ACTIVITY_NEW_TASK in case it is launched from a
                                // non-activity context.
                                if (top == null) {
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                showInAppNotification(info, text, launchIntent, ID_MESSAGE);
                            }
                        }

                        @Override
                        public void onUserInfoLoadError(ApiError error) {

                        }
                    }, true);
                }
                break;
            }
            // Here the required extra is the message body itself; the popup opens main screen 0
            // under the app name.
            case PUSH_NOTIFY: {
                Intent launchIntent = MainActivity.newScreenIntent(context, 0);
                showInAppNotification(launchIntent, context.getString(R.string.app_name), userHash, R.drawable.system_user_avatar);
                break;
            }
            // Profile is always fetched remotely; null text is passed because ID_MATCH makes the
            // popup show the fixed match message instead.
            case PUSH_MATCH: {
                loadUserInfo(userHash, new UserInfoLoadListener() {
                    @Override
                    public void onUserInfoLoad(UserInfo info) {
                        Intent intent = ChatActivity.createIntent(context, userHash);
                        showInAppNotification(info, null, intent, ID_MATCH);
                    }

                    @Override
                    public void onUserInfoLoadError(ApiError error) {

                    }
                }, true);

                break;
            }
            // Points are shown only after the profile stats refresh. The listener is attached
            // before the request so the response cannot be missed, and it detaches itself on
            // success or error, so it fires once per broadcast.
            case PUSH_REF:
            case PUSH_EMAIL_CONFIRM: {
                Amr.OnProfileStatsUpdateListener listener = new Amr.OnProfileStatsUpdateListener() {
                    @Override
                    public void onProfileStatsUpdate(MeProfile profile, MeStats stats) {
                        final Intent launchIntent = MainActivity.newScreenIntent(context, 2);
                        // The extra is the points text, parsed in showInAppPointsNotification as
                        // an amount or a plain title, and a click opens main screen 2.
                        showInAppPointsNotification(userHash, launchIntent);
                        release();
                    }

                    @Override
                    public void onProfileStatsUpdateError(ApiError error) {
                        release();
                    }

                    void release() {
                        Amr.get().detach(this);
                    }
                };
                Amr.get().attach(listener);
                Amr.get().requestProfileStats();
                break;
            }
            // Opens main screen 0 with refreshSearch set. Sound and vibration run before the
            // builder is checked, so they happen even when no activity is in front, and show() is
            // called directly since onReceive is already on the main thread.
            case PUSH_SUPER_LIKE: {
                Intent superLikeScreenIntent = MainActivity.newScreenIntent(context, 0);
                superLikeScreenIntent.putExtra("refreshSearch", true);
                verifyOptions();
                InnerBuilder builder = createBuilderWithIntentLaunch(superLikeScreenIntent, TYPE_SIMPLE);
                if (builder != null) {
                    builder.immediately()
                            .icon(R.drawable.system_user_avatar)
                            .title(R.string.system_user_name)
                            .message(R.string.push_super_like)
                            .show();
                }
                break;
            }
            // The reply popup uses the sender's gender and photo but the app name as title, and
            // opens the chat with that sender.
            case PUSH_SHOUTOUT_REPLY: {
                loadUserInfo(userHash, new UserInfoLoadListener() {
                    @Override
                    public void onUserInfoLoad(UserInfo info) {
                        Intent launchIntent = ChatActivity.createIntent(context, userHash);
                        showInAppNotification(userHash, info.getGender(), Utils.resolvePhoto(info),
                                Amr.get().getContext().getString(R.string.app_name), text, launchIntent, ID_SHOUTOUT_REPLY);
                    }

                    @Override
                    public void onUserInfoLoadError(ApiError error) {
                    }
                }, true);
                break;
            }
            // Both shoutout states open main screen 6 under the system user name, using the extra
            // as the message.
            case PUSH_SHOUTOUT_SUSPENDED:
            case PUSH_SHOUTOUT_NEW: {
                Intent launchIntent = MainActivity.newScreenIntent(context, 6);
                showInAppNotification(launchIntent, context.getString(R.string.system_user_name), userHash, R.drawable.system_user_avatar);
                break;
            }
        }
    }

    /**
     * Exactly one of the two methods is called per successful or failed load; a cancelled request
     * calls neither.
     */
    private interface UserInfoLoadListener {
        void onUserInfoLoad(UserInfo info);

        void onUserInfoLoadError(ApiError error);
    }

    // When forceRemote is set, the cached user info is skipped and always requested from the API
    private void loadUserInfo(final String userHash, final UserInfoLoadListener loadListener, boolean forceRemote) {
        UserInfo info = null;
        if (!forceRemote) {
            info = FastlineSql.get().get(UserInfo.class, userHash);

        }
        Log.e(TAG, "loadUserInfo: " + userHash + ", exist info: " + info);
        if (info == null) {
            ApiRequest.SimpleRequestEventListener<JSONObject> listener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
                @Override
                public void onRequestFinishSuccessful(ApiRequest request, JSONObject object) {
                    Log.e(TAG, "onUserInfoLoad: " + userHash);
                    // The API response is stored as a match user first, and a null result is
                    // reported as ApiError.Unknown so callers only see fully built info.
                    final UserInfo info = Amr.get().insertMatchUser(userHash, object);
                    if (info != null) {
                        loadListener.onUserInfoLoad(info);
                    } else {
                        loadListener.onUserInfoLoadError(ApiError.Unknown);
                    }
                }

                @Override
                public void onRequestFail(ApiRequest request, ApiError error) {
                    loadListener.onUserInfoLoadError(error);
                }

                @Override
                public void onRequestCancel(ApiRequest request) {

                }
            };
            AmrApi.MatchUserInfo(userHash).async(listener);
        } else {
            loadListener.onUserInfoLoad(info);
        }
    }

    /**
     * Picasso's get() blocks and cannot run on the main thread, so the circle-cropped iconSize by
     * iconSize bitmap is loaded on a new thread and the listener is called there; with no photo
     * path it is called at once on the caller's thread with null.
     */
    public void loadUserIcon(UserInfo info, final OnIconLoadListener listener, final int iconSize) {
        final String path = Utils.resolvePhoto(info);

        if (!TextUtils.isEmpty(path)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Bitmap icon = Picasso.get().load(path).transform(new CircleTransform()).resize(iconSize, iconSize).get();
                        listener.onIconLoad(icon);
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onIconLoad(null);
                    }

                }
            }.start();
        } else {
            listener.onIconLoad(null);
        }
    }

    public interface OnIconLoadListener {
        void onIconLoad(Bitmap icon);
    }

    /**
     * TYPE_EMAIL_CONFIRM shares the single-line points layout; any other type gives -1.
     */
    private int layoutByType(int type) {
        switch (type) {
            case TYPE_SIMPLE:
                return R.layout.message_inner_notification_view;
            case TYPE_POINTS:
                return R.layout.push_points_layout;

            case TYPE_EMAIL_CONFIRM:
            case TYPE_POINTS_SINGLE:
                return R.layout.push_points_layout_single;
        }
        return -1;
    }
}

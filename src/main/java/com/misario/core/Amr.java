/*
 * Keeps the signed-in user's profile, the radar list of people to vote on, the match list,
 * in-flight votes and the unread, error and new-match counters for the whole process. A
 * FastlineSql database and the default SharedPreferences store them. Configure opens the database
 * and creates the singleton, which later code reaches through get(). Public requestX methods send
 * AmrApi requests guarded by busy flags; the listener fields write each answer to the database,
 * rebuild the in-memory caches from it and post notifications to the main thread for listeners
 * added with attach. A vote writes a VotedUser row and a pending VoteHolder before its request
 * goes out, and VoteRequestListener then either clears both or puts the user back on the radar.
 * The radar cache has its own monitor, taken before any FastlineSql.wrap block and before the
 * mPendingVotes monitor.
 */
package com.misario.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.misario.AppConfig;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.ChatActivity;
import com.misario.billing.BillingManager;
import com.misario.core.model.MatchUser;
import com.misario.core.model.MePlan;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeSettings;
import com.misario.core.model.MeShoutout;
import com.misario.core.model.MeShoutoutSettings;
import com.misario.core.model.MeStats;
import com.misario.core.model.Message;
import com.misario.core.model.Photo;
import com.misario.core.model.Product;
import com.misario.core.model.RadarUser;
import com.misario.core.model.Shoutout;
import com.misario.core.model.Sticker;
import com.misario.core.model.TagLine;
import com.misario.core.model.TempUserInfo;
import com.misario.core.model.UndoUser;
import com.misario.core.model.UserInfo;
import com.misario.core.model.VotedUser;
import com.misario.core.network.BaseRequest;
import com.misario.redesign.net.AmorettoApi;
import com.misario.redesign.utils.RetrofitConverterFactory;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.jsonone.JsonOne;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.FastlineSqlTable;
import maestro.fastline.data.sql.Query;
import maestro.fastline.data.tokenizers.JSONTokenizer;
import maestro.fastline.data.tokenizers.MapTokenizer;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.network.ExecuteManager;
import maestro123.easyapp.submit.ImageSubmitResolver;
import maestro123.easyapp.submit.SubmitHelper;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

@SuppressWarnings("All")
public class Amr {

    public static final String TAG = Amr.class.getSimpleName();
    private static final String DATABASE_NAME = "amrDb";
    /**
     * Handed with DATABASE_NAME to FastlineSql.CreateInstance in Configure, where soft migration
     * is also switched off.
     */
    private static final int DATABASE_VERSION = 2;
    private static final int INNER_OUT_OF_POINTS = 0;

    /**
     * Keys into the default SharedPreferences. logout clears that whole file, so every value kept
     * under these keys, including the first-run and notification choices, returns to its default
     * after a logout.
     */
    public static final String PREF_DISPLAY_SHOUTOUT_ON_LAUNCH = "displayShoutoutOnStar";
    public static final String PREF_NOTIFY_ABOUT_NEW_SHOUTOUTS = "notifyAboutNewShoutouts";
    public static final String PREF_HAVE_NEW_SHOUTOUTS = "haveNewShoutouts";
    public static final String PREF_NOTIFY_ABOUT_NEW_PEOPLE = "notifyAboutNewUsers";
    public static final String PREF_CLOSED_SHOUTOUT = "closedShoutout";
    public static final String PREF_FIRST_RUN = "FIRST_RUN";
    /**
     * Written together by setCurrentUser. The hash selects the MeProfile row that loadCurrentUser
     * reads, and both values are read back by the restore branch of isLoggedIn.
     */
    private static final String PREF_CURRENT_USER = "currentUser";
    private static final String PREF_CURRENT_USER_TOKEN = "currentUserToken";
    /**
     * Set from the tag line answer; getTagLine serves cached lines only while this language equals
     * Utils.resolveLanguage().
     */
    private static final String PREF_LAST_TAG_LINE_LANGUAGE = "lastTagLineLanguage";
    private static final String PREF_LAST_LOCALE = "lastLocale";
    /**
     * Holds the answer's date_updated in seconds, which getTagLine compares with the clock divided
     * by 1000.
     */
    private static final String PREF_LAST_TAG_LINE_REQUEST_TIME = "lastTagLineRequestTime";
    private static final String PREF_DISPLAY_SHOUTOUT_TIPS = "displayShoutoutTips";
    private static final String PREF_DISPLAY_SHOUTOUT_POST_TIPS = "displayShoutoutPostTips";
    public static final String PREF_AD_ID = "AD_ID";
    private static final String PREF_SKIP_VERSION = "SKIP_VERSION";
    public static final String PREF_LAST_EMAIL = "lastSentEmail";
    public static final String PREF_EMAIL_CONFIRMED = "email_confirmed";
    public static final String PREF_EMAIL_PENDING = "email_pending";
    public static final String PREF_MAINTENANCE_NOTIFY_REQUIRED = "maintenanceNotifyRequired";
    public static final String PREF_LAST_NEW_PEOPLE_NOTIFY_TIME = "lastNewPeopleNotifyTime";
    public static final String PREF_LAST_SOCIAL_SYNC_TIME = "lastSocialSyncTime";

    /**
     * Delivered on the main thread. onProfileUpdate receives getCurrentUser() as it is when the
     * posted runnable runs, not the object present at posting time.
     */
    public interface OnProfileUpdateListener {

        void onProfileUpdate(MeProfile user);

        void onProfileUpdateError(ApiError error);
    }

    public interface OnSettingsUpdateListener {

        void onSettingsUpdate(MeSettings settings);

        void onSettingsUpdateFail(ApiError error);
    }

    /**
     * onRadarUsersUpdate receives the live mRadarUsers list itself. isBeforeRefresh is true only
     * from refreshRadarUsers, which sends the emptied list before asking the server.
     * onUndoForceUpdate is posted when cleanUpUser or cleanUpVote replaces the current undo user.
     */
    public interface OnRadarUsersUpdateListener {

        void onRadarUsersUpdateStart();

        void onRadarUsersUpdate(ArrayList<RadarUser> users, boolean isBeforeRefresh);

        void onRadarUsersUpdateError(ApiError error);

        void onUndoForceUpdate();
    }

    public interface OnMatchUsersUpdateListener {

        void onMatchListUpdate(ArrayList<MatchUser> users);

        void onMatchListUpdateError(ApiError error);
    }

    /**
     * A listener returning true takes the direct match: delivery stops there and no in-app
     * notification is shown for it.
     */
    public interface OnMatchListener {

        boolean onMatch(UserInfo matchUser);
    }

    /**
     * Listeners are asked in order, and the first that returns true ends the delivery.
     */
    public interface OnOutOfPointsListener {

        boolean onOutOfPoints(UserInfo userInfo, PointsAction action);
    }

    public interface OnProfileStatsUpdateListener {

        void onProfileStatsUpdate(MeProfile user, MeStats stats);

        void onProfileStatsUpdateError(ApiError error);
    }

    public interface OnBirthdayPatchListener {

        void onBirthdayPatchFinish();

        void onBirthdayPatchError(ApiError error);
    }

    public interface OnVersionVerifyListener {

        void onVersionVerifyFinish(String status);

        void onVersionVerifyError(ApiError error);
    }

    /**
     * onServerAlivePush calls every listener, and a true from any of them clears the maintenance
     * flag.
     */
    public interface OnServerAliveListener {

        boolean onServerAlive();
    }

    /**
     * Arguments come from the counter thread's last pass: matches not yet visited, messages in
     * Error status, and users whose local unread count is above zero.
     */
    public interface OnCounterUpdateListener {

        void onCounterUpdate(int newMatchesCount, int errorMessagesCount, int unreadMessagesCount);
    }

    public interface OnUserRemovedListener {

        void onUserRemoved(String userHash);
    }

    public interface OnVoteEventListener {

        void onVoteSuccessful(UserInfo userInfo);

        void onVoteFail(UserInfo userInfo, ApiError error);
    }

    public interface OnProfileShoutoutUpdateListener {

        void onProfileShoutoutUpdate(Shoutout shoutout);
    }

    public interface OnShoutoutSubmitListener {

        void onProfileShoutoutSubmit();

        void onProfileShoutoutSubmitError(ApiError error);

        void onProfileShoutoutDelete();

        void onProfileShoutoutDeleteError(ApiError error);
    }

    public interface OnPromoSubmitListener {

        void onPromoSubmit(String promoLocale, int creditsAmount, int plan, String period);
    }

    public interface OnPhotosUploadStateChange {

        void onPhotoUploadStateChange(boolean isUploading);
    }

    private volatile static Amr instance = null;

    /**
     * Returns null until withContext or Configure has created the instance.
     */
    public synchronized static Amr get() {
        return instance;
    }

    /**
     * The first context passed is kept for the life of the process; later calls return the
     * existing instance and ignore their argument. The constructor, with its database reads, runs
     * while the class lock is held.
     */
    public synchronized static Amr withContext(Context context) {
        if (Amr.instance == null) {
            synchronized (Amr.class) {
                if (Amr.instance == null) {
                    Amr.instance = new Amr(context);
                }
            }
        }

        return Amr.instance;
    }

    /**
     * Must run before any other use. The constructor reads the MeProfile and TagLine tables, so
     * the database instance and the tables from mClasses have to be in place before withContext
     * creates the singleton.
     */
    public static void Configure(Context context) {
        FastlineSql.CreateInstance(context, DATABASE_NAME, DATABASE_VERSION);
        FastlineSql.get().setSoftMigrateAllow(false);
        FastlineSql.get().setTokenizeAllow(true);
        FastlineSql.get().setObjectCacheAllow(false);
        FastlineSql.get().loadTables(mClasses);

        Amr.withContext(context);
    }

    /**
     * Model classes whose tables loadTables registers in Configure.
     */
    private static final Class<?>[] mClasses = new Class<?>[]{
            VotedUser.class,
            Photo.class,
            MeProfile.class,
            RadarUser.class,
            UndoUser.class,
            MatchUser.class,
            Shoutout.class,
            Sticker.class,
            TagLine.class,
            Message.class,
            Product.class,
            TempUserInfo.class
    };

    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences mUserPreferences;
    private AmorettoApi mApi;
    /**
     * In-memory profile, replaced by loadCurrentUser, storeProfile and the restore branch of
     * isLoggedIn. It is null while logged out or when no MeProfile row has the stored hash.
     */
    private MeProfile mCurrentUser = null;
    /**
     * When true, isLoggedIn may rebuild a minimal profile from the saved hash and token.
     */
    private boolean isUserRestoreAvailable = false;

    /**
     * Reached through withContext. Tag lines come from the database first, with a request only
     * when none are stored. For a logged-in user the rest of the start-up runs on a new thread: it
     * clears TempUserInfo rows, picks the undo user, rebuilds the radar and match caches, starts
     * the counter thread and sends again each vote still stored as a VotedUser row.
     */
    Amr(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SubmitHelper.get().configure(mContext, false);
        SubmitHelper.get().setAdditionalResolver(new ImageSubmitResolver());

        loadCurrentUser();
        mTagLines.addAll(FastlineSql.get().list(TagLine.class));
        if (mTagLines.size() == 0) {
            requestTagLines();
        }

        if (isLoggedIn()) {
            new Thread() {

                public void run() {
                    super.run();
                    FastlineSql.get().clear(TempUserInfo.class);
                    mUndoUser = obtainUndoUser();
                    updateRadarUsersCache();
                    updateMatchUsersCache();
                    updateCounter();
                    // A VotedUser row lives from vote() until cleanUpVote or cleanUpUser deletes
                    // it, so rows still here belong to votes whose success never arrived. vote()
                    // rechecks points and skips any hash still pending. Because the row is a
                    // VotedUser, vote() does not announce a direct match for it a second time.
                    List<VotedUser> votedUsers = FastlineSql.get().list(VotedUser.class);
                    if (!FastlineUtils.isNullOrEmpty(votedUsers)) {
                        for (VotedUser votedUser : votedUsers) {
                            vote(votedUser, votedUser.getAction());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Built once, on the first call. The interceptor adds api_key and auth_token query parameters
     * to each request and reads getCurrentToken() at request time, so a token set after login
     * applies without rebuilding the client. AppConfig.API_URL is the base; connect timeout is 20
     * seconds and read timeout 40 seconds.
     */
    public AmorettoApi getApi() {
        if (mApi == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            HttpUrl url = request.url().newBuilder()
                                    .addQueryParameter("api_key", "YOUR_API_KEY")
                                    .addQueryParameter("auth_token", getCurrentToken())
                                    .build();
                            request = request.newBuilder()
                                    .url(url)
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.API_URL)
                    .addConverterFactory(new RetrofitConverterFactory())
                    .client(client)
                    .build();
            mApi = retrofit.create(AmorettoApi.class);
        }
        return mApi;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Replaces mCurrentUser with the result of looking up the MeProfile row whose hash equals the
     * stored PREF_CURRENT_USER. References taken earlier to the old object keep their old state.
     */
    public void loadCurrentUser() {
        mCurrentUser = FastlineSql.get().get(MeProfile.class, Query.Create().Where().ColumnEquals("hash", getCurrentUserHash()));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so
     * loadCurrentUser right after it already reads the new hash. The token stored here feeds only
     * the restore path; getCurrentToken reads the token from the loaded profile row.
     */
    public void setCurrentUser(String userHash, String token) {
        mPreferences
                .edit()
                .putString(PREF_CURRENT_USER, userHash)
                .putString(PREF_CURRENT_USER_TOKEN, token)
                .apply();
        loadCurrentUser();
    }

    public String getCurrentUserHash() {
        return mPreferences.getString(PREF_CURRENT_USER, null);
    }

    public MeProfile getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Read from the loaded profile, not from PREF_CURRENT_USER_TOKEN; null while no profile is
     * loaded.
     */
    public String getCurrentToken() {
        return mCurrentUser != null ? mCurrentUser.getToken() : null;
    }

    /**
     * Requires a loaded profile. Missing shoutout settings are created empty, attached to the
     * profile and saved without notifying anyone.
     */
    public MeShoutoutSettings obtainShoutoutSettings() {
        MeShoutoutSettings shoutoutSettings = mCurrentUser.getShoutoutSettings();
        if (shoutoutSettings == null) {
            shoutoutSettings = new MeShoutoutSettings();
            mCurrentUser.setShoutoutSettings(shoutoutSettings);
            storeProfile(mCurrentUser, false);
        }

        return shoutoutSettings;
    }

    /**
     * Logged in means a loaded profile with a non-empty hash and a non-empty token. With
     * isUserRestoreAvailable set and no such profile, a profile holding only the saved hash and
     * token is created in memory and inserted as a row with just the hash and auth_token columns.
     */
    public boolean isLoggedIn() {
        boolean loggedIn = mCurrentUser != null
                && !TextUtils.isEmpty(mCurrentUser.getHash())
                && !TextUtils.isEmpty(mCurrentUser.getToken());

        if (!loggedIn && isUserRestoreAvailable) {
            String userHash = mPreferences.getString(PREF_CURRENT_USER, null);
            if (!TextUtils.isEmpty(userHash)) {
                String userToken = mPreferences.getString(PREF_CURRENT_USER_TOKEN, null);
                if (!TextUtils.isEmpty(userToken)) {
                    mCurrentUser = new MeProfile();
                    mCurrentUser.setHash(userHash);
                    mCurrentUser.setToken(userToken);
                    FastlineSql.get()
                            .tokenizeInsert(MeProfile.class, MapTokenizer
                                    .create()
                                    .add("hash", userHash)
                                    .add("auth_token", userToken)
                            );
                    loggedIn = true;
                }
            }
        }

        return loggedIn;
    }

    /**
     * Case-insensitive match on the profile's network type; false without a profile or with an
     * empty type.
     */
    public boolean isLoginWith(String socialName) {
        return mCurrentUser != null
                && !TextUtils.isEmpty(mCurrentUser.getNetworkType())
                && mCurrentUser.getNetworkType().equalsIgnoreCase(socialName);
    }

    /**
     * Clears memory first, then all preferences, every table and all queued requests through
     * ExecuteManager, and lets stickers be requested again. The busy flags such as
     * isRequestingProfile are not touched here.
     */
    public void logout() {
        mCurrentUser = null;
        mUndoUser = null;
        synchronized (mRadarUsers) {
            mRadarUsers.clear();
        }
        mMatchUsers.clear();
        mPendingVotes.clear();
        mPreferences.edit().clear().apply();
        FastlineSql.get().clearAllTables();
        ExecuteManager.Get().cancelAll();
        StickersProvider.get().setRequested(false);
    }

    /**
     * Makes the given object the current profile before saving it, so a caller may pass a new
     * MeProfile. notify posts a profile update carrying no error.
     */
    public void storeProfile(MeProfile profile, boolean notify) {
        mCurrentUser = profile;
        FastlineSql.get().insertOrUpdate(mCurrentUser);
        if (notify) {
            notifyUserUpdate(null);
        }
    }

    private boolean isUploadingPhotos = false;

    /**
     * Listeners get the value isUploadingPhotos() has when the posted runnable runs, so two quick
     * changes can both deliver the later value.
     */
    public void setUploadingPhotos(boolean isUploadingPhotos) {
        this.isUploadingPhotos = isUploadingPhotos;
        notifyPhotoUploadStateChange();
    }

    public boolean isUploadingPhotos() {
        return isUploadingPhotos;
    }

    /**
     * Last disliked user that can still be undone. vote() sets it on a dislike, and obtainUndoUser
     * replaces it when that user is restored, liked or removed.
     */
    private UndoUser mUndoUser = null;

    public UndoUser getUndoUser() {
        return mUndoUser;
    }

    /**
     * True only for an undo user that undo() has not restored yet.
     */
    public boolean shouldDisplayUndo() {
        return mUndoUser != null && !mUndoUser.isRestored();
    }

    /**
     * Filled from the database at construction and again after each tag line answer that has
     * items.
     */
    private final ArrayList<TagLine> mTagLines = new ArrayList<>();

    /**
     * Cached lines are used only when some exist and the stored language equals the current one;
     * otherwise a request starts and a random line from R.array.defTagLines is returned at once.
     * limitTime is one week in seconds, 7*24*60*60 = 604800: with a stored time of 1,000,000 and a
     * clock of 1,700,000 seconds the gap of 700,000 exceeds it, so a refresh starts while a cached
     * line is still returned.
     */
    public String getTagLine() {
        Random random = new Random();
        if (mTagLines.size() > 0 && mPreferences.getString(PREF_LAST_TAG_LINE_LANGUAGE, "").equals(Utils.resolveLanguage())) {
            long currentTime = System.currentTimeMillis();
            long limitTime = 7 * 24 * 60 * 60;
            if (currentTime / 1000 - mPreferences.getLong(PREF_LAST_TAG_LINE_REQUEST_TIME, 0) > limitTime) {
                requestTagLines();
            }
            return mTagLines.get(random.nextInt(mTagLines.size())).getText();
        } else {
            requestTagLines();
            String[] mess_array = mContext.getResources().getStringArray(R.array.defTagLines);
            return mess_array[random.nextInt(mess_array.length)];
        }
    }

    private String mAppStatus = null;
    private boolean isVersionDisplayed = false;

    /**
     * The status is fetched once per process and kept in mAppStatus. A fetch reports to the
     * attached OnVersionVerifyListeners, not to the argument, which is called directly only when
     * the status is already known. After setVersionDisplayed(true) the method does nothing.
     */
    public void verifyVersion(OnVersionVerifyListener listener) {
        if (!isVersionDisplayed) {
            if (mAppStatus == null) {
                if (!isVerifyingVersion) {
                    isVerifyingVersion = true;
                    AmrApi.AppStatus().async(mAppStatusRequestListener);
                }
            } else if (listener != null) {
                listener.onVersionVerifyFinish(mAppStatus);
            }
        }
    }

    /**
     * Languages other than en, uk, ru and be are sent as en, so a device set to German sends "en".
     * Nothing is sent when PREF_LAST_LOCALE already equals the language. The request tag carries
     * the language so the success listener stores exactly the value that was sent.
     */
    public void patchLocaleAsync() {
        if (isLoggedIn()) {
            String lan = Locale.getDefault().getLanguage();
            if (!lan.matches("en|uk|ru|be")) {
                lan = "en";
            }
            String currentLocale = mPreferences.getString(PREF_LAST_LOCALE, null);
            if (currentLocale != null && currentLocale.equals(lan)) {
                return;
            }
            BaseRequest request = AmrApi.MeEdit(JsonBuilder.Create().Value("language", lan).build());
            request.setTag(lan);
            request.async(mLocalePatchListener);
        }
    }

    //region Request's
    private boolean isRequestingProfile = false;
    /**
     * Busy flags: each requestX sets its flag before sending and the listener's release callback
     * clears it, so calls made while a request is in flight are dropped rather than queued.
     * isInitialRequestingProfile is set by performStartRequests and cleared by the first profile
     * answer that succeeds while logged in.
     */
    private boolean isInitialRequestingProfile = false;
    private boolean isRequestingSettings = false;
    private boolean isRequestingRadar = false;
    private boolean isRequestingMatches = false;
    private boolean isRequestingProfileStats = false;
    private boolean isRequestingProfileShoutout = false;
    private boolean isPatchingBirthday = false;
    private boolean isVerifyingVersion = false;
    private boolean isRequestingTagLines = false;
    private boolean isRequestingProducts = false;

    /**
     * Plain ArrayLists, filled by attach and walked by the main-thread runnables; a listener must
     * not attach or detach to the same list while that list is being delivered, or the iteration
     * fails with ConcurrentModificationException.
     */
    private final ArrayList<OnProfileUpdateListener> mProfileUpdateListeners = new ArrayList<>();
    private final ArrayList<OnSettingsUpdateListener> mSettingsUpdateListeners = new ArrayList<>();
    private final ArrayList<OnMatchUsersUpdateListener> mMatchUsersUpdateListeners = new ArrayList<>();
    private final ArrayList<OnMatchListener> mMatchScreenRequiredListeners = new ArrayList<>();
    private final ArrayList<OnOutOfPointsListener> mOutOfPointsListeners = new ArrayList<>();
    private final ArrayList<OnBirthdayPatchListener> mBirthdayPatchListeners = new ArrayList<>();
    private final List<OnProfileStatsUpdateListener> mProfileStatsUpdateListeners = new CopyOnWriteArrayList<>();
    private final ArrayList<OnVersionVerifyListener> mVersionVerifyListeners = new ArrayList<>();
    private final ArrayList<OnServerAliveListener> mServerAliveListeners = new ArrayList<>();
    private final ArrayList<OnCounterUpdateListener> mCounterEventListeners = new ArrayList<>();
    private final ArrayList<OnUserRemovedListener> mUserRemovedListeners = new ArrayList<>();
    private final ArrayList<OnProfileShoutoutUpdateListener> mProfileShoutoutUpdateListeners = new ArrayList<>();
    private final ArrayList<OnShoutoutSubmitListener> mShoutoutSubmitListeners = new ArrayList<>();
    private final ArrayList<OnPromoSubmitListener> mPromoSubmitListeners = new ArrayList<>();
    private final ArrayList<OnPhotosUploadStateChange> mPhotoUploadStateChangeListeners = new ArrayList<>();
    private final ArrayList<OnVoteEventListener> mVoteEventListeners = new ArrayList<>();

    /**
     * Copy-on-write, so radar listeners may attach or detach while a radar delivery iterates over
     * them.
     */
    private final List<OnRadarUsersUpdateListener> mRadarUsersUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * Radar cache, guarded by its own monitor; updateRadarUsersCache rebuilds it, vote() searches
     * it and undo() reorders it under that monitor.
     */
    private final ArrayList<RadarUser> mRadarUsers = new ArrayList<>();
    /**
     * Match cache, rebuilt by updateMatchUsersCache under its monitor; getMatchUsers hands out
     * this same list.
     */
    private final ArrayList<MatchUser> mMatchUsers = new ArrayList<>();
    /**
     * One VoteHolder per vote sent and not yet released. Its hashes are kept out of the radar
     * cache and block a second vote for the same user.
     */
    private final ArrayList<VoteHolder> mPendingVotes = new ArrayList<>();

    /**
     * Clears the busy flag so a new request goes out even while one is in flight; both answers are
     * then applied in the order they arrive.
     */
    public void forceRequestProfile() {
        Log.e(TAG, "forceRequestProfile");
        isRequestingProfile = false;
        requestProfile();
    }

    /**
     * Same guard as the other requestX methods: a repeat call while the flag is set does nothing,
     * and the answer lands in mProfileRequestListener.
     */
    public void requestProfile() {
        if (!isRequestingProfile) {
            isRequestingProfile = true;
            AmrApi.MeProfile().async(mProfileRequestListener);
        }
    }

    public void requestSettings() {
        if (!isRequestingSettings) {
            isRequestingSettings = true;
            AmrApi.MeSettings().async(mSettingRequestListener);
        }
    }

    public void requestProfileStats() {
        if (!isRequestingProfileStats) {
            isRequestingProfileStats = true;
            AmrApi.MeStats().async(mProfileStatsRequestListener);
        }
    }

    public void requestProfileShoutout() {
        if (!isRequestingProfileShoutout) {
            isRequestingProfileShoutout = true;
            AmrApi.MeShoutout().async(mShoutoutUpdateRequestListener);
        }
    }

    public void requestRadarUsers() {
        if (!isRequestingRadar) {
            isRequestingRadar = true;
            AmrApi.RadarSearch().async(mRadarRequestListener);
        }
    }

    public void requestMatchUsers() {
        if (!isRequestingMatches) {
            isRequestingMatches = true;
            AmrApi.ListMatch().async(mMatchesRequestListener);
        }
    }

    /**
     * Unguarded: each call sends its own request, and each successful answer goes through
     * insertMatchUser with the hash given here.
     */
    public void requestMatchUser(String userHash) {
        AmrApi.MatchUserInfo(userHash).async(new MatchUserInfoRequestListener(userHash));
    }

    public void requestTagLines() {
        if (!isRequestingTagLines) {
            isRequestingTagLines = true;
            AmrApi.ListTagLines().async(mTagLinesListRequestListener);
        }
    }

    /**
     * Only the "single" product list is requested, and its answer replaces the whole Product
     * table.
     */
    public void requestProducts() {
        if (!isRequestingProducts) {
            isRequestingProducts = true;
            AmrApi.ListProducts("single").async(mProductsListListener);
        }
    }

    /**
     * Sent only when settings are loaded; otherwise ifHaveSettings asks for them and this post is
     * dropped, so the caller has to post again. The settings object is not read; the body holds
     * only the text and the credit choice.
     */
    public void postShoutout(final String text, final boolean useCredit) {
        ifHaveSettings(new IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings context) {
                String newShoutoutObj = obtainShoutoutBuilder(text, useCredit)
                        .build();
                AmrApi.ShoutoutPost(newShoutoutObj, useCredit).async(mShoutoutPostRequestListener);
            }

            @Override
            public void notExists() {

            }
        });
    }

    /**
     * Does nothing without a profile or a current shoutout.
     */
    public void editCurrentShoutout(final String text) {
        if (mCurrentUser != null) {
            MeShoutout currentShoutout = mCurrentUser.getShoutout();
            if (currentShoutout != null) {
                editShoutout(currentShoutout.getHash(), text);
            }
        }
    }

    /**
     * An edit sends use_credits 0 in every case.
     */
    public void editShoutout(final String shoutoutHash, final String text) {
        ifHaveSettings(new IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings context) {
                String editShoutoutObj = obtainShoutoutBuilder(text, false).build();
                AmrApi.ShoutoutEdit(shoutoutHash, editShoutoutObj).async(mShoutoutPostRequestListener);
            }

            @Override
            public void notExists() {

            }
        });
    }

    /**
     * The shoutout is cleared from memory and a successful delete is posted before the server
     * answers. On success the delete listener then finds no current shoutout, removes the row by
     * the hash in its tag and posts a second delete event.
     */
    public void deleteCurrentShoutout() {
        if (mCurrentUser != null) {
            MeShoutout currentShoutout = mCurrentUser.getShoutout();
            if (currentShoutout != null) {
                mCurrentUser.setShoutout(null);
                deleteShoutout(currentShoutout.getHash());
                notifyShoutoutDelete(null);
            }
        }
    }

    /**
     * Only the status column of the MeShoutout row is written, keyed by the shoutout's hash, and
     * the changed object is announced.
     */
    public void setCurrentShoutoutStatus(String status) {
        if (mCurrentUser != null) {
            MeShoutout currentShoutout = mCurrentUser.getShoutout();
            if (currentShoutout != null) {
                currentShoutout.setStatus(status);
                FastlineSql.get()
                        .tokenizeInsert(MeShoutout.class, currentShoutout
                                .getHash(), MapTokenizer
                                .create()
                                .add("status", status));
                notifyProfileShoutoutUpdate(currentShoutout);
            }
        }
    }

    /**
     * The hash rides as the request tag for the listener's fallback when no current shoutout is
     * left.
     */
    public void deleteShoutout(String shoutoutHash) {
        AmrApi.ShoutoutDelete(shoutoutHash).setTag(shoutoutHash).async(mShoutoutDeleteRequestListener);
    }

    /**
     * For text "hi" with useCredits true the builder holds text "hi" and use_credits 1; with false
     * it holds 0.
     */
    private JsonBuilder obtainShoutoutBuilder(final String text, final boolean useCredits) {
        final JsonBuilder builder = JsonBuilder.Create();
        builder.Value("text", text);
        builder.Value("use_credits", useCredits ? 1 : 0);
        return builder;
    }

    /**
     * The answer is merged into the current profile object, saved, and the profile is then
     * reloaded from the database, so afterwards mCurrentUser is the stored row. An answer that
     * arrives after logout is dropped by the isLoggedIn check.
     */
    private final ApiRequest.OnRequestEventListener mProfileRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            // Under the lock of the settings and stats answers: the reload below replaces the
            // profile that they write to.
            synchronized (mStatsLock) {
                if (isLoggedIn()) {
                    isInitialRequestingProfile = false;
                    FastlineJson.fromJson(MeProfile.class, mCurrentUser, result, true);
                    FastlineSql.get().insertOrUpdate(mCurrentUser);
                    loadCurrentUser();
                    notifyUserUpdate(null);
                }
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            notifyUserUpdate(error);
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingProfile = false;
        }
    };

    /**
     * Settings are parsed into a new object that replaces the previous one as a whole. The profile
     * is saved without a profile notification, so only settings listeners hear of it.
     */
    private final ApiRequest.OnRequestEventListener mSettingRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            synchronized (mStatsLock) {
                if (isLoggedIn()) {
                    MeSettings settings = FastlineJson.fromJson(MeSettings.class, result);
                    mCurrentUser.setSettings(settings);
                    storeProfile(mCurrentUser, false);
                    notifySettingsUpdate(null);
                }
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            notifySettingsUpdate(error);
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingSettings = false;
        }
    };

    /**
     * The tagged language is stored only on success, so a failed patch leaves the preference
     * unchanged and the next patchLocaleAsync sends it again.
     */
    private final ApiRequest.OnRequestEventListener mLocalePatchListener = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            super.onRequestFinishSuccessful(request, result);
            mPreferences.edit().putString(PREF_LAST_LOCALE, (String) request.getTag()).apply();
        }
    };

    /**
     * An empty answer writes nothing but still rebuilds the cache and notifies, so listeners see
     * the users already stored. Each returned user's UserInfo is written, also for users held back
     * by an undo row.
     */
    private final ApiRequest.OnRequestEventListener mRadarRequestListener = new ApiRequest.SimpleRequestEventListener<JSONArray>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, final JSONArray result) {
            if (isLoggedIn()) {
                if (result.length() > 0) {
                    FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
                        @Override
                        public void run(FastlineSql sql) {
                            final List<RadarUser> usersList = JsonOne.fromJson(RadarUser.class, result);
                            if (usersList != null && usersList.size() > 0) {
                                for (RadarUser user : usersList) {
                                    sql.insert(user.getUserInfo());
                                    // A user disliked meanwhile keeps its undo row: an answer
                                    // given before the server stored the vote doesn't bring it back.
                                    if (!sql.exists(UndoUser.class, user.getHash())) {
                                        sql.insert(user);
                                    }
                                }
                            }
                        }
                    });
                }

                updateRadarUsersCache();
                notifyRadarUsersUpdate(mRadarUsers, false);
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            notifyRadarUsersUpdateFail(error);
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingRadar = false;
        }
    };

    /**
     * Reconciles the stored match list with the answer. With stored hashes {a, b} and an answer
     * [b, c], c gets a new MatchUser row, b keeps its row and local state, and a is deleted. Each
     * returned user's UserInfo is written in every case.
     */
    private final ApiRequest.OnRequestEventListener mMatchesRequestListener = new ApiRequest.SimpleRequestEventListener<JSONArray>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, final JSONArray result) {
            if (isLoggedIn()) {
                FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
                    @Override
                    public void run(FastlineSql sql) {
                        List<String> existsMatches = FastlineSql.get().collectValues(MatchUser.class, "hash");
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject object = result.optJSONObject(i);
                            String hash = object.optString("hash");
                            FastlineSql.get().tokenizeInsert(UserInfo.class, JSONTokenizer.create(object));
                            if (!existsMatches.contains(hash)) {
                                // A new match counts as visited only when the answer marks it read
                                // and it has no unread messages: read true with 2 unread gives
                                // isVisited false and a local unread count of 2.
                                int unreadMessages = object.optInt("unread_messages");
                                FastlineSql.get().tokenizeInsert(MatchUser.class, MapTokenizer
                                        .create()
                                        .add("hash", hash)
                                        .add("isVisited", object.optBoolean("read") && unreadMessages == 0));
                                if (unreadMessages > 0) {
                                    FastlineSql.get().tokenizeInsert(UserInfo.class, hash, MapTokenizer
                                            .create()
                                            .add("local_unread_messages", unreadMessages));
                                }
                            } else {
                                existsMatches.remove(hash);
                            }
                        }

                        if (existsMatches.size() > 0) {
                            //remove left users from local match cache
                            for (String leftMatch : existsMatches) {
                                FastlineSql.get().delete(MatchUser.class, Query.CreateWhere().ColumnEquals("hash", leftMatch));
                            }
                        }
                    }
                });
                // After the database work the cache is rebuilt, listeners get it and the counter
                // thread is woken.
                updateMatchUsersCache();
                notifyMatchUsersUpdate(mMatchUsers);
                updateCounter();
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            // Reaches listeners as an ApiError, which MatchUsersUpdateRunnable tells apart from
            // the list by its type.
            notifyMatchUsersUpdate(error);
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingMatches = false;
        }
    };

    /**
     * The same answer carries the shoutout and the new balance, so both are applied before the
     * submit event.
     */
    private final ApiRequest.OnRequestEventListener mShoutoutPostRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            setCurrentShoutout(result);
            updateProfileCurrentStats(result);
            notifyShoutoutSubmit(null);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            notifyShoutoutSubmit(error);
        }
    };

    /**
     * With a current shoutout, its row is deleted and the profile saved without it. With none, the
     * row whose hash is in the tag is deleted, which is the path taken after deleteCurrentShoutout
     * has already cleared it. Requires a loaded profile.
     */
    private final ApiRequest.OnRequestEventListener mShoutoutDeleteRequestListener = new ApiRequest.SimpleRequestEventListener() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            super.onRequestFinishSuccessful(request, result);
            MeShoutout currentShoutout = mCurrentUser.getShoutout();
            if (currentShoutout != null) {
                FastlineSql.get().delete(currentShoutout);
                mCurrentUser.setShoutout(null);
                storeProfile(mCurrentUser, false);
            } else if (request.getTag() != null) {
                FastlineSql.get().delete(MeShoutout.class, getSimpleDeleteQuery((String) request.getTag()));
                storeProfile(mCurrentUser, false);
            }
            notifyShoutoutDelete(null);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            notifyShoutoutDelete(error);
        }
    };

    /**
     * The tag holds the birthday that was sent, and that value is stored on success.
     */
    private final ApiRequest.OnRequestEventListener mBirthdayPatchRequestListener = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            mCurrentUser.setBirthday((String) request.getTag());
            FastlineSql.get().insert(mCurrentUser);
            notifyBirthdayPatchFinish(null);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            // When the server reports the birthday as already set, the stored value comes from the
            // error's data.birthday; if that JSON cannot be read, the whole profile is requested
            // instead. Listeners receive the error in every failure case, this one included.
            if (error.isReason("err_birthday_already_set")) {
                try {
                    JSONObject errorJsonData = error.getOriginJson().getJSONObject("data");
                    String birthday = errorJsonData.getString("birthday");
                    mCurrentUser.setBirthday(birthday);
                    FastlineSql.get().insert(mCurrentUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Amr.get().requestProfile();
                }
            }
            notifyBirthdayPatchFinish(error);
        }

        @Override
        public void release(ApiRequest request) {
            isPatchingBirthday = false;
        }
    };

    /**
     * A second call while a patch is in flight is dropped, not queued.
     */
    public void patchBirthday(final String birthday) {
        if (!isPatchingBirthday) {
            isPatchingBirthday = true;
            String jsonObject = JsonBuilder.Create().Value("birthday", birthday).build();
            AmrApi.MeEdit(jsonObject).setTag(birthday).async(mBirthdayPatchRequestListener);
        }
    }

    /**
     * ref_code, ref_total and subscription_plan_id are set even when absent: org.json's optString
     * gives "" and optInt gives 0, so missing fields reset them, unlike in
     * updateProfileCurrentStats. The email fields change only when an "email" object is present.
     * The notification is posted after the lock is left.
     */
    private final ApiRequest.OnRequestEventListener mProfileStatsRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            synchronized (mStatsLock) {
                MeStats stats = mCurrentUser.getStats();
                if (stats == null) {
                    stats = new MeStats();
                }

                JSONObject emailJson = result.optJSONObject("email");
                stats.setRefCode(result.optString("ref_code"));
                stats.setRefTotal(result.optString("ref_total"));
                stats.setSubscriptionPlan(result.optInt("subscription_plan_id"));

                applyBalance(stats, result);

                if (emailJson != null) {
                    stats.setEmail(emailJson.optString("email"));
                    stats.setEmailStatus(emailJson.optString("status"));
                }

                mCurrentUser.setStats(stats);
                FastlineSql.get().insertOrUpdate(mCurrentUser);
            }
            notifyProfileStatsUpdate(null);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            notifyProfileStatsUpdate(error);
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingProfileStats = false;
        }
    };

    /**
     * The table and cache are replaced only when the answer has items. An empty answer changes
     * nothing, so the stored time stays old and getTagLine keeps requesting. The stored time is
     * the answer's date_updated, not the local time of the request.
     */
    public final ApiRequest.OnRequestEventListener mTagLinesListRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            JSONArray taglines = result.optJSONArray("items");
            if (taglines != null && taglines.length() > 0) {
                FastlineSql.get().clear(TagLine.class);
                FastlineSql.get().bulkTokenizeInsert(TagLine.class, JSONTokenizer.list(taglines));
                mPreferences.edit()
                        .putString(PREF_LAST_TAG_LINE_LANGUAGE, result.optString("language"))
                        .putLong(PREF_LAST_TAG_LINE_REQUEST_TIME, result.optInt("date_updated")).apply();
                mTagLines.clear();
                mTagLines.addAll(FastlineSql.get().list(TagLine.class));
            }
        }

        @Override
        public void release(ApiRequest request) {
            isRequestingTagLines = false;
        }
    };

    /**
     * mAppStatus stays null after a failure, so the next verifyVersion asks again.
     */
    public final ApiRequest.OnRequestEventListener mAppStatusRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            mAppStatus = result.optString("status");
            notifyVersionVerifyFinish(null);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            notifyVersionVerifyFinish(error);
        }

        @Override
        public void release(ApiRequest request) {
            isVerifyingVersion = false;
        }
    };

    /**
     * The answer becomes the current shoutout through setCurrentShoutout, which also announces it.
     */
    public final ApiRequest.OnRequestEventListener mShoutoutUpdateRequestListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            super.onRequestFinishSuccessful(request, result);
            setCurrentShoutout(result);
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            isRequestingProfileShoutout = false;
        }
    };

    /**
     * The Product table is cleared and refilled from the answer's items.
     */
    public final ApiRequest.OnRequestEventListener mProductsListListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            super.onRequestFinishSuccessful(request, result);
            List<Product> products = FastlineJson.fromJsonArray(Product.class, result.optJSONArray("items"));
            FastlineSql.get().clear(Product.class);
            FastlineSql.get().bulkInsert(products);
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            isRequestingProducts = false;
        }
    };

    /**
     * Public so callers can pass it with their own requests; the balance fields of the answer are
     * applied to the stats.
     */
    public final ApiRequest.OnRequestEventListener LimitsResetListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            super.onRequestFinishSuccessful(request, result);
            updateProfileCurrentStats(result);
        }
    };

    /**
     * The promo event fires only when the answer holds "received". Its "notification" string goes
     * out as promoLocale, and missing credits, plan or period arrive as 0 or "". The balance is
     * applied either way.
     */
    public final ApiRequest.OnRequestEventListener PromoResultListener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            super.onRequestFinishSuccessful(request, result);
            JSONObject receivedJson = result.optJSONObject("received");
            if (receivedJson != null) {
                notifyPromoSubmit(result.optString("notification"), receivedJson.optInt("credits"), receivedJson.optInt("subscription_plan_id"), receivedJson.optString("subscription_period"));
            }
            updateProfileCurrentStats(result);
        }
    };

    /**
     * The request tag must hold the flagged user's hash; on success deleteUser removes that user
     * from chats, shoutouts, matches and the radar.
     */
    public final ApiRequest.OnRequestEventListener UserFlagRequestListener = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            super.onRequestFinishSuccessful(request, result);
            deleteUser((String) request.getTag());
        }
    };

    /**
     * The tag must hold the flagged shoutout's hash, which ShoutoutProvider then deletes.
     */
    public final ApiRequest.OnRequestEventListener ShoutoutFlagRequestListener = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            super.onRequestFinishSuccessful(request, result);
            ShoutoutProvider.get().deleteShoutout((String) request.getTag());
        }
    };

    /**
     * One shared instance; posting it twice queues two runs.
     */
    private final Runnable mForceUndoUpdateNotifyRunnable = new Runnable() {
        public void run() {
            for (OnRadarUsersUpdateListener listener : mRadarUsersUpdateListeners) {
                listener.onUndoForceUpdate();
            }
        }
    };

    /**
     * Reads the three counts when it runs on the main thread, so listeners see the values present
     * then rather than at posting.
     */
    private final Runnable mCounterUpdateNotifyRunnable = new Runnable() {
        public void run() {
            for (OnCounterUpdateListener listener : mCounterEventListeners) {
                listener.onCounterUpdate(mNewMatchesCount, mErrorMessagesCount, mUnreadMessagesCount);
            }
        }
    };

    private final Runnable mPhotoUploadStateChangeNotifyRunnable = new Runnable() {
        public void run() {
            for (OnPhotosUploadStateChange listener : mPhotoUploadStateChangeListeners) {
                listener.onPhotoUploadStateChange(isUploadingPhotos());
            }
        }
    };
    //endregion

    //region RadarUsers Logic
    private final Object mStatsLock = new Object();
    /**
     * Serves as a wake-up signal for the counter thread rather than as a mutex. Each pass ends by
     * acquiring a permit, and each updateCounter after the first releases one. With one starting
     * permit, the first pass takes it at once and a second pass follows immediately; from then on
     * each release gives one more pass, and releases made during a pass add up, each giving its
     * own pass.
     */
    private final Semaphore mCounterLock = new Semaphore(1);
    /**
     * Created by the first updateCounter; its loop has no exit.
     */
    private Thread mCounterUpdateThread;

    /**
     * Written by the counter thread and read from other threads through the getters and
     * mCounterUpdateNotifyRunnable.
     */
    private int mNewMatchesCount, mErrorMessagesCount, mUnreadMessagesCount;

    /**
     * Superlikes sort ahead of everyone else and all other pairs compare equal. Collections.sort
     * is stable, so the stored order holds within each group: [A, B(superlike), C] becomes [B, A,
     * C].
     */
    private final Comparator<RadarUser> RADAR_COMPARATOR = new Comparator<RadarUser>() {

        @Override
        public int compare(RadarUser left, RadarUser right) {
            UserInfo leftInfo = left.getUserInfo(), rightInfo = right.getUserInfo();
            if (leftInfo.isSuperlike() && !rightInfo.isSuperlike()) {
                return -1;
            } else if (leftInfo.isSuperlike() == rightInfo.isSuperlike()) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Rebuilds the radar cache from the database in this order: stored RadarUser rows, restored
     * UndoUser rows put in front, removal of each VotedUser hash and each pending vote hash, then
     * the superlike sort. All of it runs under the mRadarUsers monitor, so vote() and undo() see
     * either the old list or the finished one. The monitors nest as mRadarUsers, then the wrap
     * block, then mPendingVotes.
     */
    private void updateRadarUsersCache() {
        synchronized (mRadarUsers) {
            mRadarUsers.clear();
            FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
                @Override
                public void run(FastlineSql sql) {
                    ArrayList<RadarUser> radarUsers = FastlineSql.get().list(RadarUser.class);
                    if (!FastlineUtils.isNullOrEmpty(radarUsers)) {
                        mRadarUsers.addAll(radarUsers);
                    }

                    ArrayList<UndoUser> restoredUndo = FastlineSql.get().list(UndoUser.class, Query.CreateWhere().ColumnEquals("restored", true));
                    if (!FastlineUtils.isNullOrEmpty(restoredUndo)) {
                        mRadarUsers.addAll(0, restoredUndo);
                    }

                    ArrayList<VotedUser> votedUsers = FastlineSql.get().list(VotedUser.class);
                    if (!FastlineUtils.isNullOrEmpty(votedUsers)) {
                        for (VotedUser votedUser : votedUsers) {
                            // Only the first entry with the voted hash is removed before moving to
                            // the next voted user.
                            for (int i = 0; i < mRadarUsers.size(); i++) {
                                if (mRadarUsers.get(i).getHash().equals(votedUser.getHash())) {
                                    mRadarUsers.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            // Users with a vote still in flight are removed as well, whatever their VotedUser row
            // says.
            synchronized (mPendingVotes) {
                for (VoteHolder holder : mPendingVotes) {
                    for (int j = 0; j < mRadarUsers.size(); j++) {
                        if (mRadarUsers.get(j).getHash().equals(holder.getUserHash())) {
                            Log.e(TAG, "remove voted user: " + holder.getUserHash());
                            mRadarUsers.remove(j);
                            break;
                        }
                    }
                }
            }
            // With a restored undo user U, a plain user A and a superlike S, [U, A, S] becomes [S,
            // U, A].
            Collections.sort(mRadarUsers, RADAR_COMPARATOR);
        }
    }

    /**
     * Runs the rebuild and its notification on mSilentService instead of the calling thread.
     */
    public void silentUpdateMatchUsersCache() {
        silent(new Runnable() {
            @Override
            public void run() {
                updateMatchUsersCache();
                notifyMatchUsersUpdate(mMatchUsers);
            }
        });
    }

    /**
     * Rebuilds the match cache from the MatchUser rows. Each user gets the message the query
     * returns first when ordered by date_updated, attached only when its date is not older than
     * the user info's date_updated, plus an error flag when any of its messages has Error status.
     * The list is refilled only after every entry is decorated and stays empty when no rows exist.
     */
    public void updateMatchUsersCache() {
        synchronized (mMatchUsers) {
            mMatchUsers.clear();
            final ArrayList<MatchUser> matchUsers = FastlineSql.get().list(MatchUser.class);
            if (!FastlineUtils.isNullOrEmpty(matchUsers)) {
                FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
                    @Override
                    public void run(FastlineSql sql) {
                        for (final MatchUser user : matchUsers) {
                            final Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("user_hash", user.getHash()).OrderBy("date_updated", false));
                            if (message != null && message.getDateUpdated() >= user.getUserInfo().getDateUpdated()) {
                                user.setLastMessage(message);
                            }
                            boolean haveErrorMessages = false;
                            long errorsCount = FastlineSql.get()
                                    .countOf(
                                            Message.class,
                                            Query.CreateWhere()
                                                    .ColumnEquals("user_hash", user.getHash())
                                                    .And()
                                                    .ColumnEquals("localStatus", Message.LocalStatus.Error)
                                                    .Limit(1));
                            if (errorsCount > 0) {
                                haveErrorMessages = true;
                            }
                            user.setHaveErrorMessages(haveErrorMessages);
                        }
                    }
                });
                mMatchUsers.addAll(matchUsers);
            }
        }
    }

    /**
     * Synchronized on the instance, so only one thread is ever created. The first call starts it;
     * later calls release one mCounterLock permit to wake it. Each pass counts users with a local
     * unread count above zero (two users with 3 and 1 unread give 2), messages in Error status and
     * unvisited matches, and posts the counter runnable only when one of the three changed.
     */
    public synchronized void updateCounter() {
        if (mCounterUpdateThread == null) {
            mCounterUpdateThread = new Thread() {
                public void run() {
                    super.run();
                    while (true) {
                        Log.e(TAG, "updateCounter worked...");
                        int unreadCounts = (int) FastlineSql.get().countOf(UserInfo.class, Query.Create().Where().ColumnMore("local_unread_messages", 0));
                        int errorCounts = (int) FastlineSql.get().countOf(Message.class, Query.Create().Where().ColumnEquals("localStatus", Message.LocalStatus.Error.name()));
                        int matchCounts = (int) FastlineSql.get().countOf(MatchUser.class, Query.Create().Where().ColumnEquals("isVisited", 0));

                        if (unreadCounts != mUnreadMessagesCount || errorCounts != mErrorMessagesCount || matchCounts != mNewMatchesCount) {
                            mUnreadMessagesCount = unreadCounts;
                            mErrorMessagesCount = errorCounts;
                            mNewMatchesCount = matchCounts;
                            Log.e(TAG, "updateCounter: " + unreadCounts + "/" + mUnreadMessagesCount + ", errorCount: " + errorCounts + "/" + mErrorMessagesCount + ", matches: " + matchCounts + "/" + mNewMatchesCount);
                            notifyCounterUpdate();
                        }

                        try {
                            // Blocks until the next updateCounter; an interrupt is printed and the
                            // loop runs another pass.
                            mCounterLock.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            mCounterUpdateThread.start();
        } else {
            mCounterLock.release();
        }
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public int getErrorMessagesCount() {
        return mErrorMessagesCount;
    }

    public int getNewMatchesCount() {
        return mNewMatchesCount;
    }

    /**
     * Returns true whenever a VotedUser row exists, even if vote() then stops because the vote is
     * pending or points are short.
     */
    public synchronized boolean tryReVote(final String userHash) {
        VotedUser votedUser = FastlineSql.get().get(VotedUser.class, userHash);
        if (votedUser != null) {
            vote(votedUser, votedUser.getAction());
            return true;
        }
        return false;
    }

    /**
     * Looks the user up in the radar cache first, then in the RadarUser table; with neither,
     * nothing happens.
     */
    public synchronized void vote(String userHash, PointsAction vote) {
        RadarUser voteUser = null;
        // Under the cache's lock, so a rebuild in progress is waited for.
        synchronized (mRadarUsers) {
            for (RadarUser user : mRadarUsers) {
                if (userHash.equals(user.getHash())) {
                    voteUser = user;
                    break;
                }
            }
        }
        if (voteUser == null) {
            voteUser = FastlineSql.get().get(RadarUser.class, userHash);
        }
        if (voteUser != null) {
            vote(voteUser, vote);
        }
    }

    /**
     * Stops with an out-of-points event when isEnoughPoints is false, and stops quietly when a
     * vote for this hash is pending. Otherwise one wrap block writes the VotedUser row with the
     * action and whether the user came back through undo, prepares the undo user on a dislike,
     * adds the pending holder and sends the request. After the block the user leaves the radar
     * cache; if anything throws before removeFromRadar is set, the user stays in it.
     */
    public synchronized void vote(final RadarUser radarUser, final PointsAction vote) {
        if (!isEnoughPoints(vote)) {
            notifyOutOfPoints(radarUser.getUserInfo(), vote);
            return;
        }

        if (isVotePending(radarUser.getHash())) {
            Log.e(TAG, "trying to vote for in progress voted user");
            return;
        }
        Log.e(TAG, "vote start: " + radarUser);
        final boolean[] removeFromRadar = {false};
        FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
            @Override
            public void run(FastlineSql sql) {
                try {
                    FastlineSql.get().insertWithConstraintBuild(
                            VotedUser.class, UserInfo.class, MapTokenizer
                                    .create()
                                    .add("hash", radarUser.getHash())
                                    .add("voteAction", vote)
                                    .add("restored", radarUser instanceof UndoUser)
                    );

                    // Turned false when the match is announced here, so a later is_match from the
                    // server does not announce it a second time.
                    boolean canDisplayMatch = true;
                    // A dislike makes this user the new undo user; when the disliked user was
                    // itself an undo user, its old UndoUser row is deleted first.
                    if (vote == PointsAction.Dislike) {
                        if (radarUser instanceof UndoUser) {
                            FastlineSql.get().delete(radarUser);
                        }
                        mUndoUser = new UndoUser();
                        mUndoUser.setRestored(false);
                        mUndoUser.setHash(radarUser.getHash());
                        mUndoUser.setUserInfo(radarUser.getUserInfo());
                        FastlineSql.get().insertWithConstraintBuild(UndoUser.class, UserInfo.class, radarUser.getHash());
                    } else if (radarUser.getUserInfo().isLike() || radarUser.getUserInfo().isSuperlike()) {
                        if (!(radarUser instanceof VotedUser)) {
                            canDisplayMatch = false;
                            notifyMatch(radarUser.getUserInfo(), true);
                        }
                    }

                    removeFromRadar[0] = true;

                    // The holder goes in before the request is sent so its release can find it.
                    // The third Vote argument is true for undo users and for VotedUser rows marked
                    // restored.
                    final VoteHolder holder = VoteHolder.create(radarUser.getUserInfo(), vote);
                    synchronized (mPendingVotes) {
                        mPendingVotes.add(holder);
                    }
                    AmrApi
                            .Vote(radarUser.getHash(), vote.getServerValue(), radarUser instanceof UndoUser || (radarUser instanceof VotedUser && ((VotedUser) radarUser).isRestored()))
                            .setTag(holder)
                            .async(new VoteRequestListener(canDisplayMatch));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Outside the transaction: the cache takes mRadarUsers before the database.
        if (removeFromRadar[0]) {
            synchronized (mRadarUsers) {
                mRadarUsers.remove(radarUser);
            }
        }
    }

    /**
     * Linear scan of the pending holders by hash.
     */
    public boolean isVotePending(String userHash) {
        //check if user was send for vote to server or not
        synchronized (mPendingVotes) {
            for (VoteHolder holder : mPendingVotes) {
                if (holder.getUserHash().equals(userHash)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With the VotedUser row gone, the rebuild lists the user again when a RadarUser or restored
     * UndoUser row remains and no vote for it is pending.
     */
    public void restoreVotedUser(String userHash) {
        FastlineSql.get().delete(VotedUser.class, getSimpleDeleteQuery(userHash));
        updateRadarUsersCache();
        notifyRadarUsersUpdate(mRadarUsers, false);
    }

    /**
     * Requires undo points, and only UndoUser instances can be restored; anything else returns
     * false. The row and the object are marked restored, the next unrestored undo user takes over
     * when this one was current, and the user moves to the front of the cache. No request is sent
     * here: the next vote for this user carries the revote flag.
     */
    public synchronized boolean undo(RadarUser undoUser) {
        if (!isEnoughPoints(PointsAction.Undo)) {
            notifyOutOfPoints(undoUser.getUserInfo(), PointsAction.Undo);
            return false;
        }

        if (undoUser instanceof UndoUser) {
            ((UndoUser) undoUser).setRestored(true);
            // Only the restored column of the row keyed by the hash changes.
            FastlineSql.get().tokenizeInsert(UndoUser.class, undoUser.getHash(), MapTokenizer.create().add("restored", true));
            if (undoUser.equals(mUndoUser)) {
                mUndoUser = obtainUndoUser();
            }
            synchronized (mRadarUsers) {
                // Remove then insert at index 0 leaves one entry at the front; a user not in the
                // list is simply inserted.
                mRadarUsers.remove(undoUser);
                mRadarUsers.add(0, undoUser);
            }
            return true;
        }

        return false;
    }

    /**
     * A shallow copy taken without the cache's lock: the list itself may be changed freely, but
     * its RadarUser objects are shared with the cache.
     */
    public ArrayList<RadarUser> getRadarUsers() {
        return (ArrayList<RadarUser>) mRadarUsers.clone();
    }

    /**
     * Clears radar and undo rows in the database and in memory; VotedUser rows stay.
     */
    public void dropRadarUsers() {
        FastlineSql.get().clear(RadarUser.class);
        FastlineSql.get().clear(UndoUser.class);
        mUndoUser = null;
        synchronized (mRadarUsers) {
            mRadarUsers.clear();
        }
    }

    /**
     * Clears memory only; the database rows come back with the next rebuild.
     */
    public void dropRadarUsersSoft() {
        synchronized (mRadarUsers) {
            mRadarUsers.clear();
        }
    }

    /**
     * Listeners first get the emptied live list with isBeforeRefresh true; the answer then
     * rebuilds the cache from the kept rows plus the new ones.
     */
    public void refreshRadarUsers() {
        dropRadarUsersSoft();
        notifyRadarUsersUpdate(mRadarUsers, true);
        requestRadarUsers();
    }

    /**
     * The row getLast returns among the undo rows not yet restored.
     */
    private UndoUser obtainUndoUser() {
        return FastlineSql.get().getLast(UndoUser.class, Query.CreateWhere().ColumnEquals("restored", false));
    }

    /**
     * Returns the live cache, shared with the rebuild.
     */
    public ArrayList<MatchUser> getMatchUsers() {
        return mMatchUsers;
    }

    public MatchUser getMatchUser(String userHash) {
        synchronized (mMatchUsers) {
            for (MatchUser matchUser : mMatchUsers) {
                if (matchUser.getHash().equals(userHash)) {
                    return matchUser;
                }
            }
        }
        return null;
    }

    public boolean isRequestingProfile() {
        return isRequestingProfile;
    }

    public boolean isInitialRequestingProfile() {
        return isInitialRequestingProfile;
    }

    public boolean isRequestingSettings() {
        return isRequestingSettings;
    }

    public boolean isRequestingRadar() {
        return isRequestingRadar;
    }

    public boolean isRequestingProfileStats() {
        return isRequestingProfileStats;
    }

    public boolean isRequestingMatches() {
        return isRequestingMatches;
    }

    public boolean isPatchingBirthday() {
        return isPatchingBirthday;
    }

    public boolean isRequestingProducts() {
        return isRequestingProducts;
    }

    /**
     * The version check reports only to attached listeners, since no listener is passed.
     */
    public void performLaunchRequests() {
        verifyVersion(null);

        if (isLoggedIn()) {
            performStartRequests();
        }
    }

    /**
     * Fires all start-up requests; isInitialRequestingProfile stays true until a profile answer
     * succeeds.
     */
    public void performStartRequests() {
        isInitialRequestingProfile = true;
        requestProfile();
        requestSettings();
        requestProfileStats();
        requestProfileShoutout();
        updateCounter();
        BillingManager.getInstance().restorePurchases();
        requestRadarUsers();
        requestMatchUsers();
        patchLocaleAsync();
    }

    /**
     * Each listener is called even after one has returned true: with A false, B true and C false
     * all three run, true is returned and the maintenance flag is cleared.
     */
    public boolean onServerAlivePush() {
        boolean callProcess = false;
        for (OnServerAliveListener listener : mServerAliveListeners) {
            if (!callProcess)
                callProcess = listener.onServerAlive();
            else {
                listener.onServerAlive();
            }
        }
        if (callProcess) {
            setMaintenanceNotifyRequired(false);
        }
        return callProcess;
    }

    /**
     * The existence check comes before the insert so a known match keeps its local isVisited and
     * unread count, while a new one is seeded from the match JSON as in the match list answer.
     * cleanUpUser then clears its radar, vote and undo rows. The finally block rebuilds the match
     * cache, notifies and wakes the counter even when a step throws.
     */
    public UserInfo insertMatchUser(final String userHash, JSONObject match) {
        try {
            boolean isExists = FastlineSql.get().exists(MatchUser.class, userHash);
            FastlineSql.get().insertWithConstraintBuild(UserInfo.class, MatchUser.class, JSONTokenizer.create(match));
            if (!isExists) {
                int unreadMessages = match.optInt("unread_messages");
                FastlineSql.get().tokenizeInsert(MatchUser.class, MapTokenizer
                        .create()
                        .add("hash", userHash)
                        .add("isVisited", match.optBoolean("read") && unreadMessages == 0));
                if (unreadMessages > 0) {
                    FastlineSql.get().tokenizeInsert(UserInfo.class, userHash, MapTokenizer
                            .create()
                            .add("local_unread_messages", unreadMessages));
                }
            }
            cleanUpUser(userHash);
            return FastlineSql.get().get(UserInfo.class, userHash);
        } finally {
            updateMatchUsersCache();
            notifyMatchUsersUpdate(mMatchUsers);
            updateCounter();
        }
    }

    /**
     * Takes the monitors in the order radar, matches, pending votes, swaps the new UserInfo into
     * the first matching entry of each list and into the undo user, and writes it to the database
     * while still holding all three.
     */
    public void updateUserInfo(UserInfo userInfo) {
        synchronized (mRadarUsers) {
            synchronized (mMatchUsers) {
                synchronized (mPendingVotes) {
                    for (MatchUser matchUser : mMatchUsers) {
                        if (matchUser.getHash().equals(userInfo.getHash())) {
                            matchUser.setUserInfo(userInfo);
                            break;
                        }
                    }

                    for (RadarUser radarUser : mRadarUsers) {
                        if (radarUser.getHash().equals(userInfo.getHash())) {
                            radarUser.setUserInfo(userInfo);
                            break;
                        }
                    }

                    for (VoteHolder holder : mPendingVotes) {
                        if (holder.getUserHash().equals(userInfo.getHash())) {
                            holder.setUserInfo(userInfo);
                            break;
                        }
                    }

                    if (mUndoUser != null && mUndoUser.getHash().equals(userInfo.getHash())) {
                        mUndoUser.setUserInfo(userInfo);
                    }

                    FastlineSql.get().insertOrUpdate(userInfo);
                }
            }
        }
    }

    /**
     * Removes the user's chats and shoutouts, its match entry, its radar, vote and undo rows and
     * its UserInfo row, then wakes the counter and posts the removal. The match loop ends right
     * after its removal, as the for-each iterator cannot go on over a list changed under it.
     */
    public void deleteUser(final String userHash) {
        ChatProvider.get().deleteWhereUser(userHash);
        ShoutoutProvider.get().deleteWhereUser(userHash);
        for (MatchUser matchUser : mMatchUsers) {
            if (matchUser.getHash().equals(userHash)) {
                mMatchUsers.remove(matchUser);
                notifyMatchUsersUpdate(mMatchUsers);
                break;
            }
        }

        cleanUpUser(userHash);
        FastlineSql.get().delete(UserInfo.class, Query.Create().Where().ColumnEquals("hash", userHash));
        updateCounter();

        notifyUserRemoved(userHash);
    }

    /**
     * Deletes the user's RadarUser, VotedUser and UndoUser rows and moves the undo slot to another
     * row when this user held it. The radar is rebuilt only when any of that changed something.
     */
    private void cleanUpUser(final String userHash) {
        final boolean[] changed = {false};
        FastlineSql.get().wrap(new FastlineSql.WrapCallback() {
            @Override
            public void run(FastlineSql sql) {
                Query deleteQuery = getSimpleDeleteQuery(userHash);
                int radarDeleteCount = FastlineSql.get().delete(RadarUser.class, deleteQuery);
                int votedDeleteCount = FastlineSql.get().delete(VotedUser.class, deleteQuery);
                int undoDeleteCount = FastlineSql.get().delete(UndoUser.class, deleteQuery);

                boolean undoChanged = false;
                if (mUndoUser != null && mUndoUser.getHash().equals(userHash)) {
                    mUndoUser = obtainUndoUser();
                    undoChanged = true;
                    notifyForceUndoUpdate();
                }

                changed[0] = undoChanged || radarDeleteCount > 0 || votedDeleteCount > 0 || undoDeleteCount > 0;
            }
        });
        // Rebuilt after the transaction: the cache takes mRadarUsers before the database, and
        // taking them the other way round here deadlocked with a radar answer.
        if (changed[0]) {
            updateRadarUsersCache();
            notifyRadarUsersUpdate(mRadarUsers, false);
        }
    }

    /**
     * Writes the new active photo to the given info, then to the radar entry's own UserInfo, which
     * can be a different object. Listeners hear of it only when the user is on the radar; null
     * info does nothing.
     */
    public void updateUserActivePhoto(UserInfo userInfo, int photoId) {
        if (userInfo != null) {
            Log.e(TAG, "updateUserActivePhoto(" + userInfo.getHash() + "): " + photoId);
            userInfo.setActivePhoto(photoId);
            FastlineSql.get().insertOrUpdate(userInfo);
            for (RadarUser radarUser : mRadarUsers) {
                if (radarUser.getHash().equals(userInfo.getHash())) {
                    radarUser.getUserInfo().setActivePhoto(photoId);
                    notifyRadarUsersUpdate(mRadarUsers, false);
                    break;
                }
            }
        }
    }

    /**
     * Returns false without changing anything when no UserInfo row has the hash. Otherwise it
     * reads the stored count with a compiled statement and writes it back plus one, so 3 becomes
     * 4. Neither the match cache nor the counter thread is told.
     */
    public boolean increaseUnreadMessagesCount(final String userHash) {
        FastlineSql fastlineSql = FastlineSql.get();
        long existsCounts = fastlineSql.countOf(UserInfo.class, Query.CreateWhere().ColumnEquals("hash", userHash));
        if (existsCounts > 0) {
            fastlineSql.wrap(new FastlineSql.WrapCallback() {
                @Override
                public void run(FastlineSql sql) {
                    // The table name comes from the registered UserInfo table, since the raw
                    // statement needs it as text.
                    FastlineSqlTable table = sql.getTables().get(UserInfo.class);
                    SQLiteStatement statement = FastlineSql.get().getReadableDatabase()
                            .compileStatement("SELECT local_unread_messages FROM " + table.getName() + " WHERE hash=?");
                    long count;
                    try {
                        if (userHash != null) {
                            statement.bindString(1, userHash);
                        } else {
                            statement.bindNull(1);
                        }
                        count = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    FastlineSql.get()
                            .tokenizeInsert(UserInfo.class, userHash, MapTokenizer.create().add("local_unread_messages", ++count));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Starts from the object's own count, not the database: a count of 2 writes 3. The cached
     * match entry, which may hold another UserInfo object, gets the same value, then the counter
     * is woken.
     */
    public void increaseUnreadMessagesCount(UserInfo userInfo) {
        int unreadInc = userInfo.getLocalUnreadCount() + 1;
        userInfo.setLocalUnreadCount(unreadInc);
        FastlineSql.get().tokenizeInsert(UserInfo.class, userInfo.getHash(), MapTokenizer.create().add("local_unread_messages", unreadInc));

        for (MatchUser matchUser : mMatchUsers) {
            if (matchUser.getHash().equals(userInfo.getHash())) {
                matchUser.getUserInfo().setLocalUnreadCount(unreadInc);
                notifyMatchUsersUpdate(mMatchUsers);
                break;
            }
        }
        updateCounter();
    }

    /**
     * Empty or null hashes are ignored.
     */
    public void dropUnreadMessagesCount(String userHash) {
        if (!TextUtils.isEmpty(userHash)) {
            FastlineSql.get().tokenizeInsert(UserInfo.class, userHash, MapTokenizer.create().add("local_unread_messages", 0));
            for (MatchUser match : mMatchUsers) {
                if (match.getHash().equals(userHash)) {
                    match.getUserInfo().setLocalUnreadCount(0);
                    notifyMatchUsersUpdate(mMatchUsers);
                    break;
                }
            }
            Amr.get().updateCounter();
        }
    }

    /**
     * The database is written only when a MatchUser row exists for the hash; the cached entry and
     * the counter are updated in either case.
     */
    public void setMatchUserVisited(String userHash) {
        if (FastlineSql.get().countOf(MatchUser.class, userHash) > 0) {
            FastlineSql.get().tokenizeInsert(MatchUser.class, userHash, MapTokenizer.create().add("isVisited", true));
        }
        for (MatchUser match : mMatchUsers) {
            if (match.getHash().equals(userHash)) {
                match.setVisited(true);
                notifyMatchUsersUpdate(mMatchUsers);
                break;
            }
        }
        Amr.get().updateCounter();
    }

    /**
     * Changes the database and the given object only; other cached copies keep their old flag.
     */
    public void setMatchUserChatRequested(MatchUser matchUser) {
        FastlineSql.get().tokenizeInsert(MatchUser.class, matchUser.getHash(), MapTokenizer.create().add("isChatRequested", true));
        matchUser.setChatRequested(true);
    }

    /**
     * Caches one Typeface per asset path for the process. Needs Amr to exist, as fonts load
     * through Amr.get().getContext(); loading happens under the cache's lock, so each path is
     * loaded once.
     */
    public static class TypefaceHolder {

        private volatile static TypefaceHolder instance;

        public synchronized static TypefaceHolder get() {
            if (instance == null) {
                synchronized (TypefaceHolder.class) {
                    if (instance == null) {
                        instance = new TypefaceHolder();
                    }
                }
            }
            return instance;
        }

        public static Typeface get(String assetQualifier) {
            synchronized (TypefaceHolder.get().mCache) {
                Typeface typeface = get().mCache.get(assetQualifier);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(Amr.get().getContext().getAssets(), assetQualifier);
                    get().mCache.put(assetQualifier, typeface);
                }
                return typeface;
            }
        }

        private final HashMap<String, Typeface> mCache = new HashMap<>();

    }

    /**
     * Like, SuperLike and Dislike carry the codes sent with a vote; Undo and Shoutout keep an
     * empty code and are used for point checks. name() is also the preference key of
     * isFirstTimeAction, so renaming a constant loses its stored flag.
     */
    public enum PointsAction {

        Like("L"),
        SuperLike("S"),
        Dislike("D"),
        Undo(),
        Shoutout();

        /**
         * Leaves serverValue at its "" default.
         */
        PointsAction() {
        }

        private String serverValue = "";

        PointsAction(String value) {
            serverValue = value;
        }

        public String getServerValue() {
            return serverValue;
        }
    }
    //endregion

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Fixed pool of one thread per available processor, used by silent(); main-thread work goes
     * through uiHandler instead.
     */
    private final ExecutorService mSilentService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public void post(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        uiHandler.postDelayed(runnable, delay);
    }

    /**
     * Does nothing when view is null.
     */
    public void post(View view, Runnable runnable) {
        if (view != null) {
            view.post(runnable);
        }
    }

    public void silent(Runnable runnable) {
        mSilentService.execute(runnable);
    }

    public void setVersionDisplayed(boolean versionDisplayed) {
        isVersionDisplayed = versionDisplayed;
    }

    public boolean isVersionDisplayed() {
        return isVersionDisplayed;
    }

    /**
     * Requires a loaded profile. It holds mStatsLock, as do the profile, settings and stats
     * answers and setCurrentShoutout while they change the profile. The balance goes into the
     * existing stats or a new MeStats; a new one is saved with the whole profile, an existing one
     * on its own.
     */
    public void updateProfileCurrentStats(JSONObject source) {
        synchronized (mStatsLock) {
            MeStats newStats;
            boolean isNew = false;
            newStats = mCurrentUser.getStats();
            if (newStats == null) {
                newStats = new MeStats();
                isNew = true;
            }

            applyBalance(newStats, source);
            mCurrentUser.setStats(newStats);

            if (isNew) {
                FastlineSql.get().insertOrUpdate(mCurrentUser);
            } else {
                FastlineSql.get().insertOrUpdate(newStats);
            }

            notifyProfileStatsUpdate(null);
        }
    }

    /**
     * Applies only what the source holds: ref fields and plan id when their keys exist. With a
     * "balance" object, the plan is replaced only when parsed, current points are replaced by the
     * parsed current plan even when that is null, and credits default to 0. limit_expire values go
     * onto the current plan with the receive time in milliseconds: {like: 3600} gives likeExpire
     * 3600 and 0 for the other four.
     */
    private void applyBalance(MeStats stats, JSONObject source) {
        if (source.has("ref_code")) {
            stats.setRefCode(source.optString("ref_code"));
        }

        if (source.has("ref_total")) {
            stats.setRefTotal(source.optString("ref_total"));
        }

        if (source.has("subscription_plan_id")) {
            stats.setSubscriptionPlan(source.optInt("subscription_plan_id"));
        }

        JSONObject balanceJson = source.optJSONObject("balance");
        if (balanceJson != null) {
            MePlan plan = FastlineJson.fromJson(MePlan.class, balanceJson.optJSONObject("plan"));
            MePlan currentPlan = FastlineJson.fromJson(MePlan.class, balanceJson.optJSONObject("current"));
            if (currentPlan != null) {
                JSONObject limitsExpire = balanceJson.optJSONObject("limit_expire");
                if (limitsExpire != null) {
                    currentPlan.setLikeExpire(limitsExpire.optInt("like"));
                    currentPlan.setSuperlikeExpire(limitsExpire.optInt("superlike"));
                    currentPlan.setDislikeExpire(limitsExpire.optInt("dislike"));
                    currentPlan.setRevoteExpire(limitsExpire.optInt("revote"));
                    currentPlan.setShoutoutExpire(limitsExpire.optInt("shoutout"));
                    currentPlan.setReceivedTime(System.currentTimeMillis());
                }
            }

            if (plan != null) {
                stats.setPlan(plan);
            }
            stats.setCurrentPoints(currentPlan);
            stats.setCredits(balanceJson.optInt("credits"));
        }
    }

    /**
     * Requires a loaded profile and a parseable shoutout. When an active shoutout has the hash
     * remembered as closed, that mark is removed so the shoutout shows again.
     */
    public void setCurrentShoutout(JSONObject source) {
        MeShoutout shoutout = FastlineJson.fromJson(MeShoutout.class, source);
        // Under the profile answer's lock: its reload would drop a shoutout set in between.
        synchronized (mStatsLock) {
            mCurrentUser.setShoutout(shoutout);
            FastlineSql.get().insertOrUpdate(mCurrentUser);
        }
        if (shoutout.isActive()) {
            if (shoutout.getHash().equals(mPreferences.getString(PREF_CLOSED_SHOUTOUT, null))) {
                mPreferences.edit().remove(PREF_CLOSED_SHOUTOUT).apply();
            }
        }
        notifyProfileShoutoutUpdate(shoutout);
    }

    public void saveEmailConfirmed(boolean value) {
        mPreferences.edit().putBoolean(PREF_EMAIL_CONFIRMED, value).apply();
    }

    public boolean isEmailConfirmed() {
        return mPreferences.getBoolean(PREF_EMAIL_CONFIRMED, false);
    }

    public void saveEmailPending(boolean value) {
        mPreferences.edit().putBoolean(PREF_EMAIL_PENDING, value).apply();
    }

    public boolean isEmailPending() {
        return mPreferences.getBoolean(PREF_EMAIL_PENDING, false);
    }

    /**
     * Saving an address also marks it as pending.
     */
    public void saveLastEmail(String value) {
        mPreferences.edit().putString(PREF_LAST_EMAIL, value).putBoolean(PREF_EMAIL_PENDING, true).apply();
    }

    public String getLastEmail() {
        return mPreferences.getString(PREF_LAST_EMAIL, null);
    }

    public String getSkipVersion() {
        return mPreferences.getString(PREF_SKIP_VERSION, "");
    }

    public void setSkipVersion(String version) {
        mPreferences.edit().putString(PREF_SKIP_VERSION, version).apply();
    }

    public void setMaintenanceNotifyRequired(boolean value) {
        mPreferences.edit().putBoolean(PREF_MAINTENANCE_NOTIFY_REQUIRED, value).apply();
    }

    public boolean isMaintenanceNotifyRequired() {
        return mPreferences.getBoolean(PREF_MAINTENANCE_NOTIFY_REQUIRED, false);
    }

    public void setHaveNewShoutouts(boolean value) {
        mPreferences.edit().putBoolean(PREF_HAVE_NEW_SHOUTOUTS, value).apply();
    }

    public boolean haveNewShoutouts() {
        // True until set otherwise.
        return mPreferences.getBoolean(PREF_HAVE_NEW_SHOUTOUTS, true);
    }

    public void setNotifyAboutNewPeople(boolean value) {
        mPreferences.edit().putBoolean(PREF_NOTIFY_ABOUT_NEW_PEOPLE, value).apply();
    }

    public boolean isNotifyAboutNewPeople() {
        return mPreferences.getBoolean(PREF_NOTIFY_ABOUT_NEW_PEOPLE, true);
    }

    public void setNotifyAboutNewShoutouts(boolean value) {
        mPreferences.edit().putBoolean(PREF_NOTIFY_ABOUT_NEW_SHOUTOUTS, value).apply();
    }

    public boolean isNotifyAboutNewShoutouts() {
        return mPreferences.getBoolean(PREF_NOTIFY_ABOUT_NEW_SHOUTOUTS, true);
    }

    public void setLastNewPeopleNotifyTime(long value) {
        mPreferences.edit().putLong(PREF_LAST_NEW_PEOPLE_NOTIFY_TIME, value).apply();
    }

    public long getLastNewPeopleNotifyTime() {
        return mPreferences.getLong(PREF_LAST_NEW_PEOPLE_NOTIFY_TIME, 0);
    }

    public void clearLastNewPeopleNotifyTime() {
        mPreferences.edit().remove(PREF_LAST_NEW_PEOPLE_NOTIFY_TIME).apply();
    }

    /**
     * Keyed by the action's constant name; true until set to false.
     */
    public boolean isFirstTimeAction(PointsAction action) {
        return mPreferences.getBoolean(action.name(), true);
    }

    public void setIsFirstTimeAction(PointsAction action, boolean value) {
        mPreferences.edit().putBoolean(action.name(), value).apply();
    }

    public String getAdId() {
        return mPreferences.getString(PREF_AD_ID, "");
    }

    public void setAdId(String adId) {
        mPreferences.edit().putString(PREF_AD_ID, adId).apply();
    }

    public boolean isFirstLaunch() {
        return mPreferences.getBoolean(PREF_FIRST_RUN, true);
    }

    public void setFirstLaunch(boolean value) {
        mPreferences.edit().putBoolean(PREF_FIRST_RUN, value).apply();
    }

    public boolean shouldDisplayShoutoutOnLaunch() {
        return mPreferences.getBoolean(PREF_DISPLAY_SHOUTOUT_ON_LAUNCH, true);
    }

    public void setShouldDisplayShoutoutOnLaunch(boolean value) {
        mPreferences.edit()
                .putBoolean(PREF_DISPLAY_SHOUTOUT_ON_LAUNCH, value)
                .apply();
    }

    public boolean displayShoutoutTips() {
        return mPreferences.getBoolean(PREF_DISPLAY_SHOUTOUT_TIPS, true);
    }

    public void setDisplayShoutoutTips(boolean display) {
        mPreferences.edit().putBoolean(PREF_DISPLAY_SHOUTOUT_TIPS, display).apply();
    }

    public boolean displayShoutoutPostTips() {
        return mPreferences.getBoolean(PREF_DISPLAY_SHOUTOUT_POST_TIPS, true);
    }

    public void setDisplayShoutoutPostTips(boolean value) {
        mPreferences.edit().putBoolean(PREF_DISPLAY_SHOUTOUT_POST_TIPS, value).apply();
    }

    //Passes the stored settings to the callback, otherwise reports their absence and requests them
    public void ifHaveSettings(IfSettingsExistsCallback callback) {
        // With no profile at all, nothing is requested.
        if (mCurrentUser != null) {
            if (mCurrentUser.getSettings() != null) {
                callback.exists(mCurrentUser.getSettings());
            } else {
                callback.notExists();
                requestSettings();
            }
        } else {
            callback.notExists();
        }
    }

    /**
     * Prefers shoutout settings and falls back to the general ones; since exists takes MeSettings,
     * MeShoutoutSettings is a MeSettings type. notExists is not called here: with neither,
     * settings are requested and the callback gets nothing, and with no profile nothing happens.
     */
    public void ifHaveShoutoutSettings(IfSettingsExistsCallback callback) {
        if (mCurrentUser != null) {
            if (mCurrentUser.getShoutoutSettings() != null) {
                callback.exists(mCurrentUser.getShoutoutSettings());
            } else if (mCurrentUser.getSettings() != null) {
                callback.exists(mCurrentUser.getSettings());
            } else {
                requestSettings();
            }
        }
    }

    /**
     * With no profile no callback runs, which leaves isEnoughPoints at its default of true.
     */
    public void ifHaveStats(IfProfileStatsExists exists) {
        if (mCurrentUser != null) {
            if (mCurrentUser.getStats() != null) {
                exists.exists(mCurrentUser.getStats());
            } else {
                exists.notExists();
                requestProfileStats();
            }
        }
    }

    /**
     * A shoutout at least one day old by server time (DAY_IN_MILLIS, 86,400,000 ms) is closed and
     * reported inactive, so one created 25 hours ago ends here. A younger one is active unless its
     * hash is the closed one; all other cases are inactive.
     */
    public void ifCurrentShoutoutActive(IfCurrentShoutoutActive callback) {
        if (mCurrentUser != null) {
            MeShoutout shoutout = mCurrentUser.getShoutout();
            if (shoutout != null) {
                if (PrettyFormat.getServerDiff(shoutout.getDateCreated()) >= DateUtils.DAY_IN_MILLIS) {
                    closeShoutout(shoutout.getHash());
                    callback.inactive();
                    return;
                } else {
                    if (!isShoutoutClosed(shoutout.getHash())) {
                        callback.active(shoutout);
                        return;
                    }
                }
            }
        }
        //assume that shoutout is not active
        callback.inactive();
    }

    /**
     * An empty hash counts as closed. Only one closed hash is remembered, so closing another
     * reopens the earlier one.
     */
    public boolean isShoutoutClosed(String shoutoutHash) {
        return TextUtils.isEmpty(shoutoutHash) || shoutoutHash.equals(mPreferences.getString(PREF_CLOSED_SHOUTOUT, null));
    }

    /**
     * An already closed hash changes nothing; otherwise listeners receive the profile's current
     * shoutout, which may be null.
     */
    public void closeShoutout(String shoutoutHash) {
        if (!isShoutoutClosed(shoutoutHash)) {
            mPreferences.edit().putString(PREF_CLOSED_SHOUTOUT, shoutoutHash).apply();
            notifyProfileShoutoutUpdate(mCurrentUser.getShoutout());
        }
    }

    //region Listeners binders
    public void attach(Object objectListener) {
        // An object implementing several interfaces joins each matching list. Attaching twice adds
        // it twice, and each detach removes one occurrence.
        if (objectListener instanceof OnProfileUpdateListener) {
            mProfileUpdateListeners.add((OnProfileUpdateListener) objectListener);
        }
        if (objectListener instanceof OnSettingsUpdateListener) {
            mSettingsUpdateListeners.add((OnSettingsUpdateListener) objectListener);
        }
        if (objectListener instanceof OnRadarUsersUpdateListener) {
            mRadarUsersUpdateListeners.add((OnRadarUsersUpdateListener) objectListener);
        }
        if (objectListener instanceof OnMatchUsersUpdateListener) {
            mMatchUsersUpdateListeners.add((OnMatchUsersUpdateListener) objectListener);
        }
        if (objectListener instanceof OnMatchListener) {
            mMatchScreenRequiredListeners.add((OnMatchListener) objectListener);
        }
        if (objectListener instanceof OnOutOfPointsListener) {
            mOutOfPointsListeners.add((OnOutOfPointsListener) objectListener);
        }
        if (objectListener instanceof OnBirthdayPatchListener) {
            mBirthdayPatchListeners.add((OnBirthdayPatchListener) objectListener);
        }
        if (objectListener instanceof OnProfileStatsUpdateListener) {
            mProfileStatsUpdateListeners.add((OnProfileStatsUpdateListener) objectListener);
        }
        if (objectListener instanceof OnVersionVerifyListener) {
            mVersionVerifyListeners.add((OnVersionVerifyListener) objectListener);
        }
        if (objectListener instanceof OnServerAliveListener) {
            mServerAliveListeners.add((OnServerAliveListener) objectListener);
        }
        if (objectListener instanceof OnCounterUpdateListener) {
            mCounterEventListeners.add((OnCounterUpdateListener) objectListener);
        }
        if (objectListener instanceof OnUserRemovedListener) {
            mUserRemovedListeners.add((OnUserRemovedListener) objectListener);
        }
        if (objectListener instanceof OnProfileShoutoutUpdateListener) {
            mProfileShoutoutUpdateListeners.add((OnProfileShoutoutUpdateListener) objectListener);
        }
        if (objectListener instanceof OnShoutoutSubmitListener) {
            mShoutoutSubmitListeners.add((OnShoutoutSubmitListener) objectListener);
        }
        if (objectListener instanceof OnPromoSubmitListener) {
            mPromoSubmitListeners.add((OnPromoSubmitListener) objectListener);
        }
        if (objectListener instanceof OnPhotosUploadStateChange) {
            mPhotoUploadStateChangeListeners.add((OnPhotosUploadStateChange) objectListener);
        }
        if (objectListener instanceof OnVoteEventListener) {
            mVoteEventListeners.add((OnVoteEventListener) objectListener);
        }
    }

    private void bindListener(Class<?> listenerResource, ArrayList<? super Object> listenerList, Object objectListener) {
        listenerResource.isAssignableFrom(objectListener.getClass());
    }

    public void detach(Object objectListener) {
        if (objectListener instanceof OnProfileUpdateListener) {
            mProfileUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnSettingsUpdateListener) {
            mSettingsUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnRadarUsersUpdateListener) {
            mRadarUsersUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnMatchUsersUpdateListener) {
            mMatchUsersUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnMatchListener) {
            mMatchScreenRequiredListeners.remove(objectListener);
        }
        if (objectListener instanceof OnOutOfPointsListener) {
            mOutOfPointsListeners.remove(objectListener);
        }
        if (objectListener instanceof OnBirthdayPatchListener) {
            mBirthdayPatchListeners.remove(objectListener);
        }
        if (objectListener instanceof OnProfileStatsUpdateListener) {
            mProfileStatsUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnVersionVerifyListener) {
            mVersionVerifyListeners.remove(objectListener);
        }
        if (objectListener instanceof OnServerAliveListener) {
            mServerAliveListeners.remove(objectListener);
        }
        if (objectListener instanceof OnCounterUpdateListener) {
            mCounterEventListeners.remove(objectListener);
        }
        if (objectListener instanceof OnUserRemovedListener) {
            mUserRemovedListeners.remove(objectListener);
        }
        if (objectListener instanceof OnProfileShoutoutUpdateListener) {
            mProfileShoutoutUpdateListeners.remove(objectListener);
        }
        if (objectListener instanceof OnShoutoutSubmitListener) {
            mShoutoutSubmitListeners.remove(objectListener);
        }
        if (objectListener instanceof OnPromoSubmitListener) {
            mPromoSubmitListeners.remove(objectListener);
        }
        if (objectListener instanceof OnPhotosUploadStateChange) {
            mPhotoUploadStateChangeListeners.remove(objectListener);
        }
        if (objectListener instanceof OnVoteEventListener) {
            mVoteEventListeners.remove(objectListener);
        }
    }
    //endregion

    //region Notify's
    private void notifyUserUpdate(ApiError error) {
        // Each notify method posts to uiHandler, so listeners run later on the main thread and
        // read state as it is then.
        uiHandler.post(new ProfileUpdateNotifyRunnable(error));
    }

    public void notifySettingsUpdate(ApiError error) {
        uiHandler.post(new SettingsUpdateNotifyRunnable(error));
    }

    private void notifyRadarUsersUpdate(ArrayList<RadarUser> list, boolean isBeforeRefresh) {
        uiHandler.post(new RadarUsersUpdateRunnable(list, isBeforeRefresh));
    }

    private void notifyRadarUsersUpdateFail(ApiError error) {
        uiHandler.post(new RadarUsersUpdateFailRunnable(error));
    }

    private void notifyForceUndoUpdate() {
        uiHandler.post(mForceUndoUpdateNotifyRunnable);
    }

    /**
     * An ArrayList reaches listeners as an update and an ApiError as an error; anything else
     * reaches no one.
     */
    private void notifyMatchUsersUpdate(Object status) {
        uiHandler.post(new MatchUsersUpdateRunnable(status));
    }

    public void notifyMatch(UserInfo matchUser, boolean directMatch) {
        uiHandler.post(new MatchListenerRunnable(matchUser, directMatch));
    }

    public void notifyOutOfPoints(UserInfo userInfo, PointsAction action) {
        uiHandler.post(new OutOfPointsNotifyRunnable(userInfo, action));
    }

    private void notifyVoteEvent(VoteHolder holder, ApiError error) {
        uiHandler.post(new VoteEventNotifyRunnable(holder.userInfo, error));
    }

    @Deprecated
    public MeProfile updateProfile(JSONObject json) {
        // Does what the profile answer does, without holding mStatsLock, and returns the reloaded
        // profile, or null when logged out.
        if (isLoggedIn()) {
            isInitialRequestingProfile = false;
            FastlineJson.fromJson(MeProfile.class, mCurrentUser, json, true);
            FastlineSql.get().insertOrUpdate(mCurrentUser);
            loadCurrentUser();
            notifyUserUpdate(null);
            return mCurrentUser;
        }
        return null;
    }

    public void storeCurrentUser() {
        // Saves, reloads from the database and notifies.
        if (isLoggedIn() && mCurrentUser != null) {
            FastlineSql.get().insertOrUpdate(mCurrentUser);
            loadCurrentUser();
            notifyUserUpdate(null);
        }
    }

    private void notifyBirthdayPatchFinish(ApiError error) {
        uiHandler.post(new BirthdayPatchUpdateRunnable(error));
    }

    private void notifyProfileStatsUpdate(ApiError error) {
        uiHandler.post(new ProfileStatsUpdateNotifyRunnable(error));
    }

    private void notifyVersionVerifyFinish(ApiError error) {
        uiHandler.post(new VersionVerifyNotifyRunnable(error));
    }

    private void notifyCounterUpdate() {
        uiHandler.post(mCounterUpdateNotifyRunnable);
    }

    private void notifyPhotoUploadStateChange() {
        uiHandler.post(mPhotoUploadStateChangeNotifyRunnable);
    }

    private void notifyUserRemoved(String userHash) {
        uiHandler.post(new OnUserRemovedNotifyRunnable(userHash));
    }

    private void notifyProfileShoutoutUpdate(Shoutout shoutout) {
        uiHandler.post(new OnProfileShoutoutUpdateRunnable(shoutout));
    }

    private void notifyShoutoutSubmit(ApiError error) {
        uiHandler.post(new OnShoutoutSubmitNotifyRunnable(error));
    }

    private void notifyShoutoutDelete(ApiError error) {
        uiHandler.post(new OnShoutoutDeleteNotifyRunnable(error));
    }

    private void notifyPromoSubmit(final String promoLocale, final int creditsAmount, final int plan, final String period) {
        // The only delivery here that holds its list's monitor while iterating.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mPromoSubmitListeners) {
                    for (OnPromoSubmitListener listener : mPromoSubmitListeners) {
                        listener.onPromoSubmit(promoLocale, creditsAmount, plan, period);
                    }
                }
            }
        });
    }
    //endregion

    //region Runnables
    private abstract class ObjectRunnable<T> implements Runnable {

        /**
         * Captures one value at posting and hands it to perform when run.
         */
        public ObjectRunnable(T object) {
            this.object = object;
        }

        private T object;

        @Override
        public void run() {
            perform(object);
        }

        public abstract void perform(T object);
    }

    //region ProfileUpdateNotifyRunnable
    private final class ProfileUpdateNotifyRunnable extends ObjectRunnable {

        /**
         * Raw type: any value that is not an ApiError, null included, counts as success.
         */
        public ProfileUpdateNotifyRunnable(Object object) {
            super(object);
        }

        @Override
        public void perform(Object data) {
            for (OnProfileUpdateListener listener : mProfileUpdateListeners) {
                if (data instanceof ApiError) {
                    listener.onProfileUpdateError((ApiError) data);
                } else {
                    listener.onProfileUpdate(getCurrentUser());
                }
            }
        }
    }
    //endregion

    //region SettingsUpdateNotifyRunnable
    private final class SettingsUpdateNotifyRunnable extends ObjectRunnable<ApiError> {

        /**
         * With no profile, listeners get ErrorKeys.NotAuthorized instead of settings.
         */
        public SettingsUpdateNotifyRunnable(ApiError error) {
            super(error);
        }

        @Override
        public void perform(ApiError error) {
            for (OnSettingsUpdateListener listener : mSettingsUpdateListeners) {
                if (error != null) {
                    listener.onSettingsUpdateFail(error);
                } else if (getCurrentUser() == null) {
                    listener.onSettingsUpdateFail(ErrorKeys.NotAuthorized);
                } else {
                    listener.onSettingsUpdate(getCurrentUser().getSettings());
                }
            }
        }
    }
    //endregion

    //region BirthdayPatchUpdateRunnable
    private final class BirthdayPatchUpdateRunnable extends ObjectRunnable<ApiError> {

        public BirthdayPatchUpdateRunnable(ApiError error) {
            super(error);
        }

        @Override
        public void perform(ApiError error) {
            for (OnBirthdayPatchListener listener : mBirthdayPatchListeners) {
                if (error != null) {
                    listener.onBirthdayPatchError(error);
                } else {
                    listener.onBirthdayPatchFinish();
                }
            }
        }
    }
    //endregion

    //region RadarUsersUpdateRunnable
    private final class RadarUsersUpdateRunnable extends ObjectRunnable<ArrayList<RadarUser>> {

        /**
         * Receives the live list, not a snapshot.
         */
        boolean isBeforeRefresh;

        public RadarUsersUpdateRunnable(ArrayList<RadarUser> list, boolean isBeforeRefresh) {
            super(list);
            this.isBeforeRefresh = isBeforeRefresh;
        }

        @Override
        public void perform(ArrayList<RadarUser> users) {
            Log.v(TAG, "RadarUsersUpdateRunnable::: mRadarUsersUpdateListeners: " + mRadarUsersUpdateListeners.size());
            for (OnRadarUsersUpdateListener listener : mRadarUsersUpdateListeners) {
                listener.onRadarUsersUpdate(users, isBeforeRefresh);
            }
        }
    }
    //endregion

    //region RadarUsersUpdateFailRunnable
    private final class RadarUsersUpdateFailRunnable extends ObjectRunnable<ApiError> {

        public RadarUsersUpdateFailRunnable(ApiError error) {
            super(error);
        }

        @Override
        public void perform(ApiError error) {
            for (OnRadarUsersUpdateListener listener : mRadarUsersUpdateListeners) {
                listener.onRadarUsersUpdateError(error);
            }
        }
    }
    //endregion

    //region MatchUsersUpdateRunnable
    private final class MatchUsersUpdateRunnable extends ObjectRunnable<Object> {

        public MatchUsersUpdateRunnable(Object object) {
            super(object);
        }

        @Override
        public void perform(Object data) {
            for (OnMatchUsersUpdateListener listener : mMatchUsersUpdateListeners) {
                if (data instanceof ArrayList) {
                    listener.onMatchListUpdate((ArrayList<MatchUser>) data);
                } else if (data instanceof ApiError) {
                    listener.onMatchListUpdateError((ApiError) data);
                }
            }
        }
    }
    //endregion

    //region MatchListenerRunnable
    private final class MatchListenerRunnable extends ObjectRunnable<UserInfo> {

        /**
         * For a direct match the listeners are asked first; for a match reported by the server
         * they are skipped. An in-app notification opening the chat appears when no listener took
         * the match and ActivityMonitor reports an active screen.
         */
        private boolean isDirectMatch;

        public MatchListenerRunnable(UserInfo userInfo, boolean directMatch) {
            super(userInfo);
            isDirectMatch = directMatch;
        }

        @Override
        public void perform(UserInfo matchedUserInfo) {
            boolean showWindow = false;
            if (isDirectMatch) {
                for (OnMatchListener listener : mMatchScreenRequiredListeners) {
                    if (listener.onMatch(matchedUserInfo)) {
                        showWindow = true;
                        break;
                    }
                }
            }

            if (!showWindow && ActivityMonitor.getInstance().haveActive()) {
                String userHash = matchedUserInfo.getHash();
                Intent intent = ChatActivity.createIntent(mContext, userHash);
                EventHelper.with(mContext).showInAppNotification(userHash, intent, EventHelper.ID_MATCH);
            }
        }
    }
    //endregion

    //region OutOfPointsNotifyRunnable
    private final class OutOfPointsNotifyRunnable extends ObjectRunnable<PointsAction> {

        /**
         * The action is the captured value; userInfo is kept beside it.
         */
        private UserInfo userInfo;

        public OutOfPointsNotifyRunnable(UserInfo userInfo, PointsAction action) {
            super(action);
            this.userInfo = userInfo;
        }

        @Override
        public void perform(PointsAction action) {
            for (OnOutOfPointsListener listener : mOutOfPointsListeners) {
                if (listener.onOutOfPoints(userInfo, action)) {
                    break; //out of point dialog shows
                }
            }
        }
    }
    //endregion

    //region ProfileStatsUpdateNotifyRunnable
    private final class ProfileStatsUpdateNotifyRunnable extends ObjectRunnable<ApiError> {

        /**
         * While logged out nothing is delivered, errors included.
         */
        public ProfileStatsUpdateNotifyRunnable(ApiError data) {
            super(data);
        }

        @Override
        public void perform(ApiError error) {
            if (isLoggedIn()) {
                MeProfile currentUser = getCurrentUser();
                MeStats stats = currentUser.getStats();
                for (OnProfileStatsUpdateListener listener : mProfileStatsUpdateListeners) {
                    if (error != null) {
                        listener.onProfileStatsUpdateError(error);
                    } else {
                        listener.onProfileStatsUpdate(currentUser, stats);
                    }
                }
            }
        }
    }
    //endregion

    //region VersionVerifyNotifyRunnable
    private final class VersionVerifyNotifyRunnable extends ObjectRunnable<ApiError> {

        /**
         * Success reads mAppStatus at run time.
         */
        public VersionVerifyNotifyRunnable(ApiError data) {
            super(data);
        }

        @Override
        public void perform(ApiError error) {
            for (OnVersionVerifyListener listener : mVersionVerifyListeners) {
                if (error != null) {
                    listener.onVersionVerifyError(error);
                } else {
                    listener.onVersionVerifyFinish(mAppStatus);
                }
            }
        }
    }
    //endregion

    //region VoteEventNotifyRunnable
    private final class VoteEventNotifyRunnable extends ObjectRunnable<ApiError> {

        /**
         * Holds the holder's UserInfo as it was at posting.
         */
        private UserInfo mUserInfo;

        public VoteEventNotifyRunnable(UserInfo userInfo, ApiError error) {
            super(error);
            this.mUserInfo = userInfo;
        }

        @Override
        public void perform(ApiError error) {
            for (OnVoteEventListener listener : mVoteEventListeners) {
                if (error != null) {
                    listener.onVoteFail(mUserInfo, error);
                } else {
                    listener.onVoteSuccessful(mUserInfo);
                }
            }
        }
    }
    //endregion

    //region OnUserRemovedNotifyRunnable
    private final class OnUserRemovedNotifyRunnable extends ObjectRunnable<String> {

        public OnUserRemovedNotifyRunnable(String userHash) {
            super(userHash);
        }

        @Override
        public void perform(String userHash) {
            for (OnUserRemovedListener listener : mUserRemovedListeners) {
                listener.onUserRemoved(userHash);
            }
        }
    }
    //endregion

    //region OnProfileShoutoutUpdateRunnable
    private final class OnProfileShoutoutUpdateRunnable extends ObjectRunnable<Shoutout> {

        public OnProfileShoutoutUpdateRunnable(Shoutout shoutout) {
            super(shoutout);
        }

        @Override
        public void perform(Shoutout shoutout) {
            for (OnProfileShoutoutUpdateListener listener : mProfileShoutoutUpdateListeners) {
                listener.onProfileShoutoutUpdate(shoutout);
            }
        }
    }
    //endregion

    //region OnShoutoutSubmitNotifyRunnable
    private final class OnShoutoutSubmitNotifyRunnable extends ObjectRunnable<ApiError> {

        public OnShoutoutSubmitNotifyRunnable(ApiError error) {
            super(error);
        }

        @Override
        public void perform(ApiError error) {
            for (OnShoutoutSubmitListener listener : mShoutoutSubmitListeners) {
                if (error == null) {
                    listener.onProfileShoutoutSubmit();
                } else {
                    listener.onProfileShoutoutSubmitError(error);
                }
            }
        }
    }
    //endregion

    //region OnShoutoutDeleteNotifyRunnable
    private final class OnShoutoutDeleteNotifyRunnable extends ObjectRunnable<ApiError> {

        /**
         * Delete events go to the submit listener list.
         */
        public OnShoutoutDeleteNotifyRunnable(ApiError error) {
            super(error);
        }

        @Override
        public void perform(ApiError error) {
            for (OnShoutoutSubmitListener listener : mShoutoutSubmitListeners) {
                if (error == null) {
                    listener.onProfileShoutoutDelete();
                } else {
                    listener.onProfileShoutoutDeleteError(error);
                }
            }
        }
    }
    //endregion

    //endregion

    //region Helpers
    private class VoteRequestListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {

        /**
         * False when vote() already announced the match, so the server's is_match shows nothing
         * more.
         */
        private boolean isCanDisplayMatch;

        public VoteRequestListener(boolean isCanDisplayMatch) {
            this.isCanDisplayMatch = isCanDisplayMatch;
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            // A match is stored through insertMatchUser, which also clears the radar and vote
            // rows, and is announced only if vote() did not already do so; the vote's rows are
            // then cleared and the balance in the answer applied.
            VoteHolder holder = (VoteHolder) request.getTag();
            if (result.optBoolean("is_match")) {
                UserInfo userInfo = insertMatchUser(holder.getUserHash(), result.optJSONObject("match"));
                if (isCanDisplayMatch) {
                    notifyMatch(userInfo, false);
                }
            }

            cleanUpVote(holder);
            updateProfileCurrentStats(result);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            VoteHolder holder = (VoteHolder) request.getTag();
            // A user that is missing or not accessible is removed entirely.
            if (error.isReason("err_user_not_found") || error.isReason("err_access")) {
                deleteUser(holder.getUserHash());
            } else if (error.isReason("err_limit") || error.isReason("err_forbidden_by_plan")) {
                // Released first: the rebuild of the restore drops users whose vote is pending.
                release(request);
                restoreVotedUser(holder.getUserHash());
                // The error body's data object may carry the current balance.
                if (request.getJsonResult() != null) {
                    JSONObject data = request.getJsonResult().optJSONObject("data");
                    if (data != null) {
                        updateProfileCurrentStats(data);
                    }
                }
                notifyOutOfPoints(holder.userInfo, holder.action);
            } else if (error.isReason("err_already_voted")) {
                cleanUpVote(holder);
            } else {
                // Connection and server errors keep the VotedUser row, so the vote is sent again
                // at the next start or through tryReVote; other errors put the user back on the
                // radar.
                if (!(error.isConnection() || error.isServer())) {
                    release(request);
                    restoreVotedUser(holder.getUserHash());
                }
            }
        }

        /**
         * A dislike keeps its UndoUser row so the user stays undoable; other actions drop it and
         * move the undo slot when needed. The radar and VotedUser rows go in every case.
         */
        private void cleanUpVote(VoteHolder holder) {
            Query deleteQuery = getSimpleDeleteQuery(holder.getUserHash());
            FastlineSql.get().delete(RadarUser.class, deleteQuery);
            // The undo row goes before the vote row, so no rebuild in between shows the user again.
            if (holder.action != PointsAction.Dislike) {
                if (mUndoUser != null && mUndoUser.getHash().equals(holder.getUserHash())) {
                    mUndoUser = obtainUndoUser();
                    notifyForceUndoUpdate();
                }
                FastlineSql.get().delete(UndoUser.class, deleteQuery);
            }
            FastlineSql.get().delete(VotedUser.class, deleteQuery);
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            synchronized (mPendingVotes) {
                VoteHolder holder = (VoteHolder) request.getTag();
                // When a failure branch has already called release, a later call finds the holder
                // gone and posts nothing, so the vote event goes out once.
                if (mPendingVotes.remove(holder)) {
                    notifyVoteEvent(holder, request.getError());
                }
            }
        }
    }

    /**
     * Pairs the voted user's info with the action; the pending list and the request tag refer to
     * the same instance.
     */
    private static final class VoteHolder {

        UserInfo userInfo;
        PointsAction action;
        boolean isRestored;

        public static VoteHolder create(UserInfo userInfo, PointsAction action) {
            VoteHolder holder = new VoteHolder();
            holder.userInfo = userInfo;
            holder.action = action;
            return holder;
        }

        public String getUserHash() {
            // Gives "" when no info is set.
            return userInfo != null ? userInfo.getHash() : "";
        }

        public void setUserInfo(UserInfo newInfo) {
            this.userInfo = newInfo;
        }

    }

    public final class MatchUserInfoRequestListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {

        String mUserHash;

        /**
         * Keeps the requested hash, under which the answer is stored.
         */
        public MatchUserInfoRequestListener(String userHash) {
            mUserHash = userHash;
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject result) {
            super.onRequestFinishSuccessful(request, result);
            Amr.get().insertMatchUser(mUserHash, result);
        }
    }

    private Query getSimpleDeleteQuery(String userHash) {
        // Built fresh for each call; matches rows whose hash column equals the given hash.
        return Query.Create().Where().ColumnEquals("hash", userHash);
    }
    //endregion

    //region Interfaces
    public interface IfSettingsExistsCallback {
        void exists(MeSettings settings);

        void notExists();
    }

    public interface IfProfileStatsExists {
        void exists(MeStats profileStats);

        void notExists();
    }

    public interface IfCurrentShoutoutActive {
        void active(MeShoutout shoutout);

        void inactive();
    }
    //endregion

    public boolean isEnoughPoints(final PointsAction pointsAction) {
        // Starts at true, so the answer is true when there is no profile, no stats (they are then
        // requested) or no current plan. Otherwise an action is allowed when unlimited or when one
        // unit remains: likes 1 gives 1-1 = 0, allowed, and likes 0 gives -1, refused. The
        // callback runs before ifHaveStats returns, so the value is set before it is read.
        final AtomicBoolean enough = new AtomicBoolean(true);
        ifHaveStats(new IfProfileStatsExists() {
            @Override
            public void exists(MeStats meStats) {
                MePlan plan = meStats.getCurrentPoints();
                if (plan != null) {
                    switch (pointsAction) {
                        case Like:
                            enough.set(plan.isLikesUnlimited()
                                    || plan.getLikesInt() - 1 >= 0 ? true : false);
                            return;
                        case SuperLike:
                            enough.set(plan.isSuperlikesUnlimited()
                                    || plan.getSuperlikesInt() - 1 >= 0 ? true : false);
                            return;
                        case Dislike:
                            enough.set(plan.isDislikeUnlimited()
                                    || plan.getDislikesInt() - 1 >= 0 ? true : false);
                            return;
                        case Undo:
                            enough.set(plan.isRevotesUnlimited()
                                    || plan.getRevotesInt() - 1 >= 0 ? true : false);
                            return;
                        case Shoutout:
                            enough.set(plan.isShoutoutsUnlimited()
                                    || plan.getShoutoutsInt() - 1 >= 0 ? true : false);
                            return;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void notExists() {
                requestProfileStats();
            }
        });
        return enough.get();
    }
}

/*
 * Wraps the VK Android SDK to sign the user in, fetch their profile, friends, groups, profile
 * photos, albums and album photos, and cache each parsed result in fields of the enum constant.
 * Each fetch starts an SDK request, and in its listener replaces the matching cache before
 * reporting success or failure through a callback interface. resolveInfos runs the friends, groups
 * and photos fetches together on a worker thread and waits on a latch until all three have
 * reported. It then posts one combined result to the main thread. Request failures with code -101
 * show a restart dialog; album failures also show a plain error dialog on the top activity.
 */
package com.misario.vk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.DialogUtils;
import com.misario.view.inner.InnerBuilder;
import com.misario.vk.callback.VKAlbumsCallback;
import com.misario.vk.callback.VKFriendsCallback;
import com.misario.vk.callback.VKGroupsCallback;
import com.misario.vk.callback.VKPhotosCallback;
import com.misario.vk.callback.VKProfileCallback;
import com.misario.vk.model.VKAlbum;
import com.misario.vk.model.VKGroup;
import com.misario.vk.model.VKPhoto;
import com.misario.vk.model.VKProfile;
import com.misario.vk.model.VKUser;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum VKManager {

    INSTANCE,
    AmorettoManager;

    private VKManager() {

    }

    public static final String TAG = VKManager.class.getSimpleName();

    /**
     * Bound to the main looper, so the combined resolveInfos result is delivered on the UI thread
     * even though the worker thread produces it.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static String tokenKey = "VK_ACCESS_TOKEN";
    private static String vkAppId = "YOUR_VK_APP_ID";
    private static final int VK_ERROR = 10000;
    /**
     * Permission scope passed to VKSdk.login in initialize.
     */
    private static String[] scope = new String[] {"friends", "groups", "photos", "offline" };

    private VKProfile mUser;
    private ArrayList<VKUser> vkFriends;
    private ArrayList<VKGroup> vkGroups;
    private ArrayList<VKPhoto> vkPhotos;
    protected ArrayList<VKAlbum> vkAlbums;
    /**
     * Album photos keyed by album id; a repeat fetch of the same id replaces the earlier list.
     */
    private final HashMap<String, ArrayList<VKPhoto>> mAlbumPhotos = new HashMap<>();
    private boolean isErrorDialogOnTop;

    /**
     * With startAuthorization true, an existing session is logged out first so that login always
     * runs and forces a new authorization; with false and an active session, nothing happens.
     */
    public void initialize(Activity context, boolean startAuthorization) {

        if(startAuthorization && VKSdk.isLoggedIn()) {
            VKSdk.logout();
        }

        if(!VKSdk.isLoggedIn()) {
            VKSdk.login(context, scope);
        }

    }

    public VKProfile getUser() {
        return mUser;
    }

    /**
     * Starts the request right away and returns it already executing; on success mUser holds the
     * first element of the "response" array, and the callback gets true only after that parse
     * succeeds.
     */
    public VKRequest getProfileInfo(final Activity context, final VKProfileCallback callback) {

        VKRequest vkUserRequest = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,nickname,sex,bdate,photo_100,about"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    if(response != null && response.json != null) {
                        // A missing "response" key or an empty array makes getJSONArray or
                        // getJSONObject throw JSONException, which ends in the false callback
                        // below and leaves mUser unchanged.
                        mUser = VKProfile.parseUser(response.json.getJSONArray("response").getJSONObject(0));
                    }
                    else {
                        if(callback != null) {
                            callback.onVKProfileRequestComplete(false);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onVKProfileRequestComplete(false);
                    }
                    return;
                }

                if(callback != null) {
                    callback.onVKProfileRequestComplete(true);
                }
            }

            @Override
            public void onError(VKError error) {

                if(callback != null) {
                    callback.onVKProfileRequestComplete(false);
                }

                // Reported after the callback, so a restart dialog for code -101 can appear after
                // the caller has already handled the failure.
                logError(error, context);
            }
        });

        return vkUserRequest;

    }

    /**
     * Fills vkFriends from the "items" array of the response object; the list is replaced before
     * parsing, so a parse failure partway leaves a partial list behind the error callback.
     */
    public void getFriends(final VKFriendsCallback callback, final Activity activity) {

        VKRequest vkUserRequest = VKApi.friends().get(VKParameters.from("fields", "id,first_name,last_name,sex,photo_200"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.setPreferredLang("ru");
        // Asks the server to order friends by the "hints" ranking rather than its default order.
        vkUserRequest.addExtraParameter("order", "hints");
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    vkFriends = new ArrayList<>();
                    // A null response or null json skips parsing and still reports completion,
                    // leaving vkFriends empty; a missing "response" key makes org.json throw
                    // instead, which ends in the error callback.
                    if(response != null && response.json != null && response.json.getJSONObject("response") != null) {
                        JSONArray friendsArray = response.json.getJSONObject("response").getJSONArray("items");

                        for(int i = 0; i < friendsArray.length(); i++) {
                            JSONObject friendObj = friendsArray.getJSONObject(i);
                            vkFriends.add(VKUser.parse(friendObj));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onVKFriendsRequestError();
                    }
                    return;
                }

                if(callback != null) {
                    callback.onVKFriendsRequestComplete();
                }

            }

            @Override
            public void onError(VKError error) {

                if(callback != null) {
                    callback.onVKFriendsRequestError();
                }
                logError(error, activity);
            }
        });

    }

    /**
     * Same flow as getFriends, but calls groups.get with extended set to 1 and stores the parsed
     * items in vkGroups.
     */
    public void getUserGroups(final VKGroupsCallback callback, final Activity activity) {

        VKRequest vkUserRequest = new VKRequest("groups.get", VKParameters.from("extended", "1", "fields", "name,photo_200"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.setPreferredLang("ru");
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    vkGroups = new ArrayList<>();
                    if(response != null && response.json != null && response.json.getJSONObject("response") != null) {
                        JSONArray friendsArray = response.json.getJSONObject("response").getJSONArray("items");

                        for(int i = 0; i < friendsArray.length(); i++) {
                            JSONObject group = friendsArray.getJSONObject(i);
                            vkGroups.add(VKGroup.parse(group));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(callback != null) {
                        callback.onVKGroupsRequestError();
                    }
                    return;
                }

                if(callback != null) {
                    callback.onVKGroupsRequestComplete();
                }

            }

            @Override
            public void onError(VKError error) {
                if(callback != null) {
                    callback.onVKGroupsRequestError();
                }
               logError(error, activity);
            }
        });

    }

    /**
     * Fetches the user's profile photos, newest first, asking for at most six; vkPhotos is
     * replaced at the start and holds whatever parsed before any failure.
     */
    public void getUserPhotos(final VKPhotosCallback callback, final Activity activity) {

        VKRequest vkUserRequest = new VKRequest("photos.getProfile", VKParameters.from("rev", "1", "count", "6", "photo_sizes", "1"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.setPreferredLang("ru");
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    vkPhotos = new ArrayList<>();
                    // No null checks here: a null response or json throws NullPointerException,
                    // which the broad Exception catch turns into the error callback.
                    JSONArray photosArray = response.json.getJSONObject("response").getJSONArray("items");

                    for(int i = 0; i < photosArray.length(); i++) {
                        JSONObject photoObj = photosArray.getJSONObject(i);
                        vkPhotos.add(VKPhoto.parse(photoObj));
                    }

                    if(callback != null) {
                        callback.onVKPhotosRequestComplete();
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onVKPhotosRequestError();
                    }
                }


            }

            @Override
            public void onError(VKError error) {

                if(callback != null) {
                    callback.onVKPhotosRequestError();
                }
                logError(error, activity);
            }
        });


    }

    /**
     * Fetches albums, system albums and covers included, into vkAlbums; parsing follows the same
     * broad-catch pattern as getUserPhotos.
     */
    public void getUserAlbums(final VKAlbumsCallback callback, final Context  context) {

        VKRequest vkUserRequest = new VKRequest("photos.getAlbums", VKParameters.from("need_covers", "1", "need_system", "1", "photo_sizes", "1"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.setPreferredLang("ru");
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    vkAlbums = new ArrayList<>();
                    JSONArray photosArray = response.json.getJSONObject("response").getJSONArray("items");

                    for(int i = 0; i < photosArray.length(); i++) {
                        JSONObject photoObj = photosArray.getJSONObject(i);
                        vkAlbums.add(VKAlbum.parse(photoObj));
                    }

                    if(callback != null) {
                        callback.onVKAlbumsRequestComplete();
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onVKAlbumsRequestError();
                    }
                }


            }

            @Override
            public void onError(VKError error) {
                // Unlike the profile, friends, groups and photos fetches, album failures also show
                // a dialog, and it comes before the callback runs.
                showError(R.string.vk_error_title, R.string.vk_albums_load_error);

                if(callback != null) {
                    callback.onVKAlbumsRequestError();
                }
                logError(error, context);
            }
        });

    }

    /**
     * Parses the album's photos into a local list and stores it in mAlbumPhotos only once all
     * items parsed, so a failed parse keeps any earlier list for that album.
     */
    public void getPhotosFromAlbum(final String albumId, final VKPhotosCallback callback, final Context context) {
        VKRequest vkUserRequest = new VKRequest("photos.get", VKParameters.from("album_id", albumId, "rev", "1"));
        vkUserRequest.secure = true;
        vkUserRequest.useSystemLanguage = false;
        vkUserRequest.setPreferredLang("ru");
        vkUserRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    ArrayList<VKPhoto> photos = new ArrayList<>();
                    JSONArray photosArray = response.json.getJSONObject("response").getJSONArray("items");

                    for(int i = 0; i < photosArray.length(); i++) {
                        photos.add(VKPhoto.parse(photosArray.getJSONObject(i)));
                    }

                    // Writes lock the map because separate requests for different albums can
                    // complete independently.
                    synchronized (mAlbumPhotos) {
                        mAlbumPhotos.put(albumId, photos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(callback != null) {
                        callback.onVKPhotosRequestError();
                    }
                    return;
                }

                if(callback != null) {
                    callback.onVKPhotosRequestComplete();
                }
            }

            @Override
            public void onError(VKError error) {
                // Dialog first, then the callback, then the -101 check, so a -101 failure can
                // stack two dialogs.
                showError(R.string.vk_error_title, R.string.vk_photos_load_error);

                if(callback != null) {
                    callback.onVKPhotosRequestError();
                }
                logError(error, context);
            }
        });
    }

    /**
     * Shows nothing when ActivityMonitor has no active activity, so failures while the app is in
     * the background are reported only through callbacks.
     */
    private void showError(int titleRes, int messageRes) {
        if(ActivityMonitor.getInstance().haveActive()) {
            new InnerBuilder(ActivityMonitor.getInstance().getTopActivity())
                    .title(titleRes)
                    .message(messageRes)
                    .dismissOnConfirm()
                    .confirmText(android.R.string.ok)
                    .show();
        }
    }

    /**
     * The thread started by the latest resolveInfos call; a newer call interrupts it so that only
     * the newest run reports a result.
     */
    private Thread mCurrentResolveThread;
    /**
     * Each call cancels the previous run, then starts a thread that issues three requests and
     * waits for all of them. For example, calling twice in a row interrupts the first thread,
     * which then exits without posting, while the second reports normally.
     */
    public Thread resolveInfos(final Activity activity, final OnInfoResolveCallback callback) {

        if(mCurrentResolveThread != null) {
            mCurrentResolveThread.interrupt();
        }
        mCurrentResolveThread = new Thread(){

            // One count per request: friends, groups, photos
            final CountDownLatch latch = new CountDownLatch(3);
            final AtomicBoolean isFailed = new AtomicBoolean(false);
            // Needed beyond the interrupt flag because an InterruptedException from await clears
            // that flag, and draining the latch can let await return normally.
            volatile boolean isCanceled = false;

            @Override
            public void interrupt() {
                isCanceled = true;
                super.interrupt();
                // Late request callbacks still call countDown on the drained latch; at zero that
                // call has no effect.
                while (latch.getCount() != 0) {
                    latch.countDown();
                }
            }

            @Override
            public void run() {
                super.run();

                // The three fetches are only started here; their listeners count the latch down
                // when each request ends, in any order.
                getFriends(new VKFriendsCallback() {
                    @Override
                    public void onVKFriendsRequestComplete() {
                        Log.e(TAG, "onVKFriendsRequestComplete: " + getVkFriends().size());
                        latch.countDown();
                    }

                    @Override
                    public void onVKFriendsRequestError() {
                        Log.e(TAG, "onVKFriendsRequestError");
                        latch.countDown();
                        // Any single failure flips isFailed, so the caller gets onInfoResolveError
                        // even when the other two fetches succeeded.
                        isFailed.set(true);
                    }
                }, activity);

                getUserGroups(new VKGroupsCallback() {
                    @Override
                    public void onVKGroupsRequestComplete() {
                        Log.e(TAG, "onVKGroupsRequestComplete: " + getVkGroups().size());
                        latch.countDown();
                    }

                    @Override
                    public void onVKGroupsRequestError() {
                        Log.e(TAG, "onVKGroupsRequestError");
                        latch.countDown();
                        isFailed.set(true);
                    }
                }, activity);

                getUserPhotos(new VKPhotosCallback() {
                    @Override
                    public void onVKPhotosRequestComplete() {
                        latch.countDown();
                    }

                    @Override
                    public void onVKPhotosRequestError() {
                        latch.countDown();
                        isFailed.set(true);
                    }
                }, activity);

                try {
                    Log.e(TAG, "start await...");
                    // Blocks until all three requests have reported success or failure, or until
                    // interrupt drains the latch.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "await end: " + isFailed.get());
                Log.e(TAG, "isInterrupted: " + isInterrupted());

                // Posts only when this run was not cancelled; a cancelled run exits without any
                // callback.
                if(!isInterrupted() && !isCanceled) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "running... " + callback);
                            if(callback != null) {
                                if (isFailed.get()) {
                                    callback.onInfoResolveError();
                                } else {
                                    callback.onInfoResolved();
                                }
                            }
                        }
                    });
                }

            }
        };

        mCurrentResolveThread.start();

        return mCurrentResolveThread;
    }

    /**
     * Clears only the cached profile; cached friends, groups, photos and albums stay in place
     * until the next fetches replace them.
     */
    public void logout() {
        mUser = null;
        VKSdk.logout();
    }

    /**
     * Only error code -101 with a non-null context leads to the restart dialog; every other error
     * reaches the caller only through its callback.
     */
    private void logError(VKError error, Context context) {
        if(error != null && error.errorCode == -101 && context != null) {
            DialogUtils.showAPIErrorRestartDialog(context, R.string.api_error_restart_header, R.string.api_error_restart_message);
        }
    }

    /**
     * Returns a new empty list before the first fetch, so items added to it are not kept; once
     * fetched, it returns the cached list itself.
     */
    public ArrayList<VKUser> getVkFriends() {
        return vkFriends == null ? new ArrayList<VKUser>() : vkFriends;
    }

    public ArrayList<VKGroup> getVkGroups() {
        return vkGroups == null ? new ArrayList<VKGroup>() : vkGroups;
    }

    public ArrayList<VKPhoto> getVkPhotos() {
        return vkPhotos == null ? new ArrayList<VKPhoto>() : vkPhotos;
    }

    public ArrayList<VKAlbum> getVkAlbums() { return vkAlbums == null ? new ArrayList<VKAlbum>() : vkAlbums; }

    /**
     * Returns a fresh empty list for an album never fetched or one whose fetch failed before
     * storing anything.
     */
    public ArrayList<VKPhoto> getPhotosForAlbum(String albumId) {
        return mAlbumPhotos.containsKey(albumId) ? mAlbumPhotos.get(albumId) : new ArrayList<VKPhoto>();
    }

    /**
     * True only after getUserPhotos has parsed at least one photo.
     */
    public boolean havePhotos() {
        return vkPhotos != null && vkPhotos.size() > 0;
    }

    /**
     * Only stores the flag.
     */
    public void setErrorDialogOnTop(boolean on) {
        isErrorDialogOnTop = on;
    }

    /**
     * Receives the combined outcome of resolveInfos on the main thread, and only for a run that
     * was not cancelled.
     */
    public interface OnInfoResolveCallback {
        void onInfoResolved();
        void onInfoResolveError();
    }
}

/*
 * Wraps the Facebook Android SDK in a single shared instance that logs the user in, asks for read
 * permissions and loads the profile, friends, likes, albums and photos through Graph API requests.
 * Each loader sends an asynchronous GraphRequest, parses the JSON into model lists kept in this
 * instance's fields, and then signals a callback. Readers such as getFbAlbums or getPhotosByAlbum
 * return those fields, so they only hold data once the matching load has completed. getMyPhotos
 * chains three requests: the album list, then the photos of the profile album, then that album's
 * cover id, so the cover can be put first. resolveInfos starts the friends, likes and photos loads
 * on the main thread, waits on a background thread until all three report, and then posts one
 * combined result; a newer call cancels the older one.
 */
package com.misario.fb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.misario.Log;
import com.misario.R;
import com.misario.fb.callback.FBAlbumsCallback;
import com.misario.fb.callback.FBFriendsCallback;
import com.misario.fb.callback.FBInterestsCallback;
import com.misario.fb.callback.FBLoginCallback;
import com.misario.fb.callback.FBPhotosCallback;
import com.misario.fb.callback.FBProfileCallback;
import com.misario.fb.model.FBAlbum;
import com.misario.fb.model.FBLike;
import com.misario.fb.model.FBPhoto;
import com.misario.fb.model.FBUser;
import com.misario.utils.DialogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant, so the fields below are process-wide state shared by every caller,
 * and each load overwrites what earlier callers stored.
 */
public enum FBManager {
    INSTANCE;
    public static final String FRIENDS_PERMISSION = "user_friends";
    public static final String PHOTOS_PERMISSION = "user_photos";
    public static final String LIKES_PERMISSION = "user_likes";
    /**
     * The full read-permission set used by loginFacebook and by requestPermissions(Activity); the
     * single-permission and caller-list variants further down ask for less.
     */
    public static final List<String> PERMISSIONS = Arrays.asList(FRIENDS_PERMISSION, "user_birthday", PHOTOS_PERMISSION, "email", "public_profile", "user_about_me", LIKES_PERMISSION, "user_gender");
    public static final String TAG = FBManager.class.getSimpleName();
    /**
     * Photo lists keyed by album id, filled by getAlbumPhotos and read by getPhotosByAlbum;
     * loading the same album again replaces its earlier list.
     */
    private final HashMap<String, ArrayList<FBPhoto>> mAlbumsPhotos = new HashMap<>();
    /**
     * The last thread started by resolveInfos, kept so the next call can cancel it before starting
     * a new one.
     */
    private Thread mCurrentResolveThread;

    /**
     * These result fields stay null until their first successful load; each load assigns a new
     * list instead of appending to the old one.
     */
    public ArrayList<FBAlbum> fbAlbums;
    private FBUser mUser;
    public ArrayList<FBUser> fbFriends;
    public ArrayList<FBLike> fbInterests;
    public ArrayList<FBPhoto> fbPhotos;

    /**
     * Reconfigures the shared LoginManager on every call: no default audience, the native app
     * login with a web fallback, and auth type "rerequest" so permissions the user declined before
     * are asked for again.
     */
    protected LoginManager getLoginManager() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(DefaultAudience.NONE);
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.setAuthType("rerequest");
        return loginManager;
    }

    /**
     * Completion arrives through the given CallbackManager, so the calling activity must forward
     * its activity results to that manager for onSuccess or onError to run. A user cancel produces
     * no callback, and recently denied permissions still count as a completed login.
     */
    public void loginFacebook(Activity activity, final FBLoginCallback callback, CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                    callback.onFacebookLoginComplete();
                } else {
                    callback.onFacebookLoginComplete();
                }
            }

            public void onCancel() {
            }

            public void onError(FacebookException error) {
                callback.onFacebookLoginError();
            }
        });
        // The callback is registered before the login flow starts so that its result is not
        // missed; when a token already exists, no login screen is shown and completion is reported
        // at once.
        if (AccessToken.getCurrentAccessToken() == null) {
            getLoginManager().logInWithReadPermissions(activity, PERMISSIONS);
        } else {
            callback.onFacebookLoginComplete();
        }
    }

    public FBUser getUser() {
        return mUser;
    }

    public void requestPermissions(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
    }

    /**
     * Clears the cached user and token and switches the shared manager to web-view login.
     * getLoginManager sets the behavior back for loginFacebook, but the request-permission methods
     * call LoginManager.getInstance() directly and keep whatever behavior was set last.
     */
    public void logout() {
        mUser = null;
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        LoginManager.getInstance().logOut();
    }

    /**
     * The returned request has already been started; mUser is replaced only when the response has
     * no error and carries a JSON object, and every other outcome reports a profile error.
     */
    public GraphRequest getMyProfileInfo(final Activity activity, final FBProfileCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response == null || response.getError() != null) {
                            if (callback != null) {
                                callback.onFBProfileError();
                            }
                            return;
                        }
                        if (object != null) {
                            mUser = FBUser.parseUser(object);
                            if (callback != null) {
                                callback.onFBProfileComplete();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFBProfileError();
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these fields are requested, so FBUser.parseUser can only fill what this list names.
        parameters.putString("fields", "id,first_name,last_name,birthday,gender,email,about");
        request.setParameters(parameters);
        request.executeAsync();
        return request;
    }

    /**
     * Requests /me/likes with no parameters; the parsed result replaces fbInterests before
     * completion is reported.
     */
    public void getMyInterests(final FBInterestsCallback callback) {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/likes",
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    callback.onFBInterestsError();
                    return;
                }
                fbInterests = FBLike.parseLikes(response.getJSONObject());
                if (callback != null) {
                    callback.onFBInterestsComplete();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Requests /me/friends and replaces fbFriends with the parsed list before reporting
     * completion.
     */
    public void getMyFriends(final FBFriendsCallback callback) {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends",
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    callback.onFBFriendsError();
                    return;
                }
                fbFriends = FBUser.parseArray(response.getJSONObject());
                if (callback != null) {
                    callback.onFBFriendsComplete();
                }
            }
        });
        request.executeAsync();
    }

    public void getMyPhotos(final FBPhotosCallback callback) {
        // First step of the chain: list the user's albums with the fields from getAlbumAttrs, to
        // find the album whose type is "profile".
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", getAlbumAttrs(), HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.e(TAG, "onCompleted");
                if (response.getError() != null) {
                    callback.onFBPhotosError();
                    return;
                }
                if (response != null) {
                    JSONArray dataArray;
                    String albumToSearch = "";
                    try {
                        dataArray = response.getJSONObject().getJSONArray("data");
                        // The loop does not stop at the first match, so if several albums have
                        // type "profile", the id of the last one is used.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            if (object.has("type") && object.getString("type").equals("profile")) {
                                albumToSearch = object.getString("id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFBPhotosError();
                        return;
                    }
                    // With no profile album, success is reported at once and fbPhotos keeps
                    // whatever it held before, possibly null.
                    if (TextUtils.isEmpty(albumToSearch)) {
                        if (callback != null)
                            callback.onFBPhotosComplete();
                        return;
                    }
                    // A final copy is needed because the nested callback below captures it to
                    // request that album's cover.
                    final String finalAlbumToSearch = albumToSearch;
                    GraphRequest photosRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + albumToSearch + "/photos", getPhotoAttrs(), HttpMethod.GET, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.e(TAG, "onCompleted");
                            if (response.getError() != null) {
                                callback.onFBPhotosError();
                                return;
                            }
                            if (response.getJSONObject() != null) {
                                // fbPhotos holds the full parsed list only until the cover request
                                // below reorders and trims it.
                                fbPhotos = FBPhoto.parse(response.getJSONObject());
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "cover_photo");
                                // Third step: ask the profile album for its cover_photo so that
                                // the matching photo can lead the list.
                                GraphRequest coverRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + finalAlbumToSearch, parameters, HttpMethod.GET, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response1) {
                                        Log.e(TAG, "onCompleted");
                                        if (response1.getError() != null) {
                                            callback.onFBPhotosError();
                                            return;
                                        }
                                        ArrayList<FBPhoto> resultList = new ArrayList<>();
                                        String coverId = null;
                                        try {
                                            // If the key is absent or unreadable, coverId stays
                                            // null, no photo matches, and the original order is
                                            // kept.
                                            coverId = response1.getJSONObject().getString("cover_photo");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The break right after remove stops the for-each before
                                        // its iterator moves on over the changed list, which would
                                        // otherwise throw ConcurrentModificationException.
                                        for (FBPhoto photo : fbPhotos) {
                                            if (photo.getId().equals(coverId)) {
                                                resultList.add(photo);
                                                fbPhotos.remove(photo);
                                                break;
                                            }
                                        }
                                        for (FBPhoto photo1 : fbPhotos) {
                                            resultList.add(photo1);
                                        }
                                        // Keeps at most six photos: with ten, the cover plus the
                                        // next five remain; with four, all four remain. Copying
                                        // into a new list detaches the result from resultList,
                                        // since subList is only a view.
                                        fbPhotos = new ArrayList<>(resultList.subList(0, resultList.size() <= 6 ? resultList.size() : 6));
                                        if (callback != null) {
                                            callback.onFBPhotosComplete();
                                        }
                                    }
                                });
                                coverRequest.executeAsync();
                            }
                        }
                    });
                    photosRequest.executeAsync();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * getAlbumAttrs returns a fresh Bundle, so adding the device language as "locale" here does
     * not affect other requests.
     */
    public void getMyAlbums(final FBAlbumsCallback callback) {
        Bundle albumAttrs = getAlbumAttrs();
        albumAttrs.putString("locale", Locale.getDefault().getLanguage());
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", albumAttrs, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    callback.onFBAlbumsRequestError();
                    return;
                }
                // This local list shadows the field, which is why the assignment below goes
                // through FBManager.this.
                ArrayList<FBAlbum> fbAlbums = FBAlbum.parse(response.getJSONObject());
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The token is read again at response time; if it is gone by then, an error is
                // reported and the stored albums stay as they were.
                if (accessToken == null) {
                    callback.onFBAlbumsRequestError();
                    return;
                }
                for (int i = 0; i < fbAlbums.size(); i++) {
                    // The cover address is built from the album id and the current token, e.g.
                    // album "42" gives .../42/picture?type=album&access_token= followed by the
                    // token.
                    fbAlbums.get(i).setCoverURI("https://graph.facebook.com/" + fbAlbums.get(i).getId() + "/picture?type=album&access_token=" + accessToken.getToken());
                }
                FBManager.this.fbAlbums = fbAlbums;
                if (callback != null) {
                    callback.onFBAlbumsRequestComplete();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Each album's photos are stored under its own id, so loading several albums keeps all of
     * their lists side by side.
     */
    public void getAlbumPhotos(final String albumId, final FBPhotosCallback callback) {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + albumId + "/photos", getPhotoAttrs(), HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    callback.onFBPhotosError();
                    return;
                }
                mAlbumsPhotos.put(albumId, FBPhoto.parse(response.getJSONObject()));
                if (callback != null) {
                    callback.onFBPhotosComplete();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Returns an empty list when nothing is loaded yet, so callers need no null check; once
     * loaded, the stored list itself is returned, so changes a caller makes to it change the
     * shared state.
     */
    public ArrayList<FBAlbum> getFbAlbums() {
        if (fbAlbums == null) {
            return new ArrayList<>();
        }
        return fbAlbums;
    }

    public ArrayList<FBPhoto> getFbPhotos() {
        if (fbPhotos == null) {
            return new ArrayList<>();
        }
        return fbPhotos;
    }

    /**
     * Albums that were never loaded, or whose load failed, give an empty list instead of null.
     */
    public ArrayList<FBPhoto> getPhotosByAlbum(String albumId) {
        if (mAlbumsPhotos.containsKey(albumId)) {
            return mAlbumsPhotos.get(albumId);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new Bundle on every call; the "fields" value comes out as
     * "id,source,picture,images", which limits what FBPhoto.parse can read.
     */
    public Bundle getPhotoAttrs() {
        Bundle photoRequestAttrs = new Bundle();
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",source");
        sb.append(",picture");
        sb.append(",images");
        photoRequestAttrs.putString("fields", sb.toString());
        return photoRequestAttrs;
    }

    /**
     * The "type" field requested here is what getMyPhotos checks to find the profile album.
     */
    public Bundle getAlbumAttrs() {
        Bundle albumsRequestAttrs = new Bundle();
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",cover_photo");
        sb.append(",count");
        sb.append(",name");
        sb.append(",type");
        albumsRequestAttrs.putString("fields", sb.toString());
        return albumsRequestAttrs;
    }

    /**
     * Asks for only the photos permission, starting the login flow from the fragment.
     */
    public void requestPhotoPermission(Fragment fragment) {
        LoginManager.getInstance().logInWithReadPermissions(fragment, Collections.singletonList(PHOTOS_PERMISSION));
    }

    public void requestPermissions(Activity activity, List<String> perms) {
        LoginManager.getInstance().logInWithReadPermissions(activity, perms);
    }

    /**
     * The callback runs exactly once. On a response error it gets an empty set; on a JSON error
     * the finally block still delivers whatever was collected before the failure. For data
     * [{permission:"email",status:"granted"},{permission:"user_likes",status:"declined"}] the set
     * is {"email"}.
     */
    public void getGrantedPermissions(final OnPermissionsReceivedCallback callback) {
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", Bundle.EMPTY, HttpMethod.GET, response -> {
            Set<String> grantedPermissions = new HashSet<>();
            if (response.getError() != null) {
                callback.onPermissionsReceived(grantedPermissions);
                return;
            }
            try {
                JSONArray array = response.getJSONObject().getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("status").equals("granted")) {
                        grantedPermissions.add(object.getString("permission"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                callback.onPermissionsReceived(grantedPermissions);
            }
        });
        request.executeAsync();
    }

    public interface OnPermissionsReceivedCallback {
        void onPermissionsReceived(Set<String> permissions);
    }

    /**
     * Returns the started thread; calling its interrupt() cancels this run, so the final callback
     * is never posted.
     */
    public Thread resolveInfos(OnInfoResolveCallback callback) {
        // Cancels any earlier run so that only the newest call can deliver a result.
        if (mCurrentResolveThread != null) {
            mCurrentResolveThread.interrupt();
        }
        mCurrentResolveThread = new Thread() {
            // Three counts for the friends, likes and photos loads below; each load counts down
            // once, on success or on error.
            final CountDownLatch latch = new CountDownLatch(3);
            // The three loads and the final callback are posted to the main thread, while this
            // background thread only waits.
            final Handler mHandler = new Handler(Looper.getMainLooper());

            volatile boolean isCanceled = false;

            // Besides interrupting, this sets isCanceled and drains the latch so a waiting await
            // returns at once; countDowns that the pending loads make later on the empty latch
            // change nothing.
            @Override
            public void interrupt() {
                isCanceled = true;
                super.interrupt();
                while (latch.getCount() != 0) {
                    latch.countDown();
                }
            }

            @Override
            public void run() {
                super.run();
                // Shared by all three callbacks: a single failed load turns the combined result
                // into an error, even if the other two succeed.
                AtomicBoolean isFailed = new AtomicBoolean(false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMyFriends(new FBFriendsCallback() {
                            @Override
                            public void onFBFriendsComplete() {
                                Log.e(TAG, "onFBFriendsComplete: " + (fbFriends != null ? fbFriends.size() : null));
                                latch.countDown();
                            }

                            @Override
                            public void onFBFriendsError() {
                                Log.e(TAG, "onFBFriendsError");
                                latch.countDown();
                                isFailed.set(true);
                            }
                        });
                    }
                });
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMyInterests(new FBInterestsCallback() {
                            @Override
                            public void onFBInterestsComplete() {
                                Log.e(TAG, "onFBInterestsComplete: " + (fbInterests != null ? fbInterests.size() : null));
                                latch.countDown();
                            }

                            @Override
                            public void onFBInterestsError() {
                                Log.e(TAG, "onFBInterestsError");
                                latch.countDown();
                                isFailed.set(true);
                            }
                        });
                    }
                });
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMyPhotos(new FBPhotosCallback() {
                            @Override
                            public void onFBPhotosComplete() {
                                Log.e(TAG, "onFBPhotosComplete: " + (fbPhotos != null ? fbPhotos.size() : null));
                                latch.countDown();
                            }

                            @Override
                            public void onFBPhotosError() {
                                Log.e(TAG, "onFBPhotosError");
                                latch.countDown();
                                isFailed.set(true);
                            }
                        });
                    }
                });
                try {
                    Log.e(TAG, "start await...");
                    // Blocks only this background thread; the posted requests run and report on
                    // the main thread meanwhile.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "await end: " + isFailed.get());
                Log.e(TAG, "isInterrupted: " + isInterrupted());
                // Both checks are needed: an InterruptedException from await clears the
                // interrupted flag, so isCanceled, set in interrupt(), is what reliably marks a
                // canceled run.
                if (!isInterrupted() && !isCanceled) {
                    // The combined result is delivered on the main thread, in the same way as the
                    // individual load callbacks.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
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

    private void errorProcess(Activity activity) {
        Log.e("Facebook", "Facebook request error");
        DialogUtils.showErrorDialog(activity, R.string.facebook_error_title, R.string.facebook_common_error);
    }

    /**
     * For a run that is not canceled, exactly one of these methods is called, after all three
     * loads have reported.
     */
    public interface OnInfoResolveCallback {
        void onInfoResolved();

        void onInfoResolveError();
    }
}

/*
 * Shows a read-only profile of another user, identified by a hash, on top of a shared profile
 * screen. onCreate reads the arguments and loads the user from the local store, falling back to a
 * temporary record. onActivityCreated starts the info loader, whose listener stores a refreshed
 * record in mUser; onLoadFinished then calls initialize(), or on user-not-found and access errors
 * deletes the user and closes the activity. A second loader refreshes the user's shoutout, which
 * drives the shoutout panel and its expiry timer. Match-list and user-removal callbacks update
 * isMatchUser or close the screen.
 */
package com.misario.fragments.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.AmrProfileActivity;
import com.misario.activity.BaseActivity;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.MatchUser;
import com.misario.core.model.Photo;
import com.misario.core.model.Shoutout;
import com.misario.core.model.SocialFriend;
import com.misario.core.model.SocialGroup;
import com.misario.core.model.TempUserInfo;
import com.misario.core.model.UserInfo;
import com.misario.utils.PrettyFormat;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;

import java.util.ArrayList;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.json.JSONObject;

public class AmrProfileFragment extends UserProfileFragment implements Amr.OnOutOfPointsListener,
        LoaderManager.LoaderCallbacks<Object>, Amr.OnUserRemovedListener, Amr.OnMatchUsersUpdateListener {

    public static final String TAG = "AmrProfileFragment";
    public static final String ARG_USER_HASH = "user_hash";
    public static final String ARG_SHOUTOUT_HASH = "shoutoutHash";
    public static final String ARG_VOTING = "voting";

    /**
     * onCreateLoader treats any id other than INFO_LOADER as the shoutout loader.
     */
    private static final int INFO_LOADER = 0;
    private static final int SHOUTOUT_LOADER = 1;

    private UserInfo mUser;
    private String mHash;
    private String mShoutoutHash;
    private boolean isVoting;
    /**
     * Computed in onCreate and onStart and set to true by onMatchListUpdate; it blocks voting and
     * limits when the super-like mark shows.
     */
    private boolean isMatchUser;

    /**
     * Copies the intent extras as arguments, so the intent must carry the same ARG_ keys that
     * onCreate reads.
     */
    public static AmrProfileFragment create(Intent intent) {
        AmrProfileFragment fragment = new AmrProfileFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    public static AmrProfileFragment create(String hash, String shoutoutHash, boolean isVoting) {
        AmrProfileFragment fragment = new AmrProfileFragment();
        Bundle args = new Bundle(3);
        args.putBoolean(ARG_VOTING, isVoting);
        args.putString(AmrProfileFragment.ARG_USER_HASH, hash);
        args.putString(ARG_SHOUTOUT_HASH, shoutoutHash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be built through one of the
        // create methods or given equivalent arguments.
        mHash = getArguments().getString(ARG_USER_HASH);
        mUser = FastlineSql.get().get(UserInfo.class, mHash);
        mShoutoutHash = getArguments().getString(ARG_SHOUTOUT_HASH);
        isMatchUser = FastlineSql.get().exists(MatchUser.class, mHash);

        // mUser can still be null here; canInitialize() then tries to build a user from a stored
        // shoutout.
        if (mUser == null) {
            mUser = FastlineSql.get().get(TempUserInfo.class, mHash);
        }

        isVoting = getArguments().getBoolean(ARG_VOTING);
        Analytics.Screen("User Profile", savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(INFO_LOADER, null, this);
    }

    @Override
    public void onStart() {
        // Rechecked on every start so a match made while the screen was stopped turns off voting.
        isMatchUser = FastlineSql.get().exists(MatchUser.class, mHash);
        super.onStart();
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    /**
     * This getter and most of the others below dereference mUser without a check; only
     * getActivePhoto() guards against null.
     */
    @Override
    public CharSequence getUserName() {
        return mUser.getName();
    }

    @Override
    public CharSequence getAbout() {
        return mUser.getAbout();
    }

    @Override
    public CharSequence getGender() {
        return mUser.getGender();
    }

    @Override
    public ArrayList<SocialGroup> getGroups() {
        return mUser.getGroups();
    }

    @Override
    public ArrayList<SocialFriend> getFriends() {
        return mUser.getFriends();
    }

    @Override
    public ArrayList<Photo> getPhotos() {
        return mUser.getPhotos();
    }

    @Override
    public int getUserAge() {
        return mUser.getAge();
    }

    @Override
    public int getActivePhoto() {
        return mUser != null ? mUser.getActivePhoto() : 0;
    }

    @Override
    public int getDistance() {
        return mUser.getDistance();
    }

    @Override
    public boolean isVerified() {
        return mUser.isVerified();
    }

    @Override
    public boolean isSuperLike() {
        // && binds tighter than ||, so this is isVoting or (a shoutout hash was given and the user
        // is not a match), and then also superlike. Example: not voting, shoutout hash present,
        // not a match, superlike set gives true; the same case as a match gives false.
        return (isVoting || !TextUtils.isEmpty(mShoutoutHash) && !isMatchUser) && mUser.isSuperlike();
    }

    @Override
    public boolean canInitialize() {
        // With no stored record, a user is built from the shoutout found by getShoutout(). The
        // return value says whether the profile has data to show.
        if (mUser == null) {
            Shoutout shoutout = getShoutout();
            if (shoutout != null) {
                mUser = UserInfo.fromShoutout(shoutout);
            }
        }
        return mUser != null;
    }

    @Override
    public boolean canDisplayDistance() {
        return true;
    }

    @Override
    public boolean canVote() {
        return this.isVoting && !isMatchUser;
    }

    @Override
    public boolean canReport() {
        // Reporting is offered only when the profile was opened without a shoutout hash.
        return TextUtils.isEmpty(mShoutoutHash);
    }

    @Override
    public String resolvePhoto() {
        return Utils.resolvePhoto(mUser);
    }

    @Override
    public String getUserHash() {
        return mHash;
    }

    @Override
    public Shoutout getShoutout() {
        // Prefers the shoutout attached to the user. Otherwise it queries the store for a shoutout
        // whose author_hash equals mHash, which may also return null.
        if (mUser != null && mUser.getShoutout() != null) {
            return mUser.getShoutout();
        }
        return FastlineSql.get().get(Shoutout.class, Query.Create().Where().ColumnEquals("author_hash", mHash));
    }

    @Override
    public int getFriendsTitle() {
        return R.string.mutual_friends_plain_text;
    }

    @Override
    public int getGroupsTitle() {
        return R.string.mutual_interests_plain_text;
    }

    @Override
    public boolean onOutOfPoints(UserInfo outOfPointsUser, Amr.PointsAction action) {
        return false;
    }

    /**
     * With a shoutout, nothing happens unless ChatActivity allows a reply. Without one, a chat
     * with this user is opened with no shoutout attached.
     */
    @Override
    public void onShoutoutClick(View v) {
        Shoutout shoutout = getShoutout();
        if (shoutout != null) {
            if (ChatActivity.canReplyOnShoutout(getActivity())) {
                // getCallingActivity() is non-null only when this activity was started for a
                // result. When that caller is ChatActivity, the shoutout hash is returned to it
                // instead of stacking a second chat on top.
                if (getActivity().getCallingActivity() != null &&
                        ChatActivity.class.getCanonicalName().equals(getActivity().getCallingActivity().getClassName())) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    Intent data = new Intent();
                    data.putExtra("shoutout_hash", shoutout.getHash());
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finishWithTransitions();
                } else {
                    startActivityForResult(ChatActivity.createIntent(getContext(), mHash, shoutout.getHash()), ReqCode.CHAT);
                }
            }
        } else {
            startActivityForResult(ChatActivity.createIntent(getContext(), mHash, null), ReqCode.CHAT);
        }
    }

    @Override
    public int getPhotosCount() {
        return mUser.getPhotos() != null ? mUser.getPhotos().size() : 0;
    }

    @Override
    public void validateShoutoutState(Shoutout shoutout) {
        // Shows the full shoutout panel and starts the timer only for an unexpired shoutout. A
        // null or expired shoutout hides the panel and divider and stops the timer.
        if (shoutout != null && !PrettyFormat.isExpired(shoutout.getDateCreated(), shoutout.getLifeTime())) {
            txtShoutoutContent.setText(shoutout.getText());
            txtExpireTime.setText(PrettyFormat.shoutoutAdapterExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
            txtExpireTime.setTextColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ?
                    SHOUTOUT_WARNING_EXPIRE_COLOR : SHOUTOUT_NORMAL_EXPIRE_COLOR);
            btnShoutoutAction.setText(R.string.reply);
            mShoutoutParent.setVisibility(View.VISIBLE);
            imgAddShoutout.setVisibility(View.GONE);
            txtExpireTime.setVisibility(View.VISIBLE);
            txtShoutoutDescription.setVisibility(View.GONE);
            txtShoutoutContent.setVisibility(View.VISIBLE);
            imgShoutoutQuoteLeft.setVisibility(View.VISIBLE);
            imgShoutoutQuoteRight.setVisibility(View.VISIBLE);
            mShoutoutDivider.setVisibility(View.VISIBLE);
            btnShoutoutClose.setVisibility(View.GONE);
            startShoutoutTimer();
        } else {
            mShoutoutParent.setVisibility(View.GONE);
            mShoutoutDivider.setVisibility(View.GONE);
            stopShoutoutTimer();
        }
    }

    @Override
    public void validateShoutoutTime(Shoutout shoutout) {
        // Timer tick: refreshes only the remaining-time text and its warning color. When the
        // shoutout expires it stops the timer without hiding the panel.
        if (shoutout != null && !PrettyFormat.isExpired(shoutout.getDateCreated(), shoutout.getLifeTime())) {
            txtExpireTime.setText(PrettyFormat.shoutoutAdapterExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
            txtExpireTime.setTextColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ?
                    SHOUTOUT_WARNING_EXPIRE_COLOR : SHOUTOUT_NORMAL_EXPIRE_COLOR);
        } else {
            stopShoutoutTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the photo the pager is on as the user's active photo. getActivePhoto() returns
        // that value to restore the position next time.
        Amr.get().updateUserActivePhoto(mUser, getPagerPosition());
    }

    @Override
    public void validateShoutout() {
        Shoutout shoutout = getShoutout();
        if (shoutout != null) {
            // The hash is passed to the loader through args because onCreateLoader hands it to the
            // shoutout listener.
            Bundle args = new Bundle(1);
            args.putString("shoutout_hash", shoutout.getHash());
            initLoader(SHOUTOUT_LOADER, args, this);
        }
    }

    @Override
    public void onUserRemoved(String userHash) {
        // Closes the screen only when the removed user is the one shown, and only if the activity
        // is not already finishing.
        if (!TextUtils.isEmpty(mHash) && mHash.equals(userHash)) {
            AmrProfileActivity activity = (AmrProfileActivity) getActivity();
            if (!activity.isFinishing()) {
                activity.finishWithTransitions();
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        if (id == INFO_LOADER) {
            // The listener gets the hash at creation, so the response is stored under the hash
            // this load was started for.
            return AmrApi.UserInfo(mHash).loader(getContext(), new InfoLoadListener(mHash));
        } else {
            // The request itself is keyed by the user hash. The shoutout hash from args is only
            // used by the listener to delete that shoutout when the server reports it missing.
            return AmrApi.UserShoutout(mHash).loader(
                    getContext(), new ShoutoutLoadRequestListener(args.getString("shoutout_hash")));
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        try {
            // Only the two listed error reasons close the screen. Any other error is logged and
            // falls through, so the view is still initialized or refreshed from stored data.
            if (data instanceof ApiError) {
                ApiError error = (ApiError) data;
                Log.e(TAG, "error: " + error.getReason());
                if (error.isReason("err_user_not_found") || error.isReason("err_access")) {
                    Amr.get().deleteUser(mHash);
                    ErrorKeys.showError(getContext(), error);
                    AmrProfileActivity activity = (AmrProfileActivity) getActivity();
                    if (!activity.isFinishing()) {
                        activity.finishWithTransitions();
                    }
                    return;
                }
            }
            if (loader.getId() == INFO_LOADER) {
                initialize();
            } else if (loader.getId() == SHOUTOUT_LOADER) {
                validateShoutoutState(getShoutout());
                updateShoutoutExpireTimer(true);
            }
        } finally {
            // Destroying the loader after every result, including errors, makes each load
            // one-shot. A later initLoader with the same id then starts a new request instead of
            // redelivering the old result.
            getLoaderManager().destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onMatchListUpdate(ArrayList<MatchUser> matchUsers) {
        // Marks this user as a match as soon as their hash appears in the list. The view is
        // re-initialized only if it has already been created.
        if (!FastlineUtils.isNullOrEmpty(matchUsers)) {
            for (MatchUser mU : matchUsers) {
                if (mU.getHash().equals(mHash)) {
                    isMatchUser = true;
                    if (getView() != null) {
                        initialize();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onMatchListUpdateError(ApiError error) {
        // ignore
    }

    private final class InfoLoadListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {

        private String userHash;

        public InfoLoadListener(String userHash) {
            this.userHash = userHash;
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject dataObject) {
            // Looks up a stored full record first, then a temporary one. If one exists, the JSON
            // is merged into it; otherwise a new TempUserInfo is built from the JSON and given the
            // hash, because the hash is not taken from the response.
            UserInfo mFreshUser = FastlineSql.get().get(UserInfo.class, userHash);
            if (mFreshUser == null) {
                mFreshUser = FastlineSql.get().get(TempUserInfo.class, userHash);
            }
            if (mFreshUser == null) {
                mFreshUser = FastlineJson.fromJson(TempUserInfo.class, dataObject);
                mFreshUser.setHash(userHash);
            } else {
                FastlineJson.fromJson(UserInfo.class, mFreshUser, dataObject, true);
            }
            // Links the shoutout back to its author so shoutout code can reach the user's data.
            if (mFreshUser.getShoutout() != null) {
                mFreshUser.getShoutout().fill(mFreshUser);
            }
            // The refreshed record is saved through Amr before it replaces mUser, so later lookups
            // in the local store see the same data.
            Amr.get().updateUserInfo(mFreshUser);
            mUser = mFreshUser;
        }

    }

    private final class ShoutoutLoadRequestListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {

        private String mShoutoutHash;

        public ShoutoutLoadRequestListener(String shoutoutHash) {
            mShoutoutHash = shoutoutHash;
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject dataObject) {
            super.onRequestFinishSuccessful(request, dataObject);
            // A live shoutout is inserted or updated in the store. An expired one is deleted from
            // the store but kept on mUser, so getShoutout() returns it and validateShoutoutState()
            // hides the panel.
            Shoutout shoutout = FastlineJson.fromJson(Shoutout.class, dataObject);
            if (shoutout.isExpired()) {
                FastlineSql.get().delete(shoutout);
                mUser.setShoutout(shoutout);
            } else {
                FastlineSql.get().insertOrUpdate(shoutout);
            }
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            // Only the not-found reason removes the shoutout and detaches it from mUser. Other
            // failures leave the stored shoutout unchanged.
            if (error.isReason("err_shoutout_not_found")) {
                ShoutoutProvider.get().deleteShoutout(mShoutoutHash);
                mUser.setShoutout(null);
            }
        }

    }

}

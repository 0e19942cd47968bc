/*
 * One-time WorkManager job that sends the logged-in user's social friends and interests to the
 * server. schedule enqueues it with the granted Facebook permissions as input, and doWork starts
 * the VK or FB friends and interests requests based on the user's network type. Their completion
 * callbacks call setFriends and setInterests, which build a JSON body and start ImportFriends or
 * ImportGroups. Each import's release listener sets its done flag, and stopSelf cancels the unique
 * work only once both flags are true.
 */
package com.misario.core.network.repeating;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.fb.FBManager;
import com.misario.fb.callback.FBFriendsCallback;
import com.misario.fb.callback.FBInterestsCallback;
import com.misario.vk.VKManager;
import com.misario.vk.callback.VKFriendsCallback;
import com.misario.vk.callback.VKGroupsCallback;
import com.misario.vk.model.VKGroup;
import com.misario.vk.model.VKUser;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.JsonBuilder;

import maestro123.easyapp.network.ApiRequest;

public class SocialUpdateWorker extends Worker {

    public static final String TAG = SocialUpdateWorker.class.getSimpleName();

    /**
     * Input-data key under which schedule stores the permission array that doWork reads for FB
     * users.
     */
    private static final String FB_GRANTED_PERMISSION_KEY = "FB_GRANTED_PERMISSIONS";

    /**
     * Done flags for the two imports, set in doWork and by the release listeners; stopSelf checks
     * both.
     */
    private boolean isFriendsEnd = false;
    private boolean isInterestsEnd = false;

    public static void schedule(final Context context, String[] grantedPermissions) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SocialUpdateWorker.class)
                .setConstraints(Constraints.NONE)
                .setInputData(new Data.Builder().putStringArray(FB_GRANTED_PERMISSION_KEY, grantedPermissions).build())
                .build();
        // KEEP leaves an already queued or running social_work in place, so a second schedule call
        // is dropped together with its permissions.
        WorkManager.getInstance(context).enqueueUniqueWork("social_work", ExistingWorkPolicy.KEEP, workRequest);
    }

    public static void cancel(final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("social_work");
    }

    public SocialUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Logged-out users get no requests, and the run still reports success.
        if (Amr.get().isLoggedIn()) {
            if ("VK".equals(Amr.get().getCurrentUser().getNetworkType())) {
                VKManager.INSTANCE.getFriends(new VKFriendsCallback() {
                    @Override
                    public void onVKFriendsRequestComplete() {
                        SocialUpdateWorker.this.setFriends();
                    }

                    @Override
                    public void onVKFriendsRequestError() {

                    }
                }, null);
                VKManager.INSTANCE.getUserGroups(new VKGroupsCallback() {
                    @Override
                    public void onVKGroupsRequestComplete() {
                        SocialUpdateWorker.this.setInterests();
                    }

                    @Override
                    public void onVKGroupsRequestError() {

                    }
                }, null);
            } else if ("FB".equals(Amr.get().getCurrentUser().getNetworkType())) {
                // Only the FB branch reads the permission input; the VK branch ignores it.
                List<String> permissionsList = Arrays.asList(getInputData().getStringArray(FB_GRANTED_PERMISSION_KEY));
                if (permissionsList.contains("user_friends")) {
                    FBManager.INSTANCE.getMyFriends(new FBFriendsCallback() {
                        @Override
                        public void onFBFriendsComplete() {
                            SocialUpdateWorker.this.setFriends();
                        }

                        @Override
                        public void onFBFriendsError() {

                        }
                    });
                } else {
                    // Without user_friends no friends import is made, so its flag is set here to
                    // let stopSelf finish on the interests side alone.
                    isFriendsEnd = true;
                }

                if (permissionsList.contains("user_likes")) {
                    FBManager.INSTANCE.getMyInterests(new FBInterestsCallback() {
                        @Override
                        public void onFBInterestsComplete() {
                            SocialUpdateWorker.this.setInterests();
                        }

                        @Override
                        public void onFBInterestsError() {

                        }
                    });
                } else {
                    // The same applies to interests when user_likes was not granted.
                    isInterestsEnd = true;
                }
            }
        }
        // Returns success at once; the imports run later from the callbacks, after WorkManager
        // already counts this work as succeeded.
        return Result.success();
    }

    /**
     * Reads the network type again at callback time and sends nothing when the user has logged out
     * in the meantime.
     */
    private void setFriends() {
        String networkType = obtainNetworkType();
        if (TextUtils.isEmpty(networkType)) {
            return;
        }

        JsonBuilder jsonBuilder = JsonBuilder.Create().Value("network_type", networkType);
        switch (networkType) {
            // FB sends only the current access token; VK sends every cached friend id in an items
            // array.
            case "FB":
                jsonBuilder.Value("network_access_token", AccessToken.getCurrentAccessToken().getToken());
                break;
            case "VK":
                jsonBuilder.Array("items");
                ArrayList<VKUser> vkFriends = VKManager.INSTANCE.getVkFriends();
                // With no cached VK friends nothing is sent and isFriendsEnd stays false, so
                // stopSelf will not cancel the work from this side.
                if (FastlineUtils.isNullOrEmpty(vkFriends)) {
                    return;
                }
                for (VKUser user : vkFriends) {
                    jsonBuilder.ArrayValue(user.getId());
                }
                jsonBuilder.CloseArray();
                break;
        }

        AmrApi.ImportFriends(jsonBuilder.build()).async(mSetFriendsRequestListener);
    }

    /**
     * Follows the same pattern as setFriends, with VK group ids and the ImportGroups call.
     */
    private void setInterests() {
        String networkType = obtainNetworkType();
        if (TextUtils.isEmpty(networkType)) {
            return;
        }
        JsonBuilder jsonBuilder = JsonBuilder.Create().Value("network_type", networkType);
        switch (networkType) {
            case "FB":
                jsonBuilder.Value("network_access_token", AccessToken.getCurrentAccessToken().getToken());
                break;
            case "VK":
                ArrayList<VKGroup> vkGroups = VKManager.INSTANCE.getVkGroups();
                // Unlike in setFriends, the empty check comes before the items array is opened.
                if (FastlineUtils.isNullOrEmpty(vkGroups)) {
                    return;
                }
                jsonBuilder.Array("items");
                for (VKGroup group : vkGroups) {
                    jsonBuilder.ArrayValue(group.getId());
                }
                jsonBuilder.CloseArray();
                break;
        }

        AmrApi.ImportGroups(jsonBuilder.build()).async(mSetGroupsRequestListener);
    }

    /**
     * Marks the friends import as done in release and lets stopSelf check whether the interests
     * side is done too.
     */
    private final ApiRequest.OnRequestEventListener mSetFriendsRequestListener
            = new ApiRequest.SimpleRequestEventListener() {
        @Override
        public void release(ApiRequest apiRequest) {
            isFriendsEnd = true;
            stopSelf();
        }
    };

    /**
     * Interests counterpart of mSetFriendsRequestListener.
     */
    private final ApiRequest.OnRequestEventListener mSetGroupsRequestListener
            = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void release(ApiRequest apiRequest) {
            isInterestsEnd = true;
            stopSelf();
        }

    };

    /**
     * Returns null when the user is logged out or no current user exists, which makes both import
     * methods return early.
     */
    private String obtainNetworkType() {
        return Amr.get().isLoggedIn() && Amr.get().getCurrentUser() != null
                ? Amr.get().getCurrentUser().getNetworkType() : null;
    }

    /**
     * Cancels social_work only when both flags are true; a single finished import leaves it alone.
     */
    private void stopSelf() {
        if (isInterestsEnd && isFriendsEnd) {
            cancel(getApplicationContext());
        }
    }

}

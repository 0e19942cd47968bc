/*
 * Runs a social sign-in through Facebook or VK and turns it into a session with the app's backend,
 * leaving the on-screen reactions to subclasses through the abstract hooks. startLogin resets
 * everything and opens the chosen network, and the network's result comes back through
 * onActivityResult and the SDK callbacks. verifyUser then asks the server whether the account
 * exists, resolveInfo gathers extra network data on a thread, and afterInfoResolved either logs in
 * or signs up first. Login waits for a location fix from the hosting BaseActivity, and its
 * response is stored locally before groups, friends and photos are imported. mState tracks
 * progress, and the failure paths end in cancelAll, which returns it to IDLE.
 */
package com.misario.fragments.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.activity.login.InviteCodeActivity;
import com.misario.core.Amr;
import com.misario.core.ErrorKeys;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeSettings;
import com.misario.fb.FBManager;
import com.misario.fb.callback.FBLoginCallback;
import com.misario.fb.callback.FBProfileCallback;
import com.misario.fb.model.FBPhoto;
import com.misario.fb.model.FBUser;
import com.misario.fragments.BaseFragment;
import com.misario.gcm.GCMManager;
import com.misario.utils.PrettyFormat;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.misario.vk.VKManager;
import com.misario.vk.callback.VKProfileCallback;
import com.misario.vk.model.VKGroup;
import com.misario.vk.model.VKPhoto;
import com.misario.vk.model.VKProfile;
import com.misario.vk.model.VKUser;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;

import java.util.ArrayList;
import java.util.TimeZone;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.tokenizers.JSONTokenizer;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.network.ExecuteManager;

import org.json.JSONObject;

/**
 * Subclasses call startLogin and implement onGetInfoError, onSuccessLogin, onRequestFail and
 * onSocialLoginError. The hosting activity must be a BaseActivity, because performLogin casts to
 * it to request a location.
 */
public abstract class LoginFragment extends BaseFragment implements
		FBProfileCallback,
		VKProfileCallback,
		FBLoginCallback,
		LoaderManager.LoaderCallbacks<Object>,
		BaseActivity.LocationRequiredView {

	public static final String TAG = "LoginFragment";

	/**
	 * Bundle keys for instance state. ARG_POST_DATA instead carries the JSON body into the login
	 * and sign-up loaders.
	 */
	private static final String SAVED_IS_REGISTERED = "isRegistered";
	private static final String SAVE_WAITING_LOCATION = "waitingLocation";
	private static final String SAVED_STATE = "state";
	private static final String SAVED_LOGIN_TYPE = "loginType";
	private static final String SAVED_PROFILE = "profile";
	private static final String ARG_POST_DATA = "signupParams";

	/**
	 * Each id maps to one server call in onCreateLoader and one branch in onLoadFinished.
	 * cancelAll destroys all three together.
	 */
	private static final int USER_EXISTS_LOADER_ID = 0;
	private static final int USER_LOGIN_LOADED_ID = 1;
	private static final int USER_SIGN_UP_LOADER_ID = 2;

	public enum LoginType {
		VK, FB
	}

	/**
	 * Each step pairs a message string resource with a progress percentage, and IDLE carries -1
	 * and 0. A new user passes 25, 25, 25, 50, 75 and then 95 (LOGIN_AFTER_CREATE), while a
	 * registered user passes 25, 25, 25, 50 and then 75 (LOGIN).
	 */
	enum State {
		IDLE(-1, 0),
		SOCIAL_LOGIN(R.string.msg_login_loading_social_profile, 25),
		SOCIAL_PROFILE_LOAD(R.string.msg_login_loading_social_profile, 25),
		CHECK_ACCOUNT(R.string.msg_login_check_user_info, 25),
		LOGIN(R.string.msg_login_login, 75),
		SOCIAL_PROFILE_INFO_LOAD(R.string.msg_login_loading_social_info, 50),
		CREATE_ACCOUNT(R.string.msg_login_create_account, 75),
		LOGIN_AFTER_CREATE(R.string.msg_login_create_login, 95);

		private int mMessage;
		private int mProgress;

		State(int message, int progress) {
			mMessage = message;
			mProgress = progress;
		}

		public int getMessage() {
			return mMessage;
		}

		public int getProgress() {
			return mProgress;
		}
	}

	/**
	 * Created lazily and kept for the whole flow, because the Facebook login is bound to it and
	 * onActivityResult must hand results to the same instance.
	 */
	private CallbackManager mFbManager;
	private GraphRequest mFbRequest;
	/**
	 * Pending VK profile request, so that cancelAll can stop it.
	 */
	private VKRequest mVkRequest;

	/**
	 * Thread returned by the network manager's resolveInfos, kept so that cancelAll can interrupt
	 * it.
	 */
	private Thread mResolveThread;

	private SharedPreferences preferences;

	private LoginType mLoginType;
	private State mState = State.IDLE;

	/**
	 * Filled in stages: network ids in verifyUser, personal fields in performCreate, and hash and
	 * token after login. It is saved with the instance state.
	 */
	private MeProfile mNewProfile;
	/**
	 * Set from the user-exists response; it decides between login and sign-up, and savePhotos
	 * skips users already registered.
	 */
	private boolean isRegisteredUser = false;
	/**
	 * Set once the server rejects a sign-up for lack of an invitation code; afterInfoResolved then
	 * opens the code screen instead of signing up.
	 */
	private boolean isRequestInviteCode = false;
	/**
	 * Lets onLocationUpdate react only to the fix asked for by performLogin.
	 */
	private boolean isWaitingLocation = false;

	public LoginFragment() {
		super();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps fields across configuration changes, and the bundle branch
		// below covers a full recreation.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			mLoginType = (LoginType) savedInstanceState.getSerializable(SAVED_LOGIN_TYPE);
			mState = (LoginFragment.State) savedInstanceState.getSerializable(SAVED_STATE);
			isRegisteredUser = savedInstanceState.getBoolean(SAVED_IS_REGISTERED);
			isWaitingLocation = savedInstanceState.getBoolean(SAVE_WAITING_LOCATION, false);
			// A callback manager is rebuilt only when a flow was in progress, since only then can
			// a Facebook result still arrive.
			if (mState != State.IDLE) {
				mFbManager = CallbackManager.Factory.create();
			}
			if (savedInstanceState.containsKey(SAVED_PROFILE)) {
				mNewProfile = savedInstanceState.getParcelable(SAVED_PROFILE);
			}
			setState(mState);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
	}


	public final void startLogin(LoginType loginType) {
		Log.e(TAG, "startLogin: " + loginType);
		// A flow already running makes this call do nothing, so a repeated tap cannot start a
		// second login.
		if (mState != State.IDLE) {
			return;
		}
		// Logging out of both networks and cancelling all queued requests first keeps an earlier
		// session or late response out of the new attempt.
		cancelAll();
		mLoginType = loginType;
		isRegisteredUser = false;
		mNewProfile = new MeProfile();

		FBManager.INSTANCE.logout();
		VKManager.INSTANCE.logout();
		ExecuteManager.Get().cancelAll();

		if (mFbManager == null) {
			mFbManager = CallbackManager.Factory.create();
		}

		setState(State.SOCIAL_LOGIN);

		// Facebook login starts at once and records the time under lastSocialSyncTime. VK only
		// initialises here, and its token result arrives later in onActivityResult.
		switch (mLoginType) {
			case FB:
				Analytics.Event(Analytics.FB_AUTH_START);
				FBManager.INSTANCE.logout();
				getActivity().overridePendingTransition(0, 0);
				FBManager.INSTANCE.loginFacebook(getActivity(), this, mFbManager);
				preferences.edit().putLong("lastSocialSyncTime", System.currentTimeMillis()).apply();
				break;
			case VK:
				Analytics.Event(Analytics.VK_AUTH_START);
				getActivity().overridePendingTransition(0, 0);
				VKManager.INSTANCE.initialize(getActivity(), true);
				break;
		}
	}

	public LoginType getLoginType() {
		return mLoginType;
	}

	public State getCurrentState() {
		return mState;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLoaderIfExists(this, USER_EXISTS_LOADER_ID, USER_LOGIN_LOADED_ID, USER_SIGN_UP_LOADER_ID);
	}

	/**
	 * Results are routed in order: the invite-code screen, then the VK SDK, then the Facebook
	 * callback manager. VKSdk.onActivityResult returns true when it consumed the result, which
	 * ends handling there.
	 */
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult: " + requestCode);
		if (requestCode == ReqCode.INVITE_CODE) {
			// A cancelled code screen ends the flow inside isLoginAccessCanceled; any other result
			// retries the sign-up.
			if (!isLoginAccessCanceled(resultCode)) {
				performCreate();
			}
		} else {
			if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
				@Override
				public void onResult(VKAccessToken res) {
					Log.e(TAG, "onVkResult");
					setState(State.SOCIAL_PROFILE_LOAD);
					mVkRequest = VKManager.INSTANCE.getProfileInfo(getActivity(), LoginFragment.this);
				}

				@Override
				public void onError(VKError error) {
					Log.e(TAG, "onVkError: " + resultCode);
					// A cancel by the user (RESULT_CANCELED) is not reported as an error, but the
					// flow is torn down either way.
					if (!isLoginAccessCanceled(resultCode)) {
						onSocialLoginError(LoginType.VK);
					}
					cancelAll();
				}
			})) {
				return;
			}
			// The manager can be null when the fragment was restored while IDLE, so it is created
			// before use.
			if (mFbManager == null) {
				mFbManager = CallbackManager.Factory.create();
			}
			if (mFbManager.onActivityResult(requestCode, resultCode, data)) {
				setState(State.SOCIAL_PROFILE_LOAD);
				// On cancel, isLoginAccessCanceled has already run cancelAll, so the
				// SOCIAL_PROFILE_LOAD set just above is replaced by IDLE before returning.
				if (isLoginAccessCanceled(resultCode)) {
					return;
				}
				Log.e(TAG, "onFacebookResult: " + resultCode);
			}
		}
	}

	@Override
	public void onFBProfileComplete() {
		Log.e(TAG, "onFBProfileComplete");
		FBUser fbUser = FBManager.INSTANCE.getUser();
		if (fbUser != null) {
			Analytics.Event(Analytics.FB_AUTH_END);
			verifyUser(fbUser.getId(), LoginType.FB.name(), fbUser.getSex());
		} else {
			onGetInfoError(LoginType.FB);
			cancelAll();
		}
	}

	@Override
	public void onFBProfileError() {
		Log.e(TAG, "onFBProfileError");
		onGetInfoError(LoginType.FB);
		cancelAll();
	}

	@Override
	public void onVKProfileRequestComplete(boolean result) {
		if (result) {
			VKProfile vkUser = VKManager.INSTANCE.getUser();
			if (vkUser != null) {
				Analytics.Event(Analytics.VK_AUTH_END);
				verifyUser(vkUser.getId(), LoginType.VK.name(), vkUser.getSex());
				return;
			}
		}
		onGetInfoError(LoginType.VK);
		cancelAll();
	}

	@Override
	public void onFacebookLoginComplete() {
		// Passing this as the profile callback makes the answer arrive in onFBProfileComplete or
		// onFBProfileError.
		setState(State.SOCIAL_PROFILE_LOAD);
		FBManager.INSTANCE.getMyProfileInfo(getActivity(), this);
	}

	@Override
	public void onFacebookPermissionDenied() {
		// When permissions were declined, the flow stays in its current state while the dialog is
		// open. Update asks Facebook for the permissions again, while Cancel or dismissing the
		// dialog ends the flow.
		new MaterialDialog.Builder(getContext())
				.title(R.string.dialog_permission_title)
				.content(R.string.dialog_permission_deselected)
				.positiveText(R.string.btn_update)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						FBManager.INSTANCE.requestPermissions(getActivity());
					}
				})
				.negativeText(R.string.cancel_plain_text)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						cancelAll();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelAll();
					}
				})
				.show();
	}

	@Override
	public void onFacebookLoginError() {
		onSocialLoginError(LoginType.FB);
		cancelAll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVED_LOGIN_TYPE, mLoginType);
		outState.putSerializable(SAVED_STATE, mState);
		outState.putBoolean(SAVED_IS_REGISTERED, isRegisteredUser);
		outState.putBoolean(SAVE_WAITING_LOCATION, isWaitingLocation);
		if (mNewProfile != null) {
			outState.putParcelable(SAVED_PROFILE, mNewProfile);
		}
	}

	public abstract void onGetInfoError(LoginType type);

	public abstract void onSuccessLogin();

	public abstract void onRequestFail(ApiError s);


	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case USER_EXISTS_LOADER_ID:
				return AmrApi.UserExists(mNewProfile.getNetworkType(), mNewProfile.getNetworkEncryptedUserId()).loader(getContext());
			case USER_LOGIN_LOADED_ID:
				return AmrApi.Login(args.getString(ARG_POST_DATA)).loader(getContext());
			case USER_SIGN_UP_LOADER_ID:
				return AmrApi.Signup(args.getString(ARG_POST_DATA)).loader(getContext());
			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Only the first invitation-code error on a sign-up is handled this way, because
		// isRequestInviteCode then stays true. A later one falls through to onRequestFail.
		if (data instanceof ApiError && loader.getId() == USER_SIGN_UP_LOADER_ID && !isRequestInviteCode
				&& ((ApiError) data).isReason(ErrorKeys.ERROR_INVITATION_CODE)) {
			// The server wants an invitation from new users: the code prompt comes, then the sign-up again.
			isRequestInviteCode = true;
			afterInfoResolved();
		} else if (data instanceof ApiError) {
			onRequestFail((ApiError) data);
			cancelAll();
		} else {
			switch (loader.getId()) {
				case USER_EXISTS_LOADER_ID:
					// For the exists loader, data is the Boolean answer to whether the account is
					// already registered.
					isRegisteredUser = (Boolean) data;
					resolveInfo();
					break;
				case USER_SIGN_UP_LOADER_ID:
					Analytics.Event(Analytics.SIGN_UP_COMPLETE);
					// A fresh sign-up is followed by a login with the same network hash, through
					// the location step.
					setState(State.LOGIN_AFTER_CREATE);
					performLogin();
					break;
				case USER_LOGIN_LOADED_ID:
					JSONObject json = (JSONObject) data;
					// optString yields an empty string when a key is absent, so the profile never
					// holds null here.
					mNewProfile.setHash(json.optString("user_hash"));
					mNewProfile.setToken(json.optString("auth_token"));
					FastlineSql.get().insertOrUpdate(mNewProfile);
					// The whole login response is stored as MeSettings, keyed to the profile by
					// its hash, so the hash must be set first.
					FastlineSql.get().insertWithConstraintBuild(MeSettings.class, MeProfile.class, mNewProfile.getHash(), JSONTokenizer.create(json));
					onLoggedIn();
					break;
			}
		}
		// Each result, success or error, destroys its loader, so the next start of that id runs a
		// new request instead of redelivering the old result.
		getLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	private void verifyUser(String userId, String networkType, int sex) {
		// After a detach, the flow is stopped and reset to IDLE instead of being continued.
		if (isDetached()) { //a request callback may still arrive after the fragment was detached
			cancelAll();
			setState(State.IDLE);
		} else {
			setState(State.CHECK_ACCOUNT);
			mNewProfile.setNetworkType(networkType);
			mNewProfile.setNetworkUserId(userId);
			// The encrypted id becomes the network_hash of login and the key of the exists check,
			// while the plain id stays in the profile.
			mNewProfile.setNetworkEncryptedUserId(Utils.encrypt(userId));
			mNewProfile.setGender(Utils.Sex.ofInf(sex).getStrSex());
			toggleLoader(USER_EXISTS_LOADER_ID, this);
		}
	}

	/**
	 * Both networks follow the same pattern: the resolve thread is kept for interruption, success
	 * continues in afterInfoResolved, and failure reports an info error and cancels.
	 */
	private void resolveInfo() {
		setState(State.SOCIAL_PROFILE_INFO_LOAD);
		switch (mLoginType) {

			case FB:
				mResolveThread = FBManager.INSTANCE.resolveInfos(new FBManager.OnInfoResolveCallback() {
					@Override
					public void onInfoResolved() {
						Log.e(TAG, "onInfoResolved");
						afterInfoResolved();
					}

					@Override
					public void onInfoResolveError() {
						Log.e(TAG, "onInfoResolveError");
						onGetInfoError(LoginType.FB);
						cancelAll();
					}
				});
				break;
			case VK:
				mResolveThread = VKManager.INSTANCE.resolveInfos(getActivity(), new VKManager.OnInfoResolveCallback() {
					@Override
					public void onInfoResolved() {
						Log.e(TAG, "onInfoResolved");
						afterInfoResolved();
					}

					@Override
					public void onInfoResolveError() {
						Log.e(TAG, "onInfoResolveError");
						onGetInfoError(LoginType.VK);
						cancelAll();
					}
				});
				break;
		}
	}

	private void afterInfoResolved() {
		// A resolve callback that arrives after cancelAll finds IDLE and stops here.
		if (mState == State.IDLE) {
			return;
		}
		// A registered user goes to LOGIN. A new user signs up, or, after an invitation-code
		// error, first gets InviteCodeActivity, whose result returns as ReqCode.INVITE_CODE.
		if (isRegisteredUser) {
			setState(State.LOGIN);
			performLogin();
		} else {
			if (!isRequestInviteCode) {
				performCreate();
			} else {
				getActivity().overridePendingTransition(0, 0);
				startActivityForResult(InviteCodeActivity.createIntent(getContext(), true), ReqCode.INVITE_CODE);
			}
		}
	}

	/**
	 * Cancels the whole flow as a side effect when it returns true.
	 */
	private boolean isLoginAccessCanceled(int resultCode) {
		if (resultCode == Activity.RESULT_CANCELED) {
			cancelAll();
			return true;
		}
		return false;
	}

	/**
	 * Network fields are copied into mNewProfile first, the profile is then serialised into the
	 * same builder, and device fields are added last, so the order of these steps matters. A
	 * missing social user aborts before any request.
	 */
	private void performCreate() {
		setState(State.CREATE_ACCOUNT);

		JsonBuilder builder = JsonBuilder.Create();

		switch (mLoginType) {

			case FB: {
				FBUser fbUser = FBManager.INSTANCE.getUser();
				if (fbUser == null) {
					onFacebookLoginError();
					return;
				}
				mNewProfile.setAbout(fbUser.getAbout());
				mNewProfile.setFirstName(fbUser.getFname());
				mNewProfile.setLastName(fbUser.getLname());
				mNewProfile.setName(fbUser.getFname());
				// Sex 1 maps to FEMALE and any other value to MALE, overwriting the gender set in
				// verifyUser; for example, 2 and 0 both give MALE.
				mNewProfile.setGender((fbUser.getSex() == 1 ? Utils.Sex.FEMALE : Utils.Sex.MALE).getStrSex());
				// A birthday that fails to format is left unset, and sign-up goes on without it.
				try {
					mNewProfile.setBirthday(PrettyFormat.formatDate(fbUser.getBirthday(), "yyyy-MM-dd"));
				} catch (Exception e) {}

				// Only the Facebook path adds an email field.
				builder.Value("email", fbUser.getEmail());
				break;
			}

			case VK: {
				VKProfile vkUser = VKManager.INSTANCE.getUser();
				if (vkUser == null) {
					onSocialLoginError(LoginType.VK);
					cancelAll();
					return;
				}
				mNewProfile.setAbout(vkUser.getAbout());
				mNewProfile.setFirstName(vkUser.getFirstName());
				mNewProfile.setLastName(vkUser.getLastName());
				mNewProfile.setName(vkUser.getFirstName());
				mNewProfile.setGender((vkUser.getSex() == 1 ? Utils.Sex.FEMALE : Utils.Sex.MALE).getStrSex());
				try {
					mNewProfile.setBirthday(PrettyFormat.formatDate(vkUser.getBirthdate()));
				} catch (Exception e) {}
				break;
			}
		}

		FastlineJson.toJsonBuilder(mNewProfile, builder);

		TimeZone timeZone = TimeZone.getDefault();
		builder
				.Value("device_identifier", Amr.get().getAdId())
				.Value("timezone", timeZone.getID())
				.Value("language", Utils.resolveLanguage())
				.Value("country", Utils.resolveCountry())
				.Value("device_type", "ADR")
				.Value("device_version", Build.VERSION.RELEASE)
				.Value("app_type", "GP");
		toggleLoader(USER_SIGN_UP_LOADER_ID, argsToBundle(builder.build()), this);
	}

	private void performLogin() {
		// Without an activity nothing is sent, and the state stays as it was.
		if (getActivity() == null)
			return;
		// Login is not posted here; the flag is raised and the request is built in
		// onLocationUpdate once the activity delivers a fix.
		isWaitingLocation = true;
		((BaseActivity) getActivity()).forceRequestLocation();
	}

	@Override
	public void onLocationUpdate(Location location) {
		if (!isWaitingLocation) {
			return;
		}
		// Clearing the flag first means a second fix cannot post a second login.
		isWaitingLocation = false;
		String latitude = Utils.formatCoordinate(location.getLatitude());
		String longitude = Utils.formatCoordinate(location.getLongitude());
		JsonBuilder builder = JsonBuilder
				.Create()
				.Value("network_type", mNewProfile.getNetworkType())
				.Value("network_hash", mNewProfile.getNetworkEncryptedUserId())
				.Value("app_version", "5.2.2")
				.Value("device_type", "ADR")
				.Value("device_version", Build.VERSION.RELEASE);
		// Coordinates are added only when formatCoordinate yields a non-empty string. They are
		// parsed back with Double.valueOf, so the server gets only the precision that formatting
		// kept.
		if (latitude != null && !latitude.isEmpty()) {
			builder.Value("latitude", Double.valueOf(latitude));
		}
		if (longitude != null && !longitude.isEmpty()) {
			builder.Value("longitude", Double.valueOf(longitude));
		}
		toggleLoader(USER_LOGIN_LOADED_ID, argsToBundle(builder.build()), this);
	}


	@Override
	public void onLocationUpdateError() {
		// Without a location fix, no login is attempted and the whole flow is cancelled.
		cancelAll();
	}

	public abstract void onSocialLoginError(LoginType type);

	@Override
	public boolean onBackPressed() {
		// Back during a flow cancels it and consumes the event; only an IDLE fragment lets the
		// base class handle it.
		if (mState != State.IDLE) {
			cancelAll();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	private Bundle argsToBundle(String toSend) {
		Bundle bundle = new Bundle(1);
		bundle.putString(ARG_POST_DATA, toSend);
		return bundle;
	}

	/**
	 * IDLE is set first so that callbacks arriving late hit the IDLE guards.
	 * ExecuteManager.cancelAll stops every queued request, not only this flow's.
	 */
	private void cancelAll() {
		Log.e(TAG, "cancelAll");
		setState(State.IDLE);
		isWaitingLocation = false;
		ExecuteManager.Get().cancelAll();
		destroyLoaders(USER_EXISTS_LOADER_ID, USER_LOGIN_LOADED_ID, USER_SIGN_UP_LOADER_ID);
		if (mFbRequest != null) {
			mFbRequest.setCallback(null);
		}
		if (mVkRequest != null) {
			mVkRequest.cancel();
		}
		if (mResolveThread != null) {
			mResolveThread.interrupt();
		}
	}

	/**
	 * Push registration, the current user from hash and token, and the launch requests come before
	 * the imports, and the subclass is told last.
	 */
	private void onLoggedIn() {
		Log.e(TAG, "onLoggedIn");
		GCMManager.register(getContext());
		Amr.get().setCurrentUser(mNewProfile.getHash(), mNewProfile.getToken());
		Amr.get().performLaunchRequests();

		saveGroups();
		saveFriends();
		savePhotos();

		onSuccessLogin();
	}


	/**
	 * Facebook sends only its access token. VK sends the group ids, and with no groups nothing is
	 * sent at all.
	 */
	private void saveGroups() {
		JsonBuilder builder = JsonBuilder.Create().Value("network_type", mLoginType.name());
		switch (mLoginType) {
			case FB: {
				builder.Value("network_access_token", AccessToken.getCurrentAccessToken().getToken());
				break;
			}
			case VK: {
				ArrayList<VKGroup> groups = VKManager.INSTANCE.getVkGroups();
				if (FastlineUtils.isNullOrEmpty(groups)) {
					return;
				}
				builder.Array("items");
				for (VKGroup group : groups) {
					builder.ArrayValue(group.getId());
				}
				builder.CloseArray();
				break;
			}
		}
		AmrApi.ImportGroups(builder.build()).async();
	}

	private void saveFriends() {
		JsonBuilder builder = JsonBuilder.Create().Value("network_type", mLoginType.name());
		switch (mLoginType) {

			case FB: {
				builder.Value("network_access_token", AccessToken.getCurrentAccessToken().getToken());
				break;
			}

			case VK: {
				builder.Array("items");
				ArrayList<VKUser> vkUsers = VKManager.INSTANCE.getVkFriends();
				// The early return drops the builder, so the array opened above is never sent.
				if (FastlineUtils.isNullOrEmpty(vkUsers)) {
					return;
				}
				for (VKUser user : vkUsers) {
					builder.ArrayValue(user.getId());
				}
				builder.CloseArray();
				break;
			}
		}
		AmrApi.ImportFriends(builder.build()).async();
	}

	private void savePhotos() {
		// Photos are imported only for users who were just signed up.
		if (isRegisteredUser) {
			return;
		}
		Amr.get().setUploadingPhotos(true);

		JsonBuilder builder = JsonBuilder.Create().Value("network_type", mLoginType.name());
		switch (mLoginType) {
			case FB: {
				ArrayList<FBPhoto> fbPhotos = FBManager.INSTANCE.fbPhotos;
				if (FastlineUtils.isNullOrEmpty(fbPhotos)) {
					break;
				}
				builder.Array("items");
				// At most six photos go out; with ten, the first six are sent, and with three, all
				// three.
				for (int i = 0, len = Math.min(6, fbPhotos.size()); i < len; i++) {
					final FBPhoto photo = fbPhotos.get(i);
					builder
							.ArrayObject()
							.ValueOrValue("s", photo.getPhotoS(), photo.getPhotoL())
							.Value("l", photo.getPhotoL());
				}
				builder.CloseArray();
				break;
			}

			case VK: {
				ArrayList<VKPhoto> vkPhotos = VKManager.INSTANCE.getVkPhotos();
				if (FastlineUtils.isNullOrEmpty(vkPhotos)) {
					break;
				}
				builder.Array("items");
				for (int i = 0, len = Math.min(6, vkPhotos.size()); i < len; i++) {
					final VKPhoto photo = vkPhotos.get(i);
					builder
							.ArrayObject()
							.Value("s", photo.getPhoto130())
							.Value("l", photo.getPhoto604());
				}
				builder.CloseArray();
				break;
			}
		}

		// When the import request is released, the uploading flag is cleared and the profile is
		// fetched again. This holds even when no photos were found and only network_type was sent.
		final ApiRequest.SimpleRequestEventListener releaser = new ApiRequest.SimpleRequestEventListener() {
			@Override
			public void release(ApiRequest request) {
				super.release(request);
				Amr.get().setUploadingPhotos(false);
				Amr.get().forceRequestProfile();
			}
		};

		AmrApi.ImportPhotos(builder.build()).setNotReferenceListener(releaser).async();
	}

	public void setState(State newState) {
		mState = newState;
	}
}

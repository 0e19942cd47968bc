/*
 * Builds the app's server calls as ready-to-run BaseRequest objects, plus two helpers that return
 * plain download URLs. Each static factory gets its endpoint from builder, which moves the path
 * onto AppConfig.API_URL and adds the api key and, for signed calls, the current auth token. It
 * then picks the HTTP method and an optional JSON or form body, and may override hooks. Most
 * overrides of processSuccessResponse unwrap the response's "data" object, and some also take its
 * "items" array, through getDataObject and getItems. Overrides of selfErrorResolve turn known
 * server reason codes into string-resource titles and messages, returning true when they handled
 * one and otherwise handing off to the base class or ErrorKeys.
 */
package com.misario.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.misario.AppConfig;
import com.misario.R;
import com.misario.core.network.BasePhotoUploadRequest;
import com.misario.core.network.BaseRequest;
import com.misario.core.network.MessagePhotoUploadRequest;
import com.misario.utils.Utils;

import maestro.fastline.data.json.JsonBuilder;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class AmrApi {

    public static final String TAG = "AmrApi";

    /**
     * Sent as the api_key query parameter on every request and URL built in this class, whether
     * signed or not.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Only the part of these URLs after "/2.3/" is used: builder prefixes it with
     * AppConfig.API_URL, so the host written here is never contacted.
     */
    private static final String SIGNUP_URL = "https://api3.lovematch.example/2.3/authorization/signup";
    private static final String LIST_PRODUCTS_URL = "https://api3.lovematch.example/2.3/me/product_list";
    private static final String MESSAGE_LIST_URL = "https://api3.lovematch.example/2.3/message/list";
    private static final String APP_STATUS_URL = "https://api3.lovematch.example/2.3/app/status?";
    private static final String PROMO_URL = "https://api3.lovematch.example/2.3/me/promo";
    private static final String SHOUTOUT_URL = "https://api3.lovematch.example/2.3/shoutout";
    private static final String SHOUTOUT_LIST_URL = "https://api3.lovematch.example/2.3/shoutout/list";
    private static final String SHOUTOUT_LIST_CHANGES_URL = "https://api3.lovematch.example/2.3/shoutout/change_list";
    private static final String ME_STATS_URL = "https://api3.lovematch.example/2.3/me/stats";
    private static final String ME_PROFILE_URL = "https://api3.lovematch.example/2.3/me/profile";
    private static final String ME_SETTINGS_URL = "https://api3.lovematch.example/2.3/me/settings";
    private static final String ME_SHOUTOUT_URL = "https://api3.lovematch.example/2.3/me/shoutout";
    private static final String RESET_LIMITS_URL = "https://api3.lovematch.example/2.3/credit/balance_resetting";

    /**
     * Unsigned GET, so it can run without a token; the result is the response's "data" object, or
     * null when that is missing.
     */
    public static BaseRequest AppStatus() {
        Uri.Builder builder = builder(APP_STATUS_URL, false);
        BaseRequest request = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return AmrApi.getDataObject(data);
            }
        };
        return request;
    }

    /**
     * Unsigned GET that passes the network type and hash as query parameters and returns a Boolean
     * taken from data.registered, which optBoolean reports as false when the key is absent.
     */
    public static BaseRequest UserExists(String networkType, String networkHash) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/authorization/user", false);
        builder.appendQueryParameter("network_type", networkType);
        builder.appendQueryParameter("network_hash", networkHash);
        BaseRequest login = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                JSONObject obj = AmrApi.getDataObject(data);
                return obj.optBoolean("registered");
            }
        };
        return login;
    }

    /**
     * Puts the network credentials together with fixed device fields ("ADR" and the running
     * Android release) into a JSON body, then hands it to the string overload.
     */
    public static BaseRequest Login(String networkType, String networkHash) {
        String postData = JsonBuilder.Create()
                .Value("network_type", networkType)
                .Value("network_hash", networkHash)
                .Value("device_type", "ADR")
                .Value("device_version", Build.VERSION.RELEASE)
                .build();
        return Login(postData);
    }

    /**
     * Unsigned POST of a ready-made body; server errors go to ErrorKeys.resolveError, and a
     * success yields the "data" object.
     */
    public static BaseRequest Login(String postData) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/authorization/login", false);
        BaseRequest login = new BaseRequest(builder, ApiRequest.Method.Post, postData) {
            @Override
            public Object processSuccessResponse(JSONObject data) {
                return AmrApi.getDataObject(data);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                return ErrorKeys.resolveError(e);
            }
        };
        return login;
    }

    /**
     * Signed POST with no body and no response override, so the base class decides what the result
     * holds.
     */
    public static BaseRequest Logout() {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/authorization/logout");
        BaseRequest logout = new BaseRequest(builder, ApiRequest.Method.Post);
        return logout;
    }

    /**
     * Builds the full registration JSON, adding the same device fields as Login plus app_type
     * "GP", then hands it to Signup(String).
     */
    public static BaseRequest Signup(String birthday, String country, String email, String gender, String language, String firstName, String lastName, String networkHash, String networkType, String timezone, String username) {
        String data = JsonBuilder.Create()
                .Value("network_hash", networkHash)
                .Value("network_type", networkType)
                .Value("device_type", "ADR")
                .Value("device_version", Build.VERSION.RELEASE)
                .Value("app_type", "GP")
                .Value("birthday", birthday)
                .Value("country", country)
                .Value("email", email)
                .Value("gender", gender)
                .Value("language", language)
                .Value("fname", firstName)
                .Value("lname", lastName)
                .Value("timezone", timezone)
                .Value("username", username)
                .build();
        return Signup(data);
    }

    public static BaseRequest Signup(String data) {
        Uri.Builder builder = builder(SIGNUP_URL, false);
        BaseRequest signup = new BaseRequest(builder, ApiRequest.Method.Post, data) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                // optString returns an empty string, not null, when the server sends no user_hash.
                return getDataObject(data).optString("user_hash");
            }
        };
        return signup;
    }

    /**
     * Signed GET with the user hash written into the path; two reason codes get their own title
     * and message.
     */
    public static BaseRequest UserInfo(String userHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/user/%s/profile", userHash));
        BaseRequest userInfo = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // Each handled reason sets both title and message and returns true; any other
                // reason goes to the base class, which decides whether it is handled.
                if (e.isReason("err_access")) {
                    e.setErrorTitle(R.string.oops_plain_text);
                    e.setErrorMessage(R.string.access_error_message);
                    return true;
                } else if (e.isReason("err_user_not_found")) {
                    e.setErrorTitle(R.string.user_not_available);
                    e.setErrorMessage(R.string.user_not_available_description);
                    return true;
                } else {
                    return super.selfErrorResolve(e);
                }
            }
        };
        return userInfo;
    }

    /**
     * Signed GET of another user's shoutout by hash; returns the "data" object.
     */
    public static BaseRequest UserShoutout(String userHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/user/%s/shoutout", userHash));
        BaseRequest userShoutout = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return userShoutout;
    }

    /**
     * Signed GET of a match by its hash, returning the "data" object.
     */
    public static BaseRequest MatchUserInfo(String matchHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/match/%s", matchHash));
        BaseRequest matchUserInfo = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return matchUserInfo;
    }

    /**
     * Sends a one-field PATCH such as {"birthday": value} through MeEdit, so only that field is in
     * the body.
     */
    public static BaseRequest MeUpdateBirthday(String birthday) {
        String data = JsonBuilder.Create().Value("birthday", birthday).build();
        return MeEdit(data);
    }

    /**
     * Signed PATCH of the caller's JSON to the own-profile path; MeDelete uses the same path and
     * differs only in the DELETE method.
     */
    public static BaseRequest MeEdit(String data) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/me");
        BaseRequest meEdit = new BaseRequest(builder, ApiRequest.Method.Patch, data);
        return meEdit;
    }

    public static BaseRequest MeDelete() {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/me");
        BaseRequest meDelete = new BaseRequest(builder, ApiRequest.Method.Delete);
        return meDelete;
    }

    /**
     * MeProfile, MeSettings, MeStats and MeShoutout are all signed GETs that differ only in the
     * endpoint constant and return the "data" object.
     */
    public static BaseRequest MeProfile() {
        BaseRequest request = new BaseRequest(builder(ME_PROFILE_URL)) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return request;
    }

    public static BaseRequest MeSettings() {
        BaseRequest request = new BaseRequest(builder(ME_SETTINGS_URL)) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return request;
    }

    public static BaseRequest MeStats() {
        BaseRequest request = new BaseRequest(builder(ME_STATS_URL)) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return request;
    }

    public static BaseRequest MeShoutout() {
        BaseRequest request = new BaseRequest(builder(ME_SHOUTOUT_URL)) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return request;
    }

    /**
     * Signed PUT whose body holds only the email field; no response override.
     */
    public static BaseRequest EmailPut(String email) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/me/email");
        BaseRequest put = new BaseRequest(builder, ApiRequest.Method.Put, JsonBuilder.Create().Value("email", email).build());
        return put;
    }

    /**
     * The boolean is sent as a number: force true gives "force":1 and false gives "force":0, next
     * to the given value.
     */
    public static BaseRequest Vote(String userHash, String value, boolean force) {
        return Vote(userHash, JsonBuilder.Create()
                .Value("value", value)
                .Value("force", Integer.valueOf(force ? 1 : 0))
                .build());
    }

    /**
     * Signed POST to the voted user's path; returns the "data" object.
     */
    public static BaseRequest Vote(String userHash, String data) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/user/%s/vote", userHash));
        BaseRequest vote = new BaseRequest(builder, ApiRequest.Method.Post, data) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }
        };
        return vote;
    }

    /**
     * Photo import is a POST, while the friend and group imports below replace their lists with
     * PUT; all three send the caller's body unchanged.
     */
    public static BaseRequest ImportPhotos(String data) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/photo/list/import");
        return new BaseRequest(builder, ApiRequest.Method.Post, data);
    }

    public static BaseRequest ImportFriends(String data) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/friend/list");
        return new BaseRequest(builder, ApiRequest.Method.Put, data);
    }

    public static BaseRequest ImportGroups(String data) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/group/list");
        return new BaseRequest(builder, ApiRequest.Method.Put, data);
    }

    /**
     * Signed PATCH that sends a new photo order as given by the caller.
     */
    public static BaseRequest ReorderPhotos(String data) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/photo/list?");
        return new BaseRequest(builder, ApiRequest.Method.Patch, data);
    }

    /**
     * Signed DELETE of one photo by its hash, with no response override.
     */
    public static BaseRequest DeletePhoto(String photoHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/photo/%s", photoHash));
        return new BaseRequest(builder, ApiRequest.Method.Delete);
    }

    /**
     * A non-empty file_hash selects the per-file path ("photo/<hash>/upload"); a null or empty one
     * selects the plain "photo/upload" path.
     */
    public static BasePhotoUploadRequest UploadPhoto(Bitmap photo, String file_hash, String access) {
        Uri.Builder builder = builder(!TextUtils.isEmpty(file_hash) ?
                String.format("https://api3.lovematch.example/2.3/photo/%s/upload", file_hash) :
                "https://api3.lovematch.example/2.3/photo/upload");
        BasePhotoUploadRequest request = new BasePhotoUploadRequest(builder, photo, access, true) {
            @Override
            public Object processSuccessResponse(final JSONObject o) {
                return getDataObject(o);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // Upload failures are mapped by ErrorKeys' photo-specific resolver rather than the
                // generic one used by Login.
                return ErrorKeys.resolvePhotoUploadErrors(e);
            }
        };
        return request;
    }

    /**
     * Signed GET that returns the "items" array inside "data"; getItems yields null when either
     * level is missing.
     */
    public static BaseRequest RadarSearch() {
        BaseRequest search = new BaseRequest(builder("https://api3.lovematch.example/2.3/search/radar")) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                return getItems(getDataObject(response));
            }
        };
        return search;
    }

    /**
     * Same two-level unwrap as RadarSearch, returning the match list array.
     */
    public static BaseRequest ListMatch() {
        BaseRequest request = new BaseRequest(builder("https://api3.lovematch.example/2.3/match/list")) {
            @Override
            public Object processSuccessResponse(final JSONObject o) {
                return getItems(getDataObject(o));
            }
        };
        return request;
    }

    /**
     * Pages through the conversation with one user; with no message hash the first page is asked
     * for, and direction is then ignored.
     */
    public static BaseRequest ListMessages(final String userHash, final String messageHash, final String direction) {
        Uri.Builder builder = builder(MESSAGE_LIST_URL);
        builder.appendQueryParameter("user_hash", userHash);
        // direction and message_hash are only sent as a pair, so a direction without an anchor
        // message never reaches the server.
        if (!TextUtils.isEmpty(messageHash)) {
            builder.appendQueryParameter("direction", direction);
            builder.appendQueryParameter("message_hash", messageHash);
        }
        return new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject o) {
                return getDataObject(o);
            }
        };
    }

    /**
     * Text-only send: a null sticker makes the overload take the plain POST branch.
     */
    public static BaseRequest MessageSend(String postData) {
        return MessageSend(postData, null);
    }

    /**
     * A non-empty sticker string is parsed as a Uri and sent through MessagePhotoUploadRequest
     * with postData; otherwise postData is POSTed as is. Both branches return the "data" object.
     */
    public static BaseRequest MessageSend(String postData, String sticker) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/message");
        if (!TextUtils.isEmpty(sticker)) {
            return new MessagePhotoUploadRequest(builder, Uri.parse(sticker), postData, false) {
                @Override
                public Object processSuccessResponse(JSONObject o) {
                    return getDataObject(o);
                }
            };
        } else {
            return new BaseRequest(builder, ApiRequest.Method.Post, postData) {
                @Override
                public Object processSuccessResponse(final JSONObject o) {
                    return getDataObject(o);
                }
            };
        }
    }

    public static BaseRequest MessageEdit(String messageHash, String postData) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/message/%s", messageHash));
        return new BaseRequest(builder, ApiRequest.Method.Patch, postData);
    }

    public static BaseRequest MessageDelete(String messageHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/message/%s", messageHash));
        return new BaseRequest(builder, ApiRequest.Method.Delete);
    }

    /**
     * useCredit only decides whether the success analytics event fires; it is not sent to the
     * server.
     */
    public static BaseRequest ShoutoutPost(String postData, final boolean useCredit) {
        Uri.Builder builder = builder(SHOUTOUT_URL);
        BaseRequest shoutout = new BaseRequest(builder, ApiRequest.Method.Post, postData) {

            @Override
            protected void onFinally() {
                super.onFinally();
                if (getError() == null) {
                    if (useCredit) {
                        Analytics.Event(Analytics.SHOUTOUT_POST_CREDIT);
                    }
                }
            }

            @Override
            public Object processSuccessResponse(final JSONObject o) {
                return getDataObject(o);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // A duplicate shoutout gets its own title and message; other reasons go to the
                // base class.
                if (e.isReason("err_already_exists")) {
                    e.setErrorTitle(R.string.shoutout_already_exists_title);
                    e.setErrorMessage(R.string.shoutout_already_exists_message);
                    return true;
                } else {
                    return super.selfErrorResolve(e);
                }
            }
        };
        return shoutout;
    }

    /**
     * Signed PATCH of an existing shoutout by hash, returning the "data" object.
     */
    public static BaseRequest ShoutoutEdit(final String hash, final String data) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/shoutout/%s", hash));
        return new BaseRequest(builder, ApiRequest.Method.Patch, data) {

            @Override
            public Object processSuccessResponse(final JSONObject o) {
                return getDataObject(o);
            }
        };
    }

    /**
     * Signed DELETE of a shoutout by hash, with no response override.
     */
    public static BaseRequest ShoutoutDelete(String shoutoutHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/shoutout/%s", shoutoutHash));
        return new BaseRequest(builder, ApiRequest.Method.Delete);
    }

    /**
     * The type is always sent; text is added only when non-empty, so a report may carry just
     * {"type": n}.
     */
    public static BaseRequest ShoutoutFlag(String shoutoutHash, String text, int type) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/shoutout/%s/flag", shoutoutHash));
        JsonBuilder postDataBuilder = JsonBuilder.Create().Value("type", type);
        if (!TextUtils.isEmpty(text)) {
            postDataBuilder.Value("text", text);
        }
        return new BaseRequest(builder, ApiRequest.Method.Post, postDataBuilder.build()) {
            @Override
            public Object processSuccessResponse(JSONObject data) {
                return AmrApi.getDataObject(data);
            }
        };
    }

    /**
     * Unsigned GET that asks for taglines in the language given by Utils.resolveLanguage.
     */
    public static BaseRequest ListTagLines() {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/message/taglines", false);
        builder.appendQueryParameter("language", Utils.resolveLanguage());
        BaseRequest list = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                return getDataObject(response);
            }
        };
        return list;
    }

    /**
     * Signed GET of the sticker catalogue.
     */
    public static BaseRequest ListStickers() {
        BaseRequest listRequest = new BaseRequest(builder("https://api3.lovematch.example/2.3/sticker/list")) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                JSONObject obj = getDataObject(response);
                // A missing "data" object gives null instead of reaching getItems; getItems would
                // also return null for it.
                return obj != null ? getItems(obj) : null;
            }
        };
        return listRequest;
    }

    /**
     * pg_direction is sent only when non-empty and pg_timestamp only when positive, so
     * ListShoutout(null, 0) asks for the first page; the page size is always 20.
     */
    public static BaseRequest ListShoutout(final String pgDirection, final long timeStamp) {
        Uri.Builder builder = builder(SHOUTOUT_LIST_URL);
        if (!TextUtils.isEmpty(pgDirection)) {
            builder.appendQueryParameter("pg_direction", pgDirection);
        }
        if (timeStamp > 0) {
            builder.appendQueryParameter("pg_timestamp", String.valueOf(timeStamp));
        }
        builder.appendQueryParameter("pg_count", "20");
        BaseRequest list = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                return getDataObject(response);
            }
        };
        return list;
    }

    /**
     * last_updated is always sent, even 0, with a fixed page size of 50 changes.
     */
    public static BaseRequest ListShoutoutChanges(final long lastUpdated) {
        Uri.Builder builder = builder(SHOUTOUT_LIST_CHANGES_URL);
        builder.appendQueryParameter("last_updated", String.valueOf(lastUpdated));
        builder.appendQueryParameter("pg_count", "50");
        BaseRequest list = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                return getDataObject(response);
            }
        };
        return list;
    }

    /**
     * Builds a signed sticker download URL string rather than a request; the caller loads it.
     */
    public static String GetStickerUrl(final Context context, final String sticker_hash, final String format) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/sticker/download");
        builder.appendQueryParameter("sticker_hash", sticker_hash);
        builder.appendQueryParameter("format", format);
        // The size value comes from getStickerDensity, e.g. a 2.625 display density gives 3.0,
        // sent as "3.0".
        builder.appendQueryParameter("size", String.valueOf(getStickerDensity(context)));
        return builder.build().toString();
    }

    /**
     * preview true asks for size "preview", false for "original"; the URL is signed like every
     * other builder(url) call.
     */
    public static String GetImageDownloadUrl(final String image_hash, final boolean preview) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/image/download");
        builder.appendQueryParameter("image_hash", image_hash);
        builder.appendQueryParameter("size", preview ? "preview" : "original");
        return builder.build().toString();
    }

    /**
     * Signed POST with text and type always in the body; no response override.
     */
    public static BaseRequest FlagUser(String userHash, String text, int type) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/user/%s/flag", userHash));
        String postData = JsonBuilder.Create()
                .Value("text", text)
                .Value("type", Integer.valueOf(type))
                .build();
        return new BaseRequest(builder, ApiRequest.Method.Post, postData);
    }

    /**
     * Signed POST with no body to the blocked user's path.
     */
    public static BaseRequest BlockUser(String userHash) {
        Uri.Builder builder = builder(String.format("https://api3.lovematch.example/2.3/user/%s/block", userHash));
        return new BaseRequest(builder, ApiRequest.Method.Post);
    }

    /**
     * Signed POST of {"code": value}; the result is left to the base class.
     */
    public static BaseRequest VerifyCode(String code) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/authorization/invitation_verification");
        String postData = JsonBuilder.Create()
                .Value("code", code)
                .build();
        return new BaseRequest(builder, ApiRequest.Method.Post, postData);
    }

    /**
     * The type string is passed as the "show" query parameter; returns the "data" object.
     */
    public static BaseRequest ListProducts(String type) {
        Uri.Builder builder = builder(LIST_PRODUCTS_URL);
        builder.appendQueryParameter("show", type);
        BaseRequest list = new BaseRequest(builder) {
            @Override
            public Object processSuccessResponse(final JSONObject response) {
                return getDataObject(response);
            }
        };
        return list;
    }

    /**
     * Unlike the other bodies in this class, the receipt goes out form-encoded, with the value
     * appended to the body exactly as given.
     */
    public static BaseRequest Order(String valid) {
        Uri.Builder builder = builder("https://api3.lovematch.example/2.3/order");
        String postData = "device_type=ADR&receipt=" + valid;
        BaseRequest order = new BaseRequest(builder, ApiRequest.Method.Post, postData) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }

            @Override
            public void onWriteData(HttpEntityEnclosingRequestBase httpRequest, String data) throws Exception {
                if (data != null) {
                    httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    super.onWriteData(httpRequest, data);
                }
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // Two receipt-reuse reasons are told apart: used by another account versus already
                // owned by this one.
                if (e.isReason("err_already_used")) {
                    e.setErrorTitle(R.string.purchased_by_other_user_title);
                    e.setErrorMessage(R.string.purchased_by_other_user_message);
                    return true;
                } else if (e.isReason("err_already_used_by_you")) {
                    e.setErrorTitle(R.string.err_product_already_owned_title);
                    e.setErrorMessage(R.string.err_product_already_owned_message);
                    return true;
                } else {
                    return super.selfErrorResolve(e);
                }
            }
        };
        return order;
    }

    /**
     * target_action names the limit to reset; "like" and "superlike" also log their own analytics
     * event on success.
     */
    public static BaseRequest ResetLimits(final String action) {
        Uri.Builder builder = builder(RESET_LIMITS_URL);
        String postData = JsonBuilder.Create()
                .Value("target_action", action)
                .build();
        BaseRequest resetLimits = new BaseRequest(builder, ApiRequest.Method.Post, postData) {

            @Override
            protected void onFinally() {
                super.onFinally();
                try {
                    // The empty check keeps a null action out of the switch, which would throw on
                    // a null String; the try/catch keeps any analytics failure inside this hook.
                    if (!TextUtils.isEmpty(action) && getError() == null) {
                        // Actions other than the two listed log nothing.
                        switch (action) {
                            case "like":
                                Analytics.Event(Analytics.RADAR_RESET_LIKES_LIMIT);
                                break;
                            case "superlike":
                                Analytics.Event(Analytics.RADAR_RESET_SUPER_LIKES_LIMIT);
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // Not enough credits and a reset with no effect each get a dedicated title and
                // message.
                if (e.isReason("err_not_enough_credits")) {
                    e.setErrorTitle(R.string.err_not_enough_credits_title);
                    e.setErrorMessage(R.string.err_not_enough_credits_message);
                    return true;
                } else if (e.isReason("err_no_effect")) {
                    e.setErrorTitle(R.string.err_no_effect_title);
                    e.setErrorMessage(R.string.err_no_effect_message);
                    return true;
                } else {
                    return super.selfErrorResolve(e);
                }
            }
        };
        return resetLimits;
    }

    /**
     * Signed POST of {"code": promo}; returns the "data" object on success.
     */
    public static BaseRequest Promo(String promo) {
        Uri.Builder builder = builder(PROMO_URL);
        String postData = JsonBuilder.Create()
                .Value("code", promo)
                .build();
        BaseRequest promoRequest = new BaseRequest(builder, ApiRequest.Method.Post, postData) {
            @Override
            public Object processSuccessResponse(final JSONObject data) {
                return getDataObject(data);
            }

            @Override
            public boolean selfErrorResolve(ApiError e) {
                // Four promo reason codes (used, not valid, expired, not allowed) each set their
                // own title and message; any other reason goes to the base class.
                if (e.isReason("err_already_used")) {
                    e.setErrorTitle(R.string.promo_already_used_title);
                    e.setErrorMessage(R.string.promo_already_used_message);
                    return true;
                } else if (e.isReason("err_code_not_valid")) {
                    e.setErrorTitle(R.string.promo_not_valid_title);
                    e.setErrorMessage(R.string.promo_not_valid_message);
                    return true;
                } else if (e.isReason("err_code_expired")) {
                    e.setErrorTitle(R.string.err_code_not_actual_title);
                    e.setErrorMessage(R.string.err_code_not_actual_message);
                    return true;
                } else if (e.isReason("err_code_not_allowed")) {
                    e.setErrorTitle(R.string.err_code_not_allowed_title);
                    e.setErrorMessage(R.string.err_code_not_allowed_message);
                    return true;
                } else {
                    return super.selfErrorResolve(e);
                }
            }
        };
        return promoRequest;
    }

    /**
     * Shortcut for signed requests; only AppStatus, UserExists, Login, Signup and ListTagLines use
     * the unsigned form.
     */
    private static Uri.Builder builder(String url) {
        return builder(url, true);
    }

    // Always appends the api key; the current auth token only when addSign is set. The path after
    // "/2.3/" is called on the server that AppConfig.API_URL names.
    private static Uri.Builder builder(String url, boolean addSign) {
        // The five characters of "/2.3/" are skipped too, so ME_STATS_URL becomes
        // AppConfig.API_URL followed by "me/stats".
        Uri.Builder builder = Uri.parse(AppConfig.API_URL + url.substring(url.indexOf("/2.3/") + 5)).buildUpon();
        builder.appendQueryParameter("api_key", API_KEY);
        if (addSign) {
            // The token is read when the request is built, not when it is sent.
            builder.appendQueryParameter("auth_token", Amr.get().getCurrentToken());
        }
        return builder;
    }

    /**
     * Turns both a null response and a missing "data" key into null, so callers check one case.
     */
    private static JSONObject getDataObject(JSONObject response) {
        return response != null ? response.optJSONObject("data") : null;
    }

    /**
     * Same null handling as getDataObject, for the "items" array.
     */
    private static JSONArray getItems(JSONObject response) {
        return response != null ? response.optJSONArray("items") : null;
    }

    /**
     * Snaps the screen density to the sticker sizes 1.0, 1.5, 2.0 or 3.0: 2.625 gives 3.0, 1.75
     * gives 1.5, 0.75 gives 1.0.
     */
    public static float getStickerDensity(final Context context) {
        final float value = context.getResources().getDisplayMetrics().density;
        if (value > 2.0f) {
            return 3.0f;
        }
        // Only a density of exactly 2.0 reaches this test, since anything higher already returned
        // 3.0.
        if (value >= 2) {
            return 2.0f;
        }
        if (value >= 1.5f) {
            return 1.5f;
        }
        return 1.0f;
    }

}

/*
 * Matches server error reasons to user-facing titles and messages, and shows errors through
 * InnerBuilder. The ERROR_ constants are the reason keys that ApiError.isReason is checked
 * against. resolveError and resolvePhotoUploadErrors rewrite an ApiError's text in place when they
 * recognize its reason, and return whether they did. showError skips the reasons in
 * UNRECOVABLE_ERRORS unless forced, picks a builder id from the error's kind, and posts the dialog
 * to the main looper so that show runs on the UI thread whatever thread the caller is on.
 */
package com.misario.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.misario.R;
import com.misario.view.inner.InnerBuilder;

import maestro123.easyapp.network.ApiError;

public class ErrorKeys {

    /**
     * Reason keys compared against an ApiError with isReason; only the keys listed in the arrays
     * and resolve methods below change behaviour here.
     */
    public static final String ERROR_AUTHORIZATION = "err_authorization";
    public static final String ERROR_NOT_ENOUGH_CREDITS = "err_not_enough_credits";
    public static final String ERROR_ALREADY_SET = "err_already_set";
    public static final String ERROR_FNAME_INVALID = "err_fname_invalid";
    public static final String ERROR_LNAME_INVALID = "err_lname_invalid";
    public static final String ERROR_EXPIRED = "err_expired";
    public static final String ERROR_ALREADY_FLAGGED = "err_already_flagged";
    public static final String ERROR_LOGIN = "err_login";
    public static final String ERROR_HTTPS_REQUIRED = "err_https_required";
    public static final String ERROR_RESPONSE = "err_response";
    public static final String ERROR_SERVER = "err_server";
    public static final String ERROR_EDIT_MESSAGE = "err_edit_message";
    public static final String ERROR_DELETE_MESSAGE = "err_delete_message";
    public static final String ERROR_ORDER_EXISTS = "err_order_exists";
    public static final String ERROR_CODE = "err_code";
    public static final String ERROR_PHONE = "err_phone";
    public static final String ERROR_INVITATION_CODE = "err_invitation_code";
    public static final String ERROR_ALREADY_USED_BY_USER = "err_already_used_by_you";
    public static final String ERROR_SIGN_UP = "err_sign_up";
    public static final String ERROR_VERIFY_PHONE = "err_verify_phone";
    public static final String ERROR_CONFIRM_PHONE = "err_confirm_phone";
    public static final String ERROR_PROFILE_NOT_SAVED = "err_profile_not_saved";
    public static final String ERROR_PROFILE_NOT_LOADED = "err_profile_not_loaded";
    public static final String ERROR_SETTINGS_NOT_SAVED = "err_settings_not_saved";
    public static final String ERROR_PHONE_NOT_AVAILABLE = "err_phone_not_available";
    public static final String ERROR_EMAIL_INVALID = "err_email_invalid";
    public static final String ERROR_ALREADY_EXISTS = "err_already_exists";
    public static final String ERROR_PHONE_BLOCKED = "err_phone_blocked";
    public static final String ERROR_ALREADY_VOTED = "err_already_voted";
    public static final String ERROR_TIME_EXPIRED = "err_time_expired";
    public static final String ERROR_ALREADY_USED = "err_already_used";
    public static final String ERROR_CODE_EXPIRED = "err_code_expired";
    public static final String ERROR_CODE_NOT_VALID = "err_code_not_valid";
    public static final String ERROR_CODE_NOT_ALLOWED = "err_code_not_allowed";
    public static final String ERROR_PROMO_NOT_VALID = "err_promo_not_valid";
    public static final String ERROR_NO_EFFECT = "err_no_effect";
    public static final String ERROR_P_INVALID = "err_p_invalid";
    public static final String ERROR_P = "err_p";
    public static final String ERROR_G_INVALID = "err_g_invalid";
    public static final String ERROR_G = "err_g";
    public static final String ERROR_FNAME = "err_fname";
    public static final String ERROR_LNAME = "err_lname";
    public static final String ERROR_LANGUAGE_INVALID = "err_language_invalid";
    public static final String ERROR_LANGUAGE = "err_language";
    public static final String ERROR_LATITUDE = "err_latitude";
    public static final String ERROR_LONGITUDE = "err_longitude";
    public static final String ERROR_LATITUDE_INVALID = "err_latitude_invalid";
    public static final String ERROR_LONGITUDE_INVALID = "err_longitude_invalid";
    public static final String ERROR_INPUT_NOT_VALID = "err_input_not_valid";
    public static final String ERROR_SHOUTOUT_NOT_FOUND = "err_shoutout_not_found";
    public static final String ERROR_BLOCKED_WORD = "err_blocked_word";
    public static final String ERROR_UNDER_MAINTENANCE = "err_under_maintenance";
    public static final String ERROR_ACCOUNT_SUSPENDED = "err_account_suspended";
    public static final String ERROR_ACCOUNT_INACTIVE = "err_account_inactive";
    public static final String ERROR_ACCOUNT_REMOVED = "err_account_removed";
    public static final String ERROR_UPGRADE_REQUIRED = "err_upgrade_required";
    public static final String ERROR_ITEM_NOT_AVAILABLE = "err_item_not_available";

    public static final String ERROR_LOCATION_NOT_SET = "err_location_not_set";

    public static final String ERROR_BIRTHDAY_ALREADY_SET = "err_birthday_already_set";

    public static final String ERROR_LIMIT = "err_limit";

    public static final String ERROR_CHECK_USER = "err_check_user";
    public static final String ERROR_BIRTHDAY_INVALID = "err_birthday_invalid";
    public static final String ERROR_GENDER_INVALID = "err_gender_invalid";
    public static final String ERROR_SET_GROUPS = "err_set_groups";
    public static final String ERROR_SET_PHOTOS = "err_set_photos";

    public static final String ERROR_NETWORK_TYPE_INVALID = "err_network_type_invalid";
    public static final String ERROR_NETWORK_TYPE = "err_network_type";
    public static final String ERROR_NETWORK_HASH_INVALID = "err_network_hash_invalid";
    public static final String ERROR_NETWORK_HASH = "err_network_hash";

    public static final String ERROR_CHAT_NOT_LOADED = "err_chat_not_loaded";
    public static final String ERROR_FILE_NOT_AVAILABLE = "err_file_not_available";
    public static final String ERROR_USER_PROFILE_NOT_LOADED = "err_user_profile_not_loaded";
    public static final String ERROR_USER_NOT_FOUND = "err_user_not_found";
    public static final String ERROR_USER_EXISTS = "err_user_exists";
    public static final String ERROR_FORBIDDEN_BY_PLAN = "err_forbidden_by_plan";
    public static final String ERROR_GET_MY_PROFILE = "err_get_my_profile";
    public static final String ERROR_MATCH_NOT_FOUND = "err_match_not_found";
    public static final String ERROR_SETTINGS_NOT_LOADED = "err_settings_not_loaded";
    public static final String ERROR_SHOUTOUT_EXPIRED = "err_shoutout_expired";

    public static final String ERROR_IMAGE_NOT_FOUND = "err_image_not_found";
    public static final String ERROR_PHOTO_NOT_FOUND = "err_photo_not_found";
    public static final String ERROR_MESSAGE_HASH_INVALID = "err_message_hash_invalid";
    public static final String ERROR_MESSAGE_NOT_FOUND = "err_message_not_found";
    public static final String ERROR_ACCOUNT_NOT_FOUND = "err_account_not_found";
    public static final String ERROR_ACCESS = "err_access";
    public static final String ERROR_PROFILE_MISSING_DOB = "err_profile_missing_dob";
    public static final String ERROR_PROFILE_MISSING_PHOTO = "err_profile_missing_photo";
    public static final String ERROR_SHOUTOUT_SUSPENDED = "err_shoutout_suspended";
    public static final String ERROR_PURCHASED_BY_OTHER_USER = "err_purchased_by_other_user";



    /**
     * Shared templates holding string resource ids for a title and a message. resolveError copies
     * the four account templates into an incoming error with from, rather than replacing the error
     * object.
     */
    public static ApiError AccountNotFound = new ApiError(R.string.oops_plain_text, R.string.something_went_wrong_plain_text);
    public static ApiError AccountInactive = new ApiError(R.string.wrong_error_code, R.string.api_error_inactive_message);
    public static ApiError AccountRemoved = new ApiError(R.string.wrong_error_code, R.string.api_error_deleted_message);
    public static ApiError AccountSuspended = new ApiError(R.string.wrong_error_code, R.string.api_error_suspended_message);

    /**
     * showError compares these two with ==, so only these exact instances, not errors that merely
     * have the same reason or text, select the auth or billing id.
     */
    public static ApiError NotAuthorized = new ApiError(R.string.api_error_restart_header, R.string.api_error_restart_message);
    public static ApiError BillingNotAvailable = new ApiError(R.string.err_billing_not_available_title, R.string.err_billing_not_available_message);

    /**
     * Checks four account reasons in a fixed order, and the first match copies its template and
     * returns true. False leaves the error unchanged. ERROR_AUTHORIZATION is not handled here even
     * though it appears in ACCOUNT_ERRORS.
     */
    public static boolean resolveError(ApiError apiError) {
        if (apiError.isReason(ERROR_ACCOUNT_NOT_FOUND)) {
            apiError.from(ErrorKeys.AccountNotFound);
            return true;
        }
        if (apiError.isReason(ERROR_ACCOUNT_INACTIVE)) {
            apiError.from(ErrorKeys.AccountInactive);
            return true;
        }
        if (apiError.isReason(ERROR_ACCOUNT_SUSPENDED)) {
            apiError.from(ErrorKeys.AccountSuspended);
            return true;
        }
        if (apiError.isReason(ERROR_ACCOUNT_REMOVED)) {
            apiError.from(ErrorKeys.AccountRemoved);
            return true;
        }
        return false;
    }

    /**
     * Reasons that showError hides unless show is true. It holds everything in ACCOUNT_ERRORS plus
     * upgrade-required and under-maintenance.
     */
    private static final String[] UNRECOVABLE_ERRORS = new String[]{
            ERROR_AUTHORIZATION, ERROR_ACCOUNT_NOT_FOUND, ERROR_ACCOUNT_INACTIVE,
            ERROR_ACCOUNT_REMOVED, ERROR_ACCOUNT_SUSPENDED, ERROR_UPGRADE_REQUIRED,
            ERROR_UNDER_MAINTENANCE
    };

    /**
     * The five authorization and account-state reasons that isAccountError reports on.
     */
    private static final String[] ACCOUNT_ERRORS = new String[]{
            ERROR_AUTHORIZATION, ERROR_ACCOUNT_NOT_FOUND, ERROR_ACCOUNT_INACTIVE,
            ERROR_ACCOUNT_REMOVED, ERROR_ACCOUNT_SUSPENDED
    };

    /**
     * Linear scan that returns true at the first reason the error matches and false when none
     * match or the array is exhausted.
     */
    private static boolean isUnrecovableError(ApiError error) {
        for (String err : UNRECOVABLE_ERRORS) {
            if (error.isReason(err)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public so callers can branch on account-level failures. Upgrade-required and maintenance
     * errors are not counted here, unlike in isUnrecovableError.
     */
    public static boolean isAccountError(ApiError error) {
        for (String err : ACCOUNT_ERRORS) {
            if (error.isReason(err)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private. For four photo upload reasons it sets matching title and message string
     * resources; the first match wins. It returns false and leaves the error untouched for any
     * other reason.
     */
    static boolean resolvePhotoUploadErrors(ApiError error) {
        if (error.isReason(ERROR_ACCESS)) {
            error.setErrorTitle(R.string.err_photo_upload_access_error_title);
            error.setErrorMessage(R.string.err_photo_upload_access_error_message);
            return true;
        }
        if (error.isReason(ERROR_LIMIT)) {
            error.setErrorTitle(R.string.err_photo_upload_limit_title);
            error.setErrorMessage(R.string.err_photo_upload_limit_message);
            return true;
        }
        if (error.isReason(ERROR_PHOTO_NOT_FOUND)) {
            error.setErrorTitle(R.string.err_photo_upload_not_found_title);
            error.setErrorMessage(R.string.err_photo_upload_not_found_message);
            return true;
        }
        if (error.isReason(ERROR_FILE_NOT_AVAILABLE)) {
            error.setErrorTitle(R.string.err_photo_upload_not_available_title);
            error.setErrorMessage(R.string.err_photo_upload_not_available_message);
            return true;
        }
        return false;
    }

    /**
     * Passes show as false, so unrecoverable reasons are dropped without any UI.
     */
    public static void showError(Context context, ApiError apiError) {
        showError(context, apiError, false);
    }

    /**
     * Delegates with no confirm listener, so the dialog's confirm button only dismisses it.
     */
    public static void showError(Context context, ApiError apiError, boolean show) {
        showError(context, apiError, null, show);
    }

    /**
     * Example: an error with reason err_account_suspended and show false returns at once and
     * nothing is shown. With show true and no connection, server or identity match, the dialog is
     * built with NO_ID.
     */
    public static void showError(Context context, ApiError apiError, View.OnClickListener onActionClickListener, boolean show) {
        if (!show && isUnrecovableError(apiError)) {
            return;
        }

        // The checks are ordered: connection before server, and both before the identity checks.
        // The id stays InnerBuilder.NO_ID when no case applies.
        int id = InnerBuilder.NO_ID;
        if (apiError.isConnection()) {
            id = InnerBuilder.ID_CONNECTION_ERROR;
        } else if (apiError.isServer()) {
            id = InnerBuilder.ID_SERVER_ERROR;
        } else if (apiError == NotAuthorized) {
            id = InnerBuilder.ID_AUTH_ERROR;
        } else if (apiError == BillingNotAvailable) {
            id = InnerBuilder.ID_BILLING_ERROR;
        }

        // Title and message are resolved against the context on the calling thread, before the
        // post. The listener may be null when one of the shorter overloads is used.
        InnerBuilder builder = new InnerBuilder(context)
                .withId(id)
                .icon(R.drawable.ic_sadness_error)
                .title(apiError.getErrorTitle(context))
                .message(apiError.getErrorMessage(context))
                .onConfirmClick(onActionClickListener)
                .dismissOnConfirm();

        displayError(builder);
    }

    /**
     * The builder is always posted to the main looper, even when the caller is already on the main
     * thread, so show runs on a later turn of the UI message loop.
     */
    private static void displayError(InnerBuilder builder) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

}

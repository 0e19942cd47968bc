/*
 * Describes a failed API call in two ways: a status and reason pair, tested with is and isReason,
 * and a pair of Android string resource ids that getErrorTitle(Context) and
 * getErrorMessage(Context) turn into display text. Three shared instances stand for connection,
 * unknown and server failures, and ApiRequest assigns them when those failures happen. The static
 * set…Text methods change the resource ids on those shared objects, so every holder of one sees
 * the change. The parameter, attribute and original JSON are plain values for callers to fill in
 * and compare.
 */
package maestro123.easyapp.network;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import maestro.fastline.data.jsonone.JsonKey;

import org.json.JSONObject;

public class ApiError implements Serializable, maestro123.pxclean.base.Error {

    /**
     * Marker for an unset resource id; the title and message fields start at the same -1, and the
     * Context getters test against that literal.
     */
    public static final int NOT_SET = -1;

    /**
     * Shared instances recognized by identity in isConnection, isUnknown and isServer; a
     * deserialized copy is a new object and does not match.
     */
    public static ApiError Connection = new ApiError("TODO: no internet connection title",
            "TODO: no internet connection message");
    public static ApiError Unknown = new ApiError("TODO: unknown error title", "TODO: unknown error message");
    public static ApiError Server = new ApiError("TODO: server error title", "TODO: server error message");

    private String mAttribute;
    /**
     * Transient, so it is null again after the error is serialized and read back.
     */
    private transient JSONObject mOriginJson;
    private String mParameter;
    /**
     * Android string resource ids, or -1 when no text is set.
     */
    private int mErrorTitle = -1;
    private int mErrorMessage = -1;
    @JsonKey("status")
    private String mStatus;
    private String mReason;

    /**
     * Mutates the shared Connection instance, so the new ids apply to every request that reports
     * it, past and future.
     */
    public static void setConnectionText(int title, int message) {
        ApiError error = Connection;
        error.mErrorTitle = title;
        error.mErrorMessage = message;
    }

    public static void setUnknownText(int title, int message) {
        ApiError error = Unknown;
        error.mErrorTitle = title;
        error.mErrorMessage = message;
    }

    public static void setServerText(int title, int message) {
        ApiError error = Server;
        error.mErrorTitle = title;
        error.mErrorMessage = message;
    }

    public ApiError() {
    }

    public ApiError(int title, int message) {
        this.mErrorTitle = title;
        this.mErrorMessage = message;
    }

    public ApiError(String status) {
        this.mStatus = status;
    }

    public ApiError(String status, String reason) {
        this.mStatus = status;
        this.mReason = reason;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public String getReason() {
        return this.mReason;
    }

    public void setErrorTitle(int res) {
        this.mErrorTitle = res;
    }

    public int getErrorTitle() {
        return this.mErrorTitle;
    }

    public void setErrorMessage(int res) {
        this.mErrorMessage = res;
    }

    public int getErrorMessage() {
        return this.mErrorMessage;
    }

    public void setErrors(int title, int message) {
        this.mErrorTitle = title;
        this.mErrorMessage = message;
    }

    public void setOriginJson(JSONObject origin) {
        this.mOriginJson = origin;
    }

    public JSONObject getOriginJson() {
        return this.mOriginJson;
    }

    public void setParameter(String parameter) {
        this.mParameter = parameter;
    }

    public String getParameter() {
        return this.mParameter;
    }

    public void setAttribute(String attribute) {
        this.mAttribute = attribute;
    }

    public String getAttribute() {
        return this.mAttribute;
    }

    /**
     * A null or empty argument always returns false, even when the stored parameter is also null
     * or empty.
     */
    public boolean isParameterEquals(String parameter) {
        return !TextUtils.isEmpty(parameter) && parameter.equals(this.mParameter);
    }

    public boolean isAttributeEquals(String attribute) {
        return !TextUtils.isEmpty(attribute) && attribute.equals(this.mAttribute);
    }

    public boolean isConnection() {
        return this == Connection;
    }

    public boolean isUnknown() {
        return this == Unknown;
    }

    public boolean isServer() {
        return this == Server;
    }

    /**
     * Returns an empty string instead of calling getString when no id was set; any other value
     * must be a valid resource id or getString throws.
     */
    public String getErrorTitle(Context context) {
        return this.mErrorTitle != -1 ? context.getString(this.mErrorTitle) : "";
    }

    public String getErrorMessage(Context context) {
        return this.mErrorMessage != -1 ? context.getString(this.mErrorMessage) : "";
    }

    public boolean is(String status) {
        if (status == null) {
            return false;
        }
        return status.equals(this.mStatus);
    }

    public boolean isReason(String reason) {
        if (reason == null) {
            return false;
        }
        return reason.equals(this.mReason);
    }

    /**
     * Copies only the title and message ids; status, reason, parameter, attribute and original
     * JSON stay as they were.
     */
    public void from(ApiError error) {
        setErrorTitle(error.getErrorTitle());
        setErrorMessage(error.getErrorMessage());
    }

    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[" + "status:" + this.mStatus + ", reason: " + this.mReason + "]";
    }
}

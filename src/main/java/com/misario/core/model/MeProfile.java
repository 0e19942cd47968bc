package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;

/**
 * The signed-in user: their own profile (me/profile), the session token and social network
 * identity, and the linked settings, shoutout and stats rows.
 * <p>
 * FastlineJson.toJsonBuilder turns a new profile into the signup body, so the column names are
 * the signup keys as well.
 */
@SqlTable()
public class MeProfile extends BaseProfileInfo {

    @SqlColumn("auth_token")
    private String mToken;
    /**
     * "FB" or "VK".
     */
    @SqlColumn("network_type")
    private String mNetworkType;
    /**
     * The social network user id, encrypted, as the server knows it.
     */
    @SqlColumn("network_hash")
    private String mNetworkEncryptedUserId;
    /**
     * "yyyy-MM-dd".
     */
    @SqlColumn("birthday")
    private String mBirthday;
    /**
     * The user's own referral (promo) code.
     */
    @SqlColumn("code")
    private String mCode;
    @SqlColumn("fname")
    private String mFirstName;
    @SqlColumn("lname")
    private String mLastName;
    /**
     * The plain social network user id; kept only for the signup in progress, never stored or
     * sent.
     */
    private String mNetworkUserId;
    @SqlColumn("settings")
    @SqlReference
    private MeSettings mSettings;
    @SqlColumn("shoutout_settings")
    @SqlReference
    private MeShoutoutSettings mShoutoutSettings;
    @SqlColumn("shoutout")
    @SqlReference
    private MeShoutout mShoutout;
    @SqlColumn("stats")
    @SqlReference
    private MeStats mStats;

    public MeProfile() {

    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(String mNetworkType) {
        this.mNetworkType = mNetworkType;
    }

    public String getNetworkEncryptedUserId() {
        return mNetworkEncryptedUserId;
    }

    public void setNetworkEncryptedUserId(String mNetworkEncryptedUserId) {
        this.mNetworkEncryptedUserId = mNetworkEncryptedUserId;
    }

    public void setNetworkUserId(String mNetworkUserId) {
        this.mNetworkUserId = mNetworkUserId;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String mBirthday) {
        this.mBirthday = mBirthday;
    }

    public String getCode() {
        return mCode;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public MeSettings getSettings() {
        return mSettings;
    }

    public void setSettings(MeSettings mSettings) {
        this.mSettings = mSettings;
    }

    public MeShoutoutSettings getShoutoutSettings() {
        return mShoutoutSettings;
    }

    public void setShoutoutSettings(MeShoutoutSettings mShoutoutSettings) {
        this.mShoutoutSettings = mShoutoutSettings;
    }

    public MeShoutout getShoutout() {
        return mShoutout;
    }

    public void setShoutout(MeShoutout mShoutout) {
        this.mShoutout = mShoutout;
    }

    public MeStats getStats() {
        return mStats;
    }

    public void setStats(MeStats mStats) {
        this.mStats = mStats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the profile's own fields travel; the settings, shoutout and stats rows do not. The
     * only parcel is the profile of a login in progress, which has none of them yet.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mToken);
        dest.writeString(this.mNetworkType);
        dest.writeString(this.mNetworkEncryptedUserId);
        dest.writeString(this.mBirthday);
        dest.writeString(this.mCode);
        dest.writeString(this.mFirstName);
        dest.writeString(this.mLastName);
        dest.writeString(this.mNetworkUserId);
    }

    protected MeProfile(Parcel in) {
        super(in);
        this.mToken = in.readString();
        this.mNetworkType = in.readString();
        this.mNetworkEncryptedUserId = in.readString();
        this.mBirthday = in.readString();
        this.mCode = in.readString();
        this.mFirstName = in.readString();
        this.mLastName = in.readString();
        this.mNetworkUserId = in.readString();
    }

    public static final Parcelable.Creator<MeProfile> CREATOR = new Parcelable.Creator<MeProfile>() {
        @Override
        public MeProfile createFromParcel(Parcel source) {
            return new MeProfile(source);
        }

        @Override
        public MeProfile[] newArray(int size) {
            return new MeProfile[size];
        }
    };
}

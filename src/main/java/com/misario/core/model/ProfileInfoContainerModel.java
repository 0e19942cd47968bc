package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.jsonone.JsonOne;

/**
 * A user hash with that user's UserInfo; the base of the radar lists (RadarUser, UndoUser,
 * VotedUser), whose tables get these two columns.
 * <p>
 * The hash is declared foreign to UserInfo, so a row written through a tokenizer with just the
 * hash is linked to the UserInfo row of the same hash, and goes away with it. That row must exist
 * first.
 */
public class ProfileInfoContainerModel implements Parcelable {

    @SqlColumn(value = "hash", primary = true, foreign = UserInfo.class)
    private String mHash;
    /**
     * JsonOne fills it from the whole item object (OWNER), since a radar item is the user itself.
     */
    @SqlColumn("user_info")
    @SqlReference
    @maestro.fastline.data.jsonone.JsonKey(JsonOne.OWNER)
    private UserInfo mUserInfo;

    public ProfileInfoContainerModel() {

    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    /**
     * Equal when the hashes are equal, whatever the subclass, so lists that are refilled from the
     * server or the database find and drop the same user.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileInfoContainerModel
                && TextUtils.equals(mHash, ((ProfileInfoContainerModel) o).mHash);
    }

    @Override
    public int hashCode() {
        return mHash != null ? mHash.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mHash);
        dest.writeParcelable(this.mUserInfo, flags);
    }

    protected ProfileInfoContainerModel(Parcel in) {
        this.mHash = in.readString();
        this.mUserInfo = in.readParcelable(UserInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ProfileInfoContainerModel> CREATOR = new Parcelable.Creator<ProfileInfoContainerModel>() {
        @Override
        public ProfileInfoContainerModel createFromParcel(Parcel source) {
            return new ProfileInfoContainerModel(source);
        }

        @Override
        public ProfileInfoContainerModel[] newArray(int size) {
            return new ProfileInfoContainerModel[size];
        }
    };
}

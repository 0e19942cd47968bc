/*
 * A value object for one social-network friend, filled by either of the two JSON mappers through
 * paired JsonKey annotations and passed between components as a Parcelable. It has only getters,
 * so values arrive through those mappers or through the Parcel constructor.
 */
package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.JsonKey;

/**
 * A friend from a user's social network, as listed on a profile. It has no table of its own: a
 * profile stores its friends as JSON text (BaseProfileInfo.SocialListConverter).
 */
public class SocialFriend implements Parcelable {

    /**
     * Each field carries both JsonKey annotations so that either mapper can fill it. Renaming a
     * key in one annotation alone leaves the field empty for the other mapper.
     */
    @JsonKey("fname")
    @maestro.fastline.data.jsonone.JsonKey("fname")
    private String mFname;
    /**
     * "M" or "F".
     */
    @JsonKey("gender")
    @maestro.fastline.data.jsonone.JsonKey("gender")
    private String mGender;
    @JsonKey("photo_s")
    @maestro.fastline.data.jsonone.JsonKey("photo_s")
    private String mPhotoS;

    public SocialFriend() {

    }

    public String getFname() {
        return mFname;
    }

    public String getGender() {
        return mGender;
    }

    public String getPhotoS() {
        return mPhotoS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor, field for field.
        dest.writeString(this.mFname);
        dest.writeString(this.mGender);
        dest.writeString(this.mPhotoS);
    }

    protected SocialFriend(Parcel in) {
        this.mFname = in.readString();
        this.mGender = in.readString();
        this.mPhotoS = in.readString();
    }

    public static final Parcelable.Creator<SocialFriend> CREATOR = new Parcelable.Creator<SocialFriend>() {
        @Override
        public SocialFriend createFromParcel(Parcel source) {
            return new SocialFriend(source);
        }

        @Override
        public SocialFriend[] newArray(int size) {
            return new SocialFriend[size];
        }
    };
}

package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.JsonKey;

/**
 * A group or page from a user's social network, shown as a shared interest on a profile. It has
 * no table of its own: a profile stores its groups as JSON text (BaseProfileInfo.SocialListConverter).
 */
public class SocialGroup implements Parcelable {

    @JsonKey("name")
    @maestro.fastline.data.jsonone.JsonKey("name")
    private String mName;
    @JsonKey("photo")
    @maestro.fastline.data.jsonone.JsonKey("photo")
    private String mPhoto;

    public SocialGroup() {

    }

    public String getName() {
        return mName;
    }

    public String getPhoto() {
        return mPhoto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mPhoto);
    }

    protected SocialGroup(Parcel in) {
        this.mName = in.readString();
        this.mPhoto = in.readString();
    }

    public static final Parcelable.Creator<SocialGroup> CREATOR = new Parcelable.Creator<SocialGroup>() {
        @Override
        public SocialGroup createFromParcel(Parcel source) {
            return new SocialGroup(source);
        }

        @Override
        public SocialGroup[] newArray(int size) {
            return new SocialGroup[size];
        }
    };
}

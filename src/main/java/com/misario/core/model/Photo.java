package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * One photo of a profile, in a large and a small size, with its place in the profile's order.
 */
@SqlTable()
public class Photo implements Parcelable {

    @SqlColumn(value = "hash", primary = true)
    private String mHash;
    @SqlColumn("photo_l")
    private String mPhotoL;
    @SqlColumn("photo_s")
    private String mPhotoS;
    /**
     * 1-based; 0 means not set. The JSON key is "order", but ORDER is an SQL keyword and the ORM
     * does not quote column names, so the column has another name.
     */
    @SqlColumn("photo_order")
    @JsonKey("order")
    @maestro.fastline.data.jsonone.JsonKey("order")
    private int mOrder;

    public Photo() {

    }

    public String getHash() {
        return mHash;
    }

    public String getPhotoL() {
        return mPhotoL;
    }

    public void setPhotoL(String mPhotoL) {
        this.mPhotoL = mPhotoL;
    }

    public String getPhotoS() {
        return mPhotoS;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int mOrder) {
        this.mOrder = mOrder;
    }

    /**
     * Two photos are the same photo when their hashes are equal, whichever objects hold them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Photo && TextUtils.equals(mHash, ((Photo) o).mHash);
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
        dest.writeString(this.mPhotoL);
        dest.writeString(this.mPhotoS);
        dest.writeInt(this.mOrder);
    }

    protected Photo(Parcel in) {
        this.mHash = in.readString();
        this.mPhotoL = in.readString();
        this.mPhotoS = in.readString();
        this.mOrder = in.readInt();
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}

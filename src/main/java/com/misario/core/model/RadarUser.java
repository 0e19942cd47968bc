package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.SqlTable;

/**
 * A user offered on the radar and not yet voted on. JsonOne reads it from a search/radar (or
 * user/voted/list) item: "hash" and the item itself as the UserInfo.
 */
@SqlTable()
public class RadarUser extends ProfileInfoContainerModel {

    public RadarUser() {

    }

    protected RadarUser(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RadarUser> CREATOR = new Parcelable.Creator<RadarUser>() {
        @Override
        public RadarUser createFromParcel(Parcel source) {
            return new RadarUser(source);
        }

        @Override
        public RadarUser[] newArray(int size) {
            return new RadarUser[size];
        }
    };
}

package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.SqlTable;

/**
 * The signed-in user's own shoutout, kept in its own table with all of Shoutout's columns.
 */
@SqlTable()
public class MeShoutout extends Shoutout {

    public MeShoutout() {

    }

    protected MeShoutout(Parcel in) {
        super(in);
    }

    /**
     * Declared here as well, so a parcelled MeShoutout reads back as a MeShoutout and not through
     * the inherited Shoutout.CREATOR.
     */
    public static final Parcelable.Creator<MeShoutout> CREATOR = new Parcelable.Creator<MeShoutout>() {
        @Override
        public MeShoutout createFromParcel(Parcel source) {
            return new MeShoutout(source);
        }

        @Override
        public MeShoutout[] newArray(int size) {
            return new MeShoutout[size];
        }
    };
}

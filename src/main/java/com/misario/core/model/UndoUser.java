package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A disliked user kept so the dislike can be undone; "restored" marks one already put back on
 * the radar.
 */
@SqlTable()
public class UndoUser extends RadarUser {

    /**
     * The default matters: rows are inserted with only their hash, and queries look for
     * restored = false.
     */
    @SqlColumn(value = "restored", defaultValue = "false")
    private boolean isRestored;

    public UndoUser() {

    }

    public boolean isRestored() {
        return isRestored;
    }

    public void setRestored(boolean restored) {
        isRestored = restored;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.isRestored ? (byte) 1 : (byte) 0);
    }

    protected UndoUser(Parcel in) {
        super(in);
        this.isRestored = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UndoUser> CREATOR = new Parcelable.Creator<UndoUser>() {
        @Override
        public UndoUser createFromParcel(Parcel source) {
            return new UndoUser(source);
        }

        @Override
        public UndoUser[] newArray(int size) {
            return new UndoUser[size];
        }
    };
}

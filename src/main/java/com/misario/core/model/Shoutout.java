/*
 * Holds one feed post with a flattened copy of its author's card, mapped to a table row through
 * the SqlColumn annotations and handed between components as a Parcelable. The author fields can
 * come straight from JSON, or from a UserInfo through fill when a profile carries the post.
 * Identity rests only on the hash, so fresh instances parsed from each response match the ones
 * already held in lists. writeToParcel and the Parcel constructor must keep the same field order,
 * and MeShoutout reuses both through its own constructor and CREATOR.
 */
package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A public shoutout post from the feed, with its author's card; dates and lifetime are in seconds.
 */
@SqlTable()
public class Shoutout implements Parcelable {

    @SqlColumn(value = "hash", primary = true)
    private String mHash;
    @SqlColumn("text")
    private String mText;
    @SqlColumn("author_hash")
    private String mAuthorHash;
    @SqlColumn("author_name")
    private String mAuthorName;
    @SqlColumn("author_gender")
    private String mAuthorGender;
    @SqlColumn("author_photo_l")
    private String mAuthorPhotoL;
    @SqlColumn("author_photo_s")
    private String mAuthorPhotoS;
    @SqlColumn("age")
    private int mAge;
    @SqlColumn("distance")
    private int mDistance;
    @SqlColumn("date_created")
    private int mDateCreated;
    @SqlColumn("lifetime")
    private int mLifeTime;
    /**
     * "active", "expired" or "suspended".
     */
    @SqlColumn("status")
    private String mStatus;
    /**
     * Change marker sent by the list requests ("disappeared", "updated"); it is not stored.
     */
    @JsonKey("state")
    private String mState;

    public Shoutout() {

    }

    /**
     * Copies the author card from the user whose profile carried this shoutout.
     */
    public void fill(UserInfo userInfo) {
        // fill sets only the seven author-card fields; hash, text, dates, lifetime, status and
        // state keep their values. userInfo must not be null, or the first getter call throws.
        mAuthorHash = userInfo.getHash();
        mAuthorName = userInfo.getName();
        mAuthorGender = userInfo.getGender();
        mAuthorPhotoL = userInfo.getPhotoL();
        mAuthorPhotoS = userInfo.getPhotoS();
        mAge = userInfo.getAge();
        mDistance = userInfo.getDistance();
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getAuthorHash() {
        return mAuthorHash;
    }

    public void setAuthorHash(String mAuthorHash) {
        this.mAuthorHash = mAuthorHash;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String mAuthorName) {
        this.mAuthorName = mAuthorName;
    }

    public String getAuthorGender() {
        return mAuthorGender;
    }

    public void setAuthorGender(String mAuthorGender) {
        this.mAuthorGender = mAuthorGender;
    }

    public String getAuthorPhotoL() {
        return mAuthorPhotoL;
    }

    public void setAuthorPhotoL(String mAuthorPhotoL) {
        this.mAuthorPhotoL = mAuthorPhotoL;
    }

    public String getAuthorPhotoS() {
        return mAuthorPhotoS;
    }

    public void setAuthorPhotoS(String mAuthorPhotoS) {
        this.mAuthorPhotoS = mAuthorPhotoS;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int mAge) {
        this.mAge = mAge;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int mDistance) {
        this.mDistance = mDistance;
    }

    public int getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(int mDateCreated) {
        this.mDateCreated = mDateCreated;
    }

    public int getLifeTime() {
        return mLifeTime;
    }

    public void setLifeTime(int mLifeTime) {
        this.mLifeTime = mLifeTime;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    /**
     * The literal is the receiver, so a null status does not throw. With a null or unknown status,
     * isActive, isExpired and isSuspended all return false.
     */
    public boolean isActive() {
        return "active".equals(mStatus);
    }

    public boolean isExpired() {
        return "expired".equals(mStatus);
    }

    public boolean isSuspended() {
        return "suspended".equals(mStatus);
    }

    /**
     * Shoutouts are the same post when their hashes match; list lookups rely on this because each
     * server response is parsed into new instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Shoutout)) {
            return false;
        }
        // Objects.equals treats two null hashes as equal, so two unsaved posts without hashes
        // compare equal. A MeShoutout and a Shoutout with the same hash are also equal, because
        // instanceof accepts subclasses.
        return Objects.equals(mHash, ((Shoutout) o).mHash);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal posts share a hash code; a null hash gives 0.
        return Objects.hashCode(mHash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        // Adding a field means adding it at the same position in both places, or every later field
        // is read from the wrong slot.
        dest.writeString(this.mHash);
        dest.writeString(this.mText);
        dest.writeString(this.mAuthorHash);
        dest.writeString(this.mAuthorName);
        dest.writeString(this.mAuthorGender);
        dest.writeString(this.mAuthorPhotoL);
        dest.writeString(this.mAuthorPhotoS);
        dest.writeInt(this.mAge);
        dest.writeInt(this.mDistance);
        dest.writeInt(this.mDateCreated);
        dest.writeInt(this.mLifeTime);
        dest.writeString(this.mStatus);
        // mState is not stored in the table, but it is parcelled, so a change marker survives
        // being passed to another component.
        dest.writeString(this.mState);
    }

    /**
     * This constructor is protected so that MeShoutout can rebuild its inherited fields with
     * super(in).
     */
    protected Shoutout(Parcel in) {
        this.mHash = in.readString();
        this.mText = in.readString();
        this.mAuthorHash = in.readString();
        this.mAuthorName = in.readString();
        this.mAuthorGender = in.readString();
        this.mAuthorPhotoL = in.readString();
        this.mAuthorPhotoS = in.readString();
        this.mAge = in.readInt();
        this.mDistance = in.readInt();
        this.mDateCreated = in.readInt();
        this.mLifeTime = in.readInt();
        this.mStatus = in.readString();
        this.mState = in.readString();
    }

    /**
     * This creator always builds a plain Shoutout. A subclass that must come back as its own type
     * declares its own CREATOR, as MeShoutout does.
     */
    public static final Parcelable.Creator<Shoutout> CREATOR = new Parcelable.Creator<Shoutout>() {
        @Override
        public Shoutout createFromParcel(Parcel source) {
            return new Shoutout(source);
        }

        @Override
        public Shoutout[] newArray(int size) {
            return new Shoutout[size];
        }
    };
}

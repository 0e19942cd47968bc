/*
 * Holds one user's profile data, with chat and match details, as an object that the SQL
 * annotations map to a table and that Android can pass as a Parcel. The static factory builds a
 * partial instance from a shoutout's author fields. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, each after the superclass's own fields. The boolean
 * flags cross the Parcel as single bytes.
 */
package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;

@SqlTable()
public class UserInfo extends BaseProfileInfo {

    /**
     * Copies only the author's age, hash, name, gender and two photo fields from the shoutout. It
     * does not store the shoutout itself in mShoutout, so getShoutout() returns null on the
     * result. All the counters, dates and flags keep their Java defaults of 0 and false.
     */
    public static UserInfo fromShoutout(Shoutout shoutout) {
        UserInfo userInfo = new UserInfo();
        userInfo.setAge(shoutout.getAge());
        userInfo.setHash(shoutout.getAuthorHash());
        userInfo.setName(shoutout.getAuthorName());
        userInfo.setGender(shoutout.getAuthorGender());
        userInfo.setPhotoL(shoutout.getAuthorPhotoL());
        userInfo.setPhotoS(shoutout.getAuthorPhotoS());
        return userInfo;
    }

    /**
     * The shoutout is stored as a reference column with skipNullFields set, rather than as a plain
     * value column.
     */
    @SqlColumn("shoutout")
    @SqlReference(skipNullFields = true)
    private Shoutout mShoutout;
    @SqlColumn("last_message")
    private String mLastMessage;
    @SqlColumn("shared_groups_count")
    private int mSharedGroupsCount;
    @SqlColumn("shared_friends_count")
    private int mSharedFriendsCount;
    @SqlColumn("date_activity")
    private int mDateActivity;
    @SqlColumn("date_updated")
    private int mDateUpdated;
    @SqlColumn("match_date")
    private int mMatchDate;
    @SqlColumn("distance")
    private int mDistance;
    @SqlColumn("activePhoto")
    private int mActivePhoto;
    /**
     * The unread count reported by the server is kept apart from mLocalUnreadCount, and the two
     * can differ. Both are written to and read from the Parcel.
     */
    @SqlColumn("unread_messages")
    private int mServerUnreadCount;
    /**
     * This is the only column here that sets isTokenizeKeyLinkable, and it sets it to false.
     */
    @SqlColumn(value = "local_unread_messages", isTokenizeKeyLinkable = false)
    private int mLocalUnreadCount;
    @SqlColumn("is_friend")
    private boolean isFriend;
    @SqlColumn("like")
    private boolean isLike;
    @SqlColumn("superlike")
    private boolean isSuperlike;
    @SqlColumn("replied")
    private boolean isLastMessageReplied;
    @SqlColumn("read")
    private boolean isServerRead;

    public UserInfo() {

    }

    public Shoutout getShoutout() {
        return mShoutout;
    }

    public void setShoutout(Shoutout mShoutout) {
        this.mShoutout = mShoutout;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String mLastMessage) {
        this.mLastMessage = mLastMessage;
    }

    public int getSharedGroupsCount() {
        return mSharedGroupsCount;
    }

    public void setSharedGroupsCount(int mSharedGroupsCount) {
        this.mSharedGroupsCount = mSharedGroupsCount;
    }

    public int getSharedFriendsCount() {
        return mSharedFriendsCount;
    }

    public void setSharedFriendsCount(int mSharedFriendsCount) {
        this.mSharedFriendsCount = mSharedFriendsCount;
    }

    public int getDateActivity() {
        return mDateActivity;
    }

    public void setDateActivity(int mDateActivity) {
        this.mDateActivity = mDateActivity;
    }

    public int getDateUpdated() {
        return mDateUpdated;
    }

    public void setDateUpdated(int mDateUpdated) {
        this.mDateUpdated = mDateUpdated;
    }

    public int getMatchDate() {
        return mMatchDate;
    }

    public void setMatchDate(int mMatchDate) {
        this.mMatchDate = mMatchDate;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int mDistance) {
        this.mDistance = mDistance;
    }

    public int getActivePhoto() {
        return mActivePhoto;
    }

    public void setActivePhoto(int mActivePhoto) {
        this.mActivePhoto = mActivePhoto;
    }

    public int getServerUnreadCount() {
        return mServerUnreadCount;
    }

    public void setServerUnreadCount(int mServerUnreadCount) {
        this.mServerUnreadCount = mServerUnreadCount;
    }

    public int getLocalUnreadCount() {
        return mLocalUnreadCount;
    }

    public void setLocalUnreadCount(int mLocalUnreadCount) {
        this.mLocalUnreadCount = mLocalUnreadCount;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public boolean isSuperlike() {
        return isSuperlike;
    }

    public void setSuperlike(boolean superlike) {
        isSuperlike = superlike;
    }

    public boolean isLastMessageReplied() {
        return isLastMessageReplied;
    }

    public void setLastMessageReplied(boolean lastMessageReplied) {
        isLastMessageReplied = lastMessageReplied;
    }

    public boolean isServerRead() {
        return isServerRead;
    }

    public void setServerRead(boolean serverRead) {
        isServerRead = serverRead;
    }

    /**
     * Returns 0 because no field here is a file descriptor or another special Parcelable object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its fields first, matching the super(in) call that reads them
        // first in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mShoutout, flags);
        dest.writeString(this.mLastMessage);
        dest.writeInt(this.mSharedGroupsCount);
        dest.writeInt(this.mSharedFriendsCount);
        dest.writeInt(this.mDateActivity);
        dest.writeInt(this.mDateUpdated);
        dest.writeInt(this.mMatchDate);
        dest.writeInt(this.mDistance);
        dest.writeInt(this.mActivePhoto);
        dest.writeInt(this.mServerUnreadCount);
        dest.writeInt(this.mLocalUnreadCount);
        // Each boolean is written as the byte 1 or 0, and any nonzero byte is read back as true.
        dest.writeByte(this.isFriend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLike ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSuperlike ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLastMessageReplied ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isServerRead ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them: superclass fields, the
     * shoutout, the string, nine ints and five flag bytes. Adding or reordering a field on one
     * side without the other shifts every later value.
     */
    protected UserInfo(Parcel in) {
        super(in);
        // Passing Shoutout's class loader lets the nested Parcelable be found when it is rebuilt.
        this.mShoutout = in.readParcelable(Shoutout.class.getClassLoader());
        this.mLastMessage = in.readString();
        this.mSharedGroupsCount = in.readInt();
        this.mSharedFriendsCount = in.readInt();
        this.mDateActivity = in.readInt();
        this.mDateUpdated = in.readInt();
        this.mMatchDate = in.readInt();
        this.mDistance = in.readInt();
        this.mActivePhoto = in.readInt();
        this.mServerUnreadCount = in.readInt();
        this.mLocalUnreadCount = in.readInt();
        this.isFriend = in.readByte() != 0;
        this.isLike = in.readByte() != 0;
        this.isSuperlike = in.readByte() != 0;
        this.isLastMessageReplied = in.readByte() != 0;
        this.isServerRead = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild UserInfo objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}

/*
 * Holds one row of the signed-in user's settings, filled by the ORM from SQLite or by the JSON
 * mapper from the server response, and read or edited through plain getters and setters. Each
 * field maps to one column whose name is also its JSON key, so renaming a column changes both the
 * table and the key matched in the server's JSON. The row is reached through MeProfile's settings
 * reference, while its own key is a local autoincrement id. No method validates or derives
 * anything: each accessor reads or writes one field.
 */
package com.misario.core.model;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * The signed-in user's search, shoutout-filter and notification settings (GET me/settings, also
 * carried by the login response). Column names are the JSON keys; the flags are JSON booleans.
 */
@SqlTable()
public class MeSettings {

    /**
     * Local row id. The server sends no key for settings, so SQLite assigns one; it is never read
     * from JSON.
     */
    @SqlColumn(value = "id", primary = true, autoincrement = true, isTokenizeKeyLinkable = false)
    private int mId;
    /**
     * "M", "F" or "B" (both).
     */
    @SqlColumn("target_gender")
    private String mTargetGender;
    /**
     * Nothing here keeps age_from at or below age_to; callers must keep that order themselves.
     */
    @SqlColumn("age_from")
    private int mAgeFrom;
    /**
     * 100 on the server means no upper limit.
     */
    @SqlColumn("age_to")
    private int mAgeTo;
    @SqlColumn("distance_limit")
    private int mDistanceLimit;
    /**
     * "KM" or "MI".
     */
    @SqlColumn("distance_measure")
    private String mDistanceMeasure;
    /**
     * A separate field from distance_limit, so the stored limit keeps its value while this flag is
     * true.
     */
    @SqlColumn("distance_unlimited")
    private boolean isDistanceUnlimited;
    /**
     * The shoutout filter fields are separate from the search fields above, so changing one group
     * leaves the other as it was.
     */
    @SqlColumn("shoutout_target_gender")
    private String mShoutoutTargetGender;
    @SqlColumn("shoutout_age_from")
    private int mShoutoutAgeFrom;
    @SqlColumn("shoutout_age_to")
    private int mShoutoutAgeTo;
    @SqlColumn("shoutout_distance_limit")
    private int mShoutoutDistanceLimit;
    @SqlColumn("device_sound")
    private boolean isSoundOnNotification;
    @SqlColumn("device_vibration")
    private boolean isVibrateOnNotification;
    @SqlColumn("push_superlike_new")
    private boolean isAcceptSuperLikePush;

    /**
     * Until the ORM or a JSON mapper fills the fields, every int is 0, every boolean false and
     * every string null.
     */
    public MeSettings() {

    }

    public String getTargetGender() {
        return mTargetGender;
    }

    /**
     * Like every setter here, this only changes this object; the database row changes only when
     * the owning profile is stored again.
     */
    public void setTargetGender(String mTargetGender) {
        this.mTargetGender = mTargetGender;
    }

    public int getAgeFrom() {
        return mAgeFrom;
    }

    public void setAgeFrom(int mAgeFrom) {
        this.mAgeFrom = mAgeFrom;
    }

    public int getAgeTo() {
        return mAgeTo;
    }

    public void setAgeTo(int mAgeTo) {
        this.mAgeTo = mAgeTo;
    }

    public int getDistanceLimit() {
        return mDistanceLimit;
    }

    public void setDistanceLimit(int mDistanceLimit) {
        this.mDistanceLimit = mDistanceLimit;
    }

    public String getDistanceMeasure() {
        return mDistanceMeasure;
    }

    public void setDistanceMeasure(String mDistanceMeasure) {
        this.mDistanceMeasure = mDistanceMeasure;
    }

    public boolean isDistanceUnlimited() {
        return isDistanceUnlimited;
    }

    public void setDistanceUnlimited(boolean distanceUnlimited) {
        isDistanceUnlimited = distanceUnlimited;
    }

    public String getShoutoutTargetGender() {
        return mShoutoutTargetGender;
    }

    public void setShoutoutTargetGender(String mShoutoutTargetGender) {
        this.mShoutoutTargetGender = mShoutoutTargetGender;
    }

    public int getShoutoutAgeFrom() {
        return mShoutoutAgeFrom;
    }

    public void setShoutoutAgeFrom(int mShoutoutAgeFrom) {
        this.mShoutoutAgeFrom = mShoutoutAgeFrom;
    }

    public int getShoutoutAgeTo() {
        return mShoutoutAgeTo;
    }

    public void setShoutoutAgeTo(int mShoutoutAgeTo) {
        this.mShoutoutAgeTo = mShoutoutAgeTo;
    }

    public int getShoutoutDistanceLimit() {
        return mShoutoutDistanceLimit;
    }

    public void setShoutoutDistanceLimit(int mShoutoutDistanceLimit) {
        this.mShoutoutDistanceLimit = mShoutoutDistanceLimit;
    }

    public boolean isSoundOnNotification() {
        return isSoundOnNotification;
    }

    public void setSoundOnNotification(boolean soundOnNotification) {
        isSoundOnNotification = soundOnNotification;
    }

    public boolean isVibrateOnNotification() {
        return isVibrateOnNotification;
    }

    public void setVibrateOnNotification(boolean vibrateOnNotification) {
        isVibrateOnNotification = vibrateOnNotification;
    }

    public boolean isAcceptSuperLikePush() {
        return isAcceptSuperLikePush;
    }

    public void setAcceptSuperLikePush(boolean acceptSuperLikePush) {
        isAcceptSuperLikePush = acceptSuperLikePush;
    }
}

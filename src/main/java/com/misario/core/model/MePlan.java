package com.misario.core.model;

import maestro.fastline.data.annotations.JsonKey;

/**
 * Vote and shoutout limits: either the plan's allowance (balance.plan) or what is left of it now
 * (balance.current), plus, for the latter, when each used-up limit refills.
 * <p>
 * Each limit is a count, or "unlimited"; revotes may also be "forbidden" (not part of the plan).
 * The server may send counts as JSON numbers or strings. MeStats keeps a plan as its FastlineJson
 * text, so every field needs a JsonKey to be stored.
 */
public class MePlan {

    private static final String UNLIMITED = "unlimited";
    private static final String FORBIDDEN = "forbidden";

    @JsonKey("likes")
    private String mLikes;
    @JsonKey("superlikes")
    private String mSuperlikes;
    @JsonKey("dislikes")
    private String mDislikes;
    @JsonKey("revotes")
    private String mRevotes;
    @JsonKey("shoutouts")
    private String mShoutouts;
    /**
     * Seconds until each limit refills, from balance.limit_expire, counted from mReceivedTime.
     */
    @JsonKey("like_expire")
    private int mLikeExpire;
    @JsonKey("superlike_expire")
    private int mSuperlikeExpire;
    @JsonKey("dislike_expire")
    private int mDislikeExpire;
    @JsonKey("revote_expire")
    private int mRevoteExpire;
    @JsonKey("shoutout_expire")
    private int mShoutoutExpire;
    /**
     * Local time, in milliseconds, when the expire values were received.
     */
    @JsonKey("received_time")
    private long mReceivedTime;

    public MePlan() {

    }

    /**
     * A value that is not a number ("unlimited", "forbidden", none) counts as 0.
     */
    private static int toCount(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getLikesInt() {
        return toCount(mLikes);
    }

    public int getSuperlikesInt() {
        return toCount(mSuperlikes);
    }

    public int getDislikesInt() {
        return toCount(mDislikes);
    }

    public int getRevotesInt() {
        return toCount(mRevotes);
    }

    public int getShoutoutsInt() {
        return toCount(mShoutouts);
    }

    public boolean isLikesUnlimited() {
        return UNLIMITED.equals(mLikes);
    }

    public boolean isSuperlikesUnlimited() {
        return UNLIMITED.equals(mSuperlikes);
    }

    public boolean isDislikeUnlimited() {
        return UNLIMITED.equals(mDislikes);
    }

    public boolean isRevotesUnlimited() {
        return UNLIMITED.equals(mRevotes);
    }

    public boolean isShoutoutsUnlimited() {
        return UNLIMITED.equals(mShoutouts);
    }

    public boolean isRevoteForbidden() {
        return FORBIDDEN.equals(mRevotes);
    }

    public int getLikeExpire() {
        return mLikeExpire;
    }

    public void setLikeExpire(int mLikeExpire) {
        this.mLikeExpire = mLikeExpire;
    }

    public int getSuperlikeExpire() {
        return mSuperlikeExpire;
    }

    public void setSuperlikeExpire(int mSuperlikeExpire) {
        this.mSuperlikeExpire = mSuperlikeExpire;
    }

    public void setDislikeExpire(int mDislikeExpire) {
        this.mDislikeExpire = mDislikeExpire;
    }

    public void setRevoteExpire(int mRevoteExpire) {
        this.mRevoteExpire = mRevoteExpire;
    }

    public int getShoutoutExpire() {
        return mShoutoutExpire;
    }

    public void setShoutoutExpire(int mShoutoutExpire) {
        this.mShoutoutExpire = mShoutoutExpire;
    }

    public long getReceivedTime() {
        return mReceivedTime;
    }

    public void setReceivedTime(long mReceivedTime) {
        this.mReceivedTime = mReceivedTime;
    }
}

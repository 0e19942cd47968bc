package com.misario.core.model;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * One chat message, stored under a local id. Server fields use snake_case columns, local-only
 * fields camelCase ones; dateCreated and dateUpdated are server seconds, localTime is milliseconds.
 */
@SqlTable()
public class Message {

    /**
     * Where the local copy stands: being sent, edited or deleted, accepted by the server, or
     * failed.
     */
    public enum LocalStatus {
        InProgress, Confirmed, Error
    }

    /**
     * Assigned by SQLite on the first insert. It is never read from server JSON.
     */
    @SqlColumn(value = "id", primary = true, autoincrement = true, isTokenizeKeyLinkable = false)
    private long mId;
    @SqlColumn("hash")
    private String mHash;
    @SqlColumn("client_hash")
    private String mClientHash;
    /**
     * The other user of the chat. Callers set it themselves, so it is never read from server
     * JSON.
     */
    @SqlColumn(value = "user_hash", isTokenizeKeyLinkable = false)
    private String mChatUserHash;
    /**
     * TX text, ST sticker, AG animated GIF, IM image, QT shoutout quote.
     */
    @SqlColumn("type")
    private String mType;
    @SqlColumn("text")
    private String mText;
    /**
     * The text before a pending edit, put back if the server refuses the edit.
     */
    @SqlColumn("localText")
    private String mLocalText;
    @SqlColumn("sticker_hash")
    private String mStickerHash;
    @SqlColumn("gif_url")
    private String mGifUrl;
    @SqlColumn("webp_url")
    private String mWebpUrl;
    @SqlColumn("width")
    private int mWidth;
    @SqlColumn("height")
    private int mHeight;
    @SqlColumn("localImagePath")
    private String mLocalImagePath;
    @SqlColumn("image_hash")
    private String mImageHash;
    /**
     * The shoutout this outgoing message answers; sent as shoutout_hash.
     */
    @SqlColumn("replyShoutoutHash")
    private String mReplyShoutoutHash;
    @SqlColumn("shoutout_hash")
    private String mShoutoutHash;
    @SqlColumn("author_hash")
    private String mAuthor;
    /**
     * Server status of a listed message; "RM" marks a removed one. It is not stored.
     */
    @JsonKey("status")
    private String mStatus;
    @SqlColumn("date_created")
    private long mDateCreated;
    @SqlColumn("date_updated")
    private long mDateUpdated;
    @SqlColumn("localTime")
    private long mLocalTime;
    @SqlColumn("localStatus")
    private LocalStatus mLocalStatus;
    @SqlColumn("serverApproved")
    private boolean isServerApproved;
    @SqlColumn("edited")
    private boolean isEdited;

    public Message() {

    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public String getClientHash() {
        return mClientHash;
    }

    public void setClientHash(String mClientHash) {
        this.mClientHash = mClientHash;
    }

    public String getChatUserHash() {
        return mChatUserHash;
    }

    public void setChatUserHash(String mChatUserHash) {
        this.mChatUserHash = mChatUserHash;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getLocalText() {
        return mLocalText;
    }

    public void setLocalText(String mLocalText) {
        this.mLocalText = mLocalText;
    }

    public String getStickerHash() {
        return mStickerHash;
    }

    public void setStickerHash(String mStickerHash) {
        this.mStickerHash = mStickerHash;
    }

    public String getGifUrl() {
        return mGifUrl;
    }

    public void setGifUrl(String mGifUrl) {
        this.mGifUrl = mGifUrl;
    }

    public String getWebpUrl() {
        return mWebpUrl;
    }

    public void setWebpUrl(String mWebpUrl) {
        this.mWebpUrl = mWebpUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public String getLocalImagePath() {
        return mLocalImagePath;
    }

    public void setLocalImagePath(String mLocalImagePath) {
        this.mLocalImagePath = mLocalImagePath;
    }

    public String getImageHash() {
        return mImageHash;
    }

    public void setImageHash(String mImageHash) {
        this.mImageHash = mImageHash;
    }

    public String getReplyShoutoutHash() {
        return mReplyShoutoutHash;
    }

    public void setReplyShoutoutHash(String mReplyShoutoutHash) {
        this.mReplyShoutoutHash = mReplyShoutoutHash;
    }

    public String getShoutoutHash() {
        return mShoutoutHash;
    }

    public void setShoutoutHash(String mShoutoutHash) {
        this.mShoutoutHash = mShoutoutHash;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public long getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(long mDateCreated) {
        this.mDateCreated = mDateCreated;
    }

    public long getDateUpdated() {
        return mDateUpdated;
    }

    public void setDateUpdated(long mDateUpdated) {
        this.mDateUpdated = mDateUpdated;
    }

    public long getLocalTime() {
        return mLocalTime;
    }

    public void setLocalTime(long mLocalTime) {
        this.mLocalTime = mLocalTime;
    }

    public LocalStatus getLocalStatus() {
        return mLocalStatus;
    }

    public void setLocalStatus(LocalStatus mLocalStatus) {
        this.mLocalStatus = mLocalStatus;
    }

    public boolean isServerApproved() {
        return isServerApproved;
    }

    public void setServerApproved(boolean serverApproved) {
        isServerApproved = serverApproved;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    public boolean isTextMessage() {
        return "TX".equals(mType);
    }

    public boolean isStickerMessage() {
        return "ST".equals(mType);
    }

    public boolean isGifMessage() {
        return "AG".equals(mType);
    }

    public boolean isImageMessage() {
        return "IM".equals(mType);
    }

    public boolean isShoutoutMessage() {
        return "QT".equals(mType);
    }

    /**
     * Written by the chat user rather than by the current user. Messages created on this device
     * have no author and so count as sent.
     */
    public boolean isReceivedMessage() {
        return mChatUserHash.equals(mAuthor);
    }

    /**
     * Two messages are the same row when they share a stored id. A message not stored yet (id 0)
     * equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        return mId != 0 && mId == ((Message) o).mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}

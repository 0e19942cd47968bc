package com.misario.core.model;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A confirmed match: one chat list entry, with the matched user's UserInfo and two local flags.
 * <p>
 * The hash is declared foreign to UserInfo, so a row written through a tokenizer with just the
 * hash is linked to the UserInfo row of the same hash, and goes away with it. That row must exist
 * first.
 */
@SqlTable()
public class MatchUser {

    @SqlColumn(value = "hash", primary = true, foreign = UserInfo.class)
    private String mHash;
    @SqlColumn("user_info")
    @SqlReference
    private UserInfo mUserInfo;
    /**
     * False while the match is new to this device. The new-matches counter counts the false rows.
     */
    @SqlColumn(value = "isVisited", defaultValue = "false")
    private boolean isVisited;
    /**
     * Set once this match's message list has been requested from the server.
     */
    @SqlColumn(value = "isChatRequested", defaultValue = "false")
    private boolean isChatRequested;
    /**
     * Newest stored message of the chat, attached by Amr when the list is rebuilt; not stored.
     */
    private Message mLastMessage;
    /**
     * Whether the chat holds a message that failed to send, set by Amr; not stored.
     */
    private boolean isHaveErrorMessages;

    public MatchUser() {

    }

    public String getHash() {
        return mHash;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public void setVisited(boolean visited) {
        isVisited = visited;
    }

    public boolean isChatRequested() {
        return isChatRequested;
    }

    public void setChatRequested(boolean chatRequested) {
        isChatRequested = chatRequested;
    }

    public Message getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(Message mLastMessage) {
        this.mLastMessage = mLastMessage;
    }

    public boolean isHaveErrorMessages() {
        return isHaveErrorMessages;
    }

    public void setHaveErrorMessages(boolean haveErrorMessages) {
        isHaveErrorMessages = haveErrorMessages;
    }
}

/*
 * Keeps one shared chat store that sends, edits and deletes messages through AmrApi, mirrors them
 * in the local FastlineSql database and tells per-chat listeners what changed. Each outgoing
 * message is first written locally as InProgress and announced to listeners. Sends are then queued
 * per chat user in a ChatQueue so they reach the server one at a time. Server results go through
 * the listener classes, which set the final local status, save the row and notify again. Message
 * lists from the server are merged by onMessagesUpdate into inserts, updates and deletes. Paged
 * loading keeps its in-flight anchors in mLastRequestedItems and mRequestedMessages so the same
 * page is not fetched twice at once.
 */
package com.misario.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.misario.Log;
import com.misario.R;
import com.misario.core.model.Emoticon;
import com.misario.core.model.Message;
import com.misario.core.model.Sticker;
import com.misario.core.model.UserInfo;
import com.misario.core.network.BaseRequest;
import com.misario.core.network.MessagePhotoUploadRequest;
import com.misario.view.inner.InnerBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import giphy.GiphyData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import maestro.fastline.data.FastlineUtils;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;
import maestro.fastline.data.tokenizers.MapTokenizer;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.network.ProgressHttpEntityWrapper;
import maestro123.easyapp.submit.SubmitData;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ChatProvider {

    public static final String TAG = ChatProvider.class.getSimpleName();

    /**
     * Declared volatile so the double-checked locking in both get methods never hands another
     * thread a half-built instance.
     */
    private static volatile ChatProvider instance;

    /**
     * ERR_BLOCK, ERR_USER_NOT_FOUND and ERR_TIME_EXPIRE are the ids passed to
     * InnerBuilder.SimpleInfo by verifyAccessError, verifyNotFoundUser and verifyTimeError.
     */
    public static final int ERR_BLOCK = 99;
    public static final int ERR_USER_NOT_FOUND = 100;
    public static final int ERR_TIME_EXPIRE = 101;
    public static final int ERR_UNKNOWN = 102;

    public static final int EDIT_TIME_OFFSET = 1800000;
    
    /**
     * Formatted with the chat user hash, so user hash "abc" is stored under the key
     * "lastMessageabc"; each chat has its own entry.
     */
    private static final String PREF_LAST_MESSAGE_HASH = "lastMessage%s";

    /**
     * Does not call initialize, so an instance created here has no preferences and no emoticon
     * list until initialize or get(Context) supplies an Application.
     */
    public static ChatProvider get() {
        if(instance == null) {
            synchronized (ChatProvider.class) {
                if(instance == null) {
                    instance = new ChatProvider();
                }
            }
        }
        return instance;
    }

    /**
     * initialize runs here only when this call creates the instance. An instance created earlier
     * through get() is returned as it is, and it then needs an explicit initialize call.
     */
    public static ChatProvider get(Context context) {
        if(instance == null) {
            synchronized (ChatProvider.class) {
                if(instance == null) {
                    instance = new ChatProvider();
                    instance.initialize((Application) context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Application mContext;
    private SharedPreferences mPreferences;
    /**
     * Parsed from the emoticons.json asset during initialize; if reading the asset throws, the
     * field stays null.
     */
    private List<Emoticon> EmoticonsList;

    /**
     * The mContext check makes repeat calls no-ops, so the first Application passed wins.
     * Returning this allows chaining after get().
     */
    public ChatProvider initialize(Application context) {
        if (mContext == null) {
            mContext = context;
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            try {
                // The anonymous TypeToken subclass carries the generic type ArrayList<Emoticon> so
                // Gson builds Emoticon objects and not plain maps.
                EmoticonsList = new Gson().fromJson(new JsonReader(new InputStreamReader(mContext.getAssets().open("emoticons.json"))), new TypeToken<ArrayList<Emoticon>>() {
                }.getType());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Messages still in progress from a previous run are marked as failed
            new Thread() {
                public void run() {
                    super.run();
                    // Runs on its own thread so the database write does not block the caller. One
                    // UPDATE covers every chat, and the enum values are turned into SQL literals
                    // by FastlineUtils.toSqlStatementValue.
                    String query = "UPDATE " +
                            FastlineSql.get().getTables().get(Message.class).getName() +
                            " SET localStatus=" + FastlineUtils.toSqlStatementValue(Message.LocalStatus.Error) +
                            " WHERE localStatus=" + FastlineUtils.toSqlStatementValue(Message.LocalStatus.InProgress);
                    FastlineSql.get().getWritableDatabase().execSQL(query);
                }

            }.start();
        }

        return this;
    }

    /**
     * Anchor message hashes that have a LoadAdditionalMessages request in flight; a second request
     * with the same anchor is refused while the hash is listed.
     */
    private final List<String> mLastRequestedItems = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Message listeners keyed by chat user hash; every access synchronizes on this map.
     */
    private final HashMap<String, ArrayList<OnMessageEventListener>> mMessagesListeners = new HashMap<>();
    private final HashMap<String, ArrayList<OnAdditionalEventsListener>> mAdditionalEventListeners = new HashMap<>();
    /**
     * Duplicates are allowed because add does not check, and remove drops only one occurrence, so
     * each addActiveChat needs its own matching removeActiveChat.
     */
    private final ArrayList<String> mActiveChats = new ArrayList<>();
    /**
     * One ChatQueue per chat user hash, created on first use by obtainQueue and kept afterwards.
     */
    private final HashMap<String, ChatQueue> mChatQueues = new HashMap<>();

    public interface OnMessageUploadProgressChangeListener {
        void onUploadProgressChange(Message message, float progress);
    }

    /**
     * Weak references let a listener be garbage-collected without detaching; cleared entries are
     * pruned in the SendImage progress callback. The copy-on-write list lets those removals happen
     * while the list is being iterated.
     */
    private final CopyOnWriteArrayList<WeakReference<OnMessageUploadProgressChangeListener>> mProgressListeners = new CopyOnWriteArrayList<>();
    /**
     * Photo upload requests still running, keyed by their message; filled in executeMessageSend
     * and emptied in MessageSendRequestListener.release.
     */
    private final HashMap<Message, MessagePhotoUploadRequest> mPhotoUploadRequests = new HashMap<>();

    public void addActiveChat(String userHash) {
        synchronized (mActiveChats) {
            mActiveChats.add(userHash);
        }
    }

    public void removeActiveChat(String userHash) {
        synchronized (mActiveChats) {
            mActiveChats.remove(userHash);
        }
    }

    public boolean isChatActive(String userHash) {
        synchronized (mActiveChats) {
            return mActiveChats.contains(userHash);
        }
    }

    /**
     * After registering, the upload already running for this message, if any, is asked to report
     * again, so a listener attached mid-upload gets the current progress without waiting for the
     * next chunk.
     */
    public void attachProgressListener(OnMessageUploadProgressChangeListener listener, Message message) {
        mProgressListeners.add(new WeakReference<>(listener));
        synchronized (mPhotoUploadRequests) {
            MessagePhotoUploadRequest request = mPhotoUploadRequests.get(message);
            if (request != null) {
                request.forceNotify();
            }
        }
    }

    public void detachProgressListener(OnMessageUploadProgressChangeListener listener) {
        // Listeners are matched by identity. The loop walks a snapshot of the copy-on-write list,
        // so removing inside it is allowed.
        for (WeakReference<OnMessageUploadProgressChangeListener> reference : mProgressListeners) {
            if (reference.get() == listener) {
                mProgressListeners.remove(reference);
            }
        }
    }

    /**
     * Adding the same listener twice makes it fire twice, unlike addAdditionalEventListener, which
     * skips a listener already present.
     */
    public void addOnMessageEventListener(String chatUserHash, OnMessageEventListener listener) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mMessagesListeners.put(chatUserHash, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * The emptied list stays in the map for later additions.
     */
    public void removeOnMessageEventListener(String chatUserHash, OnMessageEventListener listener) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                listeners.remove(listener);
            }
        }
    }

    public void addAdditionalEventListener(String chatUserHash, OnAdditionalEventsListener listener) {
        synchronized (mAdditionalEventListeners) {
            ArrayList<OnAdditionalEventsListener> listeners = mAdditionalEventListeners.get(chatUserHash);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mAdditionalEventListeners.put(chatUserHash, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeAdditionalListener(String chatUserHash, OnAdditionalEventsListener listener) {
        synchronized (mMessagesListeners) {
            ArrayList<OnAdditionalEventsListener> listeners = mAdditionalEventListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Listeners run while the map lock is held and the list is being iterated, so a callback must
     * not add or remove listeners for the same chat. The unread counter is refreshed even when no
     * listener is registered.
     */
    public void notifyMessageUpdate(String chatUserHash, Message... messages) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnMessageEventListener listener : listeners) {
                    listener.onMessagesUpdate(chatUserHash, messages);
                }
            }
        }
        Amr.get().updateCounter();
    }

    public void notifyMessagesInsert(String chatUserHash, Message... messages) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnMessageEventListener listener : listeners) {
                    listener.onMessagesInsert(chatUserHash, messages);
                }
            }
        }
        Amr.get().updateCounter();
    }

    public void notifyMessagesDelete(String chatUserHash, Message... messages) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnMessageEventListener listener : listeners) {
                    listener.onMessagesDelete(chatUserHash, messages);
                }
            }
        }
        Amr.get().updateCounter();
    }

    /**
     * Unlike the other message notifications, this one does not refresh the counter.
     */
    public void notifyShoutoutReply(String chatUserHash, Message message) {
        synchronized (mMessagesListeners) {
            ArrayList<OnMessageEventListener> listeners = mMessagesListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnMessageEventListener listener : listeners) {
                    listener.onShoutoutReply(message);
                }
            }
        }
    }

    /**
     * Null entries in the list are skipped, so a null listener added earlier is harmless here.
     */
    public void notifyShoutoutNotFound(String userHash, String shoutoutHash) {
        synchronized (mAdditionalEventListeners) {
            ArrayList<OnAdditionalEventsListener> listeners = mAdditionalEventListeners.get(userHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnAdditionalEventsListener listener : listeners) {
                    if (listener != null) {
                        listener.onShoutoutNotFound(shoutoutHash);
                    }
                }
            }
        }
    }

    public void notifyListRequestFinished(String chatUserHash, ApiError error) {
        synchronized (mAdditionalEventListeners) {
            ArrayList<OnAdditionalEventsListener> listeners = mAdditionalEventListeners.get(chatUserHash);
            if (listeners != null && listeners.size() > 0) {
                Log.e(TAG, "listeners size: " + listeners.size() + ", api error: " + error);
                for (OnAdditionalEventsListener listener : listeners) {
                    if (listener != null) {
                        listener.onListRequestFinish(chatUserHash, error);
                    }
                }
            }
        }
    }

    /**
     * Each registered listener gets a veto: the first one that returns false ends the check with
     * false. With no listeners, or only listeners that return true, the result is true, and
     * verifyAccessError then deletes the user.
     */
    public boolean shouldDeleteUserOnMatchNotFound(String userHash) {
        synchronized (mAdditionalEventListeners) {
            ArrayList<OnAdditionalEventsListener> listeners = mAdditionalEventListeners.get(userHash);
            if (listeners != null && listeners.size() > 0) {
                for (OnAdditionalEventsListener listener : listeners) {
                    if (!listener.deleteIfMatchNotFound(userHash)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Written when a "back" page reports no more items; LoadAdditionalMessages later compares
     * against it to stop paging back past the oldest message.
     */
    public void storeLastMessageHash(String userHash, String messageHash) {
        mPreferences.edit().putString(String.format(PREF_LAST_MESSAGE_HASH, userHash), messageHash).apply();
    }

    /**
     * Returns null when no page for this user has ever reached the end.
     */
    public String getLastMessageHash(String userHash) {
        return mPreferences.getString(String.format(PREF_LAST_MESSAGE_HASH, userHash), null);
    }

    /**
     * Removes every stored message of the chat without notifying listeners or updating the
     * counter.
     */
    public void deleteWhereUser(String userHash) {
        FastlineSql.get().delete(Message.class, Query.CreateWhere().ColumnEquals("user_hash", userHash));
    }

    /**
     * The client hash is a random UUID so the server's echo of this message can be matched to the
     * local row by client_hash in onMessagesUpdate. Dates are server seconds, and localTime keeps
     * device milliseconds. An empty or null shoutout hash leaves the reply field unset.
     */
    public static Message createMessage(String userHash, String shoutoutHash, String type) {
        Message message = new Message();
        message.setType(type);
        message.setChatUserHash(userHash);
        message.setClientHash(generateMessageKey());
        message.setDateCreated(systemToServerTime());
        message.setDateUpdated(systemToServerTime());
        message.setLocalTime(System.currentTimeMillis());
        message.setLocalStatus(Message.LocalStatus.InProgress);

        if (!TextUtils.isEmpty(shoutoutHash)) {
            message.setReplyShoutoutHash(shoutoutHash);
        }

        return message;
    }

    /**
     * "TX" is the type code that executeMessageSend maps to the "text" field. Emoticon symbols are
     * replaced before trimming.
     */
    public void SendText(String userHash, String shoutoutHash, String text) {
        Message message = createMessage(userHash, shoutoutHash, "TX");
        message.setText(encodeText(adjustEmoticons(text)));
        executeMessageSend(message);
    }

    /**
     * "ST" makes executeMessageSend send only the sticker hash; width and height are kept for
     * local display.
     */
    public void SendSticker(String userHash, String shoutoutHash, Sticker sticker) {
        Message message = createMessage(userHash, shoutoutHash, "ST");
        message.setStickerHash(sticker.getHash());
        message.setWidth(sticker.getWidth());
        message.setHeight(sticker.getHeight());
        executeMessageSend(message);
    }

    /**
     * "AG" makes executeMessageSend include both URLs and the size in the request.
     */
    public void SendGif(String userHash, String shoutoutHash, GiphyData data) {
        Message message = createMessage(userHash, shoutoutHash, "AG");
        message.setGifUrl(data.getGifUrl());
        message.setWebpUrl(data.getWebpUrl());
        message.setWidth(data.getWidth());
        message.setHeight(data.getHeight());
        executeMessageSend(message);
    }

    /**
     * No type-specific field is added for "IM"; the image travels as the local path argument of
     * AmrApi.MessageSend, and the cast expects the returned request to be a
     * MessagePhotoUploadRequest.
     */
    public void SendImage(String userHash, String shoutoutHash, SubmitData data) {
        final Message message = createMessage(userHash, shoutoutHash, "IM");
        message.setLocalImagePath(data.getUri().toString());
        message.setWidth(data.getWidth());
        message.setHeight(data.getHeight());

        ApiRequest request = executeMessageSend(message);
        ((MessagePhotoUploadRequest) request).addListener(new ProgressHttpEntityWrapper.ProgressListener() {
            // Every progress step goes to all registered listeners, whatever message they attached
            // for; the message argument lets a listener ignore uploads that are not its own.
            @Override
            public void transferred(long current, long size, float progress) {
                synchronized (mProgressListeners) {
                    Iterator<WeakReference<OnMessageUploadProgressChangeListener>> iterator = mProgressListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<OnMessageUploadProgressChangeListener> ref = iterator.next();
                        // Entries whose listener has been collected are removed during the walk,
                        // which the copy-on-write list allows.
                        if (ref == null || ref.get() == null) {
                            mProgressListeners.remove(ref);
                        } else {
                            ref.get().onUploadProgressChange(message, progress);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no stored message has this server hash.
     */
    public void EditMessage(String messageHash, String text) {
        Message originMessage = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("hash", messageHash));

        if (originMessage != null) {
            EditMessage(originMessage, text);
        }
    }

    /**
     * A message the server never accepted is simply sent again with the new text. For an accepted
     * one the old text is kept in localText so a time-expired edit can put it back.
     */
    public void EditMessage(Message originMessage, String text) {
        if (!originMessage.isServerApproved()) {

            originMessage.setText(encodeText(adjustEmoticons(text)));
            executeMessageSend(originMessage);
        } else {

            originMessage.setEdited(true);
            originMessage.setLocalText(originMessage.getText());
            originMessage.setText(encodeText(adjustEmoticons(text)));

            executeMessageEdit(originMessage);
        }
    }

    /**
     * Whether or not the message was found, a forward page is then requested with no anchor, so
     * LoadAdditionalMessages picks one from the stored confirmed messages.
     */
    public void DeleteMessage(String userHash, String messageHash) {
        Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("hash", messageHash));

        if (message != null) {
            DeleteMessage(message);
        }
        LoadAdditionalMessages(userHash, null, "forward", false);
    }

    /**
     * Removes only the local row; the server is not contacted.
     */
    public void DeleteLocalMessage(String userHash, String messageHash) {
        Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("hash", messageHash));

        if (message != null) {
            FastlineSql.get().delete(message);
            notifyMessagesDelete(userHash, message);
        }

        LoadAdditionalMessages(userHash, null, "forward", false);

        Amr.get().updateCounter();
    }

    public void DeleteMessage(Message message) {
        executeMessageDelete(message);
    }

    /**
     * Returns what is stored now. When the chat has no rows, a full server load is started and the
     * empty list is returned; fetched messages arrive later through notifyMessagesInsert.
     */
    public List<Message> getMessages(String userHash) {
        List<Message> result = FastlineSql.get().list(Message.class,
                Query.Create()
                        .Where()
                        .ColumnEquals("user_hash", userHash)
                        .OrderBy("date_created", true));
        if (result.size() == 0) {
            LoadMessages(userHash);
        }
        return result;
    }

    /**
     * A bare UserInfo holding only the hash is created when the chat user has no row yet, so every
     * saved message has a user row to go with it.
     */
    private void updateMessageStatus(Message message, Message.LocalStatus status) {
        message.setLocalStatus(status);
        
        if(FastlineSql.get().countOf(UserInfo.class, 
                Query.Create()
                        .Where()
                        .ColumnEquals("hash", message.getChatUserHash())) == 0) {
            UserInfo info = new UserInfo();
            info.setHash(message.getChatUserHash());
            FastlineSql.get().insertOrUpdate(info);
        }

        FastlineSql.get().insertOrUpdate(message);
    }

    public ApiRequest executeMessageSend(Message message) {
        return executeMessageSend(message, false);
    }

    /**
     * quiet=false announces the message as new (first send); quiet=true announces it as an update,
     * for a row already shown. The JSON always carries type, user hash and client hash, plus the
     * shoutout hash when replying.
     */
    public synchronized ApiRequest executeMessageSend(final Message message, boolean quiet) {
        updateMessageStatus(message, Message.LocalStatus.InProgress);

        if (!quiet) {
            notifyMessagesInsert(message.getChatUserHash(), message);
        } else {
            notifyMessageUpdate(message.getChatUserHash(), message);
        }

        JsonBuilder builder = JsonBuilder.Create()
                .Value("type", message.getType())
                .Value("user_hash", message.getChatUserHash())
                .Value("client_hash", message.getClientHash());

        if (!TextUtils.isEmpty(message.getReplyShoutoutHash())) {
            builder.Value("shoutout_hash", message.getReplyShoutoutHash());
        }
        
        // Types other than "TX", "ST" and "AG", including "IM", add no field here.
        switch (message.getType()) {
            case "TX":
                builder.Value("text", message.getText());
                break;
            case "ST":
                builder.Value("sticker_hash", message.getStickerHash());
                break;
            case "AG":
                builder.Value("webp_url", message.getWebpUrl())
                        .Value("gif_url", message.getGifUrl())
                        .Value("width", message.getWidth())
                        .Value("height", message.getHeight());
                break;
        }

        BaseRequest request = AmrApi.MessageSend(builder.build(), message.getLocalImagePath());

        if (request instanceof MessagePhotoUploadRequest) {
            synchronized (mPhotoUploadRequests) {
                mPhotoUploadRequests.put(message, (MessagePhotoUploadRequest) request);
            }
        }

        // Queued and not run directly, so messages to one chat reach the server one at a time and
        // in the order sent.
        onQueue(message.getChatUserHash(), request, new MessageSendRequestListener(message, message.getChatUserHash()));

        return request;
    }

    /**
     * An edit of a message the server has not accepted becomes a normal queued send. An accepted
     * one goes straight to the server with asyncSingle, outside the chat queue.
     */
    public synchronized void executeMessageEdit(final Message message) {
        if (!message.isServerApproved()) {
            executeMessageSend(message, false);
        } else {
            updateMessageStatus(message, Message.LocalStatus.InProgress);

            notifyMessageUpdate(message.getChatUserHash(), message);

            AmrApi.MessageEdit(message.getHash(), JsonBuilder.Create().Value("text", message.getText()).build()).asyncSingle(new MessageEditRequestListener(message, message.getChatUserHash()));
        }
    }

    /**
     * A message never accepted or without a server hash exists only locally, so it is deleted at
     * once. Otherwise the current status is kept so a failed delete can restore it.
     */
    public synchronized void executeMessageDelete(final Message message) {
        if (!message.isServerApproved() || TextUtils.isEmpty(message.getHash())) {
            FastlineSql.get().delete(message);
            notifyMessagesDelete(message.getChatUserHash(), message);
            Amr.get().updateCounter();
        } else {
            Message.LocalStatus originStatus = message.getLocalStatus();
            updateMessageStatus(message, Message.LocalStatus.InProgress);
            notifyMessageUpdate(message.getChatUserHash(), message);
            AmrApi.MessageDelete(message.getHash()).asyncSingle(new MessageDeleteRequestListener(message, message.getChatUserHash(), originStatus));
        }
    }

    /**
     * Used when the server rejects a paging anchor; it removes the local copy so the next anchor
     * chosen is a different message.
     */
    private void forceDeleteMessage(String messageHash) {
        Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("hash", messageHash));
        // An anchor from a push may not be stored yet.
        if (message == null)
            return;
        FastlineSql.get().delete(message);
        notifyMessagesDelete(message.getChatUserHash(), message);
    }

    /**
     * Linking the listener to the queue lets its release remove this request and start the next
     * one in the chat.
     */
    private void onQueue(String userHash, ApiRequest request, BaseMessageListener listener) {
        ChatQueue queue = obtainQueue(userHash);
        request.setNotReferenceListener(listener);
        listener.setQueue(queue);
        queue.add(request);
    }

    /**
     * Holds one chat's pending sends and runs at most one at a time.
     */
    private class ChatQueue {

        /**
         * Although a Stack, it is read with firstElement, so requests run in the order they were
         * added.
         */
        private Stack<ApiRequest> mMessages = new Stack<>();
        private ApiRequest mCurrentRequest;

        public synchronized void add(ApiRequest request) {
            mMessages.add(request);
            next();
        }

        /**
         * Example: add(A) starts A; add(B) only stores B; when A is released, remove(A) clears
         * mCurrentRequest and next() starts B.
         */
        public synchronized void next() {
            if (mMessages.size() > 0 && mCurrentRequest == null) {
                mCurrentRequest = mMessages.firstElement();
                mCurrentRequest.async();
            }
        }

        /**
         * Removing a request that is not the running one just drops it; the running request is
         * untouched.
         */
        public synchronized void remove(ApiRequest request) {
            mMessages.remove(request);
            if (mCurrentRequest == request) {
                mCurrentRequest = null;
            }
            next();
        }
    }

    private ChatQueue obtainQueue(String userHash) {
        ChatQueue queue = mChatQueues.get(userHash);
        if (queue == null) {
            queue = new ChatQueue();
            mChatQueues.put(userHash, queue);
        }
        
        return queue;
    }

    /**
     * Chat user hashes with a full list load in flight; the entry is cleared in release, so a
     * failed load can be retried.
     */
    private final List<Object> mRequestedMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * A second call for the same user while a load is running returns at once.
     */
    public void LoadMessages(final String userHash) {
        if (mRequestedMessages.contains(userHash)) {
            return;
        }

        mRequestedMessages.add(userHash);

        ApiRequest.SimpleRequestEventListener listener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
            @Override
            public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
                onMessagesUpdate(userHash, response.optJSONArray("items"));
            }

            @Override
            public void onRequestFail(ApiRequest request, ApiError error) {
                if (verifyAccessError(userHash, error))
                    return;
            }

            @Override
            public void release(ApiRequest request) {
                super.release(request);
                mRequestedMessages.remove(userHash);
                notifyListRequestFinished(userHash, request.getError());
            }
        };

        // Null anchor and direction ask for the chat's messages without paging.
        AmrApi.ListMessages(userHash, null, null).async(listener);
    }

    /**
     * Falls back to a full load whenever paging cannot start: no stored messages, no usable
     * anchor, an anchor already in flight, or the back end already reached.
     */
    public void LoadAdditionalMessagesOrList(String userHash, String lastMessage, String direction, boolean bySwitch) {
        if (!LoadAdditionalMessages(userHash, lastMessage, direction, bySwitch)) {
            LoadMessages(userHash);
        }
    }

    /**
     * Returns true only when a page request was sent. With an empty anchor, one is picked from the
     * stored messages that have a server hash and Confirmed status.
     */
    public boolean LoadAdditionalMessages(final String userHash, final String lastMessageHash, final String direction, final boolean bySwitch) {

        String messageHash = lastMessageHash;

        if (TextUtils.isEmpty(lastMessageHash)) {
            // No stored messages: false is returned without loading, which
            // LoadAdditionalMessagesOrList turns into a full load.
            if (FastlineSql.get().countOf(Message.class, Query.CreateWhere().ColumnEquals("user_hash", userHash)) == 0) {
                return false;
            }
            Message message = FastlineSql.get().get(Message.class,
                    Query.Create()
                            .Where()
                            .ColumnEquals("user_hash", userHash)
                            .And()
                            .NotNull("hash")
                            .And()
                            .ColumnEquals("localStatus", Message.LocalStatus.Confirmed.toString())
                            .OrderBy("date_created", false));

            // Rows exist but none is confirmed with a hash, for example only pending sends, so a
            // full load is started instead.
            if (message == null) {
                LoadMessages(userHash);
                return false;
            }

            Log.e(TAG, "lastMessageHash: " + message.getHash() + "/" + message.getText());

            messageHash = message.getHash();
        }

        if (mLastRequestedItems.contains(messageHash)) {
            return false;
        }

        // The back direction stops at the hash saved when an earlier back page reported no more
        // items.
        if ("back".equals(direction) && messageHash.equals(getLastMessageHash(userHash))) {
            return false;
        }

        // The anchor stays listed after a successful "back" request, so that back anchor is not
        // requested again in this process; forward anchors are removed on success further down.
        mLastRequestedItems.add(messageHash);

        final String affectMessageHash = messageHash;

        ApiRequest.SimpleRequestEventListener listener = new ApiRequest.SimpleRequestEventListener<JSONObject>() {
            @Override
            public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
                onMessagesUpdate(userHash, response.optJSONArray("items"));
                boolean result = response.optBoolean("more");

                // With "more" set and bySwitch false, paging continues from the message at one end
                // of the date_updated order. A back page without "more" saves the message at the
                // other end as the last hash. bySwitch true stops after one page.
                switch (direction) {
                    case "back":
                        if (result && !bySwitch) {
                            Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("user_hash", userHash).OrderBy("date_updated", true));
                            LoadAdditionalMessages(userHash, message.getHash(), direction, bySwitch);
                        } else if (!result) {
                            Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("user_hash", userHash).OrderBy("date_updated", false));
                            storeLastMessageHash(userHash, message.getHash());
                        }
                        break;
                    case "forward":
                        if (result && !bySwitch) {
                            Message message = FastlineSql.get().get(Message.class, Query.Create().Where().ColumnEquals("user_hash", userHash).OrderBy("date_updated", false));
                            LoadAdditionalMessages(userHash, message.getHash(), direction, bySwitch);
                        }
                        break;
                }

                if ("forward".equals(direction)) {
                    mLastRequestedItems.remove(affectMessageHash);
                }
            }

            @Override
            public void onRequestFail(ApiRequest request, ApiError error) {
                if (verifyAccessError(userHash, error))
                    return;

                // Clearing the anchor on failure allows the same page to be requested again.
                mLastRequestedItems.remove(affectMessageHash);

                // The anchor no longer exists on the server, so the local copy is dropped and the
                // request is retried with a new anchor.
                if (error.isReason("err_message_not_found")
                        || error.isReason("err_input_not_valid") && error.isParameterEquals("message_hash")) {
                    forceDeleteMessage(affectMessageHash);
                    LoadAdditionalMessages(userHash, null, direction, bySwitch);
                }
            }

            // A cancelled request also frees its anchor.
            @Override
            public void onRequestCancel(ApiRequest request) {
                super.onRequestCancel(request);
                mLastRequestedItems.remove(affectMessageHash);
            }

            // The list-finished event fires whatever the outcome, carrying request.getError().
            @Override
            public void release(ApiRequest request) {
                super.release(request);
                notifyListRequestFinished(userHash, request.getError());
            }
        };

        AmrApi.ListMessages(userHash, messageHash, direction).async(listener);
        return true;
    }

    /**
     * release refreshes the match cache and, for queued sends, frees the queue slot. Edit and
     * delete listeners are never given a queue, so for them mQueue stays null.
     */
    private abstract class BaseMessageListener extends ApiRequest.SimpleRequestEventListener<JSONObject> {

        public String mUserHash;
        public Message mMessage;
        private ChatQueue mQueue;

        public BaseMessageListener(Message message, String userHash) {
            mMessage = message;
            mUserHash = userHash;
        }

        public void setQueue(ChatQueue queue) {
            mQueue = queue;
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            Amr.get().silentUpdateMatchUsersCache();
            if (mQueue != null) {
                mQueue.remove(request);
            }
        }
    }

    private class MessageDeleteRequestListener extends BaseMessageListener {

        /**
         * The status the message had before the delete began, restored when the delete fails.
         */
        private Message.LocalStatus mOriginStatus;

        public MessageDeleteRequestListener(Message message, String userHash, Message.LocalStatus originStatus) {
            super(message, userHash);
            mOriginStatus = originStatus;
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            FastlineSql.get().delete(mMessage);
            notifyMessagesDelete(mUserHash, mMessage);
        }

        /**
         * The checks run in order: access loss, expired time, message already gone on the server
         * (deleted locally), missing user, then any other error restores the status and shows it.
         */
        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            if (verifyAccessError(mUserHash, error)) {
                return;
            }

            if (verifyTimeError(error, R.string.delete_chat_message_expire)) {
                mMessage.setLocalStatus(mOriginStatus);
                FastlineSql.get().insertOrUpdate(mMessage);
                notifyMessageUpdate(mUserHash, mMessage);
                return;
            }

            if (error.isReason("err_message_not_found")) {
                FastlineSql.get().delete(mMessage);
                notifyMessagesDelete(mUserHash, mMessage);
                return;
            }

            if (verifyNotFoundUser(mUserHash, error)) {
                return;
            }

            mMessage.setLocalStatus(mOriginStatus);
            FastlineSql.get().insertOrUpdate(mMessage);
            notifyMessageUpdate(mUserHash, mMessage);

            ErrorKeys.showError(Amr.get().getContext(), error);
        }

        @Override
        public void release(ApiRequest request) {
            super.release(request);
            Amr.get().updateCounter();
        }
    }

    private class MessageSendRequestListener extends BaseMessageListener {

        public MessageSendRequestListener(Message message, String userHash) {
            super(message, userHash);
        }

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            // Fields of the server's new_message are merged into the same object by storeMessage,
            // so the local row is updated rather than duplicated.
            mMessage.setServerApproved(true);
            mMessage.setLocalStatus(Message.LocalStatus.Confirmed);
            
            JSONObject message = response.optJSONObject("new_message");
            mMessage.setDateUpdated(message.optInt("date_created"));

            storeMessage(mMessage, message);

            // Both keys must be present before a match user is inserted.
            if (response.has("is_new_match") && response.has("match")) {
                Amr.get().insertMatchUser(mMessage.getChatUserHash(), response.optJSONObject("match"));
            }

            // The server's replied message is stored as type "QT", authored by the chat user, and
            // tied to the shoutout this message replied to.
            if (response.has("replied_message")) {
                Message reply = FastlineJson.fromJson(Message.class, response.optJSONObject("replied_message"));
                reply.setServerApproved(true);
                reply.setType("QT");
                reply.setAuthor(mMessage.getChatUserHash());
                reply.setDateUpdated(reply.getDateCreated());
                reply.setChatUserHash(mMessage.getChatUserHash());
                reply.setLocalStatus(Message.LocalStatus.Confirmed);
                reply.setShoutoutHash(mMessage.getReplyShoutoutHash());

                FastlineSql.get().insertOrUpdate(reply);

                notifyShoutoutReply(reply.getChatUserHash(), reply);
            }

            notifyMessageUpdate(mUserHash, mMessage);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            if (verifyAccessError(mUserHash, error)) {
                return;
            }

            if (verifyNotFoundUser(mUserHash, error)) {
                return;
            }

            // The message row and the shoutout are removed; listeners hear of it through
            // notifyShoutoutNotFound, not a message-delete event.
            if (error.isReason("err_shoutout_not_found")) {
                FastlineSql.get().delete(mMessage);
                ShoutoutProvider.get().deleteShoutout(mMessage.getReplyShoutoutHash());
                notifyShoutoutNotFound(mMessage.getChatUserHash(), mMessage.getReplyShoutoutHash());
                return;
            }

            mMessage.setLocalStatus(Message.LocalStatus.Error);
            FastlineSql.get().insertOrUpdate(mMessage);
            notifyMessageUpdate(mUserHash, mMessage);

            ErrorKeys.showError(Amr.get().getContext(), error);
        }

        /**
         * super.release runs first, so the queue moves on before the upload entry is dropped.
         */
        @Override
        public void release(ApiRequest request) {
            super.release(request);
            if (request instanceof MessagePhotoUploadRequest) {
                synchronized (mPhotoUploadRequests) {
                    mPhotoUploadRequests.remove(mMessage);
                }
            }
        }
    }

    private class MessageEditRequestListener extends BaseMessageListener {

        public MessageEditRequestListener(Message message, String userHash) {
            super(message, userHash);
        }

        /**
         * The backup kept in localText is no longer needed once the server accepts the edit.
         */
        @Override
        public void onRequestFinishSuccessful(ApiRequest request, JSONObject response) {
            mMessage.setLocalStatus(Message.LocalStatus.Confirmed);
            mMessage.setLocalText(null);
            storeMessage(mMessage, response);
            notifyMessageUpdate(mUserHash, mMessage);
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            if (verifyAccessError(mUserHash, error)) {
                return;
            }

            if (verifyNotFoundUser(mUserHash, error)) {
                return;
            }

            // The edit window has passed: the text from before the edit is put back and the
            // message shows as Confirmed again.
            if (verifyTimeError(error, R.string.edit_chat_message_expire)) {
                mMessage.setText(mMessage.getLocalText());
                mMessage.setLocalText(null);
                mMessage.setLocalStatus(Message.LocalStatus.Confirmed);
                FastlineSql.get().insertOrUpdate(mMessage);
                notifyMessageUpdate(mUserHash, mMessage);
                return;
            }

            // The error is shown in both branches, unlike the time-expired case, which returns
            // first.
            if (error.isReason("err_message_not_found")) {
                FastlineSql.get().delete(mMessage);
                notifyMessagesDelete(mUserHash, mMessage);
            } else {
                mMessage.setLocalStatus(Message.LocalStatus.Error);
                FastlineSql.get().insertOrUpdate(mMessage);
                notifyMessageUpdate(mUserHash, mMessage);
            }

            ErrorKeys.showError(Amr.get().getContext(), error);
        }

        /**
         * Replaces the base cancel handling with nothing.
         */
        @Override
        public void onRequestCancel(ApiRequest request) {

        }
    }

    /**
     * Sorts server items into three groups. Items with status "RM" are deletions. Items matching a
     * stored row with a different dateUpdated are updates, reusing the stored id. Items with no
     * match are inserts. Matching items with an equal dateUpdated are skipped. Each group is then
     * saved and announced in order: updates, inserts, deletes.
     */
    private synchronized void onMessagesUpdate(String userHash, JSONArray array) {
        if (array == null || array.length() == 0) {
            return;
        }

        ArrayList<Message> apiMessages = FastlineJson.fromJsonArray(Message.class, array);
        ArrayList<Message> deleteMessages = new ArrayList<>();
        ArrayList<Message> insertMessages = new ArrayList<>();
        ArrayList<Message> updateMessages = new ArrayList<>();
        ArrayList<String> deletedHashes = new ArrayList<>();

        for (Message apiMessage : apiMessages) {
            if ("RM".equals(apiMessage.getStatus())) {
                deleteMessages.add(apiMessage);
                deletedHashes.add(apiMessage.getHash());
            } else {

                // Server items carry no chat user hash of their own, so each is tagged with the
                // chat being loaded.
                apiMessage.setChatUserHash(userHash);
                apiMessage.setServerApproved(true);
                apiMessage.setLocalStatus(Message.LocalStatus.Confirmed);

                // Matching by client hash as well pairs the server copy of a message sent from
                // this device with its pending local row, which may not have a server hash yet.
                Query query = Query.CreateWhere().ColumnEquals("hash", apiMessage.getHash());
                if (!TextUtils.isEmpty(apiMessage.getClientHash())) {
                    query.Or().ColumnEquals("client_hash", apiMessage.getClientHash());
                }
                Message temp = FastlineSql.get().get(Message.class, query);

                if (temp != null) {
                    if (temp.getDateUpdated() != apiMessage.getDateUpdated()) {

                        apiMessage.setId(temp.getId());

                        // apiMessage was set to Confirmed above, so this runs when the stored row
                        // is in any other status, and the flags are written straight to that row.
                        if (temp.getLocalStatus() != apiMessage.getLocalStatus()) {
                            FastlineSql.get().tokenizeInsert(Message.class, temp.getId(), MapTokenizer.create().add("serverApproved", true).add("localStatus", Message.LocalStatus.Confirmed));
                            apiMessage.setServerApproved(true);
                            apiMessage.setLocalStatus(Message.LocalStatus.Confirmed);
                        }

                        updateMessages.add(apiMessage);
                    }
                } else {
                    insertMessages.add(apiMessage);
                }
            }
        }

        if (updateMessages.size() > 0) {
            Message[] messages = updateMessages.toArray(new Message[updateMessages.size()]);
            FastlineSql.get().bulkInsert(messages);
            notifyMessageUpdate(userHash, messages);
        }

        if (insertMessages.size() > 0) {
            Message[] messages = insertMessages.toArray(new Message[insertMessages.size()]);
            FastlineSql.get().bulkInsert(messages);
            notifyMessagesInsert(userHash, messages);
        }

        // Deletes come last, after updates and inserts are saved and announced.
        if (deleteMessages.size() > 0) {

            FastlineSql.get().delete(deleteMessages.toArray());
            notifyMessagesDelete(userHash, deleteMessages.toArray(new Message[deleteMessages.size()]));
        }
    }

    /**
     * Only trims; the result is what is stored and sent.
     */
    public String encodeText(String input) {
        return input.trim();
    }

    /**
     * Trims the stored text for display.
     */
    public String decodeText(Message item) {
        return item.getText().trim();
    }

    /**
     * Each symbol is replaced by the emoticon's two chars when it is the whole text, starts the
     * text followed by a space, ends it after a space, or stands between spaces. Example with
     * symbol ":)": "hi :) there" becomes "hi " + pair + " there", while "hi:)" is left unchanged.
     */
    public String adjustEmoticons(String text) {
        String adjustedText = text;
        for (Emoticon emoticon : EmoticonsList) {
            for (String symbol : emoticon.getSymbols()) {
                if (adjustedText.equals(symbol)) {
                    adjustedText = adjustedText.replace(symbol, new String(new char[]{emoticon.getFirst(), emoticon.getSecond()}));
                }
                if (adjustedText.startsWith(symbol)) {
                    adjustedText = adjustedText.replace(symbol + " ", new String(new char[]{emoticon.getFirst(), emoticon.getSecond()}) + " ");
                }
                if (adjustedText.endsWith(symbol)) {
                    adjustedText = adjustedText.replace(" " + symbol, " " + new String(new char[]{emoticon.getFirst(), emoticon.getSecond()}));
                }
                adjustedText = adjustedText.replace(" " + symbol + " ", " " + new String(new char[]{emoticon.getFirst(), emoticon.getSecond()}) + " ");
            }
        }

        return adjustedText;
    }

    /**
     * Handles two cases the same way: err_match_not_found when no listener vetoes deletion, and
     * err_access. Both delete the user, post the block dialog and return true so the caller stops.
     * Example: err_match_not_found with a vetoing listener falls to the second test, which fails,
     * so false is returned.
     */
    private boolean verifyAccessError(final String userHash, ApiError error) {
        if (error.isReason("err_match_not_found") && shouldDeleteUserOnMatchNotFound(userHash)) {
        } else if (!error.isReason("err_access")) {
            return false;
        }

        Amr.get().deleteUser(userHash);
        // Posted through Amr so the dialog is built outside the network callback.
        Amr.get().post(new Runnable() {
            @Override
            public void run() {
                InnerBuilder.SimpleInfo(Amr.get().getContext(), ERR_BLOCK,
                        R.string.oops_plain_text, R.string.access_error_message, R.drawable.ic_sadness_error);
            }
        });

        return true;
    }

    /**
     * Returns true only for err_user_not_found, after deleting the user and posting the
     * unavailable-user dialog.
     */
    private boolean verifyNotFoundUser(final String userHash, ApiError error) {
        if (error.isReason("err_user_not_found")) {
            Amr.get().deleteUser(userHash);
            Amr.get().post(new Runnable() {
                @Override
                public void run() {
                    InnerBuilder.SimpleInfo(Amr.get().getContext(), ERR_USER_NOT_FOUND,
                            R.string.user_not_available, R.string.user_not_available_description, R.drawable.ic_sadness_error);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Only shows a dialog; each caller restores its own message state when this returns true.
     */
    private boolean verifyTimeError(ApiError error, final int messageResId) {
        if (error.isReason("err_time_expired")) {
            Amr.get().post(new Runnable() {
                @Override
                public void run() {
                    InnerBuilder.SimpleInfo(Amr.get().getContext(), ERR_TIME_EXPIRE,
                            R.string.oops_plain_text, messageResId, R.drawable.ic_sadness_error);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Per-chat events outside the message list itself; deleteIfMatchNotFound lets a listener block
     * user deletion.
     */
    public interface OnAdditionalEventsListener {
        void onListRequestFinish(String userHash, ApiError apiError);

        void onShoutoutNotFound(String shoutoutHash);

        boolean deleteIfMatchNotFound(String userHash);
    }

    /**
     * Message changes for one chat, each delivered with the chat user hash and the changed
     * messages.
     */
    public interface OnMessageEventListener {
        void onMessagesInsert(String userHash, Message[] messages);

        void onMessagesUpdate(String userHash, Message[] messages);

        void onMessagesDelete(String userHash, Message[] messages);

        void onShoutoutReply(Message message);
    }

    /**
     * Merges the JSON fields into the given object and saves it, so the object's existing id picks
     * the row.
     */
    private void storeMessage(Message message, JSONObject json) {
        FastlineJson.fromJson(message, json);
        FastlineSql.get().insertOrUpdate(message);
    }

    public static long systemToServerTime() {
        return systemToServerTime(System.currentTimeMillis());
    }

    /**
     * Integer division by 1000: 1500 ms becomes 1 second.
     */
    public static long systemToServerTime(long value) {
        return value / 1000;
    }

    public static String generateMessageKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Multiplies by 1000: 1 second becomes 1000 ms; the part cut off by systemToServerTime is not
     * recovered.
     */
    public static long serverToSystemTime(long value) {
        return value * 1000;
    }
}

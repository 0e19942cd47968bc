/*
 * Shows one chat's messages in a RecyclerView, keeping them in a sorted ChatList whose callback
 * turns each list change into adapter notifications and rebinds neighbouring visible rows so
 * grouping and backgrounds stay correct. ChatProvider message events are posted to the main looper
 * before they touch the list, so list changes and notifications run on the UI thread. onAttach and
 * onDetach register and unregister this adapter as the listener for the user hash. A pending
 * shoutout can be shown as a locally built "QT" message until an incoming message carries the same
 * shoutout hash. After each change, date headers are rebuilt by collectHeaders, and the grouping
 * checks read them.
 */
package com.misario.fragments.chats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.Log;
import com.misario.R;
import com.misario.core.AmrApi;
import com.misario.core.ChatProvider;
import com.misario.core.model.Message;
import com.misario.core.model.Shoutout;
import com.misario.fragments.chats.holders.MessageGifHolder;
import com.misario.fragments.chats.holders.MessageImageHolder;
import com.misario.fragments.chats.holders.MessageShoutoutTextViewHolder;
import com.misario.fragments.chats.holders.MessageSimpleImageHolder;
import com.misario.fragments.chats.holders.MessageStickerImageHolder;
import com.misario.fragments.chats.holders.MessageTextViewHolder;
import com.misario.fragments.chats.holders.MessageViewHolder;
import com.misario.utils.ChatList;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

import maestro123.easyapp.HashCodeBuilder;
import maestro123.easyapp.recycle.ModernRecyclerView;
import maestro123.easyapp.recycle.TextDecoration;

public class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> implements ChatProvider.OnMessageEventListener, TextDecoration.DecorationHeaderAdapter, ModernRecyclerView.IStateAdapter {

    public static final String TAG = "ChatAdapter";

    /**
     * View type ids that getItemViewType derives from a message's type code; onCreateViewHolder
     * builds a different holder for each.
     */
    public static final int TYPE_TEXT         = 0x0;
    public static final int TYPE_IMAGE        = 0x1;
    public static final int TYPE_STICKER      = 0x2;
    public static final int TYPE_SHOUTOUT     = 0x3;
    public static final int TYPE_ANIMATED_GIF = 0x4;

    /**
     * Every ChatProvider event body runs through this main-thread handler before changing mItems
     * or notifying the adapter.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private MessageImageHolder.OnMessageImageClickListener mImageClickListener;

    private AdditionalDelegate mAdditionalDelegate;
    private LayoutInflater     mInflater;

    private FragmentManager mFragmentManager;
    private Context         mContext;

    private String       mUserHash;
    /**
     * Set on attach and cleared on detach; while it is null, rebinding of visible rows is skipped.
     */
    private RecyclerView mCurrentList;

    /**
     * The locally built shoutout message, kept so it can be removed or updated later; mShoutout is
     * the shoutout it was built from.
     */
    private Message mShoutoutMessage;
    private Shoutout mShoutout;

    /**
     * Sorted by messageComparator; the callback keeps the RecyclerView in step with every list
     * change.
     */
    private final ChatList<Message> mItems = new ChatList<>(new ChatList.ListCallback<Message>() {
        @Override
        public void onInserted(int index, int count) {
            Log.e(TAG, "onInserted: " + index + ", " + count);
            notifyItemRangeInserted(index, count);
            // The row above the new item may now group with it, so it is rebound to refresh its
            // look.
            if (isPreviousSameType(index)) {
                updateItemView(index - 1);
            }
        }

        @Override
        public void onChanged(int index, int count) {
            notifyItemRangeChanged(index, count);
        }

        @Override
        public void onRemoved(int index, int count) {
            notifyItemRangeRemoved(index, count);
            // Both the row before and the row now at the removed index had their neighbours
            // change, so each is rebound if it is on screen.
            if (index > 0) {
                updateItemView(index - 1);
            }
            if (index != getItemCount()) {
                updateItemView(index);
            }
            // An index equal to the new count means the tail of the list was removed, so the view
            // is scrolled back to the bottom.
            if (mAdditionalDelegate != null && index == getItemCount()) {
                mAdditionalDelegate.jumpToBottom();
            }
        }

        @Override
        public void onMoved(int from, int to) {
            notifyItemMoved(from, to);
            updateBackgrounds();
        }

        @Override
        public void onSwap(int v1, int v2) {
            notifyItemMoved(v1, v2);
            // The first move shifts the item that was at v2 one step toward v1, so it is taken
            // from there and put back at v1. For v1=2 and v2=5, moving 2 to 5 leaves the old item
            // 5 at 4, and moving 4 to 2 completes the swap.
            notifyItemMoved(v1 < v2 ? v2 - 1 : v2 + 1, v1);
            updateBackgrounds();
        }

        @Override
        public boolean areSame(Message i1, Message i2) {
            return i1.equals(i2);
        }

        @Override
        public int compare(Message i1, Message i2) {
            return messageComparator.compare(i1, i2);
        }

        // Only rows on screen are found and rebound directly; rows off screen are bound normally
        // when they scroll into view.
        private void updateItemView(int position) {
            if (mCurrentList != null && mCurrentList.getChildCount() > 0) {
                View child;
                RecyclerView.ViewHolder holder;
                for (int i = 0, size = mCurrentList.getChildCount(); i < size; i++) {
                    child = mCurrentList.getChildAt(i);
                    holder = mCurrentList.getChildViewHolder(child);
                    if (holder.getAdapterPosition() == position) {
                        onBindViewHolder((MessageViewHolder) holder, position);
                        break;
                    }
                }
            }
        }

        // Moves change which text rows are neighbours, so every visible text holder recomputes its
        // background.
        private void updateBackgrounds() {
            if (mCurrentList != null) {
                Utils.forEachHolder(mCurrentList, new Utils.HolderCallback<MessageTextViewHolder>() {
                    @Override
                    public void perform(MessageTextViewHolder holder) {
                        holder.updateBackground(ChatAdapter.this);
                    }

                    @Override
                    public boolean accept(RecyclerView.ViewHolder holder) {
                        return holder instanceof MessageTextViewHolder;
                    }
                });
            }
        }
    });

    /**
     * Maps the local midnight of each day, in milliseconds, to the index of that day's first
     * message; collectHeaders rebuilds it.
     */
    private LongSparseArray<Integer> mHeaders = new LongSparseArray<>();

    /**
     * A message whose hash equals the current shoutout's hash always sorts last. Server-approved
     * messages come before unapproved ones and are ordered by dateCreated. Unapproved messages put
     * local errors last and are otherwise ordered by local time. Example: approved A (dateCreated
     * 100), pending B and errored C sort as A, B, C.
     */
    private final Comparator<Message> messageComparator = new Comparator<Message>() {
        @Override
        public int compare(Message o1, Message o2) {
            if (mShoutout != null) {
                if (TextUtils.equals(mShoutout.getHash(), o1.getHash())) {
                    return 1;
                } else if (TextUtils.equals(mShoutout.getHash(), o2.getHash())) {
                    return -1;
                }
            }

            boolean o1IsServerApproved = o1.isServerApproved();
            boolean o2IsServerApproved = o2.isServerApproved();

            boolean o1IsLocalError = o1.getLocalStatus() == Message.LocalStatus.Error;
            boolean o2IsLocalError = o2.getLocalStatus() == Message.LocalStatus.Error;

            if (!o1IsServerApproved && o2IsServerApproved) {
                return 1;
            } else if (o1IsServerApproved && !o2IsServerApproved) {
                return -1;
            } else if (!o1IsServerApproved && !o2IsServerApproved) {
                if (o1IsLocalError && !o2IsLocalError) {
                    return 1;
                } else if (!o1IsLocalError && o2IsLocalError) {
                    return -1;
                } else {
                    return Utils.longCompare(o1.getLocalTime(), o2.getLocalTime());
                }
            } else {
                return Utils.longCompare(o1.getDateCreated(), o2.getDateCreated());
            }
        }
    };

    public ChatAdapter(Context context, FragmentManager fragmentManager, String userHash) {
        mContext = context;
        mUserHash = userHash;
        mInflater = LayoutInflater.from(mContext);
        mFragmentManager = fragmentManager;
    }

    public void setAdditionalDelegate(AdditionalDelegate delegate) {
        mAdditionalDelegate = delegate;
    }

    /**
     * Adds the shoutout as a synthetic approved "QT" message only if no stored "QT" message for
     * this user already has the shoutout's hash. Otherwise both shoutout fields are cleared, so no
     * placeholder is shown.
     */
    public void setShoutout(Shoutout shoutout) {
        long count = FastlineSql.get().countOf(Message.class,
                Query.CreateWhere().ColumnEquals("user_hash", mUserHash)
                        .And()
                        .ColumnEquals("type", "QT")
                        .And()
                        .ColumnEquals("shoutout_hash", shoutout.getHash()));
        if (count == 0) {
            mShoutout = shoutout;
            mShoutoutMessage = ChatProvider.createMessage(mUserHash, null, "QT");
            mShoutoutMessage.setAuthor(mUserHash);
            mShoutoutMessage.setServerApproved(true);
            mShoutoutMessage.setText(shoutout.getText());
            mShoutoutMessage.setShoutoutHash(shoutout.getHash());
            mItems.add(mShoutoutMessage);
        } else {
            mShoutout = null;
            mShoutoutMessage = null;
        }
    }

    /**
     * Takes the synthetic message out of the list; mShoutout and mShoutoutMessage keep their
     * values.
     */
    public void removeCurrentShoutout() {
        if (mShoutout != null) {
            mItems.remove(mShoutoutMessage);
        }
    }

    public void setImageClickListener(MessageImageHolder.OnMessageImageClickListener listener) {
        mImageClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mCurrentList = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mCurrentList = null;
    }

    /**
     * Combines the message hash, author and chat user hash into one id, so rows with the same
     * three values get the same id.
     */
    @Override
    public long getItemId(int position) {
        Message message = getItem(position);
        return new HashCodeBuilder()
                .append(message.getHash())
                .append(message.getAuthor())
                .append(message.getChatUserHash())
                .toHashCode();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder wraps the same root chat_one_message_view and gets its own inner layout.
        // Sticker holders get no image click listener. A view type not listed here yields null.
        switch (viewType) {
            case TYPE_TEXT:
                return new MessageTextViewHolder(createRootMessageView(parent), mFragmentManager,
                        R.layout.chat_one_message_text_view);
            case TYPE_IMAGE:
                return new MessageSimpleImageHolder(createRootMessageView(parent), mFragmentManager,
                        mImageClickListener, R.layout.chat_one_message_image_view);
            case TYPE_STICKER:
                return new MessageStickerImageHolder(createRootMessageView(parent), mFragmentManager,
                        null, R.layout.chat_one_message_sticker_view);
            case TYPE_SHOUTOUT:
                return new MessageShoutoutTextViewHolder(createRootMessageView(parent), mFragmentManager,
                        R.layout.chat_one_message_shoutout);
            case TYPE_ANIMATED_GIF:
                return new MessageGifHolder(createRootMessageView(parent), mFragmentManager,
                        mImageClickListener, R.layout.chat_one_message_gif_view);
        }
        return null;
    }

    /**
     * GIFs use their URL. Images use the server download URL once an image hash exists, with full
     * choosing the size, and before that the local file path. Any other message gives null.
     */
    public String obtainImageSource(Message message, boolean full) {
        if (message.isGifMessage()) {
            return message.getGifUrl();
        } else if (message.isImageMessage()) {
            if (!TextUtils.isEmpty(message.getImageHash())) {
                return AmrApi.GetImageDownloadUrl(message.getImageHash(), full);
            } else {
                return message.getLocalImagePath();
            }
        }
        return null;
    }

    private View createRootMessageView(ViewGroup parent) {
        return mInflater.inflate(R.layout.chat_one_message_view, parent, false);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        holder.attach(this, getItem(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A type code not matched here falls back to the base adapter's view type 0, which equals
        // TYPE_TEXT, so such messages are drawn as text.
        String type = getItem(position).getType();
        switch (type) {
            case "TX":
                return TYPE_TEXT;
            case "IM":
                return TYPE_IMAGE;
            case "ST":
                return TYPE_STICKER;
            case "QT":
                return TYPE_SHOUTOUT;
            case "AG":
                return TYPE_ANIMATED_GIF;
        }
        return super.getItemViewType(position);
    }

    @Override
    public CharSequence getHeaderText(int position) {
        return PrettyFormat.formatMessagesHeaderDate(getItem(position).getDateCreated());
    }

    @Override
    public boolean haveHeader(int position) {
        // A row shows a date header when it is the first message of its day, as recorded in
        // mHeaders.
        return isHeaderPosition(position);
    }

    /**
     * A linear scan over the header values, one per distinct day in the list.
     */
    private boolean isHeaderPosition(int position) {
        for (int i = 0, size = mHeaders.size(); i < size; i++) {
            if (mHeaders.valueAt(i) == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessagesInsert(String userHash, final Message[] messages) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mItems.addAll(messages);
                // A real message that carries the synthetic shoutout's hash replaces the
                // placeholder, so the placeholder is removed after the batch is added.
                for (Message message : messages) {
                    if (mShoutoutMessage != null) {
                        if (mShoutoutMessage.getShoutoutHash().equals(message.getShoutoutHash())) {
                            mItems.remove(mShoutoutMessage);
                        }
                    }
                }
                updateHeaders();
                if (mAdditionalDelegate != null) {
                    mAdditionalDelegate.jumpToBottom();
                    mAdditionalDelegate.onMessagesUpdated();
                }
            }
        });
    }

    @Override
    public void onMessagesDelete(String userHash, final Message[] messages) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int index;
                // Lookup goes through the list's equality, so a message equal to an existing one
                // is removed even if it is a different object. Messages that are not present are
                // ignored.
                for (Message message : messages) {
                    index = mItems.indexOf(message);
                    if (index != -1) {
                        mItems.removeItemAt(index);
                    }
                }
                updateHeaders();
                if (mAdditionalDelegate != null) {
                    mAdditionalDelegate.onMessagesUpdated();
                }
            }
        });
    }

    @Override
    public void onMessagesUpdate(String userHash, final Message[] messages) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int index;
                // Each matching message is replaced in place; the list callback decides whether
                // that is a change or a move.
                for (Message message : messages) {
                    index = mItems.indexOf(message);
                    if (index != -1) {
                        mItems.updateItemAtIndex(index, message);
                    }
                }
                updateHeaders();
            }
        });
    }

    @Override
    public void onShoutoutReply(Message confirmMessage) {
        if (mShoutoutMessage != null) {
            mShoutoutMessage.setServerApproved(true);
            mShoutoutMessage.setHash(confirmMessage.getHash());
            mShoutoutMessage.setText(confirmMessage.getText());
            mShoutoutMessage.setDateCreated(confirmMessage.getDateCreated());
            mShoutoutMessage.setDateUpdated(confirmMessage.getDateUpdated());
        }
        if (mAdditionalDelegate != null) {
            mAdditionalDelegate.releaseShoutout();
        }
    }

    @Override
    public void onAttach() {
        ChatProvider.get().addOnMessageEventListener(mUserHash, this);
    }

    @Override
    public void onDetach() {
        ChatProvider.get().removeOnMessageEventListener(mUserHash, this);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Positions outside the list return null instead of throwing.
     */
    public Message getItem(int position) {
        return position > -1 && position < mItems.size() ? mItems.get(position) : null;
    }

    public void update(List<Message> items) {
        final int currentCount = getItemCount();
        final int newCount = items != null ? items.size() : 0;
        // When either side is empty, the list is replaced outright and the whole view refreshed.
        if (newCount == 0 || currentCount == 0) {
            forceUpdate(items);
            notifyDataSetChanged();
        } else {
            // On a shrink, the indices missing from the new list are collected in ascending order,
            // and each is shifted down by the number already removed. For missing indices 1 and 3,
            // index 1 is removed first and then index 2, which holds the old item 3. The list is
            // then replaced with the new items.
            if (currentCount > newCount) {
                ArrayList<Integer> indexList = new ArrayList<>();
                for (int i = 0; i < currentCount; i++) {
                    if (!items.contains(mItems.get(i))) {
                        indexList.add(i);
                    }
                }
                final int size = indexList.size();
                for (int i = 0; i < size; i++) {
                    notifyItemRemoved(indexList.get(i) - i);
                    mItems.removeItemAt(indexList.get(i) - i);
                }
                forceUpdate(items);
            } else {
                // On growth or equal size, the contents are replaced and only the last row is
                // marked changed.
                forceUpdate(items);
                notifyItemChanged(getItemCount() - 1);
            }
        }
        updateHeaders();
    }

    /**
     * Clears and refills mItems; a null list leaves it empty.
     */
    private void forceUpdate(List<Message> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void remove(List<Message> items) {
        remove(items, null);
    }

    public void remove(List<Message> items, LongSparseArray<Integer> headers) {
        // Only messages found in the list are removed, and headers are rebuilt once after the
        // loop.
        for (Message message : items) {
            if (mItems.indexOf(message) > -1) {
                mItems.remove(message);
            }
        }
        updateHeaders();
    }

    public void updateHeaders() {
        mHeaders = collectHeaders(mItems);
    }

    /**
     * True when this row and the next are both received or both sent, have the same type code, and
     * the next row does not start a new day. The last row always returns false.
     */
    public boolean isNextSameType(int position) {
        if ((position + 1) < getItemCount()) {
            Message current = getItem(position);
            Message next = getItem(position + 1);
            if ((current.isReceivedMessage() && next.isReceivedMessage()
                    || !current.isReceivedMessage() && !next.isReceivedMessage())
                    && current.getType().equals(next.getType())) {
                boolean noHeader = !isHeaderPosition(position + 1);
                return noHeader;
            }
        }
        return false;
    }


    /**
     * The mirror of isNextSameType: it compares with the row above, and a header on this row
     * breaks the group. Position 0 always returns false.
     */
    public boolean isPreviousSameType(int position) {
        if ((position - 1) > -1) {
            Message current = getItem(position);
            Message previous = getItem(position - 1);
            if ((current.isReceivedMessage() && previous.isReceivedMessage()
                    || !current.isReceivedMessage() && !previous.isReceivedMessage())
                    && current.getType().equals(previous.getType())) {
                boolean noHeader = !isHeaderPosition(position);
                return noHeader;
            }
        }
        return false;
    }

    /**
     * Each dateCreated is read as seconds, converted to milliseconds and truncated to local
     * midnight, and the first index seen for each midnight is kept. Example: messages at 10:00 and
     * 18:00 on the same day share one key, which stores the earlier index.
     */
    public static LongSparseArray<Integer> collectHeaders(ChatList<Message> messages) {
        Calendar messageCalendar = Calendar.getInstance();
        LongSparseArray<Integer> headers = new LongSparseArray<>();
        for (int i = 0, size = messages.size(); i < size; i++) {
            Message current = messages.get(i);
            messageCalendar.setTime(new Date(current.getDateCreated() * 1000L));
            // HOUR's actual minimum is 0, so this sets the hour of day to midnight.
            messageCalendar.set(Calendar.HOUR_OF_DAY, messageCalendar.getActualMinimum(Calendar.HOUR));
            messageCalendar.set(Calendar.MINUTE, messageCalendar.getActualMinimum(Calendar.MINUTE));
            messageCalendar.set(Calendar.SECOND, messageCalendar.getActualMinimum(Calendar.SECOND));
            messageCalendar.set(Calendar.MILLISECOND, messageCalendar.getActualMinimum(Calendar.MILLISECOND));
            long key = messageCalendar.getTimeInMillis();
            if (headers.indexOfKey(key) < 0) {
                headers.put(key, i);
            }
        }
        return headers;
    }

    /**
     * Lets the hosting screen react to list changes: scroll to the newest message, refresh after
     * inserts and deletes, and release the shoutout after the server confirms it.
     */
    public interface AdditionalDelegate {
        public void jumpToBottom();

        public void onMessagesUpdated();

        public void releaseShoutout();
    }


}

/*
 * Feeds a RecyclerView of chat rows, one per matched user, and keeps the full unfiltered list
 * beside the one shown. Each list passed to update is sorted on a copy by latest activity date.
 * updateOrigin also stores the full list so that filter can rebuild from it on each query.
 * Filtering matches on the name, then on the summary message held in the user info, then on stored
 * message text through a database count per user. The inner holder binds each row, choosing
 * between the local last message and the user info summary by date, and colours the row for error
 * or unread.
 */
package com.misario.fragments.chats;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.model.MatchUser;
import com.misario.core.model.Message;
import com.misario.core.model.UserInfo;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;
import com.misario.view.MatchDotDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;

public class ChatsAdapter extends BaseRecyclerAdapter<MatchUser, ChatsAdapter.MessagesItemHolder> {

    public final static String TAG = ChatsAdapter.class.getSimpleName();

    /**
     * Unsorted copy of the last list given to updateOrigin. filter always restarts from it, so the
     * full list must be set through updateOrigin rather than update.
     */
    private ArrayList<MatchUser> mOriginItems;

    public ChatsAdapter(Context context) {
        super(context);
        mOriginItems = new ArrayList<>();
    }

    @Override
    protected MessagesItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new MessagesItemHolder(getContext(), inflate(parent, R.layout.message_item_view));
    }

    @Override
    protected void bindItemHolder(MessagesItemHolder holder, MatchUser item, int position, int viewType) {

    }

    @Override
    public void update(List<MatchUser> items) {
        // Null or empty input skips sorting and goes to the base adapter as it is.
        if (items != null && items.size() > 0) {
            ArrayList<MatchUser> clone = new ArrayList<>(items);
            Collections.sort(clone, new Comparator<MatchUser>() {
                @Override
                public int compare(MatchUser o1, MatchUser o2) {
                    final Message lastMessage1 = o1.getLastMessage();
                    final Message lastMessage2 = o2.getLastMessage();
                    // A user's key is the later of its last message creation time and its user
                    // info update time. For example, a message created at 1000 with info updated
                    // at 1500 gives 1500. With no last message, the info update time alone is
                    // used.
                    final long date1;
                    if (lastMessage1 == null) {
                        date1 = o1.getUserInfo().getDateUpdated();
                    } else {
                        date1 = Math.max(lastMessage1.getDateCreated(), o1.getUserInfo().getDateUpdated());
                    }
                    final long date2;
                    if (lastMessage2 == null) {
                        date2 = o2.getUserInfo().getDateUpdated();
                    } else {
                        date2 = Math.max(lastMessage2.getDateCreated(), o2.getUserInfo().getDateUpdated());
                    }
                    // The keys are passed as (date2, date1), reversing the ranking
                    // Utils.longCompare would give for (date1, date2).
                    return Utils.longCompare(date2, date1);
                }
            });
            items = clone;
        }
        super.update(items);
    }

    public void updateOrigin(List<MatchUser> items) {
        update(items);

        // Cleared even for null input, so after a null list filter has nothing to restore.
        mOriginItems.clear();
        if (items != null) {
            mOriginItems.addAll(items);
        }
    }

    /**
     * Returns whether any row remains after filtering, and query must be non-null. An empty query
     * only restores the full list and returns true, even when that list is empty.
     */
    public boolean filter(String query) {
        // Restores the full list first, so each query is matched against all users rather than
        // against the previous result.
        update(mOriginItems);
        if (!query.isEmpty() && mOriginItems != null) {
            final ArrayList<MatchUser> filtered = new ArrayList<>();
            for (MatchUser user : mOriginItems) {
                final UserInfo userInfo = user.getUserInfo();
                // Checks run in order and add a user at most once. A name hit skips the summary
                // check, and only users failing both reach the database. Both sides are
                // lower-cased, so "Ann" matches the name "joANNa".
                if (userInfo.getName() != null && userInfo.getName().toLowerCase().contains(query.toLowerCase())) {
                    filtered.add(user);
                } else if (userInfo.getLastMessage() != null && userInfo.getLastMessage().toLowerCase().contains(query.toLowerCase())) {
                    filtered.add(user);
                } else {
                    // Counts stored messages whose user_hash is this user and whose text contains
                    // the query. The count is returned directly, so one query runs on the calling
                    // thread for each user not matched above.
                    long count = FastlineSql.get().countOf(Message.class, Query.Create()
                            .Where()
                            .ColumnEquals("user_hash", user.getHash())
                            .And()
                            .ColumnLikeContains("text", query, false));
                    if (count > 0) {
                        filtered.add(user);
                    }
                }
            }
            // The filtered rows follow mOriginItems order here and are sorted again inside update.
            update(filtered);
            return filtered.size() > 0;
        }
        return true;
    }

    public class MessagesItemHolder extends BaseViewHolder<MatchUser> {

        @BindView(R.id.background)
        View mBackground;
        @BindView(R.id.image)
        RoundedImageView mImage;
        @BindView(R.id.match_dot_view)
        ImageView mDotView;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.verify_icon)
        ImageView mVerifyIcon;
        @BindView(R.id.message)
        TextView mMessage;
        @BindView(R.id.time)
        TextView mTime;
        @BindView(R.id.replied_icon)
        ImageView mReplied;

        private Context mContext;
        /**
         * One dot drawable per holder, reused across binds; its fill colour is rewritten on every
         * bind to match the row background.
         */
        private MatchDotDrawable mDotDrawable;

        private final int BG_ERROR = Color.parseColor("#0dd83649");
        private final int BG_NEW = Color.parseColor("#192db3c3");

        public MessagesItemHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
            mDotDrawable = new MatchDotDrawable(mContext, R.style.MatchDotStyle);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void onDataAttach(MatchUser item) {
            super.onDataAttach(item);

            final UserInfo userInfo = item.getUserInfo();
            // Holders are recycled, so scale type, title and image are set in both branches to
            // overwrite whatever the previous user left.
            if ("SYSTEM".equals(item.getHash())) {
                // set system user layout
                mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mTitle.setText(R.string.system_user_name);
                mImage.setImageResource(R.drawable.system_user_avatar);
                // Cancels any Picasso load still pending for this view from an earlier user, so
                // that load cannot replace the system avatar when it finishes.
                Picasso.get().cancelRequest(mImage);
            } else {
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mTitle.setText(userInfo.getName());
                Utils.loadPhotoIfPossible(mContext, Utils.resolvePhoto(userInfo), userInfo.getGender(), mImage);
            }

            Message displayMessage = item.getLastMessage();
            CharSequence messageText = null;
            String messageTime = null;
            boolean isError = false;
            boolean isReplied = false;
            // The summary wins when there is no local message, or when the info was updated
            // strictly after the message was created. For example, info at 2000 and message at
            // 1800 shows the summary, while equal times show the local message.
            if (displayMessage == null || userInfo.getDateUpdated() > displayMessage.getDateCreated()) {
                if (!TextUtils.isEmpty(userInfo.getLastMessage())) {
                    messageText = userInfo.getLastMessage();
                    messageTime = PrettyFormat.formatMessageDate(userInfo.getDateUpdated());
                    isReplied = userInfo.isLastMessageReplied();
                } else {
                    // With no summary text the row reads as a fresh match, dated by the match
                    // date, and is not marked replied.
                    messageText = mContext.getString(R.string.matched);
                    messageTime = PrettyFormat.formatMessageDate(userInfo.getMatchDate());
                }
            } else {
                messageText = extractText(displayMessage);
                messageTime = PrettyFormat.formatMessageDate(displayMessage.getDateUpdated());
                isError = displayMessage.getLocalStatus() == Message.LocalStatus.Error;
                // Marked replied when the last local message was written by someone other than
                // this user.
                isReplied = !userInfo.getHash().equals(displayMessage.getAuthor());
            }
            mMessage.setText(messageText);
            mTime.setText(messageTime);

            // The failure icon takes priority over the reply icon. Each branch sets visibility
            // explicitly because a recycled view may still show the previous row's state.
            if (isError || item.isHaveErrorMessages()) {
                mReplied.setImageResource(R.drawable.ic_failed_message);
                mReplied.setVisibility(View.VISIBLE);
            } else if (isReplied) {
                mReplied.setVisibility(View.VISIBLE);
                mReplied.setImageResource(R.drawable.ic_reply);
            } else {
                mReplied.setVisibility(View.GONE);
            }

            // A row counts as read only when it has zero local unread messages and the chat was
            // visited; either condition alone leaves the dot shown.
            boolean isRead = userInfo.getLocalUnreadCount() == 0 && item.isVisited();
            Log.e(TAG, "local unread: " + userInfo.getLocalUnreadCount() + ", visited: " + item.isVisited());
            if (isRead) {
                mDotView.setVisibility(View.GONE);
            } else {
                mDotView.setVisibility(View.VISIBLE);
                mDotView.setImageDrawable(mDotDrawable);
            }

            // Background and dot fill always change together, with error taking priority over
            // unread and unread over read. A read row clears the background and fills the dot
            // white.
            if (isError) {
                mBackground.setBackgroundColor(BG_ERROR);
                mDotDrawable.setFillColor(BG_ERROR);
            } else if (!isRead) {
                mBackground.setBackgroundColor(BG_NEW);
                mDotDrawable.setFillColor(BG_NEW);
            } else {
                mBackground.setBackgroundDrawable(null);
                mDotDrawable.setFillColor(Color.WHITE);
            }

            mVerifyIcon.setVisibility(userInfo.isVerified() ? View.VISIBLE : View.GONE);
        }

        /**
         * Checks message types in order and returns the first match. Text and shoutout bodies are
         * parsed as HTML, the other known kinds get a fixed label, and anything else falls back to
         * the matched label.
         */
        private CharSequence extractText(Message message) {
            if (message.isTextMessage() || message.isShoutoutMessage()) {
                return Html.fromHtml(message.getText());
            } else if (message.isStickerMessage()) {
                return ChatsAdapter.this.getContext().getString(R.string.msg_sticker);
            } else if (message.isImageMessage()) {
                return ChatsAdapter.this.getContext().getString(R.string.msg_photo);
            } else if (message.isGifMessage()) {
                return ChatsAdapter.this.getContext().getString(R.string.msg_gif_image);
            }
            return ChatsAdapter.this.getContext().getString(R.string.matched);
        }
    }

}

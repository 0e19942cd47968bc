/*
 * Base holder for one chat row. The constructor inflates the subclass content layout into a stub.
 * It wires a long-press message menu and an action icon that retries a failed send or edit. attach
 * stores the message and works out its direction from the author hash. It then calls the subclass
 * beforeAttach, mirrors layout rules for the bubble and icon, and sets the date and icon. Last it
 * calls the subclass tint, for which getDefaultTintColor supplies status colours.
 */
package com.misario.fragments.chats.holders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.core.ChatProvider;
import com.misario.core.model.Message;
import com.misario.fragments.chats.ChatAdapter;
import com.misario.fragments.dialogs.MessageMenuDialog;
import com.misario.utils.PrettyFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder{
    private static final String MESSAGE_DIALOG_TAG = "MessageMenuDialog";

    public static final String TAG = "MessageViewHolder";


    /**
     * Status colours in AARRGGBB form, shared with subclasses for background and image tints.
     */
    protected static final int STATE_ERROR_COLOR = Color.parseColor("#4De33c56");
    protected static final int STATE_PROGRESS_COLOR = Color.parseColor("#662db3c3");
    protected static final int STATE_NORMAL_SEND_COLOR = Color.parseColor("#CC2db3c3");
    protected static final int STATE_NORMAL_RECEIVED_COLOR = Color.parseColor("#CCffffff");

    /**
     * Formats the row time as 24-hour hours and minutes.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Set on each attach; false until the first bind.
     */
    private boolean isReceived = false;



    private Message mMessage;

    private RelativeLayout mContentParent;
    /**
     * Package-visible so subclasses in this package can restyle the bubble and date.
     */
    View mMessageContentView;
    TextView txtDate;
    private ViewStub mStub;
    private ImageView mActionIcon;

    public MessageViewHolder(View itemView, final FragmentManager fragmentManager, int contentResource) {
        super(itemView);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // NO_POSITION means the row is no longer bound to a position; a null message means
                // attach has not run yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION ||
                        mMessage == null) {
                    return false;
                }

                Message message = mMessage;

                // Copy is offered only for text and shoutout messages.
                boolean showCopy = message.isTextMessage() || message.isShoutoutMessage();
                // Own messages can be deleted unless they are still sending, are shoutouts,
                // or are approved text messages older than 30 minutes
                boolean showDelete =
                        !isReceived() &&
                        message.getLocalStatus() != Message.LocalStatus.InProgress &&
                        !message.isShoutoutMessage() &&
                        !(message.isServerApproved()
                                && PrettyFormat.getServerDiff(message.getDateCreated()) > 30 * 60 * 1000
                                && showCopy);

                // Example: an approved own text message created 45 minutes ago has a server
                // difference of 2,700,000 ms, over 1,800,000, so delete is hidden but copy keeps
                // the menu available. An approved own non-text message keeps delete at any age
                // because showCopy is false.
                if (showCopy || showDelete) {
                    MessageMenuDialog.create(message.getId())
                            .show(fragmentManager, MESSAGE_DIALOG_TAG);
                    return true;
                }

                return false;
            }
        });

        // Inflating before the lookups lets them find views supplied by contentResource.
        mStub = (ViewStub) itemView.findViewById(R.id.message_content_stub);
        mStub.setLayoutResource(contentResource);
        mStub.inflate();

        mContentParent = (RelativeLayout) itemView.findViewById(R.id.message_content_parent);
        mMessageContentView = itemView.findViewById(R.id.message_content_view);
        txtDate = (TextView) itemView.findViewById(R.id.date);
        mActionIcon = (ImageView) itemView.findViewById(R.id.action_icon);
        // Only acts on failed messages: an approved message that was edited re-runs the edit, and
        // every other failure is sent again.
        mActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessage == null || mMessage.getLocalStatus() != Message.LocalStatus.Error){
                    return;
                }

                if(mMessage.isEdited() && mMessage.isServerApproved()){
                    ChatProvider.get().executeMessageEdit(mMessage);
                }else {
                    ChatProvider.get().executeMessageSend(mMessage, true);
                }
            }


    });

    }

    public void attach(ChatAdapter adapter, Message message){
        mMessage = message;
        // The message counts as received when its author is the chat user, meaning the other side
        // of the conversation.
        isReceived = message.getChatUserHash().equals(message.getAuthor());
        // Runs after the message and direction are stored, so subclasses can read isReceived, and
        // before layout and tint.
        beforeAttach(adapter, message);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageContentView.getLayoutParams();
        if (isReceived){
            // The opposite rule is removed first because a recycled holder keeps the previous
            // message's rules, and both alignments together would conflict.
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
        }else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        mMessageContentView.setLayoutParams(params);

        // Places the action icon beside the bubble on the side toward the screen's centre: after
        // received bubbles, before sent ones.
        params = (RelativeLayout.LayoutParams) mActionIcon.getLayoutParams();
        if (isReceived){
            params.removeRule(RelativeLayout.START_OF);
            params.addRule(RelativeLayout.END_OF, R.id.message_content_view);
        }else {
            params.removeRule(RelativeLayout.END_OF);
            params.addRule(RelativeLayout.START_OF, R.id.message_content_view);
        }
        mActionIcon.setLayoutParams(params);

        if (txtDate != null){
            // INVISIBLE rather than GONE keeps the date's space, so the bubble keeps its size when
            // the message becomes confirmed.
            if (message.getLocalStatus() != Message.LocalStatus.Confirmed){
                txtDate.setVisibility(View.INVISIBLE);
            }else {
                txtDate.setVisibility(View.VISIBLE);
            }
            // The creation time is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic, avoiding int overflow.
            txtDate.setText(dateFormat.format(new Date(message.getDateCreated() * 1000L)));
        }

        if (mActionIcon != null){
            // A failed status outranks an edit, so a failed edited message shows the resend icon.
            if (message.getLocalStatus() == Message.LocalStatus.Error) {
                mActionIcon.setImageResource(R.drawable.ic_resend_message);

                mActionIcon.setVisibility(View.VISIBLE);
            }else if (message.isEdited()){
                mActionIcon.setImageResource(R.drawable.ic_edit_message);
                mActionIcon.setVisibility(View.VISIBLE);
            }else {
                mActionIcon.setVisibility(View.GONE);
            }
        }

        // Tint comes last so subclasses see the final status and direction.
        tint(message.getLocalStatus(), isReceived());
    }



    public Message getMessage() {
        return mMessage;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public abstract void beforeAttach(ChatAdapter adapter, Message message);

    public abstract void tint(Message.LocalStatus state, boolean received);

    /**
     * Received messages always get the received colour. Sent messages map Confirmed, InProgress
     * and Error to their colours, and any other state falls back to the received colour. Example:
     * a sent message in progress gets the progress colour.
     */
    public int getDefaultTintColor(Message.LocalStatus state, boolean received){
        int color = STATE_NORMAL_RECEIVED_COLOR;
        if (!received) {
            switch (state) {

                case Confirmed:
                    color = STATE_NORMAL_SEND_COLOR;
                    break;

                case InProgress:
                    color = STATE_PROGRESS_COLOR;
                    break;

                case Error:
                    color = STATE_ERROR_COLOR;
                    break;
            }
        }

        return color;
    }
}

/*
 * Shows a text message bubble. beforeAttach picks the bubble shape from whether neighbouring rows
 * are the same type. attach then picks text, date and link colours by direction and decodes the
 * text through ChatProvider. It turns web, email, phone and map matches into underlined spans that
 * open an external app. tint recolours the bubble background with the base class's state colour.
 */
package com.misario.fragments.chats.holders;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;
import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.ChatProvider;
import com.misario.core.model.Message;
import com.misario.fragments.chats.ChatAdapter;
import com.misario.utils.UnderlineClickableSpan;

public class MessageTextViewHolder extends MessageViewHolder {

    private static final int SENT_TEXT_COLOR = Color.WHITE;
    private static final int RECEIVED_TEXT_COLOR = Color.parseColor("#484b51");
    private static final int LINK_SEND_TEXT_COLOR = Color.WHITE;
    private static final int LINK_RECEIVED_TEXT_COLOR = Color.parseColor("#3a79d2");

    /**
     * Eight-digit colour strings are read as AARRGGBB, so both date colours carry transparency.
     */
    private static final int RECIEVED_DATE_TEXT_COLOR = Color.parseColor("#E67f8698");
    private static final int SENT_DATE_TEXT_COLOR = Color.parseColor("#99ffffff");

    private TextView txtText;

    public MessageTextViewHolder(View view, FragmentManager fragmentManager, int contentResourceId) {
        super(view, fragmentManager, contentResourceId);
        txtText = (TextView) itemView.findViewById(R.id.text);

        // Forwards long presses on the text to the row, so pressing the text opens the same
        // message menu that the base holder wires on itemView.
        txtText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemView.performLongClick();
            }
        });
    }


    @Override
    public void beforeAttach(ChatAdapter adapter, Message message) {
        // The base attach calls this after it has set the received flag, so the shape variant
        // chosen here matches the message's side.
        updateBackground(adapter);
    }



    @Override
    public void attach(ChatAdapter adapter, final Message message) {
        super.attach(adapter, message);
        // Valid here because super.attach has already stored the direction for this message.
        boolean isReceived = isReceived();

        int textColor;
        int dateColor;
        int linkColor;

        if (isReceived){
            textColor = RECEIVED_TEXT_COLOR;
            dateColor = RECIEVED_DATE_TEXT_COLOR;
            linkColor = LINK_RECEIVED_TEXT_COLOR;
        }else{
            textColor = SENT_TEXT_COLOR;
            dateColor = SENT_DATE_TEXT_COLOR;
            linkColor = LINK_SEND_TEXT_COLOR;
        }

        setTextColor(textColor, dateColor);

        // A SpannableStringBuilder is needed so link spans can be added to and removed from the
        // decoded text.
        SpannableStringBuilder s = new SpannableStringBuilder(ChatProvider.get().decodeText(message));
        LinkifyCompat.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        int length = s.length();
        URLSpan[] spans = s.getSpans(0, length, URLSpan.class);

        // Replace the default link spans with underlined ones that open the link in an external app
        for (URLSpan span : spans) {
            final String url = span.getURL();
            // Copies the original span's flags and range, so the replacement covers exactly the
            // same characters and behaves the same at its edges.
            int flags = s.getSpanFlags(span);
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.setSpan(new UnderlineClickableSpan(url, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // When no installed app handles the URI, the click does nothing instead of
                    // starting an activity that cannot resolve.
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    }
                }
            }).setTextColor(linkColor), start, end, flags);
            // Removing the default span leaves the replacement as the only click handler on that
            // range.
            s.removeSpan(span);
        }

        txtText.setText(s);
    }

    @Override
    public void tint(Message.LocalStatus state, boolean received) {
        // SRC_IN paints the state colour only where the background drawable is opaque, keeping the
        // bubble's shape.
        int color = getDefaultTintColor(state, received);
        mMessageContentView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void updateBackground(ChatAdapter adapter) {
        // Example: with a same-type row both before and after, the middle shape is used; with one
        // only after, the top; with one only before, the bottom; with neither, the single shape.
        boolean isNextSameType = adapter.isNextSameType(getAdapterPosition());
        boolean isPreviousSameType = adapter.isPreviousSameType(getAdapterPosition());

        int backgroudResId;

        if (isNextSameType && isPreviousSameType){
            backgroudResId = getMiddleBackground();
        }else if (isNextSameType){
            backgroudResId = getTopBackground();
        }else if (isPreviousSameType){
            backgroudResId = getBottomBackground();
        }else{
            backgroudResId = R.drawable.bg_chat_message_single;
        }

        mMessageContentView.setBackgroundResource(backgroudResId);
    }


    protected void setTextColor(int textColor, int dateColor) {
        txtText.setTextColor(textColor);
        // Links get the plain text colour here; the replacement spans in attach apply their own
        // link colour.
        txtText.setLinkTextColor(textColor);
        txtDate.setTextColor(dateColor);
    }


    /**
     * Own messages use the right-hand variants; received ones use the plain variants.
     */
    private int getTopBackground() {
        return !isReceived() ? R.drawable.bg_chat_message_top_right :
                R.drawable.bg_chat_message_top;
    }

    private int getMiddleBackground() {
        return !isReceived() ? R.drawable.bg_chat_message_middle_right :
                R.drawable.bg_chat_message_middle;
    }

    private int getBottomBackground() {
        return !isReceived() ? R.drawable.bg_chat_message_bottom_right :
                R.drawable.bg_chat_message_bottom;
    }
}

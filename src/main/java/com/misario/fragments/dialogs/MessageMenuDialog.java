/*
 * Shows an action menu and a header preview for one chat message, whose id comes from the
 * arguments. onCreate loads the message from the local FastlineSql store and decides whether the
 * current user sent or received it. It also records the author's photo path and gender for the
 * header. It registers an inflate listener that prunes the edit, delete and copy items, and a
 * click listener that copies the text, opens the edit screen or confirms a delete. onStart
 * dismisses the dialog with an error when the message is no longer in the store.
 */
package com.misario.fragments.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.R;
import com.misario.activity.MessageEditActivity;
import com.misario.core.Amr;
import com.misario.core.ChatProvider;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeProfile;
import com.misario.core.model.Message;
import com.misario.core.model.UserInfo;
import com.misario.fragments.MenuDialogFragment;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;

import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.network.ApiError;

public class MessageMenuDialog extends MenuDialogFragment {

    public static final String TAG = MessageMenuDialog.class.getSimpleName();

    public static final String ARG_MESSAGE_ID = "messageId";

    private Message mMessage;
    private String mImagePath;
    private String mUserGender;
    private boolean isReceivedMessage;

    /**
     * The Bundle holds two entries: the message id and, under "menu", the menu resource this
     * dialog uses.
     */
    public static MessageMenuDialog create(long messageId) {
        final MessageMenuDialog dialog = new MessageMenuDialog();
        final Bundle args = new Bundle(2);

        args.putLong(ARG_MESSAGE_ID, messageId);
        args.putInt("menu", R.menu.chat_message_menu);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when no message has this id. Then the menu keeps all its items, the header
        // stays unfilled, and onStart shows an error and dismisses.
        mMessage = FastlineSql.get().get(Message.class, getArguments().getLong(ARG_MESSAGE_ID));

        if (mMessage != null) {
            // A message counts as the user's own when its author equals the current user hash or
            // the author is empty. For own messages, the header uses the current profile's photo
            // and gender.
            if (TextUtils.equals(Amr.get().getCurrentUserHash(), mMessage.getAuthor()) || TextUtils.isEmpty(mMessage.getAuthor())) {
                final MeProfile profile = Amr.get().getCurrentUser();

                mImagePath = Utils.resolvePhoto(profile);
                mUserGender = profile.getGender();
                isReceivedMessage = false;
            } else {
                // The author's UserInfo may be missing from the local store; then no photo or
                // gender is set.
                final UserInfo info = FastlineSql.get().get(UserInfo.class, mMessage.getAuthor());

                if (info != null) {
                    mImagePath = Utils.resolvePhoto(info);
                    mUserGender = info.getGender();
                }
                isReceivedMessage = true;
            }
        }

        setOnMenuInflateListener(new OnMenuInflateListener() {
            @Override
            public void onMenuInflate(MenuDialogFragment fragment, Menu menu) {
                if (mMessage == null) {
                    return;
                }

                boolean isTextMessage = mMessage.isTextMessage() || mMessage.isShoutoutMessage();

                boolean shouldRemoveEdit = false;

                // Received messages, messages still in progress locally, and shoutouts never offer
                // edit or delete.
                if (isReceivedMessage || mMessage.getLocalStatus() == Message.LocalStatus.InProgress || mMessage.isShoutoutMessage()) {
                    menu.removeItem(R.id.edit);
                    menu.removeItem(R.id.delete);
                } else {
                    // Only server-approved own messages can age out. When
                    // PrettyFormat.getServerDiff of the creation date exceeds 1800000, edit is
                    // removed. For example, a diff of 2400000 removes edit, and also delete if the
                    // message is a text message, while a diff of 600000 keeps both.
                    if (mMessage.isServerApproved()) {
                        final long diff = PrettyFormat.getServerDiff(mMessage.getDateCreated());
                        shouldRemoveEdit = diff > 1800000L;
                    }

                    if (shouldRemoveEdit) {
                        menu.removeItem(R.id.edit);
                    }

                    if (isTextMessage && shouldRemoveEdit) {
                        menu.removeItem(R.id.delete);
                    }
                }

                // Non-text messages (neither text nor shoutout) never offer edit or copy. Removing
                // an id that an earlier branch already removed has no effect.
                if (!isTextMessage) {
                    menu.removeItem(R.id.edit);
                    menu.removeItem(R.id.copy);
                }
            }
        });
        setOnItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuDialogFragment fragment, MenuItem item) {
                final Context context = fragment.getContext();
                final Message message = mMessage;

                switch (item.getItemId()) {
                    case R.id.copy:
                        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies only the message's plain text under a fixed clip label.
                        final ClipData clip = ClipData.newPlainText("AmrMessageText", message.getText());
                        clipboard.setPrimaryClip(clip);
                        break;
                    case R.id.edit:
                        // The edit screen gets the chat user hash together with the message id.
                        context.startActivity(MessageEditActivity.createIntent(context, message.getChatUserHash(), message.getId()));
                        break;
                    case R.id.delete:
                        // Deletion runs only from the positive button of this confirmation.
                        // Choosing no, or dismissing it, leaves the message in place.
                        new MaterialDialog.Builder(context)
                                .title(R.string.delete_message_confirmation_dialog_text)
                                .positiveText(R.string.yes_plain_text)
                                .negativeText(R.string.no_plain_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        ChatProvider.get().DeleteMessage(message);
                                    }
                                })
                                .show();
                        break;
                }

                // False is returned for every item, whether or not it was handled above.
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_shoutout_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a message, the header views keep their layout defaults, and onStart then closes
        // the dialog.
        if (mMessage == null) {
            return;
        }

        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        TextView txtContent = (TextView) view.findViewById(R.id.content);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageView imgCancel = (ImageView) view.findViewById(R.id.btn_close);

        txtTitle.setVisibility(View.GONE);
        txtContent.setText(Utils.extractMessageText(getContext(), mMessage));

        // The photo is loaded at 56dp converted to pixels, using the path and gender found in
        // onCreate; both may be null for an unknown author.
        final int size = Utils.dp(getContext(), 56);
        Utils.loadPhotoIfPossible(getContext(), mImagePath, mUserGender, imageView, size);

        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The store is checked again on each start, so a message deleted while the dialog was
        // hidden leads to a generic unknown error and a dismiss.
        if (mMessage == null || !FastlineSql.get().exists(Message.class, getArguments().getLong(ARG_MESSAGE_ID))) {
            ErrorKeys.showError(getContext(), ApiError.Unknown);
            dismissAllowingStateLoss();
        }
    }
}

/*
 * Lets the user edit the text of one existing chat message. The message is loaded from local
 * storage by id and its text fills an EditText. A toolbar confirm item is visible only while the
 * trimmed text is non-empty and differs from the original, and confirming hands the new text to
 * ChatProvider. While attached, the fragment listens for message updates under the same user hash:
 * it fades a progress overlay while the matching message is in progress. It closes a hosting
 * MessageEditActivity with RESULT_OK once the message comes back edited with the field's text, and
 * it remembers keyboard visibility across pause and resume.
 */
package com.misario.fragments.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.activity.MessageEditActivity;
import com.misario.core.ChatProvider;
import com.misario.core.model.Message;
import com.misario.fragments.BaseFragment;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.view.AnimHelper;
import com.misario.view.KeyboardRelativeLayout;

import maestro.fastline.data.sql.FastlineSql;

public class MessageEditFragment extends BaseFragment implements ChatProvider.OnMessageEventListener {

    public static final String TAG = "MessageEditFragment";
    public static final String ARG_USER_HASH = "userHash";
    public static final String ARG_MESSAGE_ID = "messageId";

    /**
     * The arguments carry only the user hash and the message id; onCreate reloads the message
     * itself from storage.
     */
    public static MessageEditFragment create(String userHash, long messageId) {
        MessageEditFragment fragment = new MessageEditFragment();
        Bundle args = new Bundle(2);
        args.putString(ARG_USER_HASH, userHash);
        args.putLong(ARG_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageEditFragment create(Intent intent) {
        // Uses the argument keys as extra names, so an Intent carrying those extras can be
        // forwarded directly; a missing id becomes -1.
        return create(intent.getStringExtra(ARG_USER_HASH), intent.getLongExtra(ARG_MESSAGE_ID, -1));
    }

    @BindView(R.id.edit_text)
    EditText mEdit;
    @BindView(R.id.progress_frame)
    View mProgress;

    private String mUserHash;
    private Message mMessage;
    private MenuItem mMenuCheck;
    private KeyboardRelativeLayout mKeyboardLayout;
    /**
     * Set in onPause from the layout's keyboard state and read in onResume to decide whether to
     * reopen the keyboard.
     */
    private boolean isKeyboardOpenedBeforePause;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here because onAttach runs before onCreate and the listener registration needs the
        // hash; onDetach removes the registration under the same hash.
        mUserHash = getArguments().getString(ARG_USER_HASH);
        ChatProvider.get().addOnMessageEventListener(mUserHash, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ChatProvider.get().removeOnMessageEventListener(mUserHash, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserHash = getArguments().getString(ARG_USER_HASH);
        // isChanged and the update handler both compare against this stored copy of the message.
        mMessage = FastlineSql.get().get(Message.class, getArguments().getLong(ARG_MESSAGE_ID));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mKeyboardLayout = (KeyboardRelativeLayout) inflater.inflate(R.layout.message_edit_fragment_view, container, false);
        ButterKnife.bind(this, mKeyboardLayout);
        // Rechecking after every edit keeps the confirm item's visibility in step with the text.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                verifyCheckItem();
            }
        });
        // The field is filled only on first creation, so a re-created view does not reset the
        // user's edits to the original text.
        if (savedInstanceState == null) {
            mEdit.setText(mMessage.getText());
            // Puts the cursor at the end; for "hello" both selection start and end are 5.
            mEdit.setSelection(mEdit.getText().length(), mEdit.getText().length());
        }
        return mKeyboardLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExtensionsKt.showKeyboard(mEdit);
        // This call does nothing until the toolbar menu has been inflated and mMenuCheck set;
        // onToolbarMenuInflated repeats it then.
        verifyCheckItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state is captured before hiding the keyboard, because after hiding the layout would
        // report it closed.
        isKeyboardOpenedBeforePause = mKeyboardLayout.isKeyboardVisible();
        ExtensionsKt.hideKeyboard(mEdit);
    }

    @Override
    public void onResume() {
        super.onResume();
        verifyCheckItem();
        if (isKeyboardOpenedBeforePause) {
            ExtensionsKt.showKeyboard(mEdit);
        }
    }

    @Override
    public int getToolbarMenuResource() {
        return R.menu.edit_message_menu;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.edit_message_txt);
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    @Override
    public void onToolbarMenuInflated(Menu menu) {
        super.onToolbarMenuInflated(menu);
        // Keeps the confirm item so verifyCheckItem can toggle it, and checks it at once so it
        // matches the current text.
        mMenuCheck = menu.findItem(R.id.confirm);
        verifyCheckItem();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Repeats the changed-and-non-empty test, so nothing is sent even if the click reaches a
        // stale item. When hosted in MessageEditActivity, the screen closes right after the edit
        // is handed off, without setting a result.
        if (item.getItemId() == R.id.confirm && isChanged() && !isEmpty()) {
            ChatProvider.get().EditMessage(mMessage, mEdit.getText().toString());
            if (getActivity() instanceof MessageEditActivity) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onMessagesInsert(String userHash, Message[] messages) {

    }

    @Override
    public void onMessagesUpdate(String userHash, Message[] messages) {
        for (Message message : messages) {
            // The guards skip updates that arrive after the view is gone or the fragment is
            // detached. Matching is by hash, so an updated copy of the same message is recognised
            // as the same message.
            if (message != null && mMessage != null && mEdit != null && isAdded() && message.getHash().equals(mMessage.getHash())) {
                if (message.getLocalStatus() == Message.LocalStatus.InProgress) {
                    AnimHelper.doAlpha(mProgress, true);
                } else {
                    AnimHelper.doAlpha(mProgress, false);
                    // The edit counts as done only when the updated message is flagged edited and
                    // its text equals the field. For example, a field of "hi there" and an update
                    // text of "hi there" close the screen with RESULT_OK, while an update carrying
                    // older text keeps it open.
                    if (message.isEdited() && message.getText().equals(mEdit.getText().toString())) {
                        if (getActivity() instanceof MessageEditActivity) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().onBackPressed();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMessagesDelete(String userHash, Message[] messages) {

    }

    @Override
    public void onShoutoutReply(Message message) {

    }

    private boolean isChanged() {
        // Compares the exact original text, so "abc" against "abc " counts as changed; trimming
        // applies only in isEmpty.
        return mEdit != null && !mMessage.getText().equals(mEdit.getText().toString());
    }

    private boolean isEmpty() {
        // Uses the trimmed length, so a field holding only spaces counts as empty; a missing view
        // also counts as empty.
        return mEdit == null || TextUtils.getTrimmedLength(mEdit.getText()) == 0;
    }

    private void verifyCheckItem() {
        if (mMenuCheck != null) {
            mMenuCheck.setVisible(isChanged() && !isEmpty());
        }
    }
}

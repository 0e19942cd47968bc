/*
 * Hosts the chat screen as one ChatFragment built from the launching intent, whose extras come
 * from createIntent. A static gate, canReplyOnShoutout, lets a shoutout reply go ahead only when
 * the current profile has a birthday and a photo, and otherwise prompts for the first missing one.
 * On finish it starts MainActivity or moves an existing one to screen 1.
 */
package com.misario.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.fragments.chats.ChatFragment;
import com.misario.redesign.MainActivity;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;

public class ChatActivity extends BaseFragmentActivity {
    public static final String TAG = "ChatActivity";

    /**
     * The extras set here are not read in this class; createFragment hands the whole intent to
     * ChatFragment.create.
     */
    public static Intent createIntent(Context context, String chatUser) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatUser", chatUser);
        return intent;
    }

    public static Intent createIntent(Context context, String chatUser, String shoutoutHash) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatUser", chatUser);
        intent.putExtra("shoutoutHash", shoutoutHash);
        return intent;
    }

    /**
     * Returns true only when a profile is loaded with both a birthday and a resolvable photo. With
     * no profile it returns false without a dialog. Otherwise it shows a confirm dialog whose
     * action opens the matching editor for result, then returns false. Birthday is checked first,
     * so a user lacking both sees only the birthday dialog and is asked for a photo on a later
     * try.
     */
    public static boolean canReplyOnShoutout(Activity activity) {
        final MeProfile meProfile = Amr.get().getCurrentUser();
        if (meProfile == null) {
            return false;
        }
        if (TextUtils.isEmpty(meProfile.getBirthday())) {
            Utils.confirmDialog(activity, R.string.no_birthday_confirm_title, R.string.no_birthday_confirm_message, R.string.set_birthday, new Runnable() {
                @Override
                public void run() {
                    // The calling activity receives ReqCode.DATE_PICKER in onActivityResult.
                    activity.startActivityForResult(new Intent(activity, SetBirthDateActivity.class), ReqCode.DATE_PICKER);
                }
            });
            return false;
        } else if (TextUtils.isEmpty(Utils.resolvePhoto(meProfile))) {
            Utils.confirmDialog(activity, R.string.no_photo_confirm_title, R.string.no_photo_confirm_message, R.string.set_photo, new Runnable() {
                @Override
                public void run() {
                    // The calling activity receives ReqCode.PROFILE_EDIT in onActivityResult.
                    activity.startActivityForResult(new Intent(activity, ProfileEditActivity.class), ReqCode.PROFILE_EDIT);
                }
            });
            return false;

        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public String getFragmentTag() {
        return ChatFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return ChatFragment.create(getIntent());
    }

    @Override
    public void finish() {
        // With no parent and no MainActivity ever created, one is started on screen 1. In the
        // other branch getCreated may still return null, and an existing MainActivity is moved to
        // screen 1 unless it already shows screen 6.
        if (getParent() == null && !ActivityMonitor.getInstance().haveCreated(MainActivity.class)) {
            startActivity(MainActivity.Companion.screenIntent(this, 1));
        } else {
            MainActivity mainActivity = (MainActivity) ActivityMonitor.getInstance().getCreated(MainActivity.class);
            if (mainActivity != null && !mainActivity.isNavigatedTo(6)) {
                mainActivity.navigateTo(1);
            }
        }
        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }
}

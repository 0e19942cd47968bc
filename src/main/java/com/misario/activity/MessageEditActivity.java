/*
 * Hosts MessageEditFragment, which is built from this activity's own intent.
 */
package com.misario.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.misario.fragments.chats.MessageEditFragment;

public class MessageEditActivity extends BaseFragmentActivity {

    /**
     * The fragment is created from this intent, so the "userHash" and "messageId" extras set here
     * are what MessageEditFragment.create receives.
     */
    public static Intent createIntent(Context context, String extraUserId, long messageId) {
        Intent intent = new Intent(context, MessageEditActivity.class);
        intent.putExtra("userHash", extraUserId);
        intent.putExtra("messageId", messageId);
        return intent;
    }

    @Override
    public String getFragmentTag() {
        return MessageEditFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return MessageEditFragment.create(getIntent());
    }
}

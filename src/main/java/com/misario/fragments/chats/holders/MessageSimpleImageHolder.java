/*
 * Shows a photo message, loaded through MIM with a rounded-corner post-maker and this holder as
 * load listener. The source is the server copy when an image hash exists and the local file path
 * before that. While the message is uploading (in progress and not server approved), the holder
 * registers with ChatProvider for upload progress, shows a percentage and suppresses the base
 * progress and error views. Otherwise it detaches from progress updates and hides the upload
 * views. tint veils the image according to the message's local status.
 */
package com.misario.fragments.chats.holders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;

import com.misario.Log;
import com.misario.R;
import com.misario.core.AmrApi;
import com.misario.core.ChatProvider;
import com.misario.core.model.Message;
import com.misario.fragments.chats.ChatAdapter;
import com.misario.utils.Utils;
import com.misario.view.ProgressIndicator;
import com.dream.android.mim.MIM;
import com.dream.android.mim.MIMRoundRectPostMaker;

public class MessageSimpleImageHolder extends MessageImageHolder implements ChatProvider.OnMessageUploadProgressChangeListener {

    private ProgressIndicator mProgressBar;
    private TextView txtUploadProgress;

    public MessageSimpleImageHolder(View v, FragmentManager fragmentManager, OnMessageImageClickListener listener, int type) {
        super(v, fragmentManager, listener, type);
        mProgressBar = (ProgressIndicator) v.findViewById(R.id.upload_progress);
        txtUploadProgress = (TextView) v.findViewById(R.id.txt_upload_progress);
    }

    @Override
    public void attach(ChatAdapter adapter, Message message) {
        super.attach(adapter, message);
        // A recycled holder rebound to a finished message detaches from ChatProvider; while
        // uploading, the percentage restarts at "0%" until the first callback.
        if (message.getLocalStatus() == Message.LocalStatus.InProgress && !message.isServerApproved()) {
            mProgressBar.setVisibility(View.VISIBLE);
            txtUploadProgress.setVisibility(View.VISIBLE);
            txtUploadProgress.setText("0%");
            ChatProvider.get().attachProgressListener(this, message);
        } else {
            mProgressBar.setVisibility(View.GONE);
            txtUploadProgress.setVisibility(View.GONE);
            ChatProvider.get().detachProgressListener(this);
        }
    }

    @Override
    public String getImagePath(Message message, boolean thumb) {
        // The server URL takes over once an image hash is present; thumb is passed through to
        // AmrApi to choose the variant.
        if (!TextUtils.isEmpty(message.getImageHash())) {
            return AmrApi.GetImageDownloadUrl(message.getImageHash(), thumb);
        }
        return message.getLocalImagePath();
    }

    @Override
    public void load(ImageView imageView, String path, int width, int height) {
        // Loads at the clamped size from attach, with a round-rect post-maker using a 6dp value,
        // the same dp value the mask background is built with.
        MIM.by("mim_network")
           .to(imageView, path + "_round", path)
           .size(width, height)
           .listener(this)
           .postMaker(new MIMRoundRectPostMaker(Utils.dp(imageView.getContext(), 6)))
           .async();
    }

    @Override
    public void tint(Message.LocalStatus state, boolean isSkipLayer) {
        if (!isSkipLayer) {
            switch (state) {
                case InProgress:
                    ((ColorDrawable) mMask.getBackground()).setColor(ColorUtils.setAlphaComponent(Color.WHITE, TINT_NORMAL_MASK_ALPHA));
                    mMask.setVisibility(View.VISIBLE);
                    break;
                case Error:
                    ((ColorDrawable) mMask.getBackground()).setColor(ColorUtils.setAlphaComponent(STATE_ERROR_COLOR, TINT_ERROR_MASK_ALPHA));
                    mMask.setVisibility(View.VISIBLE);
                    break;
                default:
                    mMask.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onUploadProgressChange(final Message message, final float progress) {
        Log.e(TAG, "onUploadProgressChange: " + progress);
        // Progress for any message other than the one currently bound is ignored.
        if (message.equals(getMessage())) {
            // View.post runs the update on the UI thread. For example, progress 0.427 becomes 42,
            // shown as "42%".
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    int p = (int) (progress * 100);
                    mProgressBar.setProgress(p);
                    txtUploadProgress.setText(String.format("%d%%", p));
                }
            });
        }
    }

    @Override
    public void setProgressVisibility(boolean visible, boolean isFailed) {
        // While the upload is running, the base progress and error views stay hidden whatever the
        // load events say, because the upload indicator already shows the state.
        if (getMessage() != null && !getMessage().isServerApproved() && getMessage().getLocalStatus() == Message.LocalStatus.InProgress) {
            super.setProgressVisibility(false, false);
        } else {
            super.setProgressVisibility(visible, isFailed);
        }
    }
}

/*
 * Shows a chat message's GIF in an image bubble. The base holder sizes the view and calls load,
 * which passes the message's GIF URL to GifLoader with this holder as listener. The loader's start
 * and finish callbacks drive the shared progress and error views. The thumb flag is ignored, so
 * the bubble and the click-through use the same URL.
 */
package com.misario.fragments.chats.holders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;

import com.misario.core.model.Message;

import giphy.GifLoader;
import giphy.MGifDrawable;

public class MessageGifHolder extends MessageImageHolder implements GifLoader.LoadListener {

    public MessageGifHolder(View v, FragmentManager fragmentManager, OnMessageImageClickListener listener, int type) {
        super(v, fragmentManager, listener, type);
    }

    @Override
    public void load(ImageView image, String path, int width, int height) {
        GifLoader.get().load(image, path, this);
    }

    @Override
    public String getImagePath(Message message, boolean thumb) {
        return message.getGifUrl();
    }

    @Override
    public void tint(Message.LocalStatus state, boolean isSkipLayer) {
        // With isSkipLayer set, the mask is left as it was. Otherwise, in-progress messages get a
        // translucent white veil, errors get an error-colored veil, and every other state hides
        // the mask.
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
    public void onLoadStart() {
        setProgressVisibility(true, false);
    }

    @Override
    public void onLoadFinished(MGifDrawable result) {
        // A null drawable counts as a failed load and fades in the error view.
        setProgressVisibility(false, result == null);
    }
}

/*
 * Renders a sticker message on top of the image message holder: it builds the sticker address from
 * the message's sticker hash, loads it through the MIM loader with a per-message cache key, and
 * sizes it from the message's stored width and height scaled by the sticker density. For own
 * messages, tint changes opacity and colour filter by send status.
 */
package com.misario.fragments.chats.holders;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.model.Message;
import com.misario.core.model.Sticker;
import com.misario.utils.Utils;
import com.dream.android.mim.MIM;

public class MessageStickerImageHolder extends MessageImageHolder{

    public MessageStickerImageHolder(View itemView, FragmentManager fragmentManager, OnMessageImageClickListener imageClickListener, int contentResource) {
        super(itemView, fragmentManager, imageClickListener, contentResource);
        // Replaces the error view's background with a sticker-specific vector drawable for rows
        // built by this holder.
        itemView.findViewById(R.id.error_view).setBackground(Utils.getVectorDrawable(itemView.getContext(), R.drawable.bg_sticker_error));
    }


    @Override
    public String getImagePath(Message message, boolean received) {

        Amr app = Amr.get();

        // The format argument offers png and webp; the choice between them is left to
        // Sticker.getPreferredFormat.
        return AmrApi.GetStickerUrl(app.getContext(),
                message.getStickerHash(),
                Sticker.getPreferredFormat("png,webp"));
    }

    @Override
    public void load(ImageView imageView, String url, int width, int height) {

        // The key joins the URL with the message hash, so the same sticker in two messages gets
        // separate entries while both load from the same URL; this holder is the listener for load
        // callbacks.
        MIM.by("mim_stickers")
                .to(imageView, url + "_msg_" + getMessage().getHash(),  url)
                .size(width, height)
                .cacheAnimationEnable(false)
                .listener(this)
                .async();
    }

    @Override
    public void tint(Message.LocalStatus state, boolean received) {
        // Only own messages change appearance; received stickers are left as they are.
        if (!received) {
            switch (state) {
                case InProgress:
                    mImage.setAlpha(0.69f);
                    mImage.setColorFilter(null);
                    break;

                case Error:
                    mImage.setAlpha(0.69f);
                    mImage.setColorFilter(STATE_ERROR_COLOR, PorterDuff.Mode.SRC_ATOP);
                    break;

                // Resetting alpha and clearing the filter removes any dimming or error tint left
                // from a previous bind of this reused holder.
                default:
                    mImage.setAlpha(1f);
                    mImage.setColorFilter(null);
                    break;
            }
        }
    }


    @Override
    public int getWidth(Message message) {
        // Example: a stored width of 128 with a sticker density of 2.0 gives 256 pixels; the int
        // cast drops any fraction.
        return (int)(message.getWidth()* AmrApi.getStickerDensity(itemView.getContext()));
    }

    @Override
    public int getHeight(Message message) {
        return (int)(message.getHeight()*AmrApi.getStickerDensity(itemView.getContext()));
    }
}

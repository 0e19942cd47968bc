/*
 * Base for chat bubbles that show an image. On attach it converts the message's stored size to
 * pixels, scales it into a fixed width range while keeping the aspect ratio, sizes the ImageView,
 * shows progress and has the subclass load the thumbnail path. Subclasses supply the path and the
 * loader. Load events, whether from this class's ImageLoadObject callback or a subclass's own
 * loader, end in setProgressVisibility. Tapping the bubble reports the full-size path to the
 * listener, and tapping the error view retries the load at the same size.
 */
package com.misario.fragments.chats.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.core.model.Message;
import com.misario.fragments.chats.ChatAdapter;
import com.misario.utils.RoundedCornerBackground;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.dream.android.mim.ImageLoadObject;

public abstract class MessageImageHolder extends MessageViewHolder implements ImageLoadObject.OnImageLoadEventListener {

    /**
     * Alpha values out of 255 that subclasses use in tint: 150 is about 59% opacity for the
     * in-progress veil, and 75 is about 29% for the error veil.
     */
    protected static final int TINT_NORMAL_MASK_ALPHA = 150;
    protected static final int TINT_ERROR_MASK_ALPHA = 75;

    protected View mMask;
    protected ImageView mImage;
    private View mProgress;
    private View mErrorView;

    /**
     * Pixel bounds computed once from 60dp and 240dp with the item's context.
     */
    private int mMinImageWidth, mMaxImageWidth;

    public MessageImageHolder(View v, FragmentManager fragmentManager, final OnMessageImageClickListener listener, int type) {
        super(v, fragmentManager, type);
        mMask = itemView.findViewById(R.id.mask);
        mImage = itemView.findViewById(R.id.image);
        mProgress = itemView.findViewById(R.id.progress);
        mErrorView = itemView.findViewById(R.id.error_view);
        mMinImageWidth = Utils.dp(v.getContext(), 60);
        mMaxImageWidth = Utils.dp(v.getContext(), 240);
        // Layouts without a mask view skip this; subclasses' tint reads the mask's background and
        // sets its color.
        if (mMask != null) {
            mMask.setBackground(new RoundedCornerBackground(0, Utils.dp(v.getContext(), 6)));
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder is not bound to an adapter item at the moment, so
                // such clicks are ignored.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Message message = getMessage();
                    listener.onMessageImageClick(v, message, getImagePath(message, false), getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void beforeAttach(ChatAdapter adapter, Message message) {

    }

    @Override
    public void attach(ChatAdapter adapter, Message message) {
        super.attach(adapter, message);

        // Clamp the image width to the allowed range, scaling the height by the same factor
        int width = getWidth(message);
        int height = getHeight(message);
        if (width > mMaxImageWidth) {
            // The compound assignment multiplies in float and truncates back to int; with a 720px
            // maximum, a 1080×810 image becomes 720×540, and below the minimum the height grows by
            // the same factor.
            height *= (float) mMaxImageWidth / width;
            width = mMaxImageWidth;
        } else if (width < mMinImageWidth) {
            height *= (float) mMinImageWidth / width;
            width = mMinImageWidth;
        }

        ViewGroup.LayoutParams params = mImage.getLayoutParams();
        params.width = width;
        params.height = height;
        mImage.setLayoutParams(params);
        // Progress is shown before loading, so the indicator is up even if the loader reports no
        // start event.
        setProgressVisibility(true, false);
        load(mImage, getImagePath(message, true), width, height);

        if (mErrorView != null) {
            // The clamped size is captured so a retry requests the same dimensions; the path is
            // re-read from the currently bound message at click time.
            final int finalWidth = width;
            final int finalHeight = height;
            mErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(mImage, getImagePath(getMessage(), true), finalWidth, finalHeight);
                }
            });
        }
    }

    public abstract String getImagePath(Message message, boolean thumb);

    public abstract void load(ImageView imageView, String path, int width, int height);

    public int getWidth(Message message) {
        // The stored width and height are treated as dp and converted with the item's context;
        // getHeight does the same.
        return Utils.dp(itemView.getContext(), message.getWidth());
    }

    public int getHeight(Message message) {
        return Utils.dp(itemView.getContext(), message.getHeight());
    }

    @Override
    public void onImageLoadEvent(ImageLoadObject.OnImageLoadEventListener.IMAGE_LOAD_EVENT event, ImageLoadObject object) {
        // Other events are ignored; a finish with no result object counts as a failure.
        switch (event) {
            case START:
                setProgressVisibility(true, false);
                break;
            case FINISH:
                setProgressVisibility(false, object.getResultObject() == null);
                break;
        }
    }

    public void setProgressVisibility(boolean visible, boolean isFailed) {
        AnimHelper.doAlpha(mProgress, visible);
        // The error view is optional; when present it fades in only after a failed finish and
        // fades out on start or on success.
        if (mErrorView != null) {
            AnimHelper.doAlpha(mErrorView, isFailed);
        }
    }

    public interface OnMessageImageClickListener {

        void onMessageImageClick(View v, Message message, String filePath, int position);
    }
}

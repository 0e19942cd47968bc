/*
 * Shows a grid of album or photo entries from ImageObject items, loading each thumbnail through
 * the shared Picasso instance at the cell size. The adapter keeps every holder it creates so that
 * a size report from the recycler view can resize them all. Each holder loads only once it has a
 * nonzero size. One view type applies to all positions at a time, set by update(items, type)
 * before the list is replaced.
 */
package com.misario.fragments.image;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.utils.TintImageView;
import com.misario.view.AnimHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;
import java.util.List;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;
import maestro123.easyapp.recycle.ModernRecyclerView;

public class PhotoSelectAdapter extends BaseRecyclerAdapter<ImageObject, PhotoSelectAdapter.PhotoItemHolder> implements ModernRecyclerView.ISizeReceiveAdapter {

    public static final int TYPE_ALBUM = 0;

    public static final int TYPE_PHOTO = 1;

    /**
     * Holders stay registered until onDetach, so size changes reach views that were already
     * created.
     */
    private ArrayList<PhotoItemHolder> mHolders = new ArrayList<>();

    private int mWidth;

    private int mHeight;

    private int mCurrentType = TYPE_ALBUM;

    private int mSpanCount;

    public PhotoSelectAdapter(Context context, int spanCount) {
        super(context);
        mSpanCount = spanCount;
    }

    @Override
    protected PhotoItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        PhotoItemHolder holder = new PhotoItemHolder(inflate(viewGroup, R.layout.photo_select_item_view), viewType);
        // New holders start with the last known cell size, which is 0 by 0 before the first
        // onSizeChange.
        holder.setSize(mWidth, mHeight);
        mHolders.add(holder);
        return holder;
    }

    @Override
    protected void bindItemHolder(PhotoItemHolder holder, ImageObject item, int position, int viewType) {

    }

    @Override
    public void onSizeChange(int width, int height) {
        // Cells are square and both sides come from the width: 1080 wide with 3 spans gives 360 by
        // 360.
        mWidth = width / mSpanCount;
        mHeight = width / mSpanCount;
        for (PhotoItemHolder holder : mHolders) {
            holder.setSize(mWidth, mHeight);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHolders.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares the current type, so one list is all albums or all photos.
        return mCurrentType;
    }

    /**
     * The type is set before update so that the rebuilt rows see it.
     */
    public void update(List<ImageObject> items, int type) {
        mCurrentType = type;
        update(items);
    }

    public class PhotoItemHolder extends BaseViewHolder<ImageObject> {

        @BindView(R.id.image)
        TintImageView mImage;

        @BindView(R.id.title)
        TextView mTitle;

        @BindView(R.id.description_primary)
        TextView mDescription;

        @BindView(R.id.progress_parent)
        View mProgress;

        @BindView(R.id.photo_select_additional_parent)
        View mAdditionalParent;

        private int mWidth;

        private int mHeight;

        private int mType;

        public PhotoItemHolder(View itemView, int type) {
            super(itemView);
            mType = type;
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void onDataAttach(final ImageObject object) {
            super.onDataAttach(object);
            // Nothing is loaded or filled in until a real size has arrived through setSize.
            if (mWidth != 0 && mHeight != 0) {
                final String src = object.getUrl(mWidth, mHeight);
                if (!TextUtils.isEmpty(src)) {
                    AnimHelper.doAlpha(mProgress, true);
                    // NO_CACHE makes Picasso skip its memory cache for these thumbnails.
                    AmorettoApplication.picasso.load(src)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(mImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The spinner hides once the load finishes, on success or
                                    // error.
                                    AnimHelper.doAlpha(mProgress, false);
                                }

                                @Override
                                public void onError(Exception e) {
                                    AnimHelper.doAlpha(mProgress, false);
                                }
                            });
                } else {
                    // An empty URL cancels any pending load for this recycled image view.
                    AmorettoApplication.picasso.cancelRequest(mImage);
                }
                // Photo cells hide the caption area, while album cells show the title and the item
                // count.
                if (mType == TYPE_PHOTO) {
                    mAdditionalParent.setVisibility(View.GONE);
                } else {
                    mTitle.setText(object.getTitle());
                    mDescription.setText(object.getCount());
                }
            }
        }

        public void setSize(int newWidth, int newHeight) {
            // Only a real change stores the size and calls forceApplyData.
            if (mWidth != newWidth || mHeight != newHeight) {
                mWidth = newWidth;
                mHeight = newHeight;
                forceApplyData();
            }
        }
    }
}

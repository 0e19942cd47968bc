/*
 * Shows search results as a list of animated images, one item view per GiphyData. Each GifHolder
 * keeps its bound data, sizes its image and error views to the shared height from resources, and
 * asks GifLoader to load into its ImageView with itself as the listener. The listener callbacks
 * fade the progress bar and error view. A tap on the error view starts the same load again.
 */
package giphy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.misario.R;
import com.misario.view.AnimHelper;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;

public class GifRecyclerAdapter extends BaseRecyclerAdapter<GiphyData, GifRecyclerAdapter.GifHolder> {

    private Context mContext;
    /**
     * Pixel height every item is scaled to, read once from resources; widths are derived from it
     * per item.
     */
    private int mGifHeight;

    public GifRecyclerAdapter(Context context) {
        super(context);
        mContext = context;
        mGifHeight = context.getResources().getDimensionPixelSize(R.dimen.gif_image_size);
    }

    @Override
    protected GifHolder createItemHolder(ViewGroup parent, int type) {
        return new GifHolder(View.inflate(mContext, R.layout.gif_list_item, null));
    }

    @Override
    protected void bindItemHolder(GifHolder holder, GiphyData data, int p, int type) {

    }


    /**
     * Holds one item's views plus the data last attached, so that a retry tap can reload without
     * going back to the adapter.
     */
    class GifHolder extends BaseViewHolder<GiphyData> implements GifLoader.LoadListener {

        private View mErroView;
        private ImageView mImage;
        private ProgressBar mProgressBar;
        /**
         * Null until onDataAttach runs; the retry listener checks it so a tap before binding does
         * nothing.
         */
        private GiphyData mData;

        public GifHolder(View itemView) {
            super(itemView);
            mErroView = itemView.findViewById(R.id.error_view);
            mImage = itemView.findViewById(R.id.image);
            mProgressBar = itemView.findViewById(R.id.progress);
            // Tapping the error view retries the load
            mErroView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mData != null) {
                        load(mData, false);
                    }
                }
            });
        }

        // Scales the image and error views to the fixed gif height, keeping the aspect ratio
        private void adjustSize(GiphyData data) {
            final ViewGroup.LayoutParams params = mImage.getLayoutParams();
            // Example: mGifHeight 200 with data 480x270 gives a ratio of about 0.7407 and a width
            // of (int) 355.55 = 355, so both views become 355x200.
            final float ratio = (float) mGifHeight / (float) data.getHeight();
            params.width = (int) (ratio * (float) (data.getWidth()));
            params.height = mGifHeight;


            // The error view gets the same box so swapping it in for the image does not shift the
            // layout.
            final ViewGroup.LayoutParams errorParams = mErroView.getLayoutParams();
            errorParams.width = params.width;
            errorParams.height = params.height;
        }

        @Override
        public void onDataAttach(GiphyData data) {
            super.onDataAttach(data);
            mData = data;
            adjustSize(data);
            load(data, true);
        }

        /**
         * With post true, as when binding, progress and error states are set at once with full
         * alpha. With false, as on a retry, they are changed through AnimHelper fades instead. In
         * both cases the loader then receives the image view, the data's gif URL and this holder.
         */
        private void load(GiphyData data, boolean post) {
            if (post) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setAlpha(1f);
                mErroView.setVisibility(View.GONE);
                mErroView.setAlpha(1f);
            } else {
                AnimHelper.doAlpha(mProgressBar, true);
                AnimHelper.doAlpha(mErroView, false);
            }
            GifLoader.get().load(mImage, data.getGifUrl(), this);
        }

        @Override
        public void onLoadStart() {
            AnimHelper.doAlpha(mProgressBar, true);
            AnimHelper.doAlpha(mErroView, false);
        }

        /**
         * A null drawable signals failure. The error view is then faded in and stays clickable for
         * a retry; on success only the progress bar is hidden.
         */
        @Override
        public void onLoadFinished(MGifDrawable drawable) {
            AnimHelper.doAlpha(mProgressBar, false);
            if (drawable == null) {
                AnimHelper.doAlpha(mErroView, true);
            }
        }
    }
}

/*
 * Runs a gif or sticker search on a background thread through the androidx loader framework. The
 * query, limit and mode are fixed when it is built; the result object is whatever GiphyApi
 * returns.
 */
package giphy;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public final class GiphyLoader extends AsyncTaskLoader<Object> {

    private String mQuery;
    private int mMaxItems;
    private boolean mStickers;

    public GiphyLoader(Context context, String query, int max, boolean stickers) {
        super(context);
        mQuery = query;
        mMaxItems = max;
        mStickers = stickers;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start forces a new request; no earlier result is kept and handed back.
        forceLoad();
    }

    /**
     * Callers must check the type: an ArrayList of GiphyData on success, otherwise a GiphyError.
     */
    @Override
    public Object loadInBackground() {
        if (mStickers) {
            return GiphyApi.Stickers(mQuery, GiphyKeys.Format.FixedHeightDownSampled, mMaxItems);
        } else {
            return GiphyApi.Search(mQuery, GiphyKeys.Format.FixedHeightDownSampled, mMaxItems);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
    }
}

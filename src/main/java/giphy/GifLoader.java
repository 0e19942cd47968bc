/*
 * Shows animated drawables from remote sources in views, keeping decoded drawables in memory up to
 * one twelfth of the maximum heap. load() looks up a key built from the source and the rounding
 * flag; a hit is shown at once, and a miss starts a WorkTask stored on the view under
 * R.id.GifTask. The task checks memory again, gets a file from GifCache, decodes it, adds it with
 * addCached(), and on the main thread sets rounded corners and passes the result to
 * submitResult(). cancelWorker() decides whether a view's existing task is kept or replaced, so
 * each view runs at most one task per key.
 */
package giphy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.utils.Utils;
import com.dream.android.mim.IMImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.TreeMap;

import pl.droidsonroids.gif.transforms.CornerRadiusTransform;

public class GifLoader {

    private static volatile GifLoader instance;
    /**
     * Ordered by key string, so trim() evicts the key that sorts first, not the least recently
     * used one.
     */
    private final TreeMap<String, MGifDrawable> mCache;
    /**
     * Total getAllocationByteCount of the cached drawables.
     */
    private long mUsedSpace;
    private long mAvailableSpace;

    public static synchronized GifLoader get() {
        if (instance == null) {
            synchronized (GifLoader.class) {
                if (instance == null) {
                    instance = new GifLoader();
                }
            }
        }
        return instance;
    }

    public interface LoadListener {
        void onLoadStart();

        void onLoadFinished(MGifDrawable drawable);
    }

    /**
     * Calling GifCache.withContext early starts its disk scan; with a 256 MB heap the memory
     * budget is about 21.3 MB.
     */
    GifLoader() {
        mCache = new TreeMap<>();
        GifCache.withContext(Amr.get().getContext());

        mUsedSpace = 0;
        mAvailableSpace = Runtime.getRuntime().maxMemory() / 12;
    }

    public void load(ImageView target, final String source, final LoadListener listener) {
        load(target, source, listener, true);
    }

    /**
     * A source "a" with rounding gives the key "a_round:true". On a hit, any other task on the
     * view is cancelled and the drawable is shown synchronously, with no transform set here.
     */
    public void load(View target, final String source, final LoadListener listener, boolean roundCorner) {
        String key = source + "_round:" + roundCorner;

        MGifDrawable cached = getCached(key);

        if (cached != null) {
            cancelWorker(target, key);

            submitResult(target, listener, cached);
            return;
        }

        // Returns false when the view already runs an unfinished, uncancelled task for this key,
        // so no second task starts.
        boolean needDownload = cancelWorker(target, key);
        if (needDownload) {
            WorkTask task = new WorkTask(target, listener, key, source, roundCorner);
            target.setTag(R.id.GifTask, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only ImageView targets can be cancelled here; the task stays on the view's tag.
     */
    public void cancel(final ImageView target) {
        WorkTask task = (WorkTask) target.getTag(R.id.GifTask);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * The listener is called even when drawable is null, so it also learns of failures.
     */
    private void submitResult(View target, LoadListener listener, MGifDrawable drawable) {
        setDrawable(target, drawable);
        if (drawable != null)
            drawable.start();

        if (listener != null) {
            listener.onLoadFinished(drawable);
        }
    }

    /**
     * Cancels and clears the view when its task has another key or has already finished or been
     * cancelled; returns true whenever a new task is needed.
     */
    private boolean cancelWorker(View imageView, String key) {
        final WorkTask task = (WorkTask) imageView.getTag(R.id.GifTask);
        if (task != null) {
            if (!task.getKey().equals(key) || task.isFinished() || task.isCancelled()) {
                task.cancel(true);
                setDrawable(imageView, null);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Views that are neither ImageView nor IMImageView are left unchanged.
     */
    private void setDrawable(View target, Drawable drawable) {
        if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(drawable);
        } else if (target instanceof IMImageView) {
            ((IMImageView) target).setImageDrawable(drawable);
        }
    }

    private MGifDrawable getCached(String key) {
        synchronized (mCache) {
            return mCache.get(key);
        }
    }

    /**
     * Removes and subtracts any previous entry for the key first, so a replaced drawable is not
     * counted twice before trimming makes room.
     */
    private void addCached(String key, MGifDrawable drawable) {
        synchronized (mCache) {
            long size = drawable.getAllocationByteCount();
            MGifDrawable previous = mCache.remove(key);
            if (previous != null) {
                mUsedSpace -= previous.getAllocationByteCount();
            }
            trim(size);
            mUsedSpace += size;
            mCache.put(key, drawable);
        }
    }

    /**
     * An evicted drawable is recycled only when no view still draws it: its GifMultiCallback is
     * empty or it has no callback. Any other callback leaves it unrecycled.
     */
    private void trim(long size) {
        synchronized (mCache) {
            while (mUsedSpace + size > mAvailableSpace && !mCache.isEmpty()) {
                String key = mCache.firstKey();
                MGifDrawable drawable = mCache.get(key);
                mUsedSpace -= drawable.getAllocationByteCount();
                mCache.remove(key);

                if (drawable.getCallback() instanceof GifMultiCallback) {
                    if (((GifMultiCallback) drawable.getCallback()).isEmpty()) {
                        drawable.recycle();
                    }
                } else if (drawable.getCallback() == null) {
                    drawable.recycle();
                }
            }
        }
    }


    /**
     * Holds the view and listener weakly so a running task does not keep them alive.
     */
    private class WorkTask extends AsyncTask<Object, Object, MGifDrawable> {
        private WeakReference<View> imageReference;
        private WeakReference<LoadListener> listenerReference;
        private String mKey;
        private String mSource;
        private boolean mRoundCorners;
        /**
         * Set by onPostExecute and read by cancelWorker to allow a task to be replaced.
         */
        private boolean isFinished;

        public WorkTask(View target, LoadListener listener, String key, String source, boolean roundCorners) {
            mKey = key;
            mSource = source;
            mRoundCorners = roundCorners;
            imageReference = new WeakReference<>(target);
            listenerReference = new WeakReference<>(listener);
        }

        public String getKey() {
            return mKey;
        }

        public String getSource() {
            return mSource;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadListener listener = listenerReference.get();
            if (listener != null) {
                listener.onLoadStart();
            }
        }

        @Override
        protected MGifDrawable doInBackground(Object... params) {
            MGifDrawable drawable = getCached(getKey());
            if (drawable != null && !drawable.isRecycled()) {
                return drawable;
            }

            GifCache cache = GifCache.withContext(Amr.get().getContext());
            File file = cache.obtain(mKey, mSource);
            if (file != null) {
                try {
                    drawable = new MGifDrawable(file);
                    addCached(mKey, drawable);
                    return drawable;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(MGifDrawable drawable) {
            super.onPostExecute(drawable);

            if (!isCancelled()) {
                View target = imageReference.get();
                if (target != null) {

                    if (drawable != null && mRoundCorners) {
                        drawable.setTransform(new CornerRadiusTransform(Utils.dp(Amr.get().getContext(), 3.0F)));
                    }

                    submitResult(target, listenerReference.get(), drawable);

                } else {
                    LoadListener listener = listenerReference.get();
                    if (listener != null) {
                        listener.onLoadFinished(drawable);
                    }
                }
            }
            isFinished = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (imageReference != null) {
                imageReference.clear();
            }

            if (listenerReference != null) {
                listenerReference.clear();
            }
        }

        public boolean isFinished() {
            return isFinished;
        }
    }
}

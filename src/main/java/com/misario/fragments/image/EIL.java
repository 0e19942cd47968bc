/*
 * Decodes one source image, either an http/https URL or a content URI, on a setup thread and holds
 * three versions of it: the decoded image, a copy scaled so its longer side is maxSize, and a
 * square center-cropped preview. It then serves per-ImageView copies, optionally transformed, from
 * a thread pool and an LRU memory cache. setSource pauses the shared Continue gate before
 * replacing the pool, so every worker waits in beforeExecute until setup resumes the gate.
 * mSourceLock keeps setup and copying tasks apart, and mCacheLock guards the cache. Each ImageView
 * carries its running task in a tag, so a repeat request is skipped and a stale one is cancelled.
 */
package com.misario.fragments.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.misario.R;
import com.dream.android.mim.MIMUtils;
import com.squareup.picasso.Transformation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import maestro123.easyapp.ImageHelper;

public class EIL {

    private static volatile EIL instance;

    /**
     * Lazily creates the single shared instance on first call; the synchronized method and the
     * inner block both lock EIL.class.
     */
    public static synchronized EIL get() {
        if (instance == null) {
            synchronized (EIL.class) {
                if (instance == null) {
                    instance = new EIL();
                }
            }
        }
        return instance;
    }

    private final Object mCacheLock = new Object();
    private final Object mSourceLock = new Object();
    private final Continue continuation = new Continue();

    private SetupThread mSetupThread;

    private Bitmap mCurrentSource;
    private Bitmap mScaledSource;
    private Bitmap mPreviewSource;

    private PausableExecutor mExecutor;

    /**
     * The budget is a quarter of the maximum heap, counted in KiB because sizeOf divides each
     * holder's bitmap bytes by 1024. For example, a 256 MiB heap gives 65536, and a holder with 4
     * MiB of bitmaps weighs 4096.
     */
    private LruCache<String, EilHolder> mCache = new LruCache<String, EilHolder>((int) (Runtime.getRuntime().maxMemory() / 4 / 1024)) {
        @Override
        protected int sizeOf(String key, EilHolder holder) {
            return holder != null ? (int) (holder.getSize() / 1024) : 0;
        }
    };

    EIL() {
    }

    /**
     * Sets the target length of the scaled source's longer side, and the bound passed to the
     * sample-size calculation.
     */
    int maxSize = 1024;

    /**
     * Pausing comes first, so tasks in both the old pool (shutdown still runs queued tasks) and
     * the new pool block until the setup thread resumes the gate. previewSize is the side of the
     * square preview.
     */
    public void setSource(Context context, String source, SetupEventListener listener, int previewSize) {
        continuation.pause();
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        mExecutor = new PausableExecutor(Runtime.getRuntime().availableProcessors(), continuation);
        mSetupThread = new SetupThread(context, this, source, listener, previewSize);
        mSetupThread.start();
    }

    /**
     * After this call mExecutor is null, so setSource must run again before load can hand tasks to
     * a pool.
     */
    public void destroy() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        clearSources();
        clearCache();
    }


    /**
     * Each source bitmap is recycled and cleared only when present and not already recycled.
     */
    private void clearSources() {
        if (mCurrentSource != null && !mCurrentSource.isRecycled()) {
            mCurrentSource.recycle();
            mCurrentSource = null;
        }
        if (mScaledSource != null && !mScaledSource.isRecycled()) {
            mScaledSource.recycle();
            mScaledSource = null;
        }
        if (mPreviewSource != null && !mPreviewSource.isRecycled()) {
            mPreviewSource.recycle();
            mPreviewSource = null;
        }
    }

    public void load(String id, ImageView iv, Transformation transformation, LoadListener listener, boolean isPreview) {

        // The transformation key is appended so one id cached under different transformations gets
        // separate entries; for example, id "3" with key "blur" becomes "3blur".
        String key = transformation != null ? id + transformation.key() : id;
        EilHolder holder = getCached(key);
        // On a cache hit, any other task bound to the view is cancelled and the cached bitmap is
        // shown at once, without onLoadStart.
        if (holder != null) {
            cancelWorker(iv, key);
            submitResult(iv, listener, holder, isPreview);
        } else if (cancelWorker(iv, key)) {
            if (listener != null) {
                listener.onLoadStart();
            }
            setResult(iv, null);
            WorkTask task = new WorkTask(key, transformation, iv, listener, isPreview);
            iv.setTag(R.id.GifTask, task);
            task.executeOnExecutor(mExecutor);
        }
    }

    public void cancel(ImageView iv) {
        // Cancels whichever task is tagged on the view; the tag itself stays in place.
        WorkTask workTask = (WorkTask) iv.getTag(R.id.GifTask);
        if (workTask != null) {
            workTask.cancel(true);
        }
    }

    private void submitResult(ImageView iv, LoadListener listener, EilHolder result, boolean isPreview) {
        // A null result clears the view, and the listener is still told, with null.
        setResult(iv, result != null ? result.getFor(isPreview) : null);
        if (listener != null) {
            listener.onLoadFinished(result);
        }
    }

    /**
     * Returns false only when the view's tagged task has the same key and has not finished. Any
     * other tagged task, whether finished or for another key, is cancelled, and true tells load to
     * start a fresh one.
     */
    private boolean cancelWorker(ImageView iv, String id) {
        WorkTask workTask = (WorkTask) iv.getTag(R.id.GifTask);
        if (workTask != null) {
            if (workTask.getKey().equals(id) && workTask.getStatus() != AsyncTask.Status.FINISHED) {
                return false;
            } else {
                workTask.cancel(true);
            }
        }
        return true;
    }

    private void setResult(ImageView iv, Bitmap result) {
        // The view can be null when onPostExecute finds its weak reference cleared.
        if (iv != null) {
            iv.setImageBitmap(result);
        }
    }

    private EilHolder getCached(String key) {
        synchronized (mCacheLock) {
            return mCache.get(key);
        }
    }

    public void addToCache(String key, EilHolder holder) {
        synchronized (mCacheLock) {
            mCache.put(key, holder);
        }
    }

    public void clearCache() {
        synchronized (mCacheLock) {
            mCache.evictAll();
        }
    }

    public Bitmap getCurrentSource() {
        return mCurrentSource;
    }

    public Bitmap getScaledSource() {
        return mScaledSource;
    }

    public Bitmap getPreviewSource() {
        return mPreviewSource;
    }

    /**
     * Builds all three sources for one setSource call while holding mSourceLock, so copying tasks
     * never see them half-built or recycled.
     */
    private static class SetupThread extends Thread {

        private EIL eil;
        private String source;
        private Context context;
        private WeakReference<SetupEventListener> mSetupListenerRef;
        private int previewSize;

        public SetupThread(Context context, EIL eil, String source, SetupEventListener listener, int previewSize) {
            this.eil = eil;
            this.source = source;
            this.context = context;
            this.previewSize = previewSize;
            mSetupListenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            super.run();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            synchronized (eil.mSourceLock) {
                BufferedInputStream is = null;
                try {
                    // Old sources are recycled before the new image is decoded.
                    eil.clearSources();

                    ImageHelper helper;
                    // Orientation is read from its own stream, closed by try-with-resources, so
                    // the decode stream below starts at the beginning.
                    try (InputStream orientationStream = obtainStream()) {
                        helper = new ImageHelper(orientationStream);
                    }

                    is = new BufferedInputStream(obtainStream());
                    // Marks with available() as read limit so the bounds pass can rewind. If that
                    // pass reads past the limit, reset throws and the stream is reopened below.
                    is.mark(is.available());

                    // The first pass reads only the dimensions; MIMUtils turns them into a sample
                    // size for a maxSize by maxSize bound, which shrinks the full decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = MIMUtils.calculateInSampleSize(options, eil.maxSize, eil.maxSize);

                    // if the stream can't be reset, reopen it
                    try {
                        is.reset();
                    } catch (Throwable ignored) {
                        is.close();
                        is = new BufferedInputStream(obtainStream());
                    }

                    // Rotates the decoded bitmap according to the orientation read from its EXIF
                    // data.
                    eil.mCurrentSource = ImageHelper.rotateImageExif(BitmapFactory.decodeStream(is, null, options), helper.getOrientation(), true);
                    final int w;
                    final int h;
                    float scale;
                    // Scales so the longer side equals maxSize while keeping the aspect ratio. For
                    // example, 2048x1536 gives scale 0.5, so 1024x768. A 600x800 image gives scale
                    // 1.28, so 768x1024, which is enlarged.
                    if (eil.mCurrentSource.getWidth() > eil.mCurrentSource.getHeight()) {
                        scale = eil.maxSize / (float) eil.mCurrentSource.getWidth();
                        w = eil.maxSize;
                        h = (int) (eil.mCurrentSource.getHeight() * scale);
                    } else {
                        scale = eil.maxSize / (float) eil.mCurrentSource.getHeight();
                        w = (int) (eil.mCurrentSource.getWidth() * scale);
                        h = eil.maxSize;
                    }
                    eil.mScaledSource = Bitmap.createScaledBitmap(eil.mCurrentSource, w, h, true);
                    eil.mPreviewSource = MIMUtils.scaleCenterCrop(eil.mScaledSource, previewSize, previewSize);
                    // The gate is released only after all three sources are set. If any step
                    // throws, this line is not reached and the gate stays paused.
                    eil.continuation.resume();
                    // The listener is held weakly so setup does not keep it alive; a null argument
                    // signals success.
                    SetupEventListener listener = mSetupListenerRef.get();
                    if (listener != null) {
                        listener.onSetupFinish(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SetupEventListener listener = mSetupListenerRef.get();
                    if (listener != null) {
                        listener.onSetupFinish(e);
                    }
                } finally {
                    // The decode stream is closed whether setup succeeded or failed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private InputStream obtainStream() throws IOException {
            // http and https sources open through URL.openStream; anything else is parsed as a URI
            // and opened through the content resolver.
            if (source.startsWith("https:") || source.startsWith("http:")) {
                return new URL(source).openStream();
            } else {
                return context.getContentResolver().openInputStream(Uri.parse(source));
            }
        }
    }

    /**
     * onLoadStart fires only when a new task is started. onLoadFinished fires on a cache hit and
     * after a task, possibly with null.
     */
    public interface LoadListener {
        void onLoadStart();

        void onLoadFinished(EilHolder holder);
    }

    /**
     * Receives null on success and the thrown exception on failure.
     */
    public interface SetupEventListener {
        void onSetupFinish(Exception e);
    }

    /**
     * Holds the view and listener weakly so a queued task does not keep them alive.
     */
    private class WorkTask extends AsyncTask<Object, Object, EilHolder> {

        private String mKey;
        private Transformation mTransformation;
        private WeakReference<ImageView> imageReference;
        private WeakReference<LoadListener> listenerReference;
        private boolean isPreview;

        public WorkTask(String key, Transformation transformation, ImageView iv, LoadListener listener, boolean isPreview) {
            this.mKey = key;
            this.mTransformation = transformation;

            this.imageReference = new WeakReference<>(iv);
            this.listenerReference = new WeakReference<>(listener);
            this.isPreview = isPreview;
        }

        public String getKey() {
            return mKey;
        }

        @Override
        protected EilHolder doInBackground(Object... params) {
            EilHolder holder = new EilHolder();
            // On an Exception or OutOfMemoryError, the task recycles the partial result, requests
            // a collection, sleeps one second and tries once more. A second failure returns null
            // and caches nothing.
            try {
                process(holder);
            } catch (Exception | OutOfMemoryError e) {
                holder.recycle();
                try {
                    System.gc();
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    process(holder);
                } catch (Exception | OutOfMemoryError e1) {
                    holder.recycle();
                    return null;
                }
            }

            // The result is cached even if the task was cancelled meanwhile, since isCancelled is
            // not checked here.
            addToCache(getKey(), holder);
            return holder;
        }

        private void process(EilHolder holder) throws OutOfMemoryError {
            Bitmap originSource;
            Bitmap previewSource;
            // Under the setup lock, so a later setup cannot recycle the sources mid-copy.
            synchronized (mSourceLock) {
                originSource = mScaledSource.copy(Bitmap.Config.RGB_565, true);
                previewSource = mPreviewSource.copy(Bitmap.Config.RGB_565, true);
            }
            // Both copies are mutable RGB_565 bitmaps. With a transformation, the preview is
            // transformed first, then the origin, and the transformed bitmaps are stored.
            if (mTransformation == null) {
                holder.bOrigin = originSource;
                holder.bPreview = previewSource;
            } else {
                holder.bPreview = mTransformation.transform(previewSource);
                holder.bOrigin = mTransformation.transform(originSource);
            }
        }

        @Override
        protected void onPostExecute(EilHolder holder) {
            super.onPostExecute(holder);
            // A cancelled task leaves the view and listener untouched.
            if (!isCancelled()) {
                ImageView imageView = imageReference.get();
                LoadListener listener = listenerReference.get();
                submitResult(imageView, listener, holder, isPreview);
            }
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
    }

    /**
     * Works as a pause gate. pause sets the flag; each checkIn variant returns at once when the
     * gate is not paused, otherwise it blocks on the condition until resume signals all waiters.
     * The timed variants also return when their deadline or nanosecond budget runs out, even if
     * the gate is still paused.
     */
    public class Continue {

        private boolean isPaused;
        private ReentrantLock pauseLock = new ReentrantLock();
        private Condition unpaused = pauseLock.newCondition();

        public void checkIn() throws InterruptedException {
            if (isPaused) {
                pauseLock.lock();
                try {
                    while (isPaused) unpaused.await();
                } finally {
                    pauseLock.unlock();
                }
            }
        }

        public void checkInUntil(Date deadline) throws InterruptedException {
            if (isPaused) {
                pauseLock.lock();
                try {
                    while (isPaused && new Date().before(deadline)) unpaused.awaitUntil(deadline);
                } finally {
                    pauseLock.unlock();
                }
            }
        }

        public void checkIn(long time) throws InterruptedException {
            if (isPaused) {
                pauseLock.lock();
                try {
                    while (isPaused && time > 0) time = unpaused.awaitNanos(time);
                } finally {
                    pauseLock.unlock();
                }
            }
        }

        public void checkIn(long time, TimeUnit unit) throws InterruptedException {
            if (isPaused) {
                pauseLock.lock();
                try {
                    long nanos = unit.toNanos(time);
                    while (isPaused && nanos > 0) nanos = unpaused.awaitNanos(nanos);
                } finally {
                    pauseLock.unlock();
                }
            }
        }

        public void checkInUninterruptibly() {
            if (isPaused) {
                pauseLock.lock();
                try {
                    while (isPaused) unpaused.awaitUninterruptibly();
                } finally {
                    pauseLock.unlock();
                }
            }
        }

        public boolean isPaused() {
            return isPaused;
        }

        public void pause() {
            pauseLock.lock();
            try {
                isPaused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        /**
         * Waiters are signalled only on a real transition, so repeated resume calls do nothing.
         */
        public void resume() {
            pauseLock.lock();
            try {
                if (isPaused) {
                    isPaused = false;
                    unpaused.signalAll();
                }
            } finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * Runs a fixed pool of poolSize threads over an unbounded queue; core and maximum sizes are
     * equal, so the pool never grows.
     */
    public class PausableExecutor extends ThreadPoolExecutor {


        private Continue cont;

        public PausableExecutor(int poolSize, Continue cont) {
            super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            this.cont = cont;
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            try {
                cont.checkIn();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.beforeExecute(t, r);
        }
    }

    /**
     * Holds the full-size and preview bitmaps for one cache key; getSize sums their byte counts
     * for the cache's weighting.
     */
    public class EilHolder {

        private Bitmap bOrigin;
        private Bitmap bPreview;

        public long getSize() {
            long size = 0;
            if (bPreview != null) size += bPreview.getByteCount();
            if (bOrigin != null) size += bOrigin.getByteCount();
            return size;
        }

        private Bitmap getFor(boolean isPreview) {
            return isPreview ? bPreview : bOrigin;
        }

        /**
         * Used when processing fails, so the partial bitmaps are released before a retry or before
         * null is returned.
         */
        private void recycle() {
            if (bOrigin != null && !bOrigin.isRecycled()) {
                bOrigin.recycle();
                bOrigin = null;
            }
            if (bPreview != null && !bPreview.isRecycled()) {
                bPreview.recycle();
                bPreview = null;
            }
        }
    }


}

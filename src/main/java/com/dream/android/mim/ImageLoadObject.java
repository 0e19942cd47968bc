package com.dream.android.mim;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.misario.R;

/**
 * One image load: looks in the memory and disk caches, otherwise makes the bitmap on the MIM's
 * executor, then shows the result in the target and tells the listener.
 */
public class ImageLoadObject {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String mKey;
    private final String mPath;

    private MIM mMim;
    private Object mTarget;
    private int mWidth;
    private int mHeight;
    private boolean mCacheAnimationEnable;
    private MIMAbstractPostMaker mPostMaker;
    private OnImageLoadEventListener mListener;

    private Object mResultObject;
    private volatile boolean mCanceled;

    public ImageLoadObject(String url) {
        this(url, url);
    }

    /**
     * The key names the result in both caches, and the url is where the maker reads it from.
     */
    public ImageLoadObject(String key, String url) {
        mKey = key;
        mPath = url;
    }

    /**
     * Takes size, cache animation and post maker from the MIM, so setters called after this one
     * override them.
     */
    public ImageLoadObject setup(MIM mim, Object target) {
        mMim = mim;
        mTarget = target;
        mWidth = mim.getWidth();
        mHeight = mim.getHeight();
        mCacheAnimationEnable = mim.cacheAnimationEnable();
        mPostMaker = mim.getPostMaker();
        return this;
    }

    public ImageLoadObject size(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    public ImageLoadObject cacheAnimationEnable(boolean enable) {
        mCacheAnimationEnable = enable;
        return this;
    }

    public ImageLoadObject postMaker(MIMAbstractPostMaker postMaker) {
        mPostMaker = postMaker;
        return this;
    }

    public ImageLoadObject listener(OnImageLoadEventListener listener) {
        mListener = listener;
        return this;
    }

    public String getPath() {
        return mPath;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Bitmap.Config getConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * The cached Bitmap or RecyclingBitmapDrawable, or null while loading and after a failure.
     */
    public Object getResultObject() {
        return mResultObject;
    }

    /**
     * A canceled load shows nothing and tells its listener nothing more.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Call on the main thread. A memory cache hit is shown at once; otherwise the work runs on the
     * MIM's executor and the result is posted back to the main thread.
     */
    public void async() {
        if (mTarget instanceof View) {
            View view = (View) mTarget;
            Object previous = view.getTag(R.id.MIM_TASK_TAG);
            if (previous instanceof ImageLoadObject)
                ((ImageLoadObject) previous).cancel();
            view.setTag(R.id.MIM_TASK_TAG, this);
        }
        notifyListener(OnImageLoadEventListener.IMAGE_LOAD_EVENT.START);

        Object cached = mMim.saveInCache() ? mMim.getCache().get(mKey) : null;
        if (cached != null) {
            mResultObject = cached;
            display(mCacheAnimationEnable);
            notifyListener(OnImageLoadEventListener.IMAGE_LOAD_EVENT.FINISH);
            return;
        }

        if (mMim.cleanPreviouse()) {
            if (mMim.getPreLoadResource() != -1)
                setImageResource(mMim.getPreLoadResource());
            else
                setImageDrawable(null);
        }
        mMim.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mMim.rest(ImageLoadObject.this);
                if (mCanceled)
                    return;
                final Object result = makeResult();
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(result);
                    }
                });
            }
        });
    }

    /**
     * Runs on a worker: reads the disk cache, or makes, post-processes and saves the bitmap there.
     */
    private Object makeResult() {
        MIMDiskCache diskCache = mMim.saveInDiskCache() ? mMim.getDiskCache() : null;
        Bitmap bitmap = diskCache != null ? diskCache.loadBitmap(mKey, this) : null;
        if (bitmap == null) {
            try {
                bitmap = mMim.getMaker().getBitmap(this, mMim.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap == null)
                return null;
            if (mMim.postProcess() && mPostMaker != null) {
                Bitmap processed = mPostMaker.processBitmap(this, bitmap);
                if (processed != bitmap)
                    bitmap.recycle();
                bitmap = processed;
            }
            if (diskCache != null)
                diskCache.saveBitmap(mKey, bitmap);
        }
        if (mMim.useRecycleDrawable())
            return new RecyclingBitmapDrawable(mMim.getContext().getResources(), bitmap);
        return bitmap;
    }

    /**
     * Runs on the main thread. The result is cached even when the load was canceled meanwhile.
     */
    private void finish(Object result) {
        mResultObject = result;
        if (result != null && mMim.saveInCache())
            mMim.getCache().put(mKey, result);
        if (mCanceled)
            return;
        if (result != null)
            display(true);
        else
        if (mMim.getBadLoadResource() != -1)
            setImageResource(mMim.getBadLoadResource());
        notifyListener(OnImageLoadEventListener.IMAGE_LOAD_EVENT.FINISH);
    }

    private void display(boolean animate) {
        Drawable drawable;
        if (mResultObject instanceof Bitmap)
            drawable = new BitmapDrawable(mMim.getContext().getResources(), (Bitmap) mResultObject);
        else
            drawable = (Drawable) mResultObject;
        // A plain ImageView never reports when it stops showing a drawable, so the drawable is
        // marked displayed for good and is left to the garbage collector instead of recycled.
        if (drawable instanceof RecyclingBitmapDrawable && mTarget instanceof ImageView
                && !(mTarget instanceof RecyclingImageView) && !(mTarget instanceof IMImageView))
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(true);
        setImageDrawable(drawable);
        if (animate && mMim.animationEnable() && mTarget instanceof View)
            mMim.getDisplayer().display((View) mTarget);
    }

    private void setImageDrawable(Drawable drawable) {
        if (mTarget instanceof IMImageView)
            ((IMImageView) mTarget).setImageDrawable(drawable);
        else
        if (mTarget instanceof ImageView)
            ((ImageView) mTarget).setImageDrawable(drawable);
    }

    private void setImageResource(int resId) {
        if (mTarget instanceof IMImageView)
            ((IMImageView) mTarget).setImageResource(resId);
        else
        if (mTarget instanceof ImageView)
            ((ImageView) mTarget).setImageResource(resId);
    }

    private void notifyListener(OnImageLoadEventListener.IMAGE_LOAD_EVENT event) {
        if (mListener != null)
            mListener.onImageLoadEvent(event, this);
    }

    public interface OnImageLoadEventListener {

        enum IMAGE_LOAD_EVENT {
            START, FINISH
        }

        void onImageLoadEvent(IMAGE_LOAD_EVENT event, ImageLoadObject object);

    }

    /**
     * Ignores START, and turns FINISH into onSuccess or, for a null result, onFail.
     */
    public static abstract class SimpleListener implements OnImageLoadEventListener {

        @Override
        public void onImageLoadEvent(IMAGE_LOAD_EVENT event, ImageLoadObject object) {
            if (event != IMAGE_LOAD_EVENT.FINISH)
                return;
            if (object.getResultObject() != null)
                onSuccess(object);
            else
                onFail();
        }

        public abstract void onSuccess(ImageLoadObject object);

        public abstract void onFail();

    }

}

/*
 * Collects image-loading settings in a chainable builder: target size, placeholder and failure
 * resource ids, the maker, displayer, optional post-processor and color analyzer, and flags for
 * caching, animation, scaling and recycling drawables. It owns a fixed thread pool and holds a
 * memory cache and an optional disk cache, all handed out through getters. pause and resume flip a
 * shared flag that rest waits on under a lock. The of and to methods build or reuse an
 * ImageLoadObject and pass this instance to its setup.
 */
package com.dream.android.mim;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MIM {

    public static final String TAG = MIM.class.getSimpleName();

    private int width;
    private int height;

    private ExecutorService mExecutor;
    private MIMCache mCache;
    private MIMDiskCache mDiskCache;
    private Context mContext;
    /**
     * Monitor for pausing: mPauseWork is read and written only while holding it, and resume
     * notifies on it.
     */
    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;

    // Resources
    private int PreLoadResource = -1;
    /**
     * -1 means no resource has been set, for this id and the pre-load id above.
     */
    private int BadLoadResource = -1;

    //Managers    
    private MIMAbstractMaker mMaker = new MIMDefaultMaker();
    private MIMAbstractDisplayer mDisplayer = new MIMAlphaDisplayer(300);
    /**
     * Null by default, so no post-processing object is configured until postMaker is called.
     */
    private MIMAbstractPostMaker mPostMaker = null;
    private MIMColorAnalyzer mAnalyzer = new MIMColorAnalyzer();

    /**
     * Defaults: every flag is on except color analysis, cache animation and scale-to-fit.
     */
    private boolean mCleanPrevious = true;
    private boolean mSaveInCache = true;
    private boolean mSaveInDiscCache = true;
    private boolean mPostProcess = true;
    private boolean mAnalyzeColors = false;
    private boolean mAnimationEnable = true;
    private boolean mCacheAnimationEnable = false;
    private boolean mScaleToFit = false;
    private boolean mUseRecycleDrawable = true;

    /**
     * Uses the shared MIMCache instance and a pool one thread larger than the processor count,
     * e.g. 5 threads on 4 cores; the disk cache stays null until setDiskCache.
     */
    public MIM(Context context) {
        mContext = context;
        mCache = MIMCache.getInstance();
        setThreadCount(Runtime.getRuntime().availableProcessors() + 1);
    }

    public MIM setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public MIM setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public MIM size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MIM preLoadResource(int id) {
        PreLoadResource = id;
        return this;
    }

    public int getPreLoadResource() {
        return PreLoadResource;
    }

    public MIM badLoadResource(int id) {
        BadLoadResource = id;
        return this;
    }

    public int getBadLoadResource() {
        return BadLoadResource;
    }

    public MIM maker(MIMAbstractMaker maker) {
        mMaker = maker;
        return this;
    }

    public MIMAbstractMaker getMaker() {
        return mMaker;
    }

    public MIM displayer(MIMAbstractDisplayer displayer) {
        mDisplayer = displayer;
        return this;
    }

    public MIMAbstractDisplayer getDisplayer() {
        return mDisplayer;
    }

    public MIM postMaker(MIMAbstractPostMaker maker) {
        mPostMaker = maker;
        return this;
    }

    public MIMAbstractPostMaker getPostMaker() {
        return mPostMaker;
    }

    public MIM analyzer(MIMColorAnalyzer analyzer) {
        mAnalyzer = analyzer;
        return this;
    }

    public MIMColorAnalyzer getAnalyzer() {
        return mAnalyzer;
    }

    public MIM cleanPreviouse(boolean cleanPrevious) {
        mCleanPrevious = cleanPrevious;
        return this;
    }

    public boolean cleanPreviouse() {
        return mCleanPrevious;
    }

    public MIM cache(boolean saveInCache) {
        mSaveInCache = saveInCache;
        return this;
    }

    public boolean saveInCache() {
        return mSaveInCache;
    }

    public MIM diskCache(boolean saveInDiscCache) {
        mSaveInDiscCache = saveInDiscCache;
        return this;
    }

    public boolean saveInDiskCache() {
        return mSaveInDiscCache;
    }

    public MIM postProcess(boolean postProcess) {
        mPostProcess = postProcess;
        return this;
    }

    public boolean postProcess() {
        return mPostProcess;
    }

    public MIM analyze(boolean analyze) {
        mAnalyzeColors = analyze;
        return this;
    }

    public boolean analyze() {
        return mAnalyzeColors;
    }

    public MIM animationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public boolean animationEnable() {
        return mAnimationEnable;
    }

    public MIM cacheAnimationEnable(boolean enable) {
        mCacheAnimationEnable = enable;
        return this;
    }

    public boolean cacheAnimationEnable() {
        return mCacheAnimationEnable;
    }

    public MIM scaleToFit(boolean scale) {
        mScaleToFit = scale;
        return this;
    }

    public boolean scaleToFit() {
        return mScaleToFit;
    }

    public MIM useRecycleDrawable(boolean use) {
        mUseRecycleDrawable = use;
        return this;
    }

    public boolean useRecycleDrawable() {
        return mUseRecycleDrawable;
    }

    /**
     * shutdownNow on the old pool interrupts running tasks and drops queued ones, so work
     * submitted before a resize is lost and executors fetched earlier are shut down.
     * newFixedThreadPool throws IllegalArgumentException when count is zero or negative.
     */
    public MIM setThreadCount(int count) {
        if (mExecutor != null)
            mExecutor.shutdownNow();
        mExecutor = Executors.newFixedThreadPool(count);
        return this;
    }

    /**
     * Replaces the shared cache for this instance only; other MIM objects keep theirs.
     */
    public MIM setCache(MIMCache cache) {
        mCache = cache;
        return this;
    }

    public MIM setDiskCache(MIMDiskCache cache) {
        mDiskCache = cache;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    public MIMCache getCache() {
        return mCache;
    }

    public MIMDiskCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Blocks the calling thread while paused, re-checking in a loop so spurious wakeups do not end
     * the wait; it returns once resume clears the flag or, on a later wakeup, the load reports it
     * is canceled.
     */
    protected final void rest(ImageLoadObject load) {
        synchronized (mPauseWorkLock) {
            while (mPauseWork && !load.isCanceled()) {
                try {
                    // An interrupt restores the thread's interrupt flag and returns, so a pool that
                    // was shut down can let its threads end.
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Sets the flag under the lock so threads entering rest see it; threads already past rest keep
     * running.
     */
    public void pause() {
        synchronized (mPauseWorkLock) {
            mPauseWork = true;
        }
    }

    /**
     * notifyAll rather than notify, since several pool threads may wait in rest at once.
     */
    public void resume() {
        synchronized (mPauseWorkLock) {
            mPauseWork = false;
            mPauseWorkLock.notifyAll();
        }
    }

    /**
     * Returns whatever the MIMManager singleton holds under key.
     */
    public static MIM by(String key) {
        return MIMManager.getInstance().getMIM(key);
    }

    /**
     * The of variants pass null as setup's second argument, while the to variants pass their given
     * target object there.
     */
    public ImageLoadObject of(ImageLoadObject object) {
        return object.setup(this, null);
    }

    public ImageLoadObject of(String url) {
        return new ImageLoadObject(url).setup(this, null);
    }

    public ImageLoadObject of(String url, String mUrl) {
        return new ImageLoadObject(url, mUrl).setup(this, null);
    }

    public ImageLoadObject to(Object object, String url) {
        return new ImageLoadObject(url).setup(this, object);
    }

    public ImageLoadObject to(Object object, String url, String mUrl) {
        return new ImageLoadObject(url, mUrl).setup(this, object);
    }

    public ImageLoadObject to(Object object, ImageLoadObject mObject) {
        return mObject.setup(this, object);
    }

}

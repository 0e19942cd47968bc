/*
 * Stores bitmaps as PNG files in a MIM_CACHE folder under a given directory, keeping a running
 * byte count against a limit and deleting the oldest-modified files when a save would exceed it.
 * init must run first, since the folder is unset until then. asyncSave queues bitmaps in a sorted
 * map and writes them one per SaveTask, each finished task starting the next. loadBitmap decodes a
 * file found by the same url-derived name.
 */
package com.dream.android.mim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class MIMDiskCache {

    public static final String TAG = MIMDiskCache.class.getSimpleName();
    private static volatile MIMDiskCache instance;
    private static final Object mLock = new Object();
    /**
     * Limit in bytes; init with a maxSize overrides it.
     */
    private long MAX_SPACE = 51200000L;
    private File cacheFile;
    /**
     * Bytes in use: file sizes found by init plus each saved file, minus files clearOld deletes.
     */
    private long busySpace;

    /**
     * Pending saves; TreeMap keys must be mutually comparable, such as all strings, or put throws
     * ClassCastException.
     */
    private NavigableMap<Object, Bitmap> mSaveStack;
    private SaveTask mCurrentTask;

    /**
     * Double-checked locking; the volatile field makes the published instance visible to other
     * threads.
     */
    public static MIMDiskCache getInstance() {
        MIMDiskCache inst = instance;
        if (inst == null) {
            synchronized (MIMDiskCache.class) {
                inst = instance;
                if (inst == null) {
                    inst = new MIMDiskCache();
                    instance = inst;
                }
            }
        }
        return inst;
    }

    private Comparator<File> dateCompare = new Comparator<File>() {
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    };

    public static String makeCacheDirPath(String parent) {
        return parent + File.separator + "MIM_CACHE";
    }

    public MIMDiskCache() {
        mCurrentTask = null;
        mSaveStack = new TreeMap<Object, Bitmap>();
    }

    public boolean isInitialized() {
        return cacheFile != null;
    }

    public MIMDiskCache init(File cacheDir, int maxSize) {
        MAX_SPACE = maxSize;
        return init(cacheDir);
    }

    public MIMDiskCache init(File cacheDir) {
        return init(cacheDir.getPath());
    }

    /**
     * A repeat call with the same directory returns early, so existing files are not added to
     * busySpace twice.
     */
    public MIMDiskCache init(String cacheDir) {
        if (cacheFile != null) {
            if (cacheFile.getPath().equals(new File(makeCacheDirPath(cacheDir)).getPath()))
                return this;
        }
        cacheFile = new File(makeCacheDirPath(cacheDir));
        if (!cacheFile.exists())
            cacheFile.mkdirs();
        File[] fileList = cacheFile.listFiles();
        if (fileList != null)
            for (File temp : fileList)
                busySpace += temp.length();
        return this;
    }

    public boolean saveBitmap(String url, Bitmap bm) {
        String path = MIMUtils.makePathFromUrl(url);
        // Estimates the uncompressed size to decide on eviction, e.g. 1000x800 ARGB_8888 is 4000
        // row bytes times 800 rows, 3,200,000; the written PNG's real length is what gets counted.
        long outSize = bm.getHeight() * bm.getRowBytes();
        if (!isHaveSpace(outSize))
            clearOld(outSize);
        try {
            if (bm.isRecycled())
                return false;
            File file = new File(cacheFile, path + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            busySpace += file.length();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no file name can be made from the key or the file is missing; without a
     * load, BitmapFactory's default options apply.
     */
    public Bitmap loadBitmap(Object key, ImageLoadObject load) {
        String path = MIMUtils.makePathFromUrl(key.toString());
        if (path == null)
            return null;
        File temp = new File(cacheFile, path + ".png");
        if (temp.exists()) {
            BitmapFactory.Options options = null;
            if (load != null) {
                options = new BitmapFactory.Options();
                options.inPreferredConfig = load.getConfig();
            }
            return BitmapFactory.decodeFile(temp.getPath(), options);
        }
        return null;
    }

    private boolean isHaveSpace(long space) {
        return MAX_SPACE > busySpace + space;
    }

    /**
     * Deletes files oldest-modified first until the new size fits strictly under the limit; files
     * that fail to delete are skipped and not deducted.
     */
    private void clearOld(long space) {
        synchronized (mLock) {
            File[] fileList = cacheFile.listFiles();
            Arrays.sort(fileList, dateCompare);
            for (File file : fileList) {
                long size = file.length();
                if (file.delete()) {
                    busySpace -= size;
                    if (busySpace + space < MAX_SPACE)
                        return;
                }
            }
        }
    }

    /**
     * A key already pending is ignored, and a task starts only when none is running, so saves run
     * one at a time.
     */
    public void asyncSave(Object key, Bitmap value) {
        synchronized (mSaveStack) {
            if (mSaveStack.containsKey(key)) return;
            mSaveStack.put(key, value);
            if (mCurrentTask == null)
                processAsyncSave();
        }
    }

    private class SaveTask extends AsyncTask<Object, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The entry leaves the map only after saveBitmap returns, so asyncSave keeps ignoring that
         * key while it is written.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            try {
                result = MIMDiskCache.this.saveBitmap(params[0].toString(), (Bitmap) params[1]);
                synchronized (mSaveStack) {
                    mSaveStack.remove(params[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread after the save; clearing mCurrentTask and calling
         * processAsyncSave chains the queue until it is empty.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mCurrentTask = null;
            MIMDiskCache.this.processAsyncSave();
        }

    }

    private void processAsyncSave() {
        synchronized (mSaveStack) {
            if (mSaveStack.size() > 0) {
                // Takes the entry with the greatest key, not the first one queued.
                Map.Entry<Object, Bitmap> temp = mSaveStack.lastEntry();
                mCurrentTask = new SaveTask();
                mCurrentTask.execute(temp.getKey(), temp.getValue());
            }
        }
    }

}

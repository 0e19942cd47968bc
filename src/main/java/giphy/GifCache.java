/*
 * Downloads remote files into a "gif" folder under the app cache directory and keeps them within a
 * 100 MB budget, evicting the oldest files first. obtain() returns the file found by get() or
 * downloads it through put(), which writes a ".agtmp" temp file, renames it to the ".mp4" name,
 * trims the cache and records the new size. File names are the MD5 hex of the key, so any string
 * key maps to a safe name. The file list and the used-space counter are shared state guarded by
 * mDiskCacheLock, which the constructor's background scan also holds.
 */
package giphy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class GifCache {
    public static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Budget in bytes, 104,857,600; the constructor copies it into mAvailableSpace.
     */
    private static final int CACHE_SIZE = 100 * 1024 * 1024; // 100 mb
    private File mParentFile;
    /**
     * Sum of the lengths of the files held in mCache, compared against mAvailableSpace by trim().
     */
    private long mUsedSpace;
    private long mAvailableSpace;
    /**
     * Kept oldest-first by modification time, so index 0 is always the next file evicted.
     */
    private final ArrayList<File> mCache = new ArrayList<>();
    private final Object mDiskCacheLock = new Object();

    private static volatile GifCache instance;


    /**
     * Creates the single instance on first call; later calls ignore their context and return the
     * same object.
     */
    public static synchronized GifCache withContext(Context context) {
        if (instance == null) {
            synchronized (GifCache.class) {
                if (instance == null) {
                    instance = new GifCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sorts ascending by lastModified, putting the oldest file first.
     */
    private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return compare(f1.lastModified(), f2.lastModified());
        }

        private int compare(long lhs, long rhs) {
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    };

    public GifCache(Context context) {
        mParentFile = new File(context.getCacheDir(), "/gif");
        mParentFile.mkdirs();
        mAvailableSpace = CACHE_SIZE;


        // Scans existing files off the calling thread while holding the lock, so obtain, get and
        // put wait until the scan ends.
        new Thread() {
            @Override
            public void run() {
                super.run();

                synchronized (mDiskCacheLock) {
                    File[] children = mParentFile.listFiles();
                    Arrays.sort(children, FILE_COMPARATOR);

                    for (File child : children) {
                        // The check runs before a file is added, so the file that crosses the
                        // budget is kept: with 60 MB, 50 MB and 10 MB files, the first two are
                        // kept (110 MB) and the 10 MB file is deleted.
                        if (mUsedSpace > mAvailableSpace) {
                            child.delete();
                        } else {
                            mUsedSpace += child.length();
                            mCache.add(child);
                        }
                    }


                    Collections.sort(mCache, FILE_COMPARATOR);
                }

            }
        }.start();

    }

    /**
     * Drops the oldest files until nextFileSize fits, for example 95 MB used plus a 10 MB file
     * removes entries until at most 90 MB remain, or stops when the list is empty.
     */
    private void trim(long nextFileSize) {
        synchronized (mDiskCacheLock) {
            while (mUsedSpace + nextFileSize > mAvailableSpace && mCache.size() > 0) {
                File file = mCache.get(0);
                mUsedSpace -= file.length();
                file.delete();
                mCache.remove(file);
            }
        }
    }

    /**
     * Writes only on HTTP 200 and returns false for any other status; IOExceptions propagate to
     * the caller, and the connection is disconnected in every case.
     */
    public boolean writeToFile(File newFile, String source) throws IOException {
        URL url = new URL(source);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                FileOutputStream output = new FileOutputStream(newFile);
                try {
                    InputStream input = urlConnection.getInputStream();
                    try {
                        int read;
                        byte[] data = new byte[1024];

                        while ((read = input.read(data)) > 0) {
                            output.write(data, 0, read);
                        }
                    } finally {
                        input.close();
                    }
                } finally {
                    output.close();
                }

                return true;
            }

            return false;
        } finally {
            urlConnection.disconnect();
        }
    }

    public File obtain(String key, String source) {
        synchronized (mDiskCacheLock) {
            File file = get(key);
            if (file == null) {
                return put(key, source);
            }
            return file;
        }
    }

    /**
     * Returns the stored file, or null when the download, rename or anything else fails; the temp
     * name never matches what get() looks for, so a partial download is never returned.
     */
    public File put(String key, String source) {
        synchronized (mDiskCacheLock) {
            String keyString = hashKeyForDisk(key);
            try {
                File newFile = new File(mParentFile, keyString + ".agtmp");

                if (!writeToFile(newFile, source)) {
                    newFile.delete();
                    return null;
                }

                // Complete: it takes the name that get() looks for.
                File file = new File(mParentFile, keyString + ".mp4");
                if (!newFile.renameTo(file)) {
                    newFile.delete();
                    return null;
                }
                newFile = file;

                // The new file is not yet in mCache, so trimming for its size cannot evict the
                // file itself.
                trim(newFile.length());

                synchronized (mCache) {
                    mUsedSpace += newFile.length();
                    mCache.add(newFile);
                }
                return newFile;
            } catch (Exception e) {
                Log.w("GifCache", "Download into cache failed", e);
                // Cleans up any temp file left by a failed write before null is returned.
                new File(mParentFile, keyString + ".agtmp").delete();
            }
            return null;
        }
    }

    /**
     * Checks only whether the file exists on disk, not whether it is listed in mCache.
     */
    public File get(String key) {
        synchronized (mDiskCacheLock) {
            String keyString = hashKeyForDisk(key);
            File file = new File(mParentFile, keyString + ".mp4");
            if (file.exists()) {
                return file;

            }
            return null;
        }
    }

    /**
     * MD5 yields 32 hex characters; if MD5 is unavailable, the decimal String.hashCode is used
     * instead.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, so -1 gives "ff" and 10 gives "a", which
            // is padded to "0a".
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}

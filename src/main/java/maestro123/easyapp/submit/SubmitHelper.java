/*
 * Takes URIs picked by the user and runs each through a background task that resolves its display
 * name and byte size. The task can hand the result to an additional resolver, then reports success
 * or failure to registered listeners on the main thread. One shared instance is used, and
 * configure must run before any submit call, since submit and the task use the context and
 * executor it sets. Each URI becomes its own SubmitTask, so with more than one thread the results
 * may arrive in any order. Listeners are held strongly in the list but only weakly by each posted
 * notification.
 */
package maestro123.easyapp.submit;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubmitHelper {

    public static final String TAG = "SubmitHelper";
    private static volatile SubmitHelper instance;

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static synchronized SubmitHelper get() {
        if (instance == null) {
            synchronized (SubmitHelper.class) {
                if (instance == null) {
                    instance = new SubmitHelper();
                }
            }
        }
        return instance;
    }

    public static Intent PickIntent(String type) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType(type);
        return intent;
    }

    private Context mContext;
    private ExecutorService mSubmitExecutor;
    private SubmitAdditionalResolver mAdditionalResolver;

    /**
     * Guarded by its own monitor in register, unregister and both notify methods.
     */
    private final ArrayList<OnSubmitResultListener> mListeners = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the application context, so a passed-in activity is not retained by the singleton. The
     * multi-threaded setup uses twice the processor count, for example 8 threads on 4 cores.
     */
    public void configure(Context context, boolean singleThread) {
        mContext = context.getApplicationContext();
        mSubmitExecutor = singleThread ? Executors.newSingleThreadExecutor() :
                Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    /**
     * Null URIs are ignored. On API 19 and up it first tries to keep read access across restarts.
     * A URI that offers no persistable permission throws; this is logged and does not stop the
     * submit.
     */
    public void submit(Uri uri) {
        if (uri == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSubmitExecutor.execute(new SubmitTask(uri));
    }


    /**
     * Takes the same persistable read grant as submit, without queuing any work.
     */
    public void resolvePermissions(Uri uri){
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void submit(Uri[] uris) {
        for (Uri uri : uris) {
            submit(uri);
        }
    }

    public void submit(ArrayList<Uri> uris) {
        for (Uri uri : uris) {
            submit(uri);
        }
    }

    /**
     * Duplicates are not filtered: a listener registered twice is notified twice per result, and
     * each unregister removes one occurrence.
     */
    public void registerListener(OnSubmitResultListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(OnSubmitResultListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * One notification is posted per listener while the lock is held. The listeners themselves run
     * later on the main thread, outside the lock.
     */
    private void notifySubmitSuccess(SubmitTask task) {
        synchronized (mListeners) {
            for (OnSubmitResultListener listener : mListeners) {
                uiHandler.post(new SubmitSuccessNotifyTask(listener, task.data));
            }
        }
    }

    private void notifySubmitError(SubmitTask task) {
        synchronized (mListeners) {
            for (OnSubmitResultListener listener : mListeners) {
                uiHandler.post(new SubmitErrorNotifyTask(listener, task.uri));
            }
        }
    }

    public void setAdditionalResolver(SubmitAdditionalResolver resolver) {
        mAdditionalResolver = resolver;
    }

    /**
     * Reads a picker result. A multi-selection arrives as ClipData (checked from API 16), and a
     * single pick arrives as getData. A null intent does nothing.
     */
    public static void handleResult(Intent data) {
        if (data != null) {
            if (Build.VERSION.SDK_INT >= 16 && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    SubmitHelper.get().submit(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                SubmitHelper.get().submit(data.getData());
            }
        }
    }

    /**
     * Holds the URI used for error reports and the data that is filled in step by step and sent on
     * success.
     */
    private class SubmitTask implements Runnable {

        private SubmitData data;
        private Uri uri;

        public SubmitTask(Uri uri) {
            this.uri = uri;
            data = new SubmitData();
            data.setUri(uri);
        }

        @Override
        public void run() {
            // Only content URIs are handled; any other scheme is reported as an error at once.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        data.setName(cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                    }
                    // When the provider returns no display name, the URI's path is used as the
                    // name.
                    if (TextUtils.isEmpty(data.getName()) && !TextUtils.isEmpty(uri.getPath())) {
                        data.setName(uri.getPath());
                    }
                } catch (SecurityException e) {
                    // A denied query leaves the name unset, which the check below turns into an
                    // error.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (TextUtils.isEmpty(data.getName())) {
                    notifySubmitError(this);
                    return;
                }

                try {
                    cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // A missing SIZE column throws from getColumnIndexOrThrow and is caught
                        // below, leaving the size as it was.
                        data.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // A size of 0 is treated as unknown. available() counts only the bytes readable
                // without blocking, so it may also return 0 and lead to the copy below.
                if (data.getSize() == 0) {
                    InputStream stream = null;
                    try {
                        stream = mContext.getContentResolver().openInputStream(this.uri);
                        if (stream != null) {
                            data.setSize(stream.available());
                            stream.close();
                        } else {
                            notifySubmitError(this);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Size still unknown: copy the content to a temp file and measure it
                if (data.getSize() == 0) {
                    // This cache file name is per worker thread and is overwritten on each
                    // copy.
                    File tempFile = new File(mContext.getCacheDir(), ".utemp" + Thread.currentThread().getId());
                    InputStream inputStream = null;
                    BufferedOutputStream outputStream = null;
                    try {
                        inputStream = mContext.getContentResolver().openInputStream(this.uri);

                        if (inputStream != null) {
                            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                        } else {
                            notifySubmitError(this);
                            return;
                        }

                        // Copies in 1 KB chunks until the end of the stream; the file's length
                        // afterwards is taken as the content's size.
                        byte[] buffer = new byte[1024];
                        int r;
                        while ((r = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, r);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifySubmitError(this);
                        return;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    data.setSize(tempFile.length());
                    // Empty content is an error even when the copy succeeded.
                    if (data.getSize() == 0) {
                        notifySubmitError(this);
                        return;
                    }
                }

                if (mAdditionalResolver != null) {
                    // The resolver may replace the data, and its result is what listeners receive.
                    // No result, as for content that is no image, is an error.
                    data = mAdditionalResolver.resolve(mContext, data);
                    if (data == null) {
                        notifySubmitError(this);
                        return;
                    }
                }

                // Listeners receive the task's data, which by now may be the object returned by
                // the resolver.
                notifySubmitSuccess(this);
            } else {
                notifySubmitError(this);
            }

        }

    }

    /**
     * Extension point that runs on the worker thread after the name and size are known. Returning
     * null makes the submit an error.
     */
    public static abstract class SubmitAdditionalResolver {
        public abstract SubmitData resolve(Context context, SubmitData data);
    }

    public interface OnSubmitResultListener {
        void onSubmitSuccess(SubmitData data);

        void onSubmitError(Uri uri);
    }

    private final class SubmitSuccessNotifyTask extends SubmitNotifyTask<SubmitData> {
        public SubmitSuccessNotifyTask(OnSubmitResultListener listener, SubmitData data) {
            super(listener, data);
        }

        @Override
        public void notify(OnSubmitResultListener listener, SubmitData mData) {
            listener.onSubmitSuccess(mData);
        }
    }

    private final class SubmitErrorNotifyTask extends SubmitNotifyTask<Uri> {
        public SubmitErrorNotifyTask(OnSubmitResultListener listener, Uri mData) {
            super(listener, mData);
        }

        @Override
        public void notify(OnSubmitResultListener listener, Uri mData) {
            listener.onSubmitError(mData);
        }
    }

    /**
     * Runs on the main thread. A listener garbage-collected between posting and running is skipped
     * without any notification.
     */
    private abstract class SubmitNotifyTask<T> implements Runnable {

        private WeakReference<OnSubmitResultListener> listenerReference;
        private T data;

        public SubmitNotifyTask(OnSubmitResultListener listener, T data) {
            this.data = data;
            this.listenerReference = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            OnSubmitResultListener resultListener = listenerReference.get();
            if (resultListener != null) {
                notify(resultListener, data);
            }
        }

        public abstract void notify(OnSubmitResultListener resultListener, T data);

    }

}

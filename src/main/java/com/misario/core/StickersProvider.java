/*
 * Loads the sticker list from the server on a background thread, replaces the local table with it
 * and tells registered listeners of success or failure. getStickers returns stored rows at once
 * and starts one load per session while isRequested is false. loadStickers is synchronized, so the
 * background thread and StickersLoader never load at the same time. Listener callbacks run on the
 * loading thread.
 */
package com.misario.core;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.misario.core.model.Sticker;

import java.util.ArrayList;
import java.util.List;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.tokenizers.JSONTokenizer;

import maestro123.easyapp.network.ApiError;

import org.json.JSONArray;

public class StickersProvider {

    private static StickersProvider instance;

    public static synchronized StickersProvider get(){
        if (instance == null){
            synchronized (StickersProvider.class){
                if (instance == null){
                    instance = new StickersProvider();
                }
            }
        }
        return instance;
    }

    private boolean isRequested = false;

    private final ArrayList<OnStickersRequestListener> mListeners = new ArrayList<>();
    private Thread mRequestThread;

    public void registerListener(OnStickersRequestListener listener){
        synchronized (mListeners){
            mListeners.add(listener);
        }
    }

    public void unregisterListener(OnStickersRequestListener listener){
        synchronized (mListeners){
            mListeners.remove(listener);
        }
    }

    public void setRequested(boolean requested) {
        this.isRequested = requested;
    }

    /**
     * Returns rows already stored; a load started here finishes later and is announced through the
     * listeners.
     */
    public List<Sticker> getStickers(){
        if (!isRequested){
            requestStickers();
        }
        return FastlineSql.get().list(Sticker.class);
    }

    public void forceRequestStickers(){
        isRequested = false;
        requestStickers();
    }

    public void requestStickers() {
        // Only one request thread at a time; the finally block clears the field even when loading
        // throws.
        if (mRequestThread != null) {
            return;
        }
        mRequestThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    loadStickers();
                } finally {
                    mRequestThread = null;
                }
            }
        };
        mRequestThread.start();
    }

    private synchronized void loadStickers() {
        // Set before the call, so a failed load also counts as requested; forceRequestStickers or
        // setRequested(false) allows another try.
        isRequested = true;
        final Object result = AmrApi.ListStickers().execute();
        // Only a JSON array result replaces the table; clear then insert swaps the whole list.
        if (result instanceof JSONArray) {
            FastlineSql.get().clear(Sticker.class);
            FastlineSql.get().bulkTokenizeInsert(Sticker.class, JSONTokenizer.list((JSONArray)result));
            synchronized (mListeners){
                // Listeners are iterated over a copy, so one may unregister inside its callback.
                for (OnStickersRequestListener listener : new ArrayList<>(mListeners)){
                    listener.onStickersRequested();
                }
            }
        } else {
            // Any result that is neither an array nor an ApiError is reported with a null error.
            final ApiError error = result instanceof ApiError ? (ApiError)result : null;
            synchronized (mListeners){
                for (OnStickersRequestListener listener : new ArrayList<>(mListeners)){
                    listener.onStickersRequestFail(error);
                }
            }
        }
    }

    public boolean isRequested() {
        return isRequested;
    }

    public interface OnStickersRequestListener {
        void onStickersRequested();

        void onStickersRequestFail(ApiError error);
    }

    public class StickersLoader extends AsyncTaskLoader<Object> {

        public StickersLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            // Loads synchronously on the loader's thread; getStickers then sees isRequested true
            // and just reads the refreshed table.
            loadStickers();
            return getStickers();
        }
    }

}

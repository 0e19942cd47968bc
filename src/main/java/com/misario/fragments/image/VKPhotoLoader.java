/*
 * Loads VK albums, or the photos of one album, by starting an asynchronous VKManager request and
 * blocking the calling thread until a callback reports back, then reading the results from
 * VKManager's cache. An empty or null album id selects the album list; any other value is taken as
 * an album id. Because it blocks, it must run off the main thread, as PhotoAsyncLoader does.
 */
package com.misario.fragments.image;

import android.content.Context;
import android.text.TextUtils;

import com.misario.Log;
import com.misario.vk.VKManager;
import com.misario.vk.callback.VKAlbumsCallback;
import com.misario.vk.callback.VKPhotosCallback;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class VKPhotoLoader extends PhotoLoader {

    public static final String TAG = "VKPhotoLoader";

    @Override
    public ArrayList<ImageObject> load(Context context, String album) {
        // Either callback counts down once, which releases the await below.
        final CountDownLatch mLatch = new CountDownLatch(1);
        final AtomicBoolean mError = new AtomicBoolean(false);
        if (TextUtils.isEmpty(album)) {
            VKManager.INSTANCE.getUserAlbums(new VKAlbumsCallback() {
                @Override
                public void onVKAlbumsRequestComplete() {
                    Log.e(TAG, "release semaphore");
                    mLatch.countDown();
                }

                @Override
                public void onVKAlbumsRequestError() {
                    Log.e(TAG, "release semaphore");
                    mLatch.countDown();
                    mError.set(true);
                }
            }, context);
        } else {
            VKManager.INSTANCE.getPhotosFromAlbum(album, new VKPhotosCallback() {
                @Override
                public void onVKPhotosRequestComplete() {
                    mLatch.countDown();
                }

                @Override
                public void onVKPhotosRequestError() {
                    mLatch.countDown();
                    mError.set(true);
                }
            }, context);
        }
        try {
            Log.e(TAG, "acquire semaphore");
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status for the caller; whatever is cached is still returned.
            Thread.currentThread().interrupt();
        }
        return getCached(context, album);
    }

    @Override
    public ArrayList getCached(Context context, String album) {
        if (TextUtils.isEmpty(album)) {
            return VKManager.INSTANCE.getVkAlbums();
        } else {
            return VKManager.INSTANCE.getPhotosForAlbum(album);
        }
    }
}

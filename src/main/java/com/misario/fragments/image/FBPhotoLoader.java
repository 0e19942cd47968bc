/*
 * Fetches Facebook albums or album photos synchronously. With a non-empty id it requests that
 * album's photos; with a null or empty id it requests the user's albums. It then blocks the
 * calling thread on a one-count latch until either callback fires, and returns what FBManager has
 * cached for that id. Completion and error both release the latch, so after an error the caller
 * simply gets the current cache contents.
 */
package com.misario.fragments.image;

import android.content.Context;
import android.text.TextUtils;

import com.misario.fb.FBManager;
import com.misario.fb.callback.FBAlbumsCallback;
import com.misario.fb.callback.FBPhotosCallback;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class FBPhotoLoader extends PhotoLoader {

    @Override
    public ArrayList<ImageObject> load(final Context context, final String id) {
        final CountDownLatch mLatch = new CountDownLatch(1);
        if (!TextUtils.isEmpty(id)) {
            FBManager.INSTANCE.getAlbumPhotos(id, new FBPhotosCallback() {
                @Override
                public void onFBPhotosComplete() {
                    mLatch.countDown();
                }

                @Override
                public void onFBPhotosError() {
                    mLatch.countDown();
                }
            });
        } else {
            FBManager.INSTANCE.getMyAlbums(new FBAlbumsCallback() {
                @Override
                public void onFBAlbumsRequestComplete() {
                    mLatch.countDown();
                }

                @Override
                public void onFBAlbumsRequestError() {
                    mLatch.countDown();
                }
            });
        }

        // If interrupted while waiting, it restores the interrupt flag and returns an empty list
        // without reading the cache.
        try {
            mLatch.await();

        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return new ArrayList<ImageObject>();
        }

        return getCached(context, id);
    }

    @Override
    public ArrayList getCached(Context context, String id) {
        if (TextUtils.isEmpty(id)) {
            return FBManager.INSTANCE.getFbAlbums();
        } else {
            return FBManager.INSTANCE.getPhotosByAlbum(id);
        }
    }

}

/*
 * Checks that a loaded file image comes through the loader's memory cache and then its disk cache.
 * The test writes a 40 by 30 red PNG, loads it once by polling the main looper, then deletes the
 * file. A second request must show the very same Bitmap right after async(), and after the memory
 * cache is cleared a third load must still decode the picture from the 1 MiB disk cache.
 */
package com.dream.android.mim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MIMLoadTest {

    /**
     * Polls up to 500 times at 10 ms, so about five seconds, idling the main looper each round
     * until the view gets a drawable.
     */
    private static Bitmap load(MIM mim, String path) throws InterruptedException {
        ImageView view = new ImageView(mim.getContext());
        ImageLoadObject load = mim.to(view, path);
        load.async();
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait ran out, this assertion is the one that fails.
        assertNotNull(load.getResultObject());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsAFileOnceAndThenFromTheMemoryAndDiskCaches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "red.png");
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MIM mim = new MIM(context).setDiskCache(new MIMDiskCache().init(new File(context.getCacheDir(), "mim"), 1024 * 1024));
        MIMManager.getInstance().addMIM("test", mim);

        // Going through MIM.by("test") also checks that the instance registered above is the one
        // handed back.
        Bitmap first = load(MIM.by("test"), file.getPath());
        assertEquals(40, first.getWidth());
        // (20, 15) is the centre of the 40 by 30 picture.
        assertEquals(Color.RED, first.getPixel(20, 15));

        assertTrue(file.delete());
        ImageView view = new ImageView(context);
        mim.to(view, file.getPath()).async();
        // No looper idle comes between async() and this check, so a memory hit must set the
        // drawable on the calling thread.
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());

        mim.getCache().clear();
        // The file is gone and the memory cache is empty, so only the disk cache can supply this
        // bitmap.
        Bitmap fromDisk = load(mim, file.getPath());
        assertEquals(30, fromDisk.getHeight());
        assertEquals(Color.RED, fromDisk.getPixel(5, 5));
    }
}

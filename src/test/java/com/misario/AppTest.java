package com.misario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Base of the tests that use the app, which Robolectric hosts. It makes a new application for each
 * test but keeps the classes, so after each test the app's singletons are dropped, as a process end
 * would.
 */
public abstract class AppTest {

    private static final String[] SINGLETONS = {"com.misario.core.Amr", "com.misario.core.ChatProvider",
            "com.misario.core.ShoutoutProvider", "com.misario.core.StickersProvider", "com.misario.core.EventHelper",
            "com.misario.billing.BillingManager", "com.misario.utils.LocationHelper", "com.misario.utils.ActivityMonitor",
            "com.misario.utils.NetworkTracker", "com.misario.view.inner.InnerHelper", "com.misario.fragments.image.EIL",
            "maestro.fastline.data.sql.FastlineSql", "com.dream.android.mim.MIMManager", "com.dream.android.mim.MIMCache",
            "com.dream.android.mim.MIMDiskCache", "maestro123.easyapp.submit.SubmitHelper", "giphy.GifCache", "giphy.GifLoader",
            "com.misario.fragments.camera.CameraHolder", "androidx.work.impl.WorkManagerImpl"};

    /**
     * Android creates the manifest's content providers when the process starts; Robolectric leaves
     * that to the test.
     */
    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.misario.com.squareup.picasso");
    }

    @After
    public void endProcess() throws Exception {
        // What the test left queued runs first, as it would before the process ended (ButterKnife's
        // click debouncer, for one, re-enables clicks for all screens this way).
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FileProvider keeps each authority's roots, which lie in this test's own files directory,
        // in a static cache; the process end drops it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}

package giphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.misario.AppTest;
import com.misario.Wait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.giphy.GiphyStandIn;

/**
 * The chat's GIF search (GiphyLoader, as ChatFragment starts it) against Giphy's stand-in, and the
 * found GIF loaded as a message shows it (GifLoader, through GifCache's disk cache).
 */
@RunWith(RobolectricTestRunner.class)
public class GiphySearchTest extends AppTest {

    private GifLoader.LoadListener listener;

    @BeforeClass
    public static void startGiphy() throws Exception {
        GiphyStandIn.start();
    }

    @Test
    public void aSearchFindsTheMatchingGifsAndAFoundGifLoads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Object[] result = new Object[1];
        GiphyLoader loader = new GiphyLoader(context, "Square", 20, false);
        loader.registerListener(0, (l, data) -> result[0] = data);
        loader.startLoading();
        Wait.until(() -> result[0] != null);

        // the catalogue's two squares, at the downsampled fixed-height rendition the app asks for
        List<?> found = (List<?>) result[0];
        assertEquals(2, found.size());
        GiphyData box = (GiphyData) found.get(0);
        assertTrue(box.getGifUrl(), box.getGifUrl().endsWith("/media/BlueBox02/200_d.gif"));
        assertTrue(box.getWebpUrl(), box.getWebpUrl().endsWith("/media/BlueBox02/200_d.webp"));
        assertEquals(267, box.getWidth());
        assertEquals(200, box.getHeight());
        assertTrue(((GiphyData) found.get(1)).getGifUrl().endsWith("/media/PinkTile05/200_d.gif"));

        final MGifDrawable[] loaded = new MGifDrawable[1];
        ImageView view = new ImageView(context);
        // GifLoader holds its listener weakly, as its callers keep theirs: so does this test.
        listener = new GifLoader.LoadListener() {
            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadFinished(MGifDrawable drawable) {
                loaded[0] = drawable;
            }
        };
        GifLoader.get().load(view, box.getGifUrl(), listener);
        Wait.until(() -> loaded[0] != null);
        assertSame(loaded[0], view.getDrawable());
        assertEquals(267, loaded[0].getIntrinsicWidth());
        assertEquals(200, loaded[0].getIntrinsicHeight());

        // kept on disk under the name the cache looks it up by
        File cached = GifCache.withContext(context).get(box.getGifUrl() + "_round:true");
        assertNotNull(cached);
        assertEquals("GIF89a", new String(Files.readAllBytes(cached.toPath()), 0, 6, "US-ASCII"));
    }
}

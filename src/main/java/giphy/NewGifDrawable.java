/*
 * Gif drawable built from a file, path or stream, with stop passed straight on to GifDrawable.
 */
package giphy;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

public class NewGifDrawable extends GifDrawable {

    public NewGifDrawable(@NonNull File file) throws IOException {
        super(file);
    }

    public NewGifDrawable(@NonNull String filePath) throws IOException {
        super(filePath);
    }

    public NewGifDrawable(@NonNull InputStream stream) throws IOException {
        super(stream);
    }

    /**
     * Calls GifDrawable's stop unchanged, with no reference check as in MGifDrawable.
     */
    @Override
    public void stop() {
        super.stop();
    }
}

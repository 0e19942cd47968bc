/*
 * Helper that turns a response stream into text so it can be parsed as JSON.
 */
package giphy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GiphyUtils {

    // Reads the whole stream into a UTF-8 string
    public static String sts(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        // Reads in 4 KB chunks until read returns -1; the stream is left open.
        while ((r = inputStream.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        // Decoding only after all bytes are buffered keeps multibyte UTF-8 characters that span
        // two chunks intact.
        return out.toString("UTF-8");
    }
}

/*
 * Holds only a log tag, a CRLF line separator, and writer and stream fields, with no methods.
 */
package maestro123.easyapp.network;

import java.io.OutputStream;
import java.io.PrintWriter;

public class MultipartBuilder {

    public static final String TAG = "MultipartBuilder";

    private static final String LINE_FEED = "\r\n";

    private PrintWriter writer;
    private OutputStream outputStream;

}

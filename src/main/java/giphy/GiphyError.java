/*
 * Failure result of a search, holding a code and a message. HTTP failures carry the response
 * status; the shared constants use negative codes for failures that have no status.
 */
package giphy;

public class GiphyError {

    /**
     * Shared instances; compare them by reference to tell these cases apart.
     */
    public static final GiphyError Connection = new GiphyError(-1, "No connection");
    public static final GiphyError Unknown = new GiphyError(-2, "Unknown error");

    private int mErrorCode;
    private String mErrorMessage;

    public GiphyError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getMessage() {
        return mErrorMessage;
    }
}

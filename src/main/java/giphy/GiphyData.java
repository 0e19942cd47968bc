/*
 * Immutable value for one search result: the webp URL, the URL from the JSON "url" key, and the
 * pixel size used to scale item views.
 */
package giphy;

public class GiphyData {

    private String mWebpUrl, mGifUrl;
    private int mWidth, mHeight;

    public GiphyData(String webpUrl, String mp4, int width, int height) {
        mWebpUrl = webpUrl;
        mGifUrl = mp4;
        mWidth = width;
        mHeight = height;
    }

    public String getWebpUrl() {
        return mWebpUrl;
    }

    public String getGifUrl() {
        return mGifUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        // Only the webp URL and the size are printed; the gif URL is left out.
        return getClass().getSimpleName() + ": url = " + mWebpUrl + ", size: " + mWidth + "/" + mHeight;
    }
}

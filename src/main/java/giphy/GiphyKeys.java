/*
 * Names the query parameters and JSON keys that GiphyApi reads and writes, kept in one place so
 * that request building and parsing agree.
 */
package giphy;

public class GiphyKeys {
    public static final String API_KEY = "api_key";
    public static final String Q = "q";
    public static final String LIMIT = "limit";
    public static final String DATA = "data";
    public static final String IMAGES = "images";
    public static final String WEBP = "webp";
    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Each value's API string is the key of one rendition inside a result's "images" object. The
     * format passed to a search decides which URLs and size are parsed.
     */
    public enum Format {
        FixedHeight("fixed_height"), FixedHeightDownSampled("fixed_height_downsampled"),
        FixedWidth("fixed_width"), FixedWidthDownSampled("fixed_width_downsampled"),
        FixedHeightSmall("fixed_height_small"), FixedWidthSmall("fixed_width_small"),
        Original("original");

        private String mApiValue;

        Format(String apiValue) {
            mApiValue = apiValue;
        }

        public String getApiValue() {
            return mApiValue;
        }
    }
}

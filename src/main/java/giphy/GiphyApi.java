/*
 * Runs blocking HTTP searches against the Giphy gifs or stickers endpoint and turns the JSON reply
 * into GiphyData items. Every request URL starts from CreateUri, which adds the key parameter,
 * then gets the query and limit. The result type is loose: an ArrayList of GiphyData, a GiphyError
 * holding the HTTP status and body, or GiphyError.Unknown when I/O or parsing fails. It must run
 * off the main thread, as GiphyLoader does.
 */
package giphy;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyApi {

    /** Giphy's API; a run points it elsewhere with the system property misario.giphy_url. */
    public static final String ENDPOINT = System.getProperty("misario.giphy_url", "https://api.giphy.com/v1");
    /**
     * Both search URLs are fixed when the class loads, so the property must be set before GiphyApi
     * is first used.
     */
    public static final String SEARCH_URL = ENDPOINT + "/gifs/search";
    public static final String STICKERS_SEARCH_URL = ENDPOINT + "/stickers/search";

    public static Object Search(String query) {
        // Shorthand overloads default to the fixed_height rendition and 10 results.
        return Search(query, GiphyKeys.Format.FixedHeight, 10);
    }

    public static Object Search(String query, GiphyKeys.Format format, int limit) {
        return Search(SEARCH_URL, query, format, limit);
    }

    public static Object Stickers(String query) {
        return Stickers(query, GiphyKeys.Format.FixedHeight, 10);
    }

    public static Object Stickers(String query, GiphyKeys.Format format, int limit) {
        return Search(STICKERS_SEARCH_URL, query, format, limit);
    }

    // Returns a list of GiphyData on success, otherwise a GiphyError
    public static Object Search(String url, String query, GiphyKeys.Format format, int limit) {
        final Uri.Builder uriBuilder = CreateUri(url);
        uriBuilder.appendQueryParameter(GiphyKeys.Q, query);
        uriBuilder.appendQueryParameter(GiphyKeys.LIMIT, String.valueOf(limit));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriBuilder.build().toString()).openConnection();
            // Only status 200 counts as success; any other code, including other 2xx codes, goes
            // to the error branch.
            if (connection.getResponseCode() == 200) {
                final JSONArray dataJson = new JSONObject(GiphyUtils.sts(connection.getInputStream())).optJSONArray(GiphyKeys.DATA);
                final int length = dataJson.length();
                final ArrayList<GiphyData> result = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    // Each item's sizes and URLs come from the chosen rendition under "images". If
                    // any one item lacks it or a field, a JSONException drops the whole list and
                    // Unknown is returned.
                    final JSONObject imagesJson = dataJson.getJSONObject(i).getJSONObject(GiphyKeys.IMAGES).getJSONObject(format.getApiValue());
                    result.add(new GiphyData(
                            imagesJson.getString(GiphyKeys.WEBP),
                            imagesJson.getString(GiphyKeys.URL),
                            imagesJson.getInt(GiphyKeys.WIDTH),
                            imagesJson.getInt(GiphyKeys.HEIGHT)));
                }
                return result;
            } else {
                final InputStream errorStream = connection.getErrorStream();
                // Some failed responses have no error stream, so the message falls back to an
                // empty string.
                return new GiphyError(connection.getResponseCode(), errorStream != null ? GiphyUtils.sts(errorStream) : "");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on every path, including the two returns inside the try, so
            // the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a caught IOException or JSONException, such as no network or
        // malformed JSON.
        return GiphyError.Unknown;
    }

    public static Uri.Builder CreateUri(String url) {
        // The key parameter is appended first, so callers add their own parameters after it.
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter(GiphyKeys.API_KEY, "YOUR_GIPHY_API_KEY");
        return builder;
    }
}

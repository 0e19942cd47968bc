/*
 * Wraps an org.json JSONObject as a tokenizer, reading keys, values and null checks straight from
 * it. Static factories build one from a JSON string, a single object, or each element of an array.
 * Column names come from a holder map that prepare loads for the target class, so prepare must run
 * before resolveColumnName.
 */
package maestro.fastline.data.tokenizers;

import java.util.HashMap;
import java.util.Iterator;

import maestro.fastline.data.json.FastlineJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTokenizer implements Tokenizer {

    /**
     * A parse failure prints the stack trace and returns null instead of throwing.
     */
    public static JSONTokenizer create(String json) {
        try {
            return new JSONTokenizer(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONTokenizer create(JSONObject json) {
        return new JSONTokenizer(json);
    }

    public static JSONTokenizer[] list(JSONArray array) {
        final int length = array.length();
        JSONTokenizer[] tokenizers = new JSONTokenizer[length];
        for (int i = 0; i < length; i++) {
            // optJSONObject yields null for an element that is not an object, so that slot gets a
            // tokenizer wrapping null.
            tokenizers[i] = new JSONTokenizer(array.optJSONObject(i));
        }
        return tokenizers;
    }

    public static JSONTokenizer[] list(Class<?> factory, JSONObject... jsonObjects) {
        final int length = jsonObjects.length;
        JSONTokenizer[] tokenizers = new JSONTokenizer[length];
        for (int i = 0; i < length; i++) {
            tokenizers[i] = new JSONTokenizer(jsonObjects[i]);
        }
        return tokenizers;
    }

    HashMap<String, FastlineJson.JsonKeyHolder> holders;
    JSONObject jsonObject;

    public JSONTokenizer(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public void prepare(Class<?> factory) {
        holders = FastlineJson.getHolders(factory);
    }

    @Override
    public int getCount() {
        return jsonObject.length();
    }

    @Override
    public Iterator<String> keyIterator() {
        return jsonObject.keys();
    }

    @Override
    public Object value(String key) {
        return jsonObject.opt(key);
    }

    @Override
    public boolean isNull(String key) {
        return jsonObject.isNull(key);
    }

    @Override
    public String resolveColumnName(String keyName) {
        // Keys without a holder resolve to null.
        return holders.containsKey(keyName) ? holders.get(keyName).getSqlColumnName() : null;
    }

}

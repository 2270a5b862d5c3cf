/*
 * Wraps one org.json JSONObject so callers read keys without catching exceptions: each getter maps
 * to the library's opt call with a fallback, and getArray builds a new JsonArrayWrapper on every
 * call. The package-private constructor and toJSONObject let JsonArrayWrapper nest and unwrap
 * objects by passing the same JSONObject reference in and out.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jsonparser.JsonParseException;

/**
 * A JSON object over org.json. Only parsing text can fail; reading a key never throws: an absent
 * or mistyped value reads as "", 0, false, an empty array or null (getObject). Values put may be
 * wrappers, which are stored as the JSON they hold, so toString() gives nested JSON text.
 */
public class JsonObjectWrapper {
    private final JSONObject object;

    public JsonObjectWrapper() {
        object = new JSONObject();
    }

    public JsonObjectWrapper(String json) throws JsonParseException {
        try {
            // Text that is not a single JSON object fails here, for example "[1,2]" or "{"; the
            // JSONException is kept as the cause and the text is put in the message.
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonParseException("Not a JSON object: " + json, e);
        }
    }

    JsonObjectWrapper(JSONObject object) {
        this.object = object;
    }

    JSONObject toJSONObject() {
        return object;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public String getString(String key) {
        // A number or boolean under the key comes back as its text, so 5 reads as "5"; an absent
        // key gives "".
        return object.optString(key, "");
    }

    public int getInt(String key) {
        // A numeric string is converted and a fraction is cut off, so "12" reads 12 and 3.7 reads
        // 3; anything else reads 0.
        return object.optInt(key);
    }

    public long getLong(String key) {
        return object.optLong(key);
    }

    public boolean getBoolean(String key) {
        return object.optBoolean(key);
    }

    public JsonArrayWrapper getArray(String key) {
        JSONArray array = object.optJSONArray(key);
        // An absent or non-array value gives an empty wrapper, so callers can loop over the result
        // without a null check.
        return array != null ? new JsonArrayWrapper(array) : new JsonArrayWrapper();
    }

    public JsonArrayWrapper getJsonArray(String key) {
        return getArray(key);
    }

    /**
     * The raw object under key, for the classes that are JSONObjects themselves (TrackInfo).
     */
    public JSONObject getObject(String key) {
        // Unlike the other getters, this returns null for an absent or non-object value.
        return object.optJSONObject(key);
    }

    /**
     * A null value removes the key, as in JSONObject.put.
     */
    public void put(String key, Object value) {
        try {
            object.put(key, JsonArrayWrapper.unwrap(value));
        } catch (JSONException e) {
            // Only a null key or a non-finite number get here.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }
}

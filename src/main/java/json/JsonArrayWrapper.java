/*
 * Wraps one org.json JSONArray and turns failed reads into defaults. Only the String constructor
 * throws, as JsonParseException with the cause; an out-of-range index or a wrong type gives "" or
 * an empty object. Values are unwrapped before they are stored, so a wrapper goes in as its
 * JSONObject or JSONArray and serializes as JSON rather than as text.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jsonparser.JsonParseException;

/**
 * A JSON array over org.json, with the same rules as JsonObjectWrapper: only parsing text can
 * fail, and an out-of-range or mistyped element reads as "", or as an empty object.
 */
public class JsonArrayWrapper {
    private final JSONArray array;

    public JsonArrayWrapper() {
        array = new JSONArray();
    }

    /**
     * An empty array; org.json arrays grow as needed, so the expected size is only a hint.
     */
    public JsonArrayWrapper(int expectedSize) {
        this();
    }

    public JsonArrayWrapper(String json) throws JsonParseException {
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            // The message carries the whole input text.
            throw new JsonParseException("Not a JSON array: " + json, e);
        }
    }

    /**
     * Keeps the given array itself, so changes made through either one show in both.
     */
    JsonArrayWrapper(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JsonObjectWrapper getObject(int index) {
        JSONObject object = array.optJSONObject(index);
        // The fallback object isn't in the array, so writes to it are lost.
        return new JsonObjectWrapper(object != null ? object : new JSONObject());
    }

    public String getString(int index) {
        // Non-string elements come back as text, so the number 5 gives "5"; an index past the end
        // gives "".
        return array.optString(index, "");
    }

    /**
     * True when some element's text equals value exactly.
     */
    public boolean contains(String value) {
        for (int i = 0; i < array.length(); i++) {
            // Compared as text, so the number 5 matches "5".
            if (array.optString(i, "").equals(value)) {
                return true;
            }
        }
        return false;
    }

    public void put(Object value) {
        array.put(unwrap(value));
    }

    public void add(Object value) {
        put(value);
    }

    public String toJsonString() {
        return array.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /**
     * Wrappers are stored as the org.json value they hold; anything else as it is.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObjectWrapper) {
            return ((JsonObjectWrapper) value).toJSONObject();
        }
        if (value instanceof JsonArrayWrapper) {
            return ((JsonArrayWrapper) value).array;
        }
        return value;
    }
}

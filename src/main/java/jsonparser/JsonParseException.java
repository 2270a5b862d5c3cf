/*
 * Checked exception that carries the parse failure message and its underlying cause, so callers
 * must catch or declare it, unlike the unchecked JSONException it wraps.
 */
package jsonparser;

/**
 * Checked exception for JSON text that cannot be read: thrown by the JsonObjectWrapper and
 * JsonArrayWrapper constructors that parse text, and declared by the code that reads records
 * through them (HostInfo.fromRecord, PlayerFactory.findPlayer, ...).
 */
public class JsonParseException extends Exception {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

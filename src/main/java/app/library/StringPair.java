package app.library;

/**
 * Mutable key/value pair. Neither field is initialized, so both start null.
 */
public class StringPair {
    public String key;
    public String value;
}

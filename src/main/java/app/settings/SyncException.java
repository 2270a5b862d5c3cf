/*
 * Checked exception type that carries only a message string.
 */
package app.settings;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}

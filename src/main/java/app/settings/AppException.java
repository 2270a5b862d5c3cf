package app.settings;

/**
 * Unchecked, so the catch (Exception) blocks around each sync step also catch it.
 */
public class AppException extends RuntimeException {
}

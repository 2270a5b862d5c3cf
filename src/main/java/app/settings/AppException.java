package app.settings;

/**
 * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
 */
public class AppException extends Throwable {
}

package app.velvetec;

/**
 * Text of an error for matching system codes such as "ENOENT", which the platform often puts in
 * a cause (an ErrnoException) rather than in the outer exception.
 */
public class ErrorText {

    /** The toString() of the throwable and of each of its causes, one per line; null for null. */
    public static String describe(Throwable t) {
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(cur);
        }
        return sb.toString();
    }
}

/*
 * Deletes the rows matching a where clause through the Context's ContentResolver and reports
 * whether any were removed.
 */
package tags;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Helper class for {@link android.content.ContentResolver} to delete rows.
 */
public class ContentDeleter {
    public static final Object LOCK = new Object();

    public static boolean deleteRows(Context context, Uri uri, String where) {
        try {
            // delete the matching rows
            ContentResolver cr = context.getContentResolver();
            // Selection arguments are null, so any values must be written into where itself; any
            // exception yields false.
            int rows = cr.delete(uri, where, null);

            return (rows > 0);
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Base type for documents reached through storage access; fromUri hands the work to StorageFile,
 * so every granted tree root comes back as a StorageFile.
 */
package app.documents;

import android.content.Context;
import android.net.Uri;

import app.storage.StorageFile;

/**
 * A document the app reaches through storage access: a folder the user granted in the system
 * folder picker, or a plain path. StorageAccessHelper hands one out for each sync file.
 */
public abstract class DocumentRef {

    public abstract boolean exists();

    /** The root folder of a granted tree URI; null for a null URI. */
    public static DocumentRef fromUri(Context context, Uri treeUri) {
        return StorageFile.fromUri(context, treeUri);
    }
}

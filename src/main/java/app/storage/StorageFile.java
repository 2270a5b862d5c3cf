/*
 * Holds either a document URI plus the context needed to query it, or a plain File, never both:
 * fromUri fills the first pair and fromFile only the file. exists picks its check by which one is
 * set, asking the file system for a path or the document provider for a URI.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import app.documents.DocumentRef;

/**
 * A folder on a storage volume: the root of a tree URI granted in the system folder picker, or a
 * plain path when no grant is needed. DirectoryProvider keeps one per granted location.
 */
public class StorageFile extends DocumentRef {
    private final Context context;
    private final Uri documentUri;
    private final File file;

    private StorageFile(Context context, Uri documentUri, File file) {
        this.context = context;
        this.documentUri = documentUri;
        this.file = file;
    }

    /** The root document of the tree; null for a null URI. */
    public static StorageFile fromUri(Context context, Uri treeUri) {
        if (treeUri == null)
            return null;
        // The tree's own document id names its root, and it is rebuilt as a document URI under the
        // same tree so that it can be queried with the tree grant.
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        return new StorageFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId), null);
    }

    public static StorageFile fromFile(File file) {
        return new StorageFile(null, null, file);
    }

    /**
     * A granted document exists while its provider still answers a query for it with a row; a
     * revoked grant or an unmounted volume answers with an exception or no row.
     */
    @Override
    public boolean exists() {
        if (file != null)
            return file.exists();
        // Only the id column is asked for, and try-with-resources closes the cursor on every path
        // out.
        try (Cursor c = context.getContentResolver().query(documentUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            // Any failure, such as a security exception for a revoked grant, reads as missing.
            return false;
        }
    }
}

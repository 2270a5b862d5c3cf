/*
 * Groups static helpers on java.io.File that callers reach under many aliases. Most of them test
 * null before acting, so a null file reads as missing, empty or not a folder. Listing wraps
 * children as FileEntry objects. The output helpers create missing parent folders, and copy and
 * move build on those same stream helpers. Storage-access picker results are routed to the
 * provider that ResourceStrings exposes, and only while that object reports storage access.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.xml.sax.InputSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file operations on java.io.File: tests, listing, streams, copy, move and delete. Several
 * names stand for one operation, so most members below are one-line delegates. The storage-access
 * grant result goes to the application's StorageProvider.
 */
public class FileUtils {

    /** The answer to a storage-access request. */
    public interface ResultCallback {
        void onResult(boolean granted);
    }

    /**
     * Maps files to their storage-access roots and documents, and takes the picker's result.
     * The application hands one out through ResourceStrings.getStorageProvider().
     */
    public interface StorageProvider {
        String getRootPath(File file);

        void handleAccessResult(Activity activity, int requestCode, Intent data, ResultCallback callback);

        /** The document for the file: an app.documents.DocumentRef. */
        Object getDocumentRef(File file);

        boolean canAccessPath(File file);
    }

    /** The same type as StorageProvider under the name StorageAccessHelper implements. */
    public interface PathHandler extends StorageProvider {
    }

    // ---- existence and size

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean fileExists(File file) { return exists(file); }
    public static boolean existsEntry(FileEntry entry) { return exists(entry); }

    /** 0 for a missing file. */
    public static long length(File file) {
        return file == null ? 0L : file.length();
    }

    public static long getLength(File file) { return length(file); }
    public static long fileLength(File file) { return length(file); }
    public static long getFileSize(File file) { return length(file); }
    public static long getSize(File file) { return length(file); }
    public static long entryLength(FileEntry entry) { return length(entry); }

    public static long getLastModified(File file) {
        // Unlike length and exists, this has no null test, so a null file throws.
        return file.lastModified();
    }

    public static boolean hasContent(File file) {
        // A missing or null file has length 0, so this answers false.
        return length(file) > 0;
    }

    // ---- tests

    public static boolean isDirectory(File file) {
        return file != null && file.isDirectory();
    }

    public static boolean isDirectoryEntry(FileEntry entry) { return isDirectory(entry); }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isEntryFile(FileEntry entry) { return isFile(entry); }
    public static boolean isMediaFile(FileEntry entry) { return isFile(entry); }

    /** Hidden files (name starting with "."), such as the "._" files a Mac leaves. */
    public static boolean isIgnored(File file) {
        // There is no null test here, and a name such as ".nomedia" counts as ignored.
        return file.getName().startsWith(".");
    }

    /** An existing, readable file; it may be empty. */
    public static boolean isUsable(File file) {
        return exists(file) && file.canRead();
    }

    public static boolean isUsableDir(File dir) {
        return isDirectory(dir) && dir.canRead();
    }

    // ---- listing

    /** The folder's children as entries; null when it is not a readable folder. */
    public static FileEntry[] listEntries(File dir) {
        // listFiles returns null for a path that is not a folder or cannot be read, and that null
        // is passed on unchanged.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null)
            return null;
        FileEntry[] entries = new FileEntry[children.length];
        for (int i = 0; i < children.length; i++)
            entries[i] = toEntry(children[i]);
        return entries;
    }

    public static FileEntry[] listChildEntries(FileEntry entry) { return listEntries(entry); }
    public static FileEntry[] listChildren(File dir) { return listEntries(dir); }
    /**
     * The returned array's runtime type is FileEntry[]. Storing a plain File into it throws
     * ArrayStoreException.
     */
    public static File[] listFiles(File dir) { return listEntries(dir); }

    public static FileEntry toEntry(File file) {
        // An existing FileEntry is reused instead of being wrapped again.
        return file instanceof FileEntry ? (FileEntry) file : new FileEntry(file);
    }

    public static FileEntry getRootEntry(File dir) { return toEntry(dir); }

    public static String pathOf(File file) {
        return file.getAbsolutePath();
    }

    // ---- streams

    public static BufferedInputStream openInputStream(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public static BufferedInputStream openInput(File file) throws IOException { return openInputStream(file); }

    public static InputSource toInputSource(File file) throws IOException {
        InputSource source = new InputSource(openInputStream(file));
        // The file URI is the system id, so relative references inside the XML resolve against the
        // file's folder.
        source.setSystemId(file.toURI().toString());
        return source;
    }

    /**
     * Creates the missing parent folders. Context.MODE_APPEND in mode appends; any other mode
     * replaces the content.
     */
    public static OutputStream openOutput(File file, int mode) throws IOException {
        // getAbsoluteFile gives a bare name such as "a.txt" a real parent folder. The mkdirs
        // result is not checked, so a failure surfaces when FileOutputStream throws.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        // MODE_PRIVATE is 0, so the one-argument openOutput always truncates. Only the append bit
        // is tested.
        return new FileOutputStream(file, (mode & Context.MODE_APPEND) != 0);
    }

    public static OutputStream openOutput(File file) throws IOException { return openOutput(file, Context.MODE_PRIVATE); }

    public static BufferedOutputStream openOutputBuffered(File file) throws IOException {
        return new BufferedOutputStream(openOutput(file));
    }

    // ---- changes

    /**
     * Deletes a file, or a folder with everything in it. False when the file did not exist or
     * something could not be removed.
     */
    public static boolean delete(File file) {
        if (!exists(file))
            return false;
        // listFiles is null for plain files, which ends the recursion. A child that fails to
        // delete is not reported by itself, but it makes the final folder delete fail.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }

    public static boolean removeFile(File file) { return delete(file); }

    /** Copies the bytes, replacing the target. Throws when the source cannot be read. */
    static void copyBytes(File from, File to) throws IOException {
        InputStream in = openInputStream(from);
        try {
            OutputStream out = openOutput(to);
            try {
                // Bytes are copied through an 8 KB buffer until read returns -1 at the end of the
                // file.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                // The nested finally blocks close the output first and then the input, even when
                // the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies one file to another path. False, with the error logged, when the source is missing or
     * the copy fails.
     */
    public static boolean copyData(DeviceStates.DeviceState state, String fromPath, String toPath) {
        try {
            copyBytes(new File(fromPath), new File(toPath));
            return true;
        } catch (IOException e) {
            Logger.logError(e);
            return false;
        }
    }

    public static boolean copy(DeviceStates.DeviceState state, String fromPath, String toPath) { return copyData(state, fromPath, toPath); }

    /**
     * Moves a file, replacing the target. A rename that the file system refuses (another volume)
     * becomes a copy followed by deleting the source. False when the source is missing or the move
     * fails; a failed copy leaves the source in place.
     */
    public static boolean renamePath(DeviceStates.DeviceState state, File from, File to) {
        if (!exists(from))
            return false;
        // renameTo commonly fails across volumes, which leads to the copy fallback below.
        if (from.renameTo(to))
            return true;
        // A folder that cannot be renamed has no fallback, because copyBytes handles a single file
        // only.
        if (!isFile(from))
            return false;
        // The source is deleted only after the copy succeeds. If that delete then fails, false is
        // returned although the target already holds the copy.
        return copyData(state, from.getAbsolutePath(), to.getAbsolutePath()) && from.delete();
    }

    // ---- storage access

    /** The application's provider while it uses storage access; null otherwise. */
    private static StorageProvider storageProvider() {
        ResourceStrings app = ResourceStrings.instance;
        // There must be an instance, and it must report storage access, before its provider is
        // asked for.
        return app != null && app.hasStorageAccess() ? app.getStorageProvider() : null;
    }

    /**
     * Hands a storage-access picker result to the provider. A cancelled picker, a missing result
     * or no provider answers false at once.
     */
    public static void handleAccessResult(Activity activity, int resultCode, Intent data, ResultCallback callback) {
        StorageProvider provider = storageProvider();
        // A null callback is tolerated when there is no provider, but it is passed on unchanged
        // when one exists.
        if (resultCode == Activity.RESULT_OK && data != null && provider != null)
            provider.handleAccessResult(activity, resultCode, data, callback);
        else if (callback != null)
            callback.onResult(false);
    }
}

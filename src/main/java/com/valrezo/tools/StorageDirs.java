/*
 * Static helpers for sync folders and whole files, with the actual I/O mostly done through
 * FileUtils. The reading helpers catch failures, log them and return a fallback ("" or null), so
 * an empty file and a failed read look alike to the caller. ensureXmlFile combines the
 * well-formedness check with writeText to keep a file holding at least an empty root element.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.provider.Settings;
import app.velvetec.CryptoUtil;

import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.parsers.SAXParserFactory;

/**
 * Storage folders and whole-file helpers: the sync folders, XML files that must stay well formed,
 * copies, checksums, sizes and media scans.
 */
public class StorageDirs {

    // ---- folders

    /** The "syncr" folder under a storage root. */
    public static String getSyncrFolder(String rootPath) {
        // Plain concatenation: "/storage/emulated/0" gives "/storage/emulated/0/syncr", and a root
        // ending in "/" gives a double slash.
        return rootPath + "/syncr";
    }

    /** The app's private files folder, or its folder on shared storage when external is set. */
    public static File getStorageDir(Context context, boolean external) {
        // getExternalFilesDir can return null when shared storage isn't available.
        return external ? context.getExternalFilesDir(null) : context.getFilesDir();
    }

    /** The sync folder on internal storage; null without it. Created when create is set. */
    public static File getSystemLibraryDir(DeviceStates.DeviceState state, boolean create) {
        return state.hasInternal() ? syncrDir(state.getInternalRootPath(), create) : null;
    }

    /** The sync folder on the SD card; null without a card. Created when create is set. */
    public static File getSyncLibraryDir(DeviceStates.DeviceState state, boolean create) {
        return state.hasSdCard() ? syncrDir(state.getSdCardRootPath(), create) : null;
    }

    private static File syncrDir(String rootPath, boolean create) {
        File dir = new File(getSyncrFolder(rootPath));
        // The result of mkdirs is ignored, so the returned folder may not exist.
        if (create)
            dir.mkdirs();
        return dir;
    }

    /** Bytes in all files under the path. */
    public static long totalSize(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        // listFiles gives null for a plain file and for a missing or unreadable path; that ends
        // the recursion, and a missing path counts as 0.
        if (children == null)
            return file.isFile() ? file.length() : 0L;
        long total = 0L;
        for (File child : children)
            total += totalSize(child.getAbsolutePath());
        return total;
    }

    /** Bytes this app may still write on the file's volume. */
    public static long freeSpace(File file) {
        // Usable space accounts for what this app may write, unlike getFreeSpace; it is 0 when the
        // path names no partition.
        return file.getUsableSpace();
    }

    /** Removes the app's temporary files (its cache folder) once a sync has ended. */
    public static void cleanUp(Context context) {
        // Only the cache folder's direct children go to FileUtils.delete; the folder itself stays.
        File[] children = context.getCacheDir().listFiles();
        if (children != null) {
            for (File child : children)
                FileUtils.delete(child);
        }
    }

    // ---- whole files

    /** Deletes the file, then asks the media scanner to drop it when scan is set. */
    public static boolean removeFile(File file, boolean scan) {
        boolean removed = FileUtils.delete(file);
        // The scan is requested even when the delete failed, so the scanner re-checks the path
        // either way. It uses appContext, so it needs the application's onCreate to have run.
        if (scan)
            scanFile(ResourceStrings.appContext, file);
        return removed;
    }

    public static boolean resetFile(File file, boolean scan) { return removeFile(file, scan); }

    public static void copyFile(File from, File to) throws IOException {
        FileUtils.copyBytes(from, to);
    }

    public static void scanFile(Context context, File file) {
        // No MIME types and no callback: the scan runs asynchronously and this call returns at
        // once.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** The file's text as UTF-8; "" when it cannot be read. */
    public static String readText(File file) {
        try {
            InputStream in = FileUtils.openInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, read);
                // Decoding only after every byte is read means a multi-byte character split across
                // two buffers still decodes correctly.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Closed in finally; an IOException from close is caught below like a read error.
                in.close();
            }
        } catch (IOException e) {
            Logger.logError(e);
            return "";
        }
    }

    /** The MD5 of the file's bytes as lower-case hex; null when it cannot be read. */
    public static String md5(String path) {
        try {
            // The broad catch also covers NoSuchAlgorithmException from getInstance.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = FileUtils.openInputStream(new File(path));
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    digest.update(buffer, 0, read);
            } finally {
                in.close();
            }
            return CryptoUtil.toHex(digest.digest());
        } catch (Exception e) {
            Logger.logError(e);
            return null;
        }
    }

    // ---- XML files

    /** Writes an empty XML document whose root element is rootTag. False when writing fails. */
    public static boolean writeText(OutputStream out, String rootTag) {
        try {
            // rootTag is inserted unescaped, so it must already be a valid element name; "songs"
            // gives <songs></songs>.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootTag + "></" + rootTag + ">\n";
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            // Flushed but not closed: the caller owns the stream and closes it.
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.logError(e);
            return false;
        }
    }

    /** True when the stream holds a well-formed XML document. */
    public static boolean streamMatches(InputStream in) {
        try {
            // A handler that ignores every event makes the parse a pure well-formedness check; any
            // parse or I/O error means false.
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes sure the file is a well-formed XML document. A missing file is written as an empty
     * document with rootTag. A broken one is deleted, and written anew only when force is set.
     */
    public static boolean ensureXmlFile(File file, String rootTag, boolean force) {
        try {
            if (FileUtils.exists(file)) {
                InputStream in = FileUtils.openInputStream(file);
                try {
                    // A well-formed file is left as it is, whatever its root element.
                    if (streamMatches(in))
                        return true;
                } finally {
                    in.close();
                }
                // The broken file is deleted before force is checked, so without force the caller
                // is left with no file and false.
                FileUtils.delete(file);
                if (!force)
                    return false;
            }
            // Reached for a missing file, or for a broken one under force.
            OutputStream out = FileUtils.openOutputBuffered(file);
            try {
                // Close runs after writeText, and an IOException from it replaces the result and
                // becomes false through the catch.
                return writeText(out, rootTag);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.logError(e);
            return false;
        }
    }

    // ---- links

    /** Opens the system's storage settings. */
    public static void openLink(Activity activity) {
        try {
            // Only the no-handler case is caught; other errors from startActivity propagate.
            activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Logger.logError(e);
        }
    }
}

/*
 * Static helpers for copying, deleting, renaming and writing files, and for turning a path into a
 * storage location or MIME type. Copies and renames go through FileUtils with the SyncManager
 * instance as the DirectoryProvider. A successful copy, or a delete or rename with its scan flag
 * set, is followed by notifyFileChanged on the affected path. When
 * DeviceCapabilities.shouldUseService() is true, that notification is an explicit Intent to
 * SyncService carrying the path and a numeric file-type code; otherwise it is a direct
 * StorageDirs.scanFile call. The private and public music paths are built once from the
 * SyncManager device state and cached in static fields.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.SyncService;
import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileEntry;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDirs;

import app.velvetec.DeviceCapabilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.library.StorageLocation;

public class FileOps
{
    /**
     * Null until the first call to the matching getter; after that the cached path is returned
     * whatever later calls pass, so the first appName given to getPrivateMusicDir fixes the
     * private path for the process.
     */
    private static String musicPathPrivate;
    private static String musicPathPublic;

    public static boolean copyFile(File fileFrom, File fileTo, boolean updateMediaStore)
    {
        return copyPathAndScan(fileFrom.getAbsolutePath(), fileTo.getAbsolutePath(), updateMediaStore);
    }

    public static boolean copyPath(String pathFrom, String pathTo)
    {
        return copyPathAndScan(pathFrom, pathTo, true);
    }

    public static boolean copy(String pathFrom, String pathTo)
    {
        return copyPath(pathFrom, pathTo);
    }

    /**
     * Only the destination path is notified, and only when FileUtils.copyData reports success; a
     * failed copy sends no scan request.
     */
    public static boolean copyPathAndScan(String pathFrom, String pathTo, boolean updateMediaStore)
    {
        DirectoryProvider dirs = SyncManager.getInstance();
        boolean success = FileUtils.copyData(dirs, pathFrom, pathTo);

        if (success)
            notifyPathChanged((pathTo));
        return success;
    }

    /**
     * Directory entries are never removed here: they count as success at once, with a change
     * notification if allowScan is set. Other entries go to deleteFile with the same flag.
     */
    public static boolean deleteEntry(FileEntry entry, boolean allowScan)
    {
        if (FileUtils.isDirectoryEntry(entry))
        {
            if (allowScan)
                FileOps.notifyFileChanged(entry.file);
            return true;
        }
        else
        {
            return deleteFile(entry.file, allowScan);
        }

    }

    public static boolean delete(File f, boolean scan)
    {
        return deleteFile(f, scan);
    }

    /**
     * A file that does not exist counts as deleted: success stays true and no notification is
     * sent. For an existing file, a ready media library means direct removal first with the
     * service route as fallback; otherwise the storage location decides which of the two is used.
     */
    public static boolean deleteFile(File f, boolean scan)
    {
        boolean success = true;
        if (FileUtils.exists(f))
        {
            if (MediaUtils.isLibraryReady())
            {
                success = FileUtils.removeFile(f);
                if (!success)
                    success = deleteFileViaService(f);
            }
            else
            {
                // Direct removal is used only when StoragePrefs.canUseStorage accepts the location
                // from getStorageLocation; any other location goes straight to
                // deleteFileViaService.
                StorageLocation sl = getStorageLocation(f.getAbsolutePath());

                if (StoragePrefs.canUseStorage(SyncManager.getInstance(), sl))
                    success = FileUtils.removeFile(f);
                else
                    success = deleteFileViaService(f);
            }

            // Sent even when removal failed, since it depends only on the scan flag and on the
            // file having existed on entry.
            if (scan)
                notifyFileChanged(f);
        }
        if (!success)
            Logger.logError("Failed to delete file " + f);
        if (FileUtils.exists(f) && success)
            Logger.logError("Failed to delete file, but returning true? " + f);
        return success;
    }

    /**
     * An exception from StorageDirs.removeFile is swallowed and leaves success false. The service
     * request is sent when direct removal reports failure or the file is still present, but the
     * returned value reflects only the direct attempt, because startService only queues the work.
     */
    private static boolean deleteFileViaService(File f)
    {
        boolean success = false;
        try
        {
            success = StorageDirs.removeFile(f, false);
        }
        catch (Exception ex)
        {

        }
        // fall back to the sync service when the direct delete did not work
        if (!success || FileUtils.exists(f))
        {
            Intent si = new Intent("ernie");
            si.putExtra("file", f.getAbsolutePath());
            si.setComponent(new ComponentName(ISyncrApp.appContext, SyncService.class));
            ISyncrApp.appContext.startService(si);
        }
        return success;
    }

    /**
     * Keeps a well-formed XML file, or writes it anew as an empty document with rootTag, then
     * retries until the file length is above zero. A FileNotFoundException returns whatever
     * result was reached before it was thrown.
     */
    public static boolean ensureXmlFile(File file, String rootTag) throws IOException
    {
        boolean success = false;
        try
        {
            success = writeTextIfChanged(file, rootTag, true);
            if (success)
                success = LogSink.retryUntilTrue(() -> FileUtils.getLength(file) > 0);
        }
        catch (FileNotFoundException fnfe)
        {
            // keep the result reached so far
        }
        return success;
    }

    /**
     * Three outcomes: a missing file is created and written; an existing file that passes
     * StorageDirs.streamMatches is left as is and counts as success; any other existing file is
     * removed and, only if force is set, written again. With force false that last case returns
     * false after the file is gone.
     */
    public static boolean writeTextIfChanged(File file, String text, boolean force) throws IOException
    {
        boolean result = false;
        BufferedOutputStream out = null;
        BufferedInputStream source = null;
        try
        {
            boolean exists = FileUtils.exists(file);
            if (exists)
            {
                source = FileUtils.openInput(file);
            }
            else
            {
                out = FileUtils.openOutputBuffered(file);
            }

            if (out != null)
            {
                result = StorageDirs.writeText(out, text);
            }
            else if (exists)
            {
                if (source != null && StorageDirs.streamMatches(source))
                    result = true;
                else
                {
                    if (source != null)
                    {
                        // Closed and nulled before the file is removed, so the finally block does
                        // not close it a second time.
                        source.close();
                        source = null;
                    }

                    FileUtils.removeFile(file);
                    if (force)
                    {
                        out = FileUtils.openOutputBuffered(file);
                        if (out != null)
                        {
                            result = StorageDirs.writeText(out, text);
                        }
                    }
                }
            }
        }
        finally
        {
            // Both streams are closed even when writing throws; an IOException from close
            // propagates to the caller.
            if (source != null)
                source.close();
            if (out != null)
                out.close();
        }
        return result;
    }

    public static String getPrivateMusicDir(String appName)
    {
        if (musicPathPrivate == null)
        {
            DeviceStates.DeviceState ds = SyncManager.getInstance();

            musicPathPrivate = ds.getDataDir(appName) + "/files/Music";
        }
        return musicPathPrivate;
    }

    public static String getPublicMusicDir(String ignored)
    {
        if (musicPathPublic == null)
        {
            DeviceStates.DeviceState ds = SyncManager.getInstance();

            musicPathPublic = ds.getExternalDir() + "/Music";
        }
        return musicPathPublic;
    }

    /**
     * Turns a file-type code from getFileTypeCode into a MIME string: 0 and 1 give text/xml, 2
     * gives audio/mpeg, 4 gives audio/x-mpegurl, and 3 or any other value gives an empty string.
     */
    public static String getMimeTypeForId(int mimeTypeId)
    {
        String result = "";
        switch (mimeTypeId)
        {
            case 0:
            case 1:
                result = "text/xml";
                break;
            case 4:
                result = "audio/x-mpegurl";
                break;
            case 2:
                result = "audio/mpeg";
                break;
        }
        return result;
    }

    /**
     * Returns 3 unless the service route is active; then the first matching suffix wins. Suffixes
     * are compared without a dot, and the empty suffix matches every string, so song.mp3 gets 2,
     * list.plb gets 4 and cover.jpg stays 3.
     */
    private static int getFileTypeCode(String path)
    {
        int ft = 3;
        if (DeviceCapabilities.shouldUseService())
        {
            if (path.endsWith("m3u"))
                ft = 4;
            else if (path.endsWith("xml"))
                ft = 1;
            else if (path.endsWith("license"))
                ft = 0;
            else if (path.endsWith("plb"))
                ft = 4;
            else if (path.endsWith("tmp"))
                ft = 3;
            else if (path.endsWith("jpg"))
                ft = 3;
            else if (path.endsWith(""))
                ft = 2;
        }
        return ft;
    }

    public static OutputStream openOutputStream(final File f) throws IOException
    {
        return openOutputStreamMode(f, Context.MODE_PRIVATE);
    }

    public static OutputStream openOutputStreamMode(final File f, int mode) throws IOException
    {
        return FileUtils.openOutput(f, mode);
    }

    /**
     * The SD card base is checked first, so a path under both bases is SDCard. Internal is chosen
     * only when the SD test failed, and a null device state or an unmatched path gives Default.
     */
    public static StorageLocation getStorageLocation(String path)
    {
        StorageLocation sl = StorageLocation.Default;
        DeviceStates.DeviceState ds = SyncManager.getInstance();
        if (ds != null)
        {
            if (ds.hasSdCard() && path.startsWith(ds.getSdCardBase()))
                sl = StorageLocation.SDCard;
            if (sl == StorageLocation.Default && ds.hasInternal() && path.startsWith(ds.getInternalPath()))
                sl = StorageLocation.Internal;
        }
        return sl;
    }

    /**
     * Each side is notified independently and only when FileUtils.renamePath succeeded; the log
     * line is written before the attempt, so it appears for failed renames too.
     */
    public static boolean renameFileAndScan(File fileFrom, boolean fromNeedsRescan, File fileTo, boolean toNeedsRescan) throws IOException
    {
        Logger.logInfo("Rename " + fileFrom.getAbsolutePath() + " to " + fileTo.getAbsolutePath());
        boolean result = false;

        DirectoryProvider dirs = SyncManager.getInstance();
        result = FileUtils.renamePath(dirs, fileFrom, fileTo);
        if (result && fromNeedsRescan)
            notifyFileChanged(fileFrom);
        if (result && toNeedsRescan)
            notifyFileChanged(fileTo);
        return result;
    }

    /**
     * On the service route, any Throwable from building or starting the intent is logged and not
     * rethrown; the direct StorageDirs.scanFile call has no such guard.
     */
    public static void notifyFileChanged(File f)
    {
        if (DeviceCapabilities.shouldUseService())
        {
            try
            {
                int ft = getFileTypeCode(f.getAbsolutePath());
                Intent si = new Intent("burt");
                si.putExtra("file", f.getAbsolutePath());
                si.putExtra("goat", ft);
                si.setComponent(new ComponentName(ISyncrApp.appContext, SyncService.class));
                ISyncrApp.appContext.startService(si);
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }
        else
        {
            StorageDirs.scanFile(ISyncrApp.appContext, f);
        }
    }

    public static void notifyPathChanged(String f)
    {
        notifyFileChanged(new File(f));
    }
}

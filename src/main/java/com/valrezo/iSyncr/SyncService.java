/*
 * onHandleIntent chooses one of three actions by the intent's action string. Any other action does
 * nothing, and "ernie" or "burt" without a "file" extra also does nothing. Any exception during
 * the work is logged and dropped. handleBind returns null.
 */
package com.valrezo.iSyncr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.IBinder;
import android.provider.MediaStore;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;

import app.settings.FileOps;
import service.IntentServiceBase;
import tags.ContentDeleter;

import java.io.File;

/**
 * Does the file work FileOps hands off on devices where it goes through a service: "ernie" deletes
 * the file named by the "file" extra, also through the media store when the plain delete leaves it
 * behind, and "burt" hands that file to the media scanner with the mime type of its "goat" type
 * code. requestSync runs the media update here, for when MediaInfoService is not used.
 */
public class SyncService extends IntentServiceBase {
    public SyncService() {
        super("SyncService", true);
    }

    public static void requestSync(Context context) {
        Intent intent = new Intent("sync");
        // The explicit component sends the intent to this service only.
        intent.setComponent(new ComponentName(context, SyncService.class));
        context.startService(intent);
    }

    @Override
    public IBinder handleBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        String path = intent.getStringExtra("file");
        try {
            if ("ernie".equals(action) && path != null) {
                File f = new File(path);
                // The media store delete runs only when the plain delete failed and the file still
                // exists; a file already gone skips it.
                if (!FileUtils.delete(f) && FileUtils.exists(f)) {
                    // ContentDeleter.LOCK is shared, so this delete never overlaps other media
                    // store deletes that take the same lock.
                    synchronized (ContentDeleter.LOCK) {
                        // The row is matched by exact equality of its DATA column with the path.
                        getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
                    }
                }
            } else if ("burt".equals(action) && path != null) {
                // A missing "goat" extra counts as type code 3.
                String mimeType = FileOps.getMimeTypeForId(intent.getIntExtra("goat", 3));
                MediaScannerConnection.scanFile(this, new String[]{path},
                        new String[]{mimeType.length() > 0 ? mimeType : null}, null);
            } else if ("sync".equals(action)) {
                // This is the same full media update that requestSync's "sync" action asks for.
                MediaSyncManager.runFullSync(this, "$$$");
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}

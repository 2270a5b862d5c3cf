package com.valrezo.iSyncr;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.settings.FileOps;
import app.settings.SyncManager;
import app.velvetec.PreferenceStore;

/**
 * A fresh phone for each sync-folder test: shared storage mounted, the app's cached storage layout,
 * preference stores and playlist cache dropped, and the media store served by TestMediaStore.
 */
public class SyncFolderFixture {
    /** Sets the phone up and returns the sync root, the folder that holds syncr/. */
    public static File setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(SyncManager.class, "manager", null);
        ReflectionHelpers.setStaticField(FileOps.class, "musicPathPrivate", null);
        ReflectionHelpers.setStaticField(FileOps.class, "musicPathPublic", null);
        Map<?, ?> stores = ReflectionHelpers.getStaticField(PreferenceStore.class, "stores");
        stores.clear();
        MediaPlaylistSync.clearCache();
        MediaScanner.clearPending();
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        File root = new File(SyncManager.getInstance().getInternalPath());
        new File(root, "syncr").mkdirs();
        return root;
    }

    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}

package com.valrezo.iSyncr;

import android.app.Activity;
import android.content.Intent;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import java.io.File;
import java.util.Locale;

/**
 * The application of the sync-folder tests: the tools' application base without the app's own
 * start-up work. Like the app, it hands out a storage provider, so on scoped-storage devices the
 * library counts as ready.
 */
public class SyncFolderTestApp extends ResourceStrings {
    private final FileUtils.StorageProvider storage = new FileUtils.StorageProvider() {
        public String getRootPath(File file) { return null; }
        public void handleAccessResult(Activity activity, int requestCode, Intent data, FileUtils.ResultCallback callback) { }
        public Object getDocumentRef(File file) { return null; }
        public boolean canAccessPath(File file) { return true; }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ISyncrApp.appContext = this;
    }

    @Override protected void initPreferences() { }
    @Override public int getStartupFlags() { return 0; }
    @Override public void clearCaches() { }
    @Override public Locale getForcedLocale() { return null; }
    @Override protected boolean shouldInitialize() { return false; }
    @Override public void onUncaughtError(Throwable error) { }
    @Override public boolean shouldReportError(String className, String lineItem, Throwable error) { return false; }
    @Override public boolean isDebugBuild() { return true; }
    @Override protected void initScrobbler() { }
    @Override protected void beforeInit() { }
    @Override protected void afterInit() { }
    @Override protected void performCleanup() { }
    @Override protected FileUtils.StorageProvider getStorageProvider() { return storage; }
    @Override public Logger.Config createLogConfig() { return null; }
}

/*
 * Works out which storage volumes are mounted and keeps them as a DeviceState that the rest of the
 * app reads. current() first classifies the primary external volume by whether it is removable.
 * When the primary volume is not the card, it looks for a card among the app's secondary external
 * files folders and cuts each path back to its volume root. Last, it tests whether the card root
 * can be written and copies both roots into the redirectable storage paths. A DeviceState keeps
 * the fixed volume roots apart from the two storage paths, which only setFirstPath and
 * setSecondPath change afterwards. Every alias getter reads one of these few fields.
 */
package com.valrezo.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes: the internal (primary, non-removable) shared storage and the SD
 * card. current() reads them from Environment and the app's external files folders.
 */
public class DeviceStates {

    /**
     * Reads the mounted volumes now. The primary volume counts as the SD card when it is removable;
     * otherwise it is internal storage and the first mounted secondary volume is the SD card.
     */
    public static DeviceState current() {
        // The fields start as null and false, and each step below fills only what it finds. An
        // absent volume therefore stays null, and that null is what every has* test reads.
        DeviceState state = new DeviceState();
        File primary = Environment.getExternalStorageDirectory();
        String primaryState = Environment.getExternalStorageState();
        // Any media state other than mounted or mounted read-only leaves the primary volume out
        // entirely, in both roles.
        if (primary != null && isMounted(primaryState)) {
            if (Environment.isExternalStorageRemovable()) {
                state.sdCardVolume = primary.getAbsolutePath();
            } else {
                state.internalVolume = primary.getAbsolutePath();
                // The read-only flag is only recorded for internal storage. A removable primary
                // mounted read-only still becomes the card, and its limits are measured later by
                // canWrite.
                state.internalReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(primaryState);
            }
        }
        // Without an application context the secondary scan is skipped, so a card that is not the
        // primary volume goes unseen.
        Context context = ResourceStrings.appContext;
        // The scan runs only when the primary volume did not already become the card, so at most
        // one card is ever recorded.
        if (context != null && state.sdCardVolume == null) {
            File[] dirs = context.getExternalFilesDirs(null);
            // getExternalFilesDirs puts the primary volume's folder at index 0, so the scan starts
            // at 1. Entries can be null for a volume that is not available.
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] != null && isMounted(Environment.getExternalStorageState(dirs[i]))) {
                    // For example, "/storage/card/Android/data/x/files" is recorded as
                    // "/storage/card". The first mounted match wins.
                    state.sdCardVolume = volumeRoot(dirs[i]);
                    break;
                }
            }
        }
        if (state.sdCardVolume != null) {
            // The writability test is made on the card root, not on the app folder. Internal
            // storage gets no such test, only the read-only flag.
            state.sdCardRestricted = !new File(state.sdCardVolume).canWrite();
        }
        // The order is card at index 0 and internal at index 1, which is what getSdCardPath and
        // getInternalPath index. These are the only places the paths are seeded.
        state.storagePaths[0] = state.sdCardVolume;
        state.storagePaths[1] = state.internalVolume;
        return state;
    }

    /**
     * A read-only mount counts as mounted, so read-only volumes are still reported.
     */
    private static boolean isMounted(String mediaState) {
        return Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
    }

    /**
     * An app files folder is "<volume>/Android/data/<package>/files"; the volume is the part before
     * "/Android/data/".
     */
    private static String volumeRoot(File appFilesDir) {
        String path = appFilesDir.getAbsolutePath();
        int cut = path.indexOf("/Android/data/");
        // The result is cut only when the marker is found after the first character. A missing
        // marker gives -1 and a marker at index 0 gives 0, and both return the whole path
        // unchanged.
        return cut > 0 ? path.substring(0, cut) : path;
    }

    /**
     * One storage state. The storage paths (SD card first, internal second) start as the volume
     * roots; SyncManager may point them elsewhere with setFirstPath/setSecondPath. The volume
     * roots themselves never move. Many callers name the same value differently, so each group
     * of getters below is one value.
     */
    public static class DeviceState {
        /**
         * This is the package whose files folder getAlternatePath builds.
         */
        private static final String PACKAGE = "iTunes.Sync.Android";

        /** [0] = SD card storage path, [1] = internal storage path; null when the volume is absent. */
        private final String[] storagePaths = new String[2];
        /**
         * Set only when the primary volume is mounted and not removable. It never changes after
         * current() returns.
         */
        private String internalVolume;
        /**
         * Either the removable primary volume or the root of the first mounted secondary app
         * folder.
         */
        private String sdCardVolume;
        private boolean internalReadOnly;
        /**
         * Only meaningful while sdCardVolume is set. isSdCardRestricted checks both.
         */
        private boolean sdCardRestricted;

        public DeviceState() {
        }

        /**
         * The entries are copied into this instance's own array. setFirstPath on the copy, or
         * writes through its getStoragePaths array, therefore leave the source state untouched.
         */
        public DeviceState(DeviceState copy) {
            storagePaths[0] = copy.storagePaths[0];
            storagePaths[1] = copy.storagePaths[1];
            internalVolume = copy.internalVolume;
            sdCardVolume = copy.sdCardVolume;
            internalReadOnly = copy.internalReadOnly;
            sdCardRestricted = copy.sdCardRestricted;
        }

        // ---- internal storage path (may be redirected by setSecondPath)

        public String getInternalPath() {
            // This can differ from getInternalBase after setSecondPath. It can also be set by
            // setSecondPath while no internal volume exists.
            return storagePaths[1];
        }

        public String getInternalRoot() { return getInternalPath(); }
        public String getInternalRootPath() { return getInternalPath(); }
        public String getInternalStorageId() { return getInternalPath(); }

        // ---- internal volume root

        public String getInternalBase() {
            return internalVolume;
        }

        public String getInternalDefault() { return getInternalBase(); }
        public String getRootPath() { return getInternalBase(); }
        public String getSyncrPath() { return getInternalBase(); }
        public String getOptionalPath() { return getInternalBase(); }

        // ---- SD card storage path (may be redirected by setFirstPath)

        public String getSdCardPath() {
            return storagePaths[0];
        }

        public String getExternalPath() { return getSdCardPath(); }
        public String getSdCardRoot() { return getSdCardPath(); }
        public String getSdCardRootPath() { return getSdCardPath(); }
        public String getSdCardStorageId() { return getSdCardPath(); }
        public String getExternalRoot() { return getSdCardPath(); }

        // ---- SD card volume root

        public String getSdCardVolumePath() {
            return sdCardVolume;
        }

        public String getSdCardBase() { return getSdCardVolumePath(); }
        public String getSdCardDefault() { return getSdCardVolumePath(); }
        public String getReadOnlyRoot() { return getSdCardVolumePath(); }
        public String getExternalDir() { return getSdCardVolumePath(); }

        // ---- per-package folders

        /**
         * "<volume>/Android/data/<package>" on the SD card, or on internal storage without a card.
         */
        public String getAppDataPath(String packageName) {
            // The card is preferred whenever one is present, even when isSdCardRestricted is true.
            String volume = sdCardVolume != null ? sdCardVolume : internalVolume;
            return volume + "/Android/data/" + packageName;
        }

        public String getDataDir(String packageName) { return getAppDataPath(packageName); }
        public String getPackageRoot(String packageName) { return getAppDataPath(packageName); }

        public String getAppFilesPath(String packageName) {
            return getAppDataPath(packageName) + "/files";
        }

        /** The app's own files folder, writable without any storage grant. */
        public String getAlternatePath() {
            return getAppFilesPath(PACKAGE);
        }

        /** The package's files folder on internal storage; null without internal storage. */
        public String resolvePath(String packageName) {
            // Unlike getAppFilesPath, this always uses the internal volume, even when a card is
            // present.
            return internalVolume == null ? null : internalVolume + "/Android/data/" + packageName + "/files";
        }

        /** The package's files folder on the SD card; null without a card. */
        public String resolveSdPath(String packageName) {
            // Whenever a card is present getAppFilesPath builds on the card volume, so this always
            // yields the card's folder.
            return sdCardVolume == null ? null : getAppFilesPath(packageName);
        }

        // ---- storage path arrays

        /** The live array, so callers may write entries 0 and 1 in place. */
        public String[] getStoragePaths() {
            return storagePaths;
        }

        public void setFirstPath(String path) {
            storagePaths[0] = path;
        }

        public void setSecondPath(String path) {
            storagePaths[1] = path;
        }

        /** The storage paths of the volumes present, internal first. */
        public String[] getStorageRoots() {
            // The order is internal first, the reverse of storagePaths. An entry needs both its
            // volume present and a non-null path. For example, with only a card this returns one
            // element, the card path, and a path redirected to null is dropped.
            List<String> roots = new ArrayList<>();
            if (hasInternal() && getInternalPath() != null)
                roots.add(getInternalPath());
            if (hasSdCard() && getSdCardPath() != null)
                roots.add(getSdCardPath());
            return roots.toArray(new String[0]);
        }

        public String[] getSearchPaths() { return getStorageRoots(); }
        public String[] getSyncedPaths() { return getStorageRoots(); }

        // ---- internal storage present

        public boolean hasInternal() {
            // Presence depends on the fixed volume root, never on the redirectable storage path.
            return internalVolume != null;
        }

        public boolean hasInternalStorage() { return hasInternal(); }
        public boolean hasInternalPath() { return hasInternal(); }
        public boolean hasInternalRoot() { return hasInternal(); }
        public boolean isInternalAvailable() { return hasInternal(); }
        public boolean isInternalMode() { return hasInternal(); }
        public boolean isInternalStorage() { return hasInternal(); }
        public boolean isInternalMounted() { return hasInternal(); }
        public boolean useInternal() { return hasInternal(); }
        public boolean supportsInternal() { return hasInternal(); }
        public boolean isPrimaryInternal() { return hasInternal(); }
        public boolean needsInternalFallback() { return hasInternal(); }
        /** SyncBaseFragment keeps the internal-storage flag (V2) under this name. */
        public boolean hasWifi() { return hasInternal(); }

        public boolean isInternalReadOnly() {
            return internalReadOnly;
        }

        // ---- SD card present

        public boolean hasSdCard() {
            return sdCardVolume != null;
        }

        public boolean hasSdCardStorage() { return hasSdCard(); }
        public boolean hasExternalPath() { return hasSdCard(); }
        public boolean hasExternalRoot() { return hasSdCard(); }
        public boolean hasExternalStorage() { return hasSdCard(); }
        public boolean isExternalAvailable() { return hasSdCard(); }
        public boolean isSdCardAvailable() { return hasSdCard(); }
        public boolean isSdCardMode() { return hasSdCard(); }
        public boolean isSdCardStorage() { return hasSdCard(); }
        public boolean isSdCardWritable() { return hasSdCard(); }
        public boolean prefersSdCard() { return hasSdCard(); }
        public boolean useSdCard() { return hasSdCard(); }
        public boolean supportsSdCard() { return hasSdCard(); }
        public boolean isPrimaryExternal() { return hasSdCard(); }

        /** The card is present but its root cannot be written directly (only by a grant). */
        public boolean isSdCardRestricted() {
            // Testing for null keeps the answer false without a card, whatever the flag holds.
            return sdCardVolume != null && sdCardRestricted;
        }

        public boolean isReadOnly() { return isSdCardRestricted(); }
        public boolean isExternalIgnored() { return isSdCardRestricted(); }

        public boolean isSdCardOnly() {
            // True only when the primary volume was removable or missing and a card was found.
            return hasSdCard() && !hasInternal();
        }

        public boolean isStorageReady() {
            // False when neither volume was mounted when current() ran.
            return hasInternal() || hasSdCard();
        }
    }
}

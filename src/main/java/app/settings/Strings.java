/*
 * Maps each label of the reverse-sync page to its generated resource id, so callers read Strings
 * fields instead of R.string directly. The fields are public and not final, so any code can point
 * one at a different resource at run time. Each value is only an id; the text comes from resources
 * when it is resolved.
 */
package app.settings;

import com.valrezo.iSyncr.R;

/**
 * String resource ids of the reverse-sync settings page (SyncSettingsFragment) and of
 * ArtworkProvider's content URI.
 */
public final class Strings {
    public static int aalTitle = R.string.aalTitle;
    public static int aalSummary = R.string.aalSummary;
    public static int syncAmazonTitle = R.string.syncAmazonTitle;
    public static int syncAmazonSummary = R.string.syncAmazonSummary;
    public static int amazonFolderDialogTitle = R.string.amazonFolderDialogTitle;
    public static int amazonFolderTitle = R.string.amazonFolderTitle;
    public static int amazonFolderSummary = R.string.amazonFolderSummary;
    public static int emptyFolderNameMessage = R.string.emptyFolderNameMessage;
    public static int reservedFolderNameMessage = R.string.reservedFolderNameMessage;
    public static int deleteAmazonTitle = R.string.deleteAmazonTitle;
    public static int deleteAmazonSummary = R.string.deleteAmazonSummary;
    public static int reverseSyncPhotosTitle = R.string.reverseSyncPhotosTitle;
    public static int reverseSyncPhotosSummary = R.string.reverseSyncPhotosSummary;
    public static int deletePhotosTitle = R.string.deletePhotosTitle;
    public static int deletePhotosSummary = R.string.deletePhotosSummary;
    public static int reverseSyncVideosTitle = R.string.reverseSyncVideosTitle;
    public static int reverseSyncVideosSummary = R.string.reverseSyncVideosSummary;
    public static int deleteVideosTitle = R.string.deleteVideosTitle;
    public static int deleteVideosSummary = R.string.deleteVideosSummary;
    /**
     * Message, title and the two button labels of the restart dialog.
     */
    public static int restartDialogMessage = R.string.restartDialogMessage;
    public static int restartDialogTitle = R.string.restartDialogTitle;
    public static int dialogPositiveLabel = R.string.dialogPositiveLabel;
    public static int dialogNegativeLabel = R.string.dialogNegativeLabel;
    /**
     * An id like the others; the content URI is the text this resource resolves to.
     */
    public static int artworkContentUri = R.string.artworkContentUri;
}

/*
 * A ThreadRunner task holding a content Uri and a title; running it passes both to
 * MediaStoreUtils.deleteRows with null as the result callback.
 */
package app.mediastore;

import android.net.Uri;

import com.valrezo.tools.ThreadRunner;

public final class UriTask implements ThreadRunner.Task {
    public final Uri uri;
    public final String title;

    public UriTask(Uri uri, String title, MediaStoreUtils.ResultCallback callback) {
        this.uri = uri;
        this.title = title;
    }

    @Override
    public final void run() {
        MediaStoreUtils.deleteRows(this.uri, this.title, null);
    }
}

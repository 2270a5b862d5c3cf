/*
 * A ThreadRunner task holding an activity and a collection of songs; running it passes both to
 * MediaStoreUtils.deleteMediaFiles, with null as the result callback.
 */
package app.mediastore;

import android.app.Activity;

import com.valrezo.tools.ThreadRunner;

import java.util.Collection;

public final class CollectionTask implements ThreadRunner.Task {
    public final Activity activity;
    public final Collection songs;

    public CollectionTask(Activity activity, Collection songs, MediaStoreUtils.ResultCallback callback) {
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public final void run() {
        MediaStoreUtils.deleteMediaFiles(this.activity, this.songs, null);
    }
}

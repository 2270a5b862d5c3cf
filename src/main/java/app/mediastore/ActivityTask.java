/*
 * A ThreadRunner task that carries an activity, a confirmation flag and a playlist id, and when
 * run passes them to MediaStoreUtils.deletePlaylist to delete that playlist.
 */
package app.mediastore;

import android.app.Activity;

import com.valrezo.tools.ThreadRunner;

public final class ActivityTask implements ThreadRunner.Task {
    public final Activity activity;
    public final boolean confirmed;
    public final long playlistId;

    public ActivityTask(Activity activity, boolean confirmed, long playlistId, MediaStoreUtils.ResultCallback callback) {
        this.activity = activity;
        this.confirmed = confirmed;
        this.playlistId = playlistId;
    }

    @Override
    public final void run() {
        MediaStoreUtils.deletePlaylist(this.activity, this.confirmed, this.playlistId, null);
    }
}

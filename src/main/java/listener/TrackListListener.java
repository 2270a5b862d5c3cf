/*
 * Extends SyncStatusListener so the track list screen receives host and connection updates. The
 * three inherited methods and onTrackList are defaults that forward to the screen's own names, so
 * an implementer writes only the four abstract methods.
 */
package listener;

import java.util.List;

import app.library.ConnectionState;
import app.library.HostInfo;

/**
 * The track list screen: the tracks of its playlist, plus the host and connection updates under
 * the names it implements them by.
 */
public interface TrackListListener extends SyncStatusListener {
    void onTrackListLoaded(TrackListResult result);

    void onSessionChanged(ConnectionState state);

    void onHostsListChanged(List<HostInfo> hosts);

    void onHostInfoChanged(HostInfo host);

    default void onTrackList(TrackListResult result) {
        onTrackListLoaded(result);
    }

    @Override
    default void onHostsChanged(List<HostInfo> hosts) {
        onHostsListChanged(hosts);
    }

    @Override
    default void onHostInfo(HostInfo host) {
        onHostInfoChanged(host);
    }

    @Override
    default void onConnection(ConnectionState state) {
        onSessionChanged(state);
    }
}

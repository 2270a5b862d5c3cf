package callbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.library.ConnectionState;
import app.library.HostInfo;
import app.library.SyncTask;
import listener.ItemMapListener;
import listener.SyncStatusListener;

/**
 * The WiFi sync screen: SyncNotifier2's host, connection and playlist updates under the names the
 * screen implements them by.
 */
public interface WifiSyncListener extends SyncStatusListener, ItemMapListener {
    void onHostSelected(HostInfo host);

    void onPlaylistLoaded(Map<Integer, SyncTask> playlists);

    void onHostsLoaded(List<HostInfo> hosts);

    void onSyncStateChanged(ConnectionState state);

    @Override
    default void onHostsChanged(List<HostInfo> hosts) {
        onHostsLoaded(hosts);
    }

    @Override
    default void onHostInfo(HostInfo host) {
        onHostSelected(host);
    }

    @Override
    default void onConnection(ConnectionState state) {
        onSyncStateChanged(state);
    }

    @Override
    default void onItemMap(HashMap<Integer, SyncTask> map) {
        onPlaylistLoaded(map);
    }
}

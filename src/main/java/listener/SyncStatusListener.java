/*
 * Callback with three updates: the full host list, one host's details and a connection state
 * change, each delivered as a single object.
 */
package listener;

import java.util.List;

import app.library.ConnectionState;
import app.library.HostInfo;

/**
 * Host and connection updates from SyncNotifier2. The screens implement them under their own
 * names through WifiSyncListener and TrackListListener.
 */
public interface SyncStatusListener {
    void onHostsChanged(List<HostInfo> hosts);

    void onHostInfo(HostInfo host);

    void onConnection(ConnectionState state);
}

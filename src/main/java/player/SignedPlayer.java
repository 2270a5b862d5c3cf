/*
 * Holds a player entry built from remote data: package name, playerTracks flag and signature list.
 * Only the first two are exposed through PlayerSpec.
 */
package player;

import java.util.List;

public class SignedPlayer implements PlayerSpec {

    private final String packageName;
    private final boolean playerTracks;
    private final List<String> signatures;

    public SignedPlayer(String _packageName, boolean _playerTracks, List<String> _signatures) {
        packageName = _packageName;
        playerTracks = _playerTracks;
        signatures = _signatures;
    }

    @Override
    public boolean getPlayerTracks() {
        return playerTracks;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }
}

/*
 * Built-in PlayerSpec for package music.musica.musicplayer, playerTracks true.
 */
package player;

public class MusicaPlayer implements PlayerSpec {
    @Override
    public boolean getPlayerTracks() {
        return true;
    }

    @Override
    public String getPackageName() {
        return "music.musica.musicplayer";
    }
}

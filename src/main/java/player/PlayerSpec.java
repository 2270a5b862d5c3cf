/*
 * Contract for a player: its package name and playerTracks flag.
 */
package player;

public interface PlayerSpec {
    boolean getPlayerTracks();

    String getPackageName();
}

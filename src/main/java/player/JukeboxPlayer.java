/*
 * Built-in PlayerSpec for package com.jukebox.music.player, playerTracks false.
 */
package player;

public class JukeboxPlayer implements PlayerSpec {
    @Override
    public boolean getPlayerTracks() {
        return false;
    }

    @Override
    public String getPackageName() {
        return "com.jukebox.music.player";
    }
}

/*
 * Built-in PlayerSpec for package com.valrezo.AnotherMusicPlayer, with playerTracks true.
 */
package player;

public class AnotherMusicPlayer implements PlayerSpec {
    @Override
    public boolean getPlayerTracks() {
        return true;
    }

    @Override
    public String getPackageName() {
        return "com.valrezo.AnotherMusicPlayer";
    }
}

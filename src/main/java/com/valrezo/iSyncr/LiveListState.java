/*
 * Holds one static reference shared by all screens; nothing here clears it.
 */
package com.valrezo.iSyncr;

/**
 * The live list that ActivityBuildLiveList edits. Whoever starts that screen sets it first.
 */
public class LiveListState
{
    public static SmartPlaylist current;
}

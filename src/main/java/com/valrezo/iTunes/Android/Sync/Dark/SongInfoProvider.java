/*
 * Declares a subclass of FileSyncProvider that adds no members of its own.
 */
package com.valrezo.iTunes.Android.Sync.Dark;

import app.settings.FileSyncProvider;

public class SongInfoProvider extends FileSyncProvider {
}

/*
 * Contract for a player integration: connection and playing status, package filtering, now-playing
 * track resolution, volume and rate queries, errors, and release.
 */
package com.valrezo.MusicTracker;

import app.mediastore.TrackInfoWithIds;

public interface PlayerCallbacks {
  boolean isConnected();

  void setPackageName(final String packageName);

  void setCallback(final com.birbit.android.jobqueue.config.Configuration.Builder persistableBundle);

  boolean isAllowedPackage(final String packageName);

  void setNowPlaying(final TrackInfoWithIds track);

  TrackInfoWithIds resolveTrack(final TrackInfoWithIds track);

  void onError(Throwable th);

  boolean isPlaying();

  float getVolume();

  float getPlaybackRate();

  void release();
}

package com.valrezo.MusicTracker;

import com.valrezo.tools.Logger;

import app.mediastore.TrackInfoWithIds;

public class TrackSaver2 {

  /**
   * Exceptions from submission are logged and never reach the background caller.
   */
  public static void saveTrack(TrackInfoWithIds track) {
    try {
      ScrobbleManager.submitTrack(track);
    } catch (Exception e) {
      Logger.logException(e);
    }
  }
}

/*
 * Filters and normalizes track metadata reported by media players, then decides whether it becomes
 * the shared currentTrack. onMetadataChanged and onPlayStateChanged both drop ignored packages,
 * rewrite artist and title per package, and check the report against currentTrack. Accepted tracks
 * go to the now-playing save path and, when showNotification is set, to PlayTrackingService as a
 * queued job. checkPlaybackSupport records in trackingEnabled whether monitoring started.
 */
package com.valrezo.MusicTracker;

import android.graphics.Bitmap;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import org.json.JSONException;

import app.nowplaying.MusicApp;

import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;

public class MetadataRouter {
  /**
   * Null until checkPlaybackSupport stores a monitor's result; while it is null, primaryDifference
   * is always true.
   */
  private static Boolean trackingEnabled = null;
  /**
   * Both change handlers write this only after a report passes all their checks, and both read it
   * for their duplicate and package checks.
   */
  private static TrackInfoWithIds currentTrack = null;

  /**
   * A null package is never ignored. For the package tested first, the track is kept only when its
   * lowercased artist contains the marker substring, so a null artist means the track is ignored.
   * The substring matches, the other exact name and any browser package are always ignored.
   */
  private static boolean isIgnoredPackage(TrackInfoWithIds trackInfo) throws JSONException {
    final String searchQuery = trackInfo.getSearchQuery();
    if (searchQuery != null) {
      if (searchQuery.equals("com.google.android.youtube")) {
        return (trackInfo.getArtist() == null) || !(trackInfo.getArtist().toLowerCase().contains("vevo"));
      }
      if (searchQuery.contains("netflix")) {
        return true;
      }
      if (searchQuery.contains("hulu")) {
        return true;
      }
      if (searchQuery.contains("hbo")) {
        return true;
      }
      if (searchQuery.equals("com.google.android.apps.youtube.unplugged")) {
        return true;
      }
      if (isBrowserPackage(searchQuery)) {
        Logger.logInfo("Ignoring package " + searchQuery + " because it is a browser");
        return true;
      }
    }
    return false;
  }

  /**
   * Unknown packages resolve to PlayerRegistry's fallback entry. The track is saved on a
   * background thread only in NowPlaying mode; a null player or any other mode does nothing.
   */
  public static void dispatchNowPlaying(final TrackInfoWithIds trackInfoWithIds) throws JSONException {
    trackInfoWithIds.getArtist();
    MusicApp player = PlayerRegistry.getPlayerFor(trackInfoWithIds.getSearchQuery());
    if (player != null) {
      switch (player.getPlaybackMode()) {
        case NowPlaying:
          ThreadRunner.runInBackground(() -> TrackSaver.saveTrack(trackInfoWithIds));
          break;
      }
    }
  }

  private static boolean isBrowserPackage(String pkgName) {
    if (ActivityResults.getBrowserPackages().contains(pkgName)) {
      return true;
    }
    return false;
  }

  private static void forwardMetadata(final TrackInfoWithIds trackInfo, final boolean isSpotify, final long currentTimestamp, final boolean remote) {
    PlayTrackingService.queueMetadataJob(trackInfo, currentTimestamp, remote);
  }

  /**
   * Without a context the callback fails at once, and with ScrobbleManager disabled nothing runs
   * and the callback is never called. Media sessions are preferred, and only their failure calls
   * onFailure; the notification path instead passes the callback on to NotificationBinder. With
   * neither capability, trackingEnabled keeps its old value.
   */
  public synchronized static void checkPlaybackSupport(NotificationBinder.ConnectionCallback connectionCallback) {
    if (ResourceStrings.context != null) {
      if (ScrobbleManager.isEnabled()) {
        if (DeviceCapabilities.supportsMediaSessions()) {
          trackingEnabled = MediaSessionMonitor.startMonitoring();
          if (!trackingEnabled) {
            connectionCallback.onFailure();
          }
        } else if (DeviceCapabilities.supportsNotificationListener()) {
          trackingEnabled = NotificationBinder.startListening(connectionCallback);
        }
      }
    } else {
      connectionCallback.onFailure();
    }
  }

  /**
   * The cheap rejections come first: ignored package, then invalid track, then normalization. Only
   * a report that survives every later check replaces currentTrack.
   */
  public static void onMetadataChanged(TrackInfoWithIds trackInfo, Bitmap artwork, long currentTimestamp, boolean isPrimaryBusy, boolean showNotification) throws JSONException {
    if (isIgnoredPackage(trackInfo)) {
      LogCategories.logPlayCounts("onMetadataChanged: ignore package");
      return;
    }
    if (!trackInfo.isValid()) {
      LogCategories.logPlayCounts("onMetadataChanged: ignore track");
      return;
    }

    String title;
    String artist;

    trackInfo = ArtworkHashing.normalizeTrack(trackInfo, false);

    title = trackInfo.getTitleValue();
    artist = trackInfo.getArtist();
    String webServicePackage = trackInfo.getSearchQuery();
    if (webServicePackage == null) {
      // A sentinel stands in for a missing package, so the equals calls below never see null and
      // the package comparison further down can recognize it.
      webServicePackage = "!^!";
    }

    // A report from this package is dropped when currentTrack is the same song already recorded
    // from another package; the next check applies the same rule to a second package.
    if (("com.google.intelligence.sense".equals(webServicePackage))
        && (currentTrack != null)
        && (currentTrack.isSameTrack(trackInfo))
        && (!"com.google.intelligence.sense".equals(currentTrack.getSearchQuery()))) {
      return;
    }

    if (("com.google.android.as".equals(webServicePackage))
        && (currentTrack != null)
        && (currentTrack.isSameTrack(trackInfo))
        && (!"com.google.android.as".equals(currentTrack.getSearchQuery()))) {
      return;
    }

    // Keeps only what follows the first " - ": "Band - Singer" becomes "Singer".
    if (webServicePackage.equals("com.sonos.acr")) {
      artist = artist.trim();
      if (artist.contains(" - ") && !artist.endsWith(" - ")) {
        artist = artist.substring(artist.indexOf(" - ") + 3);
      }
    } else if (webServicePackage.equals("com.google.android.apps.youtube.music")) {
      if ((artist != null) && (artist.toLowerCase().contains("vevo"))) {
        artist = extractArtist(title);
        title = extractTitle(title);
      }
    } else if (webServicePackage.equals("com.google.android.youtube")) {
      if ((artist != null) && (artist.toLowerCase().contains("vevo"))) {
        artist = extractArtist(title);
        title = extractTitle(title);
      } else {
        return;
      }
    }

    trackInfo = TrackInfoWithIds.mergeMissingFields(new TrackInfoWithIds(title, artist), trackInfo);

    TrackInfo cachedTrack = currentTrack;
    // The null check comes first so the Boolean is never unboxed while it is unset.
    boolean primaryDifference = (trackingEnabled == null) || (trackingEnabled && isPrimaryBusy);
    String cachedPackage = "";
    if (cachedTrack != null) {
      cachedPackage = cachedTrack.getSearchQuery();
      if (cachedPackage == null) {
        cachedPackage = "";
      }
    }
    // a track without a package is not checked against the cached player
    String comparePackage = "";
    if (!"!^!".equals(webServicePackage)) {
      comparePackage = cachedPackage;
    }

    int rank = trackInfo.getRank();

    // Example: with cached package "a", a report from package "b" with rank 4 returns here. The
    // same report with rank 5, which PlayTrackingService logs as Playing, or with rank 9
    // continues. An empty comparePackage, from no cached track or a missing package, never blocks.
    if ((rank != 9) && (rank != 5) && (comparePackage.length() != 0) && !webServicePackage.equals(comparePackage)) {
      return;
    }

    if (trackInfo.isValid()) {
      if (rank == 5) {
        ScrobbleManager.setUserId(webServicePackage);
      }
      dispatchNowPlaying(trackInfo);
      ArtworkHashing.storeArtwork(trackInfo, artwork);

      if (showNotification) {
        forwardMetadata(trackInfo, primaryDifference, currentTimestamp, isPrimaryBusy);
      }

      currentTrack = trackInfo;
    } else {
      LogCategories.logPlayCounts("Ignoring invalid track");
    }
  }

  /**
   * Follows the same pipeline as onMetadataChanged but tolerates sparse state reports. A missing
   * package falls back to currentTrack's package, and an invalid track borrows currentTrack's
   * title and artist. The report proceeds only at rank 5 or when it comes from currentTrack's
   * package.
   */
  public static void onPlayStateChanged(TrackInfoWithIds trackInfo, long currentTimestamp, boolean isPrimaryBusy, boolean showNotification) throws JSONException {
    if (isIgnoredPackage(trackInfo)) {
      return;
    }

    String webServicePackage = trackInfo.getSearchQuery();
    if (webServicePackage == null) {
      webServicePackage = "!^!";
    }
    TrackInfoWithIds compareTrack = currentTrack;
    if ("!^!".equals(webServicePackage) && (compareTrack != null)) {
      webServicePackage = compareTrack.getSearchQuery();
    }
    // currentTrack may itself lack a package, so the sentinel is applied again.
    if (webServicePackage == null) {
      webServicePackage = "!^!";
    }

    if (("com.google.intelligence.sense".equals(webServicePackage))
        && (compareTrack != null)
        && (compareTrack.isSameTrack(trackInfo))
        && (!"com.google.intelligence.sense".equals(compareTrack.getSearchQuery()))) {
      return;
    }

    if (("com.google.android.as".equals(webServicePackage))
        && (compareTrack != null)
        && (compareTrack.isSameTrack(trackInfo))
        && (!"com.google.android.as".equals(compareTrack.getSearchQuery()))) {
      return;
    }

    trackInfo = ArtworkHashing.normalizeTrack(trackInfo, false);

    String title = trackInfo.getTitleValue();
    String artist = trackInfo.getArtist();

    if (!trackInfo.isValid()) {
      if (compareTrack != null) {
        title = compareTrack.getTitleValue();
        artist = compareTrack.getArtist();
      } else {
        return;
      }
    }
    // An empty artist lets the marker checks below skip null handling.
    if (artist == null) {
      artist = "";
    }
    if ((title == null) || (title.length() == 0)) {
      return;
    }
    if (webServicePackage.equals("com.sonos.acr")) {
      artist = artist.trim();
      if (artist.contains(" - ") && !artist.endsWith(" - ")) {
        artist = artist.substring(artist.indexOf(" - ") + 3);
      }
    } else if (webServicePackage.equals("com.google.android.apps.youtube.music")) {
      if (artist.toLowerCase().contains("vevo")) {
        artist = extractArtist(title);
        title = extractTitle(title);
      }
    } else if (webServicePackage.equals("com.google.android.youtube")) {
      if (artist.toLowerCase().contains("vevo")) {
        artist = extractArtist(title);
        title = extractTitle(title);
      } else {
        return;
      }
    }
    trackInfo = TrackInfoWithIds.mergeMissingFields(new TrackInfoWithIds(title, artist), trackInfo);

    int rank = trackInfo.getRank();
    if (!(trackInfo.isValid())) {
      return;
    }
    boolean playingNow = (title != null) && (rank == 5);
    boolean samePackage = (compareTrack != null) && webServicePackage.equals(compareTrack.getSearchQuery());
    if (!playingNow && !samePackage) {
      return;
    }
    // Only this package reaches the now-playing save path from state changes.
    if ("com.spotify.music".equals(webServicePackage)) {
      dispatchNowPlaying(trackInfo);
    }
    if (rank == 5) {
      ScrobbleManager.setUserId(webServicePackage);
    }

    boolean primaryDifference = (trackingEnabled == null) || (trackingEnabled && isPrimaryBusy);
    if (showNotification) {
      forwardMetadata(trackInfo, primaryDifference, currentTimestamp, isPrimaryBusy);
    }
    currentTrack = trackInfo;
  }

  /**
   * Splits on every "-" and returns the first piece trimmed: "Band - Song" and "Band - A - B" both
   * give "Band". No "-", or a split that leaves one piece as with "Band-", gives "".
   */
  private static String extractArtist(String title) {
    if (title == null) {
      title = "";
    }
    if (title.contains("-")) {
      String data[] = title.split("-");
      if (data.length > 1) {
        if (data.length == 2) {
          return data[0].trim();
        } else {
          return data[0].trim();
        }
      }
    }
    return "";
  }

  /**
   * Two pieces give the second one trimmed, so "Band - Song" gives "Song". More pieces give
   * everything after the first "-" untrimmed, so "A - B - C" gives " B - C". The empty cases match
   * extractArtist.
   */
  private static String extractTitle(String title) {
    if (title == null) {
      title = "";
    }
    if (title.contains("-")) {
      String data[] = title.split("-");
      if (data.length > 1) {
        if (data.length == 2) {
          return data[1].trim();
        } else {
          return title.substring(title.indexOf("-") + 1, title.length());
        }
      }
    }
    return "";
  }

}

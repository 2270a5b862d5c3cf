/*
 * Builds a fixed set of MusicApp handlers once, at class load, choosing the list by whether the
 * device supports media sessions, and indexes them by package name. getPlayerFor answers an
 * unknown name with the entry for a fixed fallback package, while isSupportedPackage reports only
 * exact matches.
 */
package com.valrezo.MusicTracker;

import java.util.HashMap;

import app.nowplaying.AmpProApp;
import app.nowplaying.AndroidMusicApp;
import app.nowplaying.AndroidMusicServiceApp;
import app.nowplaying.AnotherMusicPlayerApp;
import app.nowplaying.AppConstants;
import app.nowplaying.BeatsMusicApp;
import players.ClipMusicApp;
import players.CloudMusicApp;
import app.nowplaying.DoubleTwistCloudApp;
import app.nowplaying.DoubleTwistPlayerApp;
import players.EqualizerMusicApp;
import app.nowplaying.FullMusicApp;
import app.nowplaying.GoneMadApp;
import app.nowplaying.GooglePlayMusicApp;
import app.nowplaying.HtcMusicApp;
import app.nowplaying.IHeartRadioApp;
import players.LocalMusicApp;
import app.nowplaying.MusicApp;
import app.nowplaying.NotificationMusicApp;
import players.OfflineMusicApp;
import players.PlaylistMusicApp;
import players.RadioMusicApp;
import players.RemoteMusicApp;
import app.nowplaying.SamsungMusicApp;
import players.ShuffleMusicApp;
import app.nowplaying.SongzaApp;
import app.nowplaying.SpotifyApp;
import players.StreamMusicApp;
import players.TunerMusicApp;
import app.nowplaying.SonyEricssonMusicApp;
import app.nowplaying.YouTubeApp;
import app.nowplaying.YouTubeMusicApp;
import app.nowplaying.ZimmeApp;

import app.velvetec.DeviceCapabilities;

public class PlayerRegistry {
  /**
   * Order matters only for duplicate package names, because the map keeps the last player
   * registered under a name.
   */
  public static MusicApp[] players;
  public static HashMap<String, MusicApp> playersByPackage = new HashMap<>();

  static {
    // The media-session list adds YouTubeApp, YouTubeMusicApp, FullMusicApp, LocalMusicApp and
    // DoubleTwistCloudApp, which the other list lacks.
    if (DeviceCapabilities.supportsMediaSessions()) {

      players = new MusicApp[]{new SpotifyApp(), new YouTubeApp(), new YouTubeMusicApp(), new GoneMadApp(),
          new ShuffleMusicApp(), new AppConstants(), new RadioMusicApp(), new NotificationMusicApp(), new FullMusicApp(),
          new LocalMusicApp(), new SamsungMusicApp(), new AndroidMusicServiceApp(), new HtcMusicApp(),
          new AndroidMusicApp(), new SonyEricssonMusicApp(), new EqualizerMusicApp(), new GooglePlayMusicApp(),
          new CloudMusicApp(), new DoubleTwistCloudApp(), new StreamMusicApp(), new BeatsMusicApp(),
          new IHeartRadioApp(), new OfflineMusicApp(), new SongzaApp(), new RemoteMusicApp(), new PlaylistMusicApp(),
          new AnotherMusicPlayerApp(), new AmpProApp(), new TunerMusicApp(), new ClipMusicApp(),
          new DoubleTwistPlayerApp(), new ZimmeApp()};
    } else {
      players = new MusicApp[]{new GoneMadApp(), new AppConstants(), new ShuffleMusicApp(), new RadioMusicApp(),
          new NotificationMusicApp(), new SamsungMusicApp(), new AndroidMusicServiceApp(), new HtcMusicApp(),
          new AndroidMusicApp(), new SonyEricssonMusicApp(), new EqualizerMusicApp(), new GooglePlayMusicApp(),
          new SpotifyApp(), new CloudMusicApp(), new OfflineMusicApp(), new RemoteMusicApp(),
          new PlaylistMusicApp(), new AnotherMusicPlayerApp(), new AmpProApp(), new TunerMusicApp(),
          new ClipMusicApp(), new DoubleTwistPlayerApp(), new ZimmeApp(), new BeatsMusicApp(), new IHeartRadioApp(),
          new SongzaApp(), new StreamMusicApp()};
    }

    // A HashMap put replaces on a duplicate key, so a later array entry with the same package name
    // wins.
    for (MusicApp player : players) {
      playersByPackage.put(player.getPackageName(), player);
    }
  }

  /**
   * An unknown or null name gets the fallback package's entry, which is itself null if no player
   * registered that name.
   */
  public static MusicApp getPlayerFor(String packageName) {
    if (playersByPackage.containsKey(packageName)) {
      return playersByPackage.get(packageName);
    } else {
      return playersByPackage.get("com.spotify.music");
    }
  }

  /**
   * Exact match only, with no fallback, unlike getPlayerFor.
   */
  public static boolean isSupportedPackage(String packageName) {
    return playersByPackage.containsKey(packageName);
  }
}

/*
 * An intent service that gathers the members of a named playlist from the MediaStore and, when the
 * device is connected, from the phone playlist provider. It orders them by play order and passes
 * each track to TrackScrobbler. It then hands the ordered list to PlaylistXmlSync.updatePlaylists,
 * along with an optional former name. startExport builds the intent that onHandleIntent reads. The
 * static exporting flag is true while a request is being handled.
 */
package com.valrezo.iSyncr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfoWithIds;
import app.velvetec.ConnectivityCheck;
import app.settings.PlaylistXmlSync;
import com.valrezo.MusicTracker.TrackScrobbler;
import com.valrezo.tools.Logger;
import service.IntentServiceBase;
import tags.ContentDeleter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

public class ExportPlaylistService extends IntentServiceBase {
  /**
   * Set at the start of onHandleIntent and cleared in its finally block, so it drops back to false
   * even when the export throws.
   */
  public static boolean exporting = false;


  public ExportPlaylistService() {
    super("EPS", true);
  }

  @Override
  protected void onProgress(String msg) {
  }

  private void exportPlaylist(String playlistName, String oldName) throws JSONException {
    Cursor c;
    int id;
    // The TreeMap returns values in ascending play order. Double keys let a colliding phone entry
    // sit halfway between two whole play orders.
    Map<Double, TrackInfoWithIds> tracks = new TreeMap<>();

    // MEDIA STORE PLAYLIST SECTION
    {
      // -1 means no playlist of that name exists here, so this section is skipped.
      id = MediaPlaylistSync.getIdByName(playlistName, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
      if (id != -1) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        String[] cols = new String[]{"audio_id", "play_order", "title", "artist", "album", "_data"};

        // The query runs while holding ContentDeleter.LOCK, so it never overlaps other code that
        // holds the same lock.
        synchronized (ContentDeleter.LOCK) {
          c = MediaStoreUtils.queryRows(uri, cols, null);
        }

        if (c != null) {
          try {
            if (c.moveToFirst()) {
              do {
                long audioId = c.getLong(0);
                Double d = (double) c.getLong(1);
                String t = c.getString(2);
                // The "<unknown>" placeholder is matched without regard to case and replaced with
                // "Unknown". Artist and album are handled the same way below.
                if (t.equalsIgnoreCase("<unknown>")) {
                  t = "Unknown";
                }
                String a = c.getString(3);
                if (a.equalsIgnoreCase("<unknown>")) {
                  a = "Unknown";
                }
                String albumName = c.getString(4);
                if (albumName.equalsIgnoreCase("<unknown>")) {
                  albumName = "Unknown";
                }

                String fileName = c.getString(5);
                TrackInfoWithIds tis = new TrackInfoWithIds(t, a);
                tis.setAlbum(albumName);

                new TrackScrobbler(audioId, false).submitTrack(tis);

                tis.setFileNameSafe(fileName);

                // Two MediaStore rows with the same play order share a key, so the later row
                // replaces the earlier one.
                tracks.put(d, tis);

              }
              while (c.moveToNext());
            }
          } finally {
            c.close();
          }
        }
      }
    }

    // PHONE PLAYLIST SECTION
    if (ConnectivityCheck.isConnected(this)) {
      Uri musicUri = MediaPlaylistSync.PHONE_PLAYLISTS_URI;
      id = MediaPlaylistSync.getIdByName(playlistName, musicUri);
      if (id != -1) {
        // Builds the members URI by appending "<id>/members" to the phone playlists URI.
        Uri uri = Uri.withAppendedPath(musicUri, id + "/members");
        String[] cols = new String[]{"audio_id", "play_order", "title", "artist", "album", "_data"};
        synchronized (ContentDeleter.LOCK) {
          c = MediaStoreUtils.queryRows(uri, cols, null);
        }

        if (c != null) {
          try {
            if (c.moveToFirst()) {
              do {
                long audioId = c.getLong(0);
                Double d = (double) c.getLong(1);
                String t = c.getString(2);
                if (t.equalsIgnoreCase("<unknown>")) {
                  t = "Unknown";
                }
                String a = c.getString(3);
                if (a.equalsIgnoreCase("<unknown>")) {
                  a = "Unknown";
                }
                String albumName = c.getString(4);
                if (albumName.equalsIgnoreCase("<unknown>")) {
                  albumName = "Unknown";
                }

                String fileName = c.getString(5);
                TrackInfoWithIds tis = new TrackInfoWithIds(t, a);
                tis.setAlbum(albumName);

                new TrackScrobbler(audioId, false).submitTrack(tis);

                tis.setFileNameSafe(fileName);
                // A phone track that collides with an existing key moves up by 0.5. For example,
                // MediaStore order 3 plus phone order 3 puts the phone track at 3.5, between 3 and
                // 4. The key is moved only once, so a second phone track at 3 also lands on 3.5
                // and replaces the first.
                if (tracks.containsKey(d)) {
                  d += 0.5;
                }
                tracks.put(d, tis);

              }
              while (c.moveToNext());
            }
          } finally {
            c.close();
          }
        }
      }
    }

    // When neither source found any tracks, PlaylistXmlSync is not called.
    if (tracks.size() > 0) {
      Collection<TrackInfoWithIds> c2 = tracks.values();
      PlaylistXmlSync.updatePlaylists(this, playlistName, oldName, new ArrayList<>(c2));
    }

  }

  /**
   * The old name is added only when it is non-null, so onHandleIntent then reads null for it. The
   * explicit component sends the intent to this service.
   */
  public static void startExport(Context context, String playlistName, String oldPlaylistName) {
    Intent intent = new Intent("com.valrezo.exportPlaylist");
    intent.putExtra("playlistname", playlistName);
    if (oldPlaylistName != null) {
      intent.putExtra("oldPlaylistName", oldPlaylistName);
    }
    intent.setComponent(new ComponentName(context, ExportPlaylistService.class));
    context.startService(intent);
  }

  @Override
  public IBinder handleBind(Intent arg0) {
    return null;
  }

  @Override
  public boolean handleUnbind(Intent arg2) {
    return false;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    exporting = true;

    try {
      String action = intent.getAction();
      // Only the export action is handled. A missing playlist name does nothing, and a
      // JSONException from the export is logged rather than thrown.
      if (action.equals("com.valrezo.exportPlaylist")) {
        String playlistName = intent.getStringExtra("playlistname");
        String oldPlaylistName = intent.getStringExtra("oldPlaylistName");
        if (playlistName != null) {
          try {
            exportPlaylist(playlistName, oldPlaylistName);
          } catch (JSONException e) {
            Logger.logException(e);
          }
        }
      }
    } finally {
      exporting = false;
    }
  }

}

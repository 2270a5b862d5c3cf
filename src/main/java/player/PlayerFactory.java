/*
 * Resolves a package name to a PlayerSpec, first from a static map seeded with six built-in
 * players, then, off the main thread, from a JSON array fetched from serverUrl. A remote match is
 * stored in the same map as a SignedPlayer, and the fetched array is kept in remoteConfig so later
 * lookups reuse it. findPlayer is synchronized, so the map and remoteConfig are read and written
 * under the class lock. A fetch is tried only while remoteConfig is null and fetchTimer reports
 * more than three minutes elapsed.
 */
package player;

import android.content.Context;
import android.os.Looper;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jsonparser.JsonParseException;
import json.JsonArrayWrapper;
import json.JsonObjectWrapper;

public class PlayerFactory {

    /**
     * Keyed by package name; a miss here is what sends a lookup to the remote path.
     */
    private static final HashMap<String, PlayerSpec> knownPlayers = new HashMap<String, PlayerSpec>();

    /**
     * Stays null until a fetch returns a non-empty body, and is never fetched again after that.
     */
    private static JsonArrayWrapper remoteConfig = null;
    /**
     * The app.player.directory.url system property overrides this default.
     */
    public static String serverUrl = System.getProperty("app.player.directory.url", "https://api.player-directory.example:8080/PlayerFactory");
    private static final LogSink fetchTimer = new LogSink().start();

    static {
        PlayerSpec p = new MusicPlayer();
        knownPlayers.put(p.getPackageName(), p);
        p = new BluePlayer();
        knownPlayers.put(p.getPackageName(), p);
        p = new VendorMusicPlayer();
        knownPlayers.put(p.getPackageName(), p);
        p = new MusicaPlayer();
        knownPlayers.put(p.getPackageName(), p);
        p = new AnotherMusicPlayer();
        knownPlayers.put(p.getPackageName(), p);
        p = new JukeboxPlayer();
        knownPlayers.put(p.getPackageName(), p);
    }

    public static synchronized PlayerSpec findPlayer(Context context, String packageName) throws JsonParseException {
        PlayerSpec player = knownPlayers.get(packageName);
        // The remote path is skipped on the main looper's thread, so lookups there return only
        // built-in or already stored players, or null.
        if (player == null && (Looper.getMainLooper() != Looper.myLooper())) {

            StringBuilder sb = new StringBuilder(serverUrl);
            if (remoteConfig == null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                long fetchTimeSpent = fetchTimer.getElapsedSeconds();
                // The reset comes before the request, so a failed fetch still waits out a full new
                // window before the next try.
                if (fetchTimeSpent > TimeUnit.MINUTES.toSeconds(3)) {
                    fetchTimer.reset();
                    URL url;
                    URLConnection conn;
                    StringBuilder sb2 = new StringBuilder();
                    try {
                        url = new URL(sb.toString());
                        // When ActivityResults reports unavailable, nothing is read, sb2 stays
                        // empty and remoteConfig stays null.
                        if (ActivityResults.isAvailable()) {
                            conn = ActivityResults.openConnection(context, url);
                            conn.setConnectTimeout(4000);
                            conn.setReadTimeout(4000);
                            // Get the response
                            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                            String line;
                            try {

                                while ((line = rd.readLine()) != null) {
                                    sb2.append(line);
                                }
                            } finally {
                                rd.close();
                            }
                        }
                    } catch (Exception e) {
                        // Network and read errors are logged and swallowed; the lookup then goes
                        // on with whatever remoteConfig holds.
                        Logger.logError(e);
                    }
                    if (sb2.length() > 0) {
                        // Response lines are joined with no separator and parsed as one JSON
                        // array.
                        remoteConfig = new JsonArrayWrapper(sb2.toString());
                    }
                }
            }


            if (remoteConfig != null && remoteConfig.length() > 0) {
                for (int i = 0; i < remoteConfig.length(); i++) {
                    JsonObjectWrapper player2 = remoteConfig.getObject(i);
                    // Entries without a package key are skipped; the first entry whose package
                    // equals the requested name wins.
                    if (player2.has("package")) {
                        final String pkg = player2.getString("package");
                        if (packageName.equals(pkg)) {
                            JsonArrayWrapper sigs = player2.getArray("sigs");
                            ArrayList<String> sigSet = new ArrayList<String>();
                            for (int j = 0; j < sigs.length(); j++) {
                                sigSet.add(sigs.getString(j));
                            }
                            boolean playerTracks = player2.getBoolean("playerTracks");
                            // Storing under packageName lets later calls for it return from the
                            // map without scanning remoteConfig.
                            player = new SignedPlayer(pkg, playerTracks, sigSet);
                            knownPlayers.put(packageName, player);
                            return player;
                        }
                    }
                }
            }
        }
        return player;
    }
}

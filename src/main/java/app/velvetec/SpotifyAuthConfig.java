/*
 * Builds the Spotify authorization URL once, at class load. The redirect is serverUrl plus
 * "/SpotifyAuth", URL-encoded, and the scopes are joined into one parameter. The URL ends with an
 * empty state parameter, so any text appended to authorizeUrl becomes the state value.
 */
package app.velvetec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SpotifyAuthConfig {

    /**
     * Read from the app.server.url system property; assigning it later does not change
     * authorizeUrl, which is fixed in the static block.
     */
    public static String serverUrl = System.getProperty("app.server.url", "https://api.service.example:8080");

    public final static String authorizeUrl;
    static {

        String redirectEncoded = "https://api.service.example:8080/SpotifyAuth";
        try
        {
            redirectEncoded = URLEncoder.encode(serverUrl + "/SpotifyAuth", "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        String[] scopesArr = {
                "playlist-modify-private",
                "playlist-modify-public",
                "user-library-read",
                "playlist-read-private",
                "user-read-private",
        };

        // Scopes are joined with encoded spaces.
        StringBuilder scopes = new StringBuilder();
        for (int i = 0; i < scopesArr.length; i++) {
            if (i != 0)
            {
                scopes.append("%20");
            }
            scopes.append(scopesArr[i]);
        }


        authorizeUrl = "https://accounts.spotify.com/en/authorize"
                + "?client_id=YOUR_SPOTIFY_CLIENT_ID"
                + "&response_type=code"
                + "&redirect_uri=" + redirectEncoded
                + "&scope=" + scopes
                + "&state=";

    }
}

/*
 * Starts a local HTTP server as a child Java process, fed a properties file, and points the static
 * serverUrl at it. The URL is restored and the process ended after each test. The test calls
 * ServerClient's two requests: the preferred player package and the caller's info JSON.
 */
package app.velvetec;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two server requests, against the stand-in server (stubs/server) on loopback with this
 * test's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private final String savedUrl = SpotifyAuthConfig.serverUrl;
    private Process server;

    @Before
    public void startServer() throws Exception {
        Path data = Files.createTempFile("server-data", ".properties");
        // The server answers from these values: caller country GB and a package for key 29.
        Files.writeString(data, "caller.country=GB\ncaller.region=ENG\npackage.29=com.example.player\n");
        // The java launcher runs the .java source file directly. The arguments are "0" and the
        // data path.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("stubs/server/ServerStandIn.java").getAbsolutePath(), "0", data.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        SpotifyAuthConfig.serverUrl = line.substring(line.indexOf("http://"));
    }

    @After
    public void stopServer() {
        SpotifyAuthConfig.serverUrl = savedUrl;
        server.destroy();
    }

    @Test
    public void asksForThePlayerOfACountryAndTheCallersCountry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Asking with 29 returns the package stored under package.29.
        assertEquals("com.example.player", ServerClient.fetchPreferredPackage(context, true, 29));
        // The country field comes from caller.country.
        assertEquals("GB", new JSONObject(ServerClient.fetchEmailInfo(context)).getString("country"));
    }
}

/*
 * Sends URL-encoded form posts to the configured server and returns the response body as one
 * string. Each request opens a connection with five-second connect and read timeouts, writes the
 * form with writeRequest and then reads the reply with readResponse. Both fetch methods hold the
 * fair emailLock for the whole exchange, so their requests run one at a time in arrival order.
 */
package app.velvetec;

import android.content.Context;

import com.valrezo.tools.ActivityResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import json.JsonObjectWrapper;

import jsonparser.JsonParseException;

public class ServerClient {
    private static final int timeoutMillis = (int)TimeUnit.MINUTES.toMillis(2);
    private static final ReentrantLock requestLock = new ReentrantLock(true);
    private static final ReentrantLock emailLock = new ReentrantLock(true);

    public static void appendIntParam(StringBuilder builder, String name, int value) throws UnsupportedEncodingException {
        appendParam(builder, name, String.valueOf(value));
    }

    /**
     * Null values are sent as empty, pairs are joined by "&", and names and values are encoded as
     * UTF-8. Starting from an empty builder, ("a", "x y") followed by ("b", 5) gives "a=x+y&b=5".
     */
    public static void appendParam(StringBuilder builder, String name, String value) throws UnsupportedEncodingException {
        if (value == null) {
            value = "";
        }
        if (builder.length() > 0) {
            builder.append("&");
        }
        builder.append(URLEncoder.encode(name, "UTF-8"));
        builder.append("=");
        builder.append(URLEncoder.encode(value, "UTF-8"));
    }

    public static String fetchEmailInfo(Context c) {
        try {
            try (LockGuard ignored = new LockGuard(emailLock)) {
                URLConnection conn = openConnection(c, new URL(SpotifyAuthConfig.serverUrl + "/serveremailclient"));

                // Output must be enabled before writeRequest calls getOutputStream, or the
                // connection refuses to send a body.
                conn.setDoOutput(true);

                String data = URLEncoder.encode("", "UTF-8") + "="
                        + URLEncoder.encode("73", "UTF-8");
                writeRequest(conn, data);

                return readResponse(conn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any I/O failure ends in this empty-string result rather than an exception.
        return "";
    }

    public static String fetchPreferredPackage(Context c, boolean sendGoogleAnalyticsEvents, int countryId) {
        try {
            try (LockGuard ignored = new LockGuard(emailLock)) {
                URLConnection conn = openConnection(c, new URL(SpotifyAuthConfig.serverUrl + "/serveremailclient"));

                conn.setDoOutput(true);

                // Three form fields go out in a fixed order: the number 71, the country id, and
                // "1" or "0" for the analytics flag.
                StringBuilder queryBuilder = new StringBuilder();
                appendParam(queryBuilder, "", String.valueOf(71));
                appendIntParam(queryBuilder, "", countryId);
                appendParam(queryBuilder, "", sendGoogleAnalyticsEvents ? "1" : "0");

                writeRequest(conn, queryBuilder.toString());

                String result = readResponse(conn);

                // substring(8) skips the seven letters of "success" plus one separator character,
                // so "success:{...}" leaves "{...}" to be parsed for its "package" field.
                if (result.startsWith("success")) {
                    return new JsonObjectWrapper(result.substring(8)).getString("package");
                }
                // resolvePreferredPackage treats a null result, whether returned here or after a
                // caught error, as the server being unavailable.
                return null;
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String readResponse(URLConnection conn) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
            String line = null;
            // readLine drops line breaks, so a body of "a", a newline and "b" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            // Closing in finally releases the stream even when reading fails.
            reader.close();
        }
        return builder.toString();
    }

    private static URLConnection openConnection(Context context, URL url) throws IOException {
        return openConnectionWithTimeout(context, url, 5000);
    }

    private static URLConnection openConnectionWithTimeout(Context context, URL url, int timeout) throws IOException {
        URLConnection conn = null;
        conn = ActivityResults.openUrlConnection(context, url);
        // Both timeouts are in milliseconds; openConnection passes 5000.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    public static void writeRequest(URLConnection conn, String data) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        try {
            writer.write(data);
            // flush sends any buffered text before close, and close runs in finally so the stream
            // is released on error.
            writer.flush();
        } finally {
            writer.close();
        }
    }
}

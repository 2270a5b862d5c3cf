import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the maker's server, which can't be had (app.velvetec.ServerClient, base URL
 * SpotifyAuthConfig.serverUrl = setting app.server.url), and for the IP geolocation service that
 * com.valrezo.tools.CountryDetector asks (setting app.geoip.url). It answers from its own data file:
 * - POST /serveremailclient, body "=73": the caller's country details {"country", "region"};
 * - POST /serveremailclient, body "=71&=<countryId>&=<0|1>": "success:" + {"package"}, the player
 *   to recommend for that country id (the 0|1 analytics flag is ignored);
 * - GET /json: {"countryCode", "region"}, the caller's country.
 * Listens on 127.0.0.1 only. Run: java stubs/server/ServerStandIn.java [port] [data file]
 * (default port 8091, default data file server-data.properties beside this source; port 0 picks
 * a free one). Prints the address it listens on.
 */
public class ServerStandIn {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path dataFile = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/server/ServerStandIn.java"))
                        .resolveSibling("server-data.properties");
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile.toFile())) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/serveremailclient", exchange -> answer(exchange, serverReply(data, exchange)));
        server.createContext("/json", exchange -> answer(exchange, "GET".equals(exchange.getRequestMethod())
                ? json("countryCode", data.getProperty("caller.country"), "region", data.getProperty("caller.region"))
                : null));
        server.start();
        System.out.println("ServerStandIn listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The reply to a ServerClient request, or null when the request is not one of the two. */
    private static String serverReply(Properties data, HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return null;
        }
        List<String> values = formValues(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (values.size() == 1 && values.get(0).equals("73")) {
            return json("country", data.getProperty("caller.country"), "region", data.getProperty("caller.region"));
        }
        if (values.size() == 3 && values.get(0).equals("71")) {
            String pkg = data.getProperty("package." + values.get(1), data.getProperty("package.default"));
            return pkg == null ? null : "success:" + json("package", pkg);
        }
        return null;
    }

    /** The values of a form body, in order; its parameter names are empty. */
    private static List<String> formValues(String body) {
        List<String> values = new ArrayList<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            values.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String json(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(i == 0 ? "" : ", ").append('"').append(keysAndValues[i]).append("\": \"")
                    .append(keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
        }
        return sb.append('}').toString();
    }

    /** 200 with the text, or 400 when there is none. */
    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = (text == null ? "unknown request" : text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text != null && text.startsWith("{")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(text == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}

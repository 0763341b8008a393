/*
 * Stands in for the CRM's summary API, which cannot be reached from here: a small HTTPS server
 * that answers GET /api/widget/summary as the CRM does for the widgets (FetchNow.httpGet and
 * ShellUrls.fetchWithWidgetToken). The X-Visual-Widget-Token header picks the summary: a token the
 * server holds gets 200 with that summary as application/json, any other token, or none, gets 401.
 * The summaries come from a JSON file read once at start, an object mapping each token to its
 * summary object, {"<token>": {...}, ...}; org.json (from android-all) reads it.
 * The certificate comes from a PKCS12 keystore (the build makes target/summary-server.p12, for
 * CN=portal.example with the names portal.example and fallback-gateway.example), and the server
 * listens on the loopback address; the app's host names reach it through the JVM's hosts file.
 *
 * From a shell:  java -cp <android-all jar> stubs/summaryserver/SummaryServer.java \
 *                     SUMMARIES_JSON KEYSTORE PASSWORD PORT
 * From a test:   HttpsServer server = SummaryServer.start(summaries, keystore, password, 443);
 *                ... server.stop(0);
 */
package summaryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SummaryServer {
    static final String PATH = "/api/widget/summary";

    private SummaryServer() { }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: SummaryServer SUMMARIES_JSON KEYSTORE PASSWORD PORT");
            System.exit(2);
        }
        start(Paths.get(args[0]), Paths.get(args[1]), args[2], Integer.parseInt(args[3]));
        System.out.println("summary server listening on port " + args[3]);
    }

    /** Starts serving at once; stop it with stop(0). */
    public static HttpsServer start(Path summariesFile, Path keystore, String password, int port)
            throws IOException, GeneralSecurityException, JSONException {
        Map<String, String> summaries =
                parseSummaries(new String(Files.readAllBytes(summariesFile), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            try {
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    send(exchange, 404, "{\"ok\":false,\"error\":\"not found\"}");
                } else if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Allow", "GET");
                    send(exchange, 405, "{\"ok\":false,\"error\":\"method not allowed\"}");
                } else {
                    String token = exchange.getRequestHeaders().getFirst("X-Visual-Widget-Token");
                    String summary = token == null ? null : summaries.get(token);
                    if (summary == null) send(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
                    else send(exchange, 200, summary);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The file's top-level object: token -> the JSON text of its summary. */
    static Map<String, String> parseSummaries(String text) throws JSONException {
        Map<String, String> out = new HashMap<>();
        JSONObject all = new JSONObject(text);
        for (Iterator<String> tokens = all.keys(); tokens.hasNext(); ) {
            String token = tokens.next();
            out.put(token, all.getJSONObject(token).toString());
        }
        return out;
    }
}

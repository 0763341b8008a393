/*
 * Stands in for the CRM's summary API, which cannot be reached from here: a small HTTPS server
 * that answers GET /api/widget/summary as the CRM does for the widgets (FetchNow.httpGet and
 * ShellUrls.fetchWithWidgetToken). The X-Visual-Widget-Token header picks the summary: a token the
 * server holds gets 200 with that summary as application/json, any other token, or none, gets 401.
 * The summaries come from a JSON file read once at start, an object mapping each token to its
 * summary object, {"<token>": {...}, ...}; each summary is sent exactly as written in the file.
 * The certificate comes from a PKCS12 keystore (the build makes target/summary-server.p12, for
 * CN=portal.example with the names portal.example and fallback-gateway.example), and the server
 * listens on the loopback address; the app's host names reach it through the JVM's hosts file.
 *
 * From a shell:  java stubs/summaryserver/SummaryServer.java SUMMARIES_JSON KEYSTORE PASSWORD PORT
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
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
            throws IOException, GeneralSecurityException {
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

    /**
     * Splits the file's top-level object into token -> the JSON text of its value, kept as
     * written. Tokens are plain [A-Za-z0-9_-] names, so keys are taken between their quotes
     * without decoding escapes.
     */
    static Map<String, String> parseSummaries(String s) {
        Map<String, String> out = new HashMap<>();
        int i = skipSpace(s, 0);
        expect(s, i, '{');
        i = skipSpace(s, i + 1);
        if (i < s.length() && s.charAt(i) == '}') return out;
        while (true) {
            expect(s, i, '"');
            int keyEnd = endOfString(s, i);
            String token = s.substring(i + 1, keyEnd - 1);
            i = skipSpace(s, keyEnd);
            expect(s, i, ':');
            i = skipSpace(s, i + 1);
            int valueEnd = endOfValue(s, i);
            if (valueEnd == i) throw new IllegalArgumentException("summaries file: missing value at offset " + i);
            out.put(token, s.substring(i, valueEnd));
            i = skipSpace(s, valueEnd);
            if (i < s.length() && s.charAt(i) == ',') {
                i = skipSpace(s, i + 1);
                continue;
            }
            expect(s, i, '}');
            return out;
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static void expect(String s, int i, char c) {
        if (i >= s.length() || s.charAt(i) != c) {
            throw new IllegalArgumentException("summaries file: expected '" + c + "' at offset " + i);
        }
    }

    /** s.charAt(i) is the opening quote; returns the index just past the closing one. */
    private static int endOfString(String s, int i) {
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') j++;
            else if (c == '"') return j + 1;
        }
        throw new IllegalArgumentException("summaries file: unterminated string at offset " + i);
    }

    /** Returns the index just past the value starting at i (object, array, string or literal). */
    private static int endOfValue(String s, int i) {
        int depth = 0;
        int j = i;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (c == '"') {
                j = endOfString(s, j);
                if (depth == 0) return j;
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) return j;
                if (--depth == 0) return j + 1;
            } else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                return j;
            }
            j++;
        }
        if (depth > 0) throw new IllegalArgumentException("summaries file: unterminated value at offset " + i);
        return j;
    }
}

/*
 * Downloads the widget summary for every stored account and records the results in shared
 * preferences for widgets to draw. fetchAsync gathers callers onto one background thread that runs
 * fetchBlocking, then runs the queued callbacks and redraws widgets. fetchBlocking lets only one
 * run proceed at a time, at most once per 2.5 s. For each account it tries candidate base URLs
 * within a 9 s budget, then a direct IPv4 request to the primary host. A body is stored only if
 * validSummary accepts it and the account's token is still current, and the status keys lastTry,
 * lastFail, lastErr and refreshing are written along the way.
 */
package ru.valtanor.crm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

/** Общая логика загрузки сводки для виджетов. */
final class FetchNow {
    /**
     * Body size cap enforced by readAll.
     */
    static final int MAX_BODY_BYTES = 1024 * 1024;
    private static final long FETCH_BUDGET_MS = 9_000L;
    /**
     * A call within 2.5 s of the previous start is dropped, even if that run has already finished.
     */
    private static final long MIN_INTERVAL_MS = 2_500L;
    private static final int TIMEOUT_MS = 3_500;
    private static final int MAX_ATTEMPTS_PER_ROUTE = 1;
    private static final String UA = "VisualCRM-Widget/1.9.13 (Android)";
    private static final Object FETCH_LOCK = new Object();
    /**
     * Guarded by FETCH_LOCK, and cleared in the outermost finally so a failing run cannot block
     * later ones.
     */
    private static boolean inFlight = false;
    private static volatile long lastStart = 0L;
    // Слияние вызовов fetchAsync: пока загрузка идёт, новые колбэки
    // ставятся в очередь и вызываются после её завершения.
    static final Object ASYNC_LOCK = new Object();
    /**
     * Guarded by ASYNC_LOCK together with asyncRunning, which stays true from thread start until
     * finishAsync empties this list.
     */
    static final List<Runnable> pendingCallbacks = new ArrayList<>();
    static boolean asyncRunning = false;
    private FetchNow() { }
    public static void refreshWidgets(Context c) { updateAllWidgets(c); }
    /**
     * DNS-диагностика для UnknownHostException: число адресов хоста
     * и сколько из них IPv4.
     */
    private static String dnsDiag(String host) {
        // Any lookup failure is reported as zero addresses, so the diagnostic never throws.
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            if (addrs == null || addrs.length == 0) return "DNS: 0 addresses";
            int v4 = 0;
            for (InetAddress a : addrs) if (a instanceof Inet4Address) v4++;
            return "DNS: " + addrs.length + " addresses, v4=" + v4;
        } catch (Throwable ignored) {
            return "DNS: 0 addresses";
        }
    }
    /**
     * Неблокирующий fetch: загрузка выполняется в фоновом потоке,
     * колбэк ставится в очередь и вызывается по её завершении.
     */
    public static void fetchAsync(Context c, Runnable done) {
        // Only the application context reaches the thread, so a calling activity is not held
        // during network work.
        Context app = c.getApplicationContext();
        synchronized (ASYNC_LOCK) {
            // The callback is queued before the running check, so a caller arriving mid-fetch is
            // served by the current run; null callbacks are allowed and simply skipped.
            if (done != null) pendingCallbacks.add(done);
            if (asyncRunning) return;
            asyncRunning = true;
        }
        new Thread(new FetchRunnable(app), "vo-widget-fetch").start();
    }

    /** Фоновая задача fetchAsync: загрузка, затем вызов накопленных колбэков. */
    private static final class FetchRunnable implements Runnable {
        private final Context app;
        FetchRunnable(Context app) { this.app = app; }
        @Override
        public void run() {
            try {
                fetchBlocking(app);
            } finally {
                // This is in finally, so callbacks run and asyncRunning resets even when
                // fetchBlocking throws or returns at once because it was throttled.
                finishAsync(app);
            }
        }
    }
    private static void finishAsync(Context app) {
        List<Runnable> toCall;
        synchronized (ASYNC_LOCK) {
            // The list is copied and cleared under the lock and run outside it, so a callback can
            // call fetchAsync again without deadlock.
            toCall = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            asyncRunning = false;
        }
        for (Runnable r : toCall) {
            // One throwing callback does not stop the rest or the final refresh.
            try { r.run(); } catch (Throwable ignored) { }
        }
        // Обновляем виджеты на экране после завершения загрузки.
        refreshWidgets(app);
    }
    public static void fetchBlocking(Context c) {
        fetchBlocking(c, () -> refreshWidgets(c));
    }
    public static void fetchBlocking(Context c, Runnable notifier) {
        Context app = c.getApplicationContext();
        SharedPreferences sp = Widgets.prefs(app);
        long started = System.currentTimeMillis();
        // For example, a run started at t=10000 ms rejects a call at t=12000 (gap 2000 < 2500),
        // and a call while inFlight is set returns without touching preferences.
        synchronized (FETCH_LOCK) {
            if (inFlight || started - lastStart < MIN_INTERVAL_MS) {
                return;
            }
            inFlight = true;
            lastStart = started;
        }
        try {
            // The flag is set before any network work and cleared in finally, with a notification
            // both times, so widgets never stay stuck showing a refresh.
            sp.edit().putBoolean("refreshing", true).apply();
            notifier.run();

            Map<String, String> accounts = Widgets.accountTokens(app);
            boolean anySuccess = false;
            String notOkReason = "";
            String defaultBase = sp.getString("base", "https://portal.example");
            for (Map.Entry<String, String> e : accounts.entrySet()) {
                String token = e.getValue();
                String scope = e.getKey();
                // Candidates are derived from the base that last succeeded for this scope, or else
                // from the global base preference.
                List<String> candidates =
                        ShellUrls.baseUrlCandidates(sp.getString(
                                Widgets.scopedKey("lastBase", scope),
                                defaultBase));
                boolean success = false;
                String reason = "";
                // Each account gets its own 9 s budget, checked only before a route starts, so a
                // request already running may overrun it.
                long budgetEnd = System.currentTimeMillis() + FETCH_BUDGET_MS;
                // Set only when the primary candidate is tried and resolves to an IPv4 address;
                // the fallback below needs it.
                String primaryIp4 = null;
                for (String base : candidates) {
                    if (success || System.currentTimeMillis() >= budgetEnd) break;
                    // Re-reads the live token map; if the account was removed or its token
                    // changed, the remaining routes are skipped.
                    if (!token.equals(Widgets.accountTokens(app).get(scope))) {
                        break;
                    }
                    String urlHost = hostOf(base);
                    // Для основного адреса заранее запоминаем IPv4: он нужен
                    // для запасного запроса напрямую по IP.
                    boolean isPrimary = "https://portal.example".equals(base);
                    if (isPrimary) {
                        try {
                            InetAddress[] addrs = InetAddress.getAllByName(urlHost);
                            for (InetAddress a : addrs) {
                                if (a instanceof Inet4Address) { primaryIp4 = a.getHostAddress(); break; }
                            }
                        } catch (Throwable ignored) { }
                    }
                    for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_ROUTE && !success; attempt++) {
                        try {
                            String body = httpGet(
                                    base + "/api/widget/summary", token);
                            // A 200 reply that fails parsing, validation or the token recheck
                            // counts as ok=false, not as an exception.
                            if (saveIfOk(app, body, scope, token, base)) {
                                success = true;
                                reason = "";
                            } else {
                                // The reason is overwritten for each candidate, so after the loop
                                // it describes the last route tried.
                                reason = ("https://fallback-gateway.example".equals(base) ? "yandex:" : "primary:") + "ok=false";
                            }
                        } catch (Exception ex) {
                            reason = ("https://fallback-gateway.example".equals(base) ? "yandex:" : "primary:") + shortErr(ex);
                            // При UnknownHostException добавляем к ошибке DNS-диагностику.
                            if (ex instanceof UnknownHostException) {
                                // Capped at 60 characters to keep stored errors short.
                                reason = trim(reason + ", " + dnsDiag(urlHost), 60);
                            }
                        }
                    }
                }
                // Запасной путь: если ни один адрес не ответил, пробуем
                // основной сервер напрямую по IPv4 (только API 24+).
                if (!success
                        && System.currentTimeMillis() < budgetEnd
                        && token.equals(Widgets.accountTokens(app).get(scope))
                        && primaryIp4 != null) {
                    // The fallback uses ShellUrls.fetchWithWidgetToken rather than httpGet and
                    // runs only on API 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            String ipUrl = "https://" + primaryIp4 + "/api/widget/summary";
                            String body = ShellUrls.fetchWithWidgetToken(ipUrl, token);
                            // Saved under the primary base name rather than the raw IP, so
                            // lastBase keeps a hostname.
                            if (saveIfOk(app, body, scope, token, "https://portal.example")) {
                                success = true;
                                reason = "";
                            } else {
                                reason = trim(reason + " | ip4:ok=false", 60);
                            }
                        } catch (Throwable t) {
                            reason = trim(reason + " | ip4:" + shortErr(t), 60);
                        }
                    }
                }
                String failKey = Widgets.scopedKey("lastFail", scope);
                String errKey = Widgets.scopedKey("lastErr", scope);
                // saveIfOk takes the same lock; an account removed or given a new token in the
                // meantime gets no status write and is left out of the totals.
                synchronized (Widgets.class) {
                    if (!token.equals(Widgets.accountTokens(app).get(scope))) {
                        continue;
                    }
                    SharedPreferences.Editor ed = sp.edit()
                            .putLong(Widgets.scopedKey("lastTry", scope),
                                    System.currentTimeMillis())
                            .putBoolean(failKey, !success);
                    if (reason.isEmpty()) {
                        ed.remove(errKey);
                    } else {
                        ed.putString(errKey, reason);
                    }
                    ed.apply();
                }
                anySuccess |= success;
                // The global lastErr keeps only the first failing account's reason.
                if (!success && notOkReason.isEmpty()) {
                    notOkReason = reason;
                }
            }
            // lastFail is false if any account succeeded; with no accounts the loop never runs, so
            // lastFail becomes true and lastErr is removed.
            SharedPreferences.Editor ed = sp.edit()
                    .putLong("lastTry", System.currentTimeMillis())
                    .putBoolean("lastFail", !anySuccess);
            if (notOkReason.isEmpty()) ed.remove("lastErr");
            else ed.putString("lastErr", notOkReason);
            ed.apply();
        } finally {
            // The nested finally resets inFlight even if the notifier throws.
            try {
                sp.edit().putBoolean("refreshing", false).apply();
                notifier.run();
            } finally {
                synchronized (FETCH_LOCK) {
                    inFlight = false;
                }
            }
        }
    }
    private static String httpGet(String urlStr, String token)
            throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // Redirects are not followed, so a 3xx reply fails as "HTTP 3xx" like any other
            // non-200 code, and shortErr passes that text through unchanged.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", UA);
            // The account token is sent in this header, and the no-cache headers ask for a fresh
            // summary.
            conn.setRequestProperty("X-Visual-Widget-Token", token);
            conn.setRequestProperty("Cache-Control", "no-cache, no-store");
            conn.setRequestProperty("Pragma", "no-cache");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            return readAll(conn.getInputStream());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n == 0) continue;
                // Compares with MAX_BODY_BYTES - n rather than adding, which avoids overflow; for
                // example, with 1,048,000 bytes buffered an 8192-byte chunk throws, since
                // 1,048,000 > 1,040,384.
                if (bo.size() > MAX_BODY_BYTES - n) {
                    throw new IOException("Response body exceeds 1 MiB");
                }
                bo.write(buf, 0, n);
            }
            return bo.toString("UTF-8");
        } finally {
            // Closes the stream on every path, so callers need not close it.
            try { in.close(); } catch (Throwable ignored) { }
        }
    }
    /**
     * Returns false for unparsable JSON, a summary that validSummary rejects, or a null or stale
     * token; otherwise it stores the body, the base that served it and the current time under the
     * scope's keys.
     */
    public static boolean saveIfOk(
            Context c, String body, String scope, String token,
            String base) {
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Throwable ex) {
            return false;
        }
        if (!validSummary(o)) return false;
        synchronized (Widgets.class) {
            if (token == null || !token.equals(Widgets.accountTokens(c).get(scope))) {
                return false;
            }
            SharedPreferences pp = Widgets.prefs(c);
            SharedPreferences.Editor e = pp.edit()
                    .putString(Widgets.scopedKey("data", scope), body)
                    .putString(Widgets.scopedKey("lastBase", scope), base)
                    .putLong(Widgets.scopedKey("ts", scope),
                            System.currentTimeMillis());
            // The unscoped data and ts keys mirror the legacy scope or the active account; for
            // example, saving scope "b" while activeAccount is "b" updates both sets.
            if ("legacy".equals(scope) || scope.equals(pp.getString("activeAccount", ""))) {
                e.putString("data", body).putLong("ts", System.currentTimeMillis());
            }
            e.apply();
        }
        return true;
    }
    public static boolean validSummary(JSONObject o) {
        // Whole-number fields must be Integer or Long, so "5" or 5.5 fails.
        if (!Boolean.TRUE.equals(o.opt("ok"))
                || !(o.opt("role") instanceof String)
                || !(o.opt("date") instanceof String)
                || !(o.opt("updated") instanceof String)
                || !isInteger(o.opt("total"))
                || o.optJSONArray("cities") == null
                || o.optJSONArray("interviews") == null) {
            return false;
        }
        JSONObject tasks = o.optJSONObject("tasks");
        JSONObject attention = o.optJSONObject("attention");
        if (tasks == null || !isInteger(tasks.opt("count"))
                || !isInteger(tasks.opt("overdue"))
                || tasks.optJSONArray("items") == null
                || attention == null || !isInteger(attention.opt("tasks"))) {
            return false;
        }
        // Photographers need a my object with name, sum and checks, while other roles need an
        // integer cityCount.
        if ("photographer".equals(o.opt("role"))) {
            JSONObject my = o.optJSONObject("my");
            if (my == null || !(my.opt("name") instanceof String)
                    || !isInteger(my.opt("sum"))
                    || !isInteger(my.opt("checks"))) {
                return false;
            }
        } else if (!isInteger(o.opt("cityCount"))) {
            return false;
        }
        // One malformed city or interview entry rejects the whole summary.
        for (int i = 0; i < o.optJSONArray("cities").length(); i++) {
            JSONObject city = o.optJSONArray("cities").optJSONObject(i);
            if (city == null || !(city.opt("code") instanceof String)
                    || !(city.opt("title") instanceof String)
                    || !(city.opt("exits") instanceof String)
                    || !isInteger(city.opt("sum"))
                    || !isInteger(city.opt("checks"))) {
                return false;
            }
        }
        for (int i = 0; i < o.optJSONArray("interviews").length(); i++) {
            JSONObject item = o.optJSONArray("interviews").optJSONObject(i);
            if (item == null || !(item.opt("id") instanceof String)
                    || !(item.opt("time") instanceof String)
                    || !(item.opt("name") instanceof String)
                    || !(item.opt("city") instanceof String)) {
                return false;
            }
        }
        return true;
    }
    private static boolean isInteger(Object value) {
        return value instanceof Integer || value instanceof Long;
    }
    private static String hostOf(String base) {
        // An unparsable base falls back to the primary host name for dnsDiag.
        try { return new URL(base).getHost(); }
        catch (Throwable ignored) { return "portal.example"; }
    }
    /**
     * For example, IOException("HTTP 503") gives "HTTP 503", while an unmapped exception with a
     * message gives its class name plus up to 40 characters of the message.
     */
    private static String shortErr(Throwable t) {
        if (t instanceof UnknownHostException) return "UnknownHost";
        if (t instanceof SSLHandshakeException) return "SSLHandshake";
        if (t instanceof SocketTimeoutException) return "Timeout";
        if (t instanceof ConnectException) return "ConnectException";
        String msg = t.getMessage();
        if (msg != null && msg.startsWith("HTTP ")) return msg;
        String cls = t.getClass().getSimpleName();
        return msg == null || msg.isEmpty() ? cls : cls + ": " + trim(msg, 40);
    }
    private static String trim(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }
    private static void updateAllWidgets(Context c) {
        Widgets.updateAll(c.getApplicationContext());
    }
}

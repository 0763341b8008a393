/*
 * Decides which URLs the app may open, rebuild or queue. Only HTTPS on the primary host or the
 * fallback host passes, at the default port and with no user info. A URL can be moved onto the
 * origin of the chosen ConnectionRoute. Quick-action links, recognised by their wopen query value,
 * can be queued while offline: enqueueOfflineAction stamps each with a clientOperationId and keeps
 * the queue as tab-separated lines in the vo_offline_actions preferences, which loadOfflineActions
 * reloads and filters on every change. Other helpers format saved diagnostics, parse narrow query
 * formats, vet shell paths, set up notification channels, apply insets and fetch widget data with
 * a token.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import compat.ViewInsetsListeners;
import compat.ViewInsetsRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class ShellUrls {
    public static ShellRequestClient serviceWorkerClient;
    public static final Object notificationDeliveryLock = new Object();

    /**
     * Refuses null, values over 4096 characters, unparsable URIs and any URI with user info, then
     * leaves the rest to isAllowedOrigin. So a URL with user info before an allowed host is
     * refused even though its host matches.
     */
    public static boolean isAllowedUrl(String value) {
        if (value == null || value.length() > 4096) return false;
        try {
            URI uri = new URI(value);
            return uri.getUserInfo() == null && isAllowedOrigin(uri.getScheme(), uri.getHost(), uri.getPort());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns the wopen value only for an HTTPS primary-host URL, and only when
     * CrmSections.sections contains it. parseQueryParams keeps the last of repeated keys, so
     * with two wopen parameters the last one is checked. Null, input over 2048 characters or a
     * parse failure give null.
     */
    public static String getWopenTarget(String value) {
        if (value == null || value.length() > 2048) return null;
        try {
            URI uri = new URI(value);
            if (!isCrmHttpsUrl(value)) return null;
            String target = parseQueryParams(uri).get("wopen");
            return CrmSections.sections.contains(target) ? target : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Every exception is caught, so null input, which makes the URI constructor throw, gives false
     * instead of propagating.
     */
    public static boolean isCrmHttpsUrl(String value) {
        try {
            URI uri = new URI(value);
            return uri.getUserInfo() == null && "https".equalsIgnoreCase(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Port -1 means the URI named no port, and only that or 443 passes. Host and scheme
     * comparisons ignore case.
     */
    public static boolean isAllowedOrigin(String scheme, String host, int port) {
        return "https".equalsIgnoreCase(scheme) && host != null && (port == -1 || port == 443) && ("portal.example".equalsIgnoreCase(host) || "fallback-gateway.example".equalsIgnoreCase(host));
    }

    /**
     * Accepts only allowed-origin URLs outside /share-receiver whose single wopen value is
     * interview, exit or check. A repeated or malformed wopen comes back from extractWopenParam as
     * an empty string, which matches none of these.
     */
    public static boolean isQuickActionUrl(String value) {
        try {
            if (!isAllowedUrl(value)) return false;
            URI uri = new URI(value);
            if ("/share-receiver".equals(uri.getPath())) return false;
            String wopen = extractWopenParam(uri);
            return "interview".equals(wopen) || "exit".equals(wopen) || "check".equals(wopen);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static String resolveRouteUrl(String value, ConnectionRoute route, String fallback) {
        // A blank value falls back. On YANDEX it becomes the fixed fallback-host start URL; on
        // other routes it becomes the caller's fallback, which, if null, then fails isAllowedUrl.
        String target = value != null && !value.trim().isEmpty() ? value.trim() : (route == ConnectionRoute.YANDEX ? "https://fallback-gateway.example/?source=android&appv=48" : fallback);
        // OFFLINE always gives null, even for an allowed URL.
        if (!isAllowedUrl(target) || route == ConnectionRoute.OFFLINE) return null;
        if (route == ConnectionRoute.YANDEX && !isYandexSafeUrl(target)) return null;
        try {
            // Only path, query and fragment are kept, and the origin is replaced by the route's. A
            // primary-host URL with path /tasks and query wopen=tasks therefore comes back on the
            // fallback host with the same path and query on the YANDEX route. Raw parts keep their
            // percent-encoding.
            URI source = new URI(target);
            String path = source.getRawPath();
            // An empty path becomes a slash, so the origin and path join into a well-formed URL.
            if (path == null || path.isEmpty()) path = "/";
            String origin = route == ConnectionRoute.YANDEX ? "https://fallback-gateway.example" : "https://portal.example";
            StringBuilder builder = new StringBuilder(origin).append(path);
            if (source.getRawQuery() != null) builder.append('?').append(source.getRawQuery());
            if (source.getRawFragment() != null) builder.append('#').append(source.getRawFragment());
            // toASCIIString escapes any non-ASCII characters left in the rebuilt URL.
            return new URI(builder.toString()).toASCIIString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // Outside the share receiver, plain and task pages are allowed; anything else must be a quick action.
    private static boolean isYandexSafeUrl(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getPath() == null ? "/" : uri.getPath();
            String wopen = extractWopenParam(uri);
            // A repeated or malformed wopen arrives as an empty string, which is neither null nor
            // tasks, so it falls through to the quick-action check.
            if (!"/share-receiver".equals(path) && (wopen == null || "tasks".equals(wopen))) return true;
        } catch (URISyntaxException e) {
        }
        // Also reached when parsing fails, and isQuickActionUrl then refuses the value.
        return isQuickActionUrl(value);
    }

    /**
     * Builds a one-line Russian status from the saved diagnostics and returns an empty string
     * until checkedAt has been written. A route name that valueOf rejects, or the OFFLINE default,
     * shows as нет.
     */
    public static String describeConnectionStatus(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("vo_connection_diagnostics", Activity.MODE_PRIVATE);
        if (!prefs.contains("checkedAt")) return "";
        boolean reachable = prefs.getBoolean("reachable", false);
        String boot = reachable ? "CRM доступна" : "CRM недоступна";
        int attempts = prefs.getInt("attempts", 0);
        String routeName = prefs.getString("route", ConnectionRoute.OFFLINE.name());
        String route = "нет";
        try {
            ConnectionRoute parsed = ConnectionRoute.valueOf(routeName);
            if (parsed == ConnectionRoute.PRIMARY) route = "основной";
            else if (parsed == ConnectionRoute.YANDEX) route = "Яндекс";
        } catch (Exception ignored) {
        }
        int pending = prefs.getInt("pending", 0);
        String error = prefs.getString("error", "");
        StringBuilder builder = new StringBuilder(boot).append(" · маршрут: ").append(route).append(" · попыток: ").append(attempts);
        if (pending > 0) builder.append(" · в очереди: ").append(pending);
        // Pending appears only when above zero, and the error text only when the CRM is marked
        // unreachable. For example, reachable, PRIMARY, 2 attempts and 0 pending give "CRM
        // доступна · маршрут: основной · попыток: 2".
        if (!reachable && error != null && !error.isEmpty()) builder.append(" · ").append(error);
        return builder.toString();
    }

    /**
     * Orders the two origins so the one the referrer names comes first, and otherwise puts the
     * primary origin first. The referrer counts only when it is at most 512 characters and a bare
     * allowed origin: no user info, query or fragment, and a path that is empty or a slash.
     */
    public static List<String> baseUrlCandidates(String referrer) {
        String active = "";
        if (referrer != null && referrer.length() <= 512) {
            try {
                URI uri = new URI(referrer.trim());
                String path = uri.getPath();
                if (uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null && (path == null || path.isEmpty() || "/".equals(path)) && isAllowedOrigin(uri.getScheme(), uri.getHost(), uri.getPort())) {
                    active = "fallback-gateway.example".equalsIgnoreCase(uri.getHost()) ? "https://fallback-gateway.example" : "https://portal.example";
                }
            } catch (Exception ignored) {
            }
        }
        return "https://fallback-gateway.example".equals(active) ? Arrays.asList("https://fallback-gateway.example", "https://portal.example") : Arrays.asList("https://portal.example", "https://fallback-gateway.example");
    }

    /**
     * Queues a quick action and returns an existing entry instead of a duplicate. It matches first
     * by clientOperationId, then by the same target queued within the last 10 seconds. A new entry
     * takes the URL's own id or a fresh one. Anything getWopenTarget refuses throws
     * IllegalArgumentException.
     */
    public static ConnectionEntry enqueueOfflineAction(ConnectionActivity activity, String actionUrl, long now) {
        String target = getWopenTarget(actionUrl);
        if (target == null) throw new IllegalArgumentException("Only safe quick actions can be queued");
        // Loading already drops entries that are expired, malformed or dated in the future.
        ArrayList<ConnectionEntry> actions = loadOfflineActions(activity, now);
        String operation = extractClientOperationId(actionUrl);
        for (ConnectionEntry entry : actions) {
            // operation may be null, and stored ids always pass the id pattern, so a URL without
            // an id never matches here.
            if (entry.operationId.equals(operation)) return entry;
        }
        for (int index = actions.size() - 1; index >= 0; index--) {
            ConnectionEntry entry = actions.get(index);
            if (target.equals(entry.target) && now - entry.createdAt <= 10000L) {
                // Saving writes back the reloaded list, which makes the filtering done while
                // loading permanent even though nothing new was added.
                saveOfflineActions(activity, actions);
                return entry;
            }
        }
        String operationId = operation == null ? newClientOperationId() : operation;
        ConnectionEntry entry = new ConnectionEntry(operationId, target, appendClientOperationId(actionUrl, operationId), now);
        // Appended at the end; the queue is then capped at 20 by dropping from the front of the
        // list.
        actions.add(entry);
        while (actions.size() > 20) actions.remove(0);
        saveOfflineActions(activity, actions);
        return entry;
    }

    /**
     * Produces android- followed by a 36-character UUID, the form every id check in this class
     * accepts.
     */
    public static String newClientOperationId() {
        return "android-" + UUID.randomUUID().toString();
    }

    /**
     * Inserts clientOperationId before any fragment, using & if a query already exists. A URL
     * ending in ?wopen=check#x becomes ?wopen=check&clientOperationId=<id>#x. A URL that already
     * carries a valid id is returned unchanged.
     */
    public static String appendClientOperationId(String actionUrl, String operationId) {
        if (getWopenTarget(actionUrl) == null || operationId == null || !operationId.matches("android-[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Unsafe offline action");
        }
        if (extractClientOperationId(actionUrl) != null) return actionUrl;
        int fragmentStart = actionUrl.indexOf('#');
        String withoutFragment = fragmentStart < 0 ? actionUrl : actionUrl.substring(0, fragmentStart);
        String fragment = fragmentStart < 0 ? "" : actionUrl.substring(fragmentStart);
        String separator = withoutFragment.contains("?") ? "&" : "?";
        try {
            // The UUID form has only hex digits and hyphens, so encoding leaves the id as it is.
            return withoutFragment + separator + "clientOperationId=" + URLEncoder.encode(operationId, "UTF-8").replace("+", "%20") + fragment;
        } catch (UnsupportedEncodingException error) {
            // UTF-8 is always available on the Java platform, so this branch cannot run.
            throw new AssertionError(error);
        }
    }

    /**
     * Gives null when the parameter is missing, fails the id pattern, or the URL cannot be parsed
     * or decoded; the broad catch also covers null input.
     */
    public static String extractClientOperationId(String actionUrl) {
        try {
            String value = parseQueryParams(new URI(actionUrl)).get("clientOperationId");
            return value != null && value.matches("android-[0-9a-fA-F-]{36}") ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns an empty string for a null notification, missing extras or a missing key.
     */
    public static String getNotificationText(Notification notification, String name) {
        Object value = notification == null || notification.extras == null ? null : notification.extras.getCharSequence(name);
        return value == null ? "" : value.toString();
    }

    /**
     * For example, "  Hello\tWORLD " becomes "hello world". Locale.ROOT keeps lower-casing
     * independent of the device language.
     */
    public static String normalizeText(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Channels exist only from Android O, so older versions do nothing. Each channel is created
     * and registered through NotificationChannels.manager, with prepare called before each one.
     * The system manager receives all three only after all are built.
     */
    public static void createNotificationChannels(ContextWrapper contextWrapper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                NotificationChannels.manager.prepare();
                NotificationChannel channel =
                    NotificationChannels.manager.createGeneralChannel(
                        contextWrapper.getString(R.string.crm_notifications_channel_name)
                    );

                channel.setDescription(
                    contextWrapper.getString(R.string.crm_notifications_channel_description)
                );
                NotificationChannels.manager.registerChannel(channel);

                NotificationChannels.manager.prepare();
                NotificationChannel milestones =
                    NotificationChannels.manager.createArenaChannel(
                        contextWrapper.getString(R.string.crm_milestones_channel_name)
                    );

                milestones.setDescription(
                    contextWrapper.getString(R.string.crm_milestones_channel_description)
                );
                NotificationChannels.manager.registerChannel(milestones);

                NotificationChannels.manager.prepare();
                NotificationChannel reminders =
                    NotificationChannels.manager.createActionsChannel(
                        contextWrapper.getString(R.string.crm_reminders_channel_name)
                    );

                reminders.setDescription(
                    contextWrapper.getString(R.string.crm_reminders_channel_description)
                );
                NotificationChannels.manager.registerActionsChannel(reminders);

                // The system channels are created in the same order in which they were built.
                manager.createNotificationChannel(channel);
                manager.createNotificationChannel(milestones);
                manager.createNotificationChannel(reminders);
            }
        }
    }

    /**
     * The content view's current padding is passed to WindowInsetsPaddingListener as its starting
     * values.
     */
    public static void applyEdgeInsets(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        int left = content.getPaddingLeft();
        int top = content.getPaddingTop();
        int right = content.getPaddingRight();
        int bottom = content.getPaddingBottom();
        WindowInsetsPaddingListener listener = new WindowInsetsPaddingListener(
            left,
            top,
            right,
            bottom,
            false
        );

        ViewInsetsListeners.attach(content, listener);

        ViewInsetsRequests.request(content);
    }

    /**
     * Accepts only the keys k and n, each at most once, decoded as UTF-8. Any other key, a repeat
     * or a bad escape makes the whole result null, while a null or empty query gives an empty map.
     * For example, k=1&n=a%20b gives {k=1, n=a b} and k=1&k=2 gives null.
     */
    public static LinkedHashMap<String, String> parseAllowedQuery(String rawQuery) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return values;
        // The -1 limit keeps trailing empty parts, so "k=1&" yields an empty key and is refused.
        for (String part : rawQuery.split("&", -1)) {
            int equals = part.indexOf('=');
            String rawKey = equals < 0 ? part : part.substring(0, equals);
            String rawValue = equals < 0 ? "" : part.substring(equals + 1);
            try {
                String key = URLDecoder.decode(rawKey, "UTF-8");
                if (!"k".equals(key) && !"n".equals(key) || values.containsKey(key)) return null;
                values.put(key, URLDecoder.decode(rawValue, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return values;
    }

    /**
     * Refuses input over 16384 characters, backslashes and any control character before parsing.
     * It then requires HTTPS on the primary host, no user info and the default port, and returns
     * the parsed URI or null.
     */
    public static URI parseCrmUri(String value) {
        if (value == null || value.length() > 16384 || value.indexOf('\\') >= 0) return null;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return null;
        }
        try {
            URI uri = new URI(value);
            // Raw user info is checked, so even percent-encoded user info is refused.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !"portal.example".equalsIgnoreCase(uri.getHost()) || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Makes one request with redirects off, a 3.5 second connect and read limit, and the token in
     * X-Visual-Widget-Token. Any status other than 200, including 3xx, becomes an IOException. A
     * non-HTTPS URL fails the cast with ClassCastException. The connection is disconnected in
     * every case.
     */
    public static String fetchWithWidgetToken(String urlValue, String token) throws IOException {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(urlValue).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "SampleApp-Widget/1.9.13 (Android)");
            connection.setRequestProperty("X-Visual-Widget-Token", token);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            try {
                connection.setRequestProperty("Host", "portal.example");
            } catch (Throwable ignored) {
                // The connection may refuse an explicit Host header.
            }
            connection.setSSLSocketFactory(new SniSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()));
            connection.setHostnameVerifier(new PinnedHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            return FetchNow.readAll(connection.getInputStream());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns null when wopen is absent and its decoded value when it appears once. It returns an
     * empty string when wopen repeats or any key or value before the second copy has a bad escape,
     * so comparisons with fixed names fail.
     */
    public static String extractWopenParam(URI uri) {
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null || rawQuery.isEmpty()) return null;
        String result = null;
        for (String part : rawQuery.split("&", -1)) {
            int equals = part.indexOf('=');
            String rawKey = equals < 0 ? part : part.substring(0, equals);
            String rawValue = equals < 0 ? "" : part.substring(equals + 1);
            try {
                if ("wopen".equals(URLDecoder.decode(rawKey, "UTF-8"))) {
                    if (result != null) return "";
                    result = URLDecoder.decode(rawValue, "UTF-8");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return ""; // malformed query — treat as unsafe
            }
        }
        return result;
    }

    /**
     * Unlike extractWopenParam, a repeated key keeps its last value, a key without = maps to an
     * empty string, and + decodes to a space. A malformed percent escape makes URLDecoder throw
     * IllegalArgumentException, which propagates to the caller.
     */
    public static LinkedHashMap<String, String> parseQueryParams(URI uri) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null || rawQuery.isEmpty()) return values;
        // Without a limit, split drops trailing empty pieces, so "a=1&" yields one entry.
        for (String part : rawQuery.split("&")) {
            int equals = part.indexOf('=');
            String rawKey = equals < 0 ? part : part.substring(0, equals);
            String rawValue = equals < 0 ? "" : part.substring(equals + 1);
            String key;
            try {
                key = URLDecoder.decode(rawKey, "UTF-8");
            } catch (UnsupportedEncodingException error) {
                throw new AssertionError(error);
            }
            String value;
            try {
                value = URLDecoder.decode(rawValue, "UTF-8");
            } catch (UnsupportedEncodingException error) {
                throw new AssertionError(error);
            }
            values.put(key, value);
        }
        return values;
    }

    /**
     * Accepts only absolute paths with a single leading slash, whose segments are non-empty runs
     * of letters, digits, underscore, dot or hyphen, other than . and .., and which are not
     * reserved routes. For example, /assets/app.js passes, while /api/x, /a//b, /a/ and /a%2F
     * fail.
     */
    public static boolean isSafeShellPath(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.indexOf('%') >= 0 || path.indexOf('\\') >= 0 || path.indexOf('?') >= 0 || path.indexOf('#') >= 0 || path.equals("/sw.js") || path.startsWith("/api/") || path.startsWith("/auth/") || path.equals("/login") || path.equals("/logout") || path.equals("/share-receiver")) return false;
        for (String segment : path.substring(1).split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || !segment.matches("[A-Za-z0-9_.-]+")) return false;
        }
        return true;
    }

    /**
     * Parses the lines saveOfflineActions writes. It skips lines without exactly four fields, ids
     * that fail the pattern, actions that no longer resolve to their stored target, entries over
     * 24 hours old and entries dated more than a minute after now.
     */
    public static ArrayList<ConnectionEntry> loadOfflineActions(Context context, long now) {
        String raw = context.getSharedPreferences("vo_offline_actions", Activity.MODE_PRIVATE).getString("pending", "");
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        ArrayList<ConnectionEntry> actions = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String[] parts = line.split("\t", -1);
            if (parts.length != 4) continue;
            // One bad line, such as an unparsable timestamp or undecodable URL, is skipped without
            // losing the others.
            try {
                String operationId = parts[0], target = parts[1], action = Uri.decode(parts[2]);
                long createdAt = Long.parseLong(parts[3]);
                if (operationId.matches("android-[0-9a-fA-F-]{36}") && target.equals(getWopenTarget(action)) && now - createdAt <= 86400000L && createdAt <= now + 60_000L) {
                    actions.add(new ConnectionEntry(operationId, target, action, createdAt));
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Sorted by TimestampComparator, then trimmed from the front to at most 20 entries.
        Collections.sort(actions, new TimestampComparator());
        while (actions.size() > 20) actions.remove(0);
        return actions;
    }

    /**
     * Overwrites the whole queue. An empty list stores an empty string, which loads back as an
     * empty queue. apply writes asynchronously.
     */
    public static void saveOfflineActions(Context context, ArrayList<ConnectionEntry> actions) {
        StringBuilder builder = new StringBuilder();
        for (ConnectionEntry entry : actions) {
            if (builder.length() > 0) builder.append('\n');
            // The action URL is Uri-encoded so its characters cannot add fields or lines.
            builder.append(entry.operationId).append('\t').append(entry.target).append('\t').append(Uri.encode(entry.actionUrl)).append('\t').append(entry.createdAt);
        }
        context.getSharedPreferences("vo_offline_actions", Activity.MODE_PRIVATE).edit().putString("pending", builder.toString()).apply();
    }

    /**
     * Removes every entry with the id, scanning backwards so that removals do not shift indexes
     * still to be visited. It saves even when nothing matched, which also persists the filtering
     * done while loading.
     */
    public static void removeOfflineAction(Context context, String operationId, long now) {
        ArrayList<ConnectionEntry> actions = loadOfflineActions(context, now);
        for (int index = actions.size() - 1; index >= 0; index--) {
            if (actions.get(index).operationId.equals(operationId)) actions.remove(index);
        }
        saveOfflineActions(context, actions);
    }
}

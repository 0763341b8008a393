/*
 * Shared helpers for the app's home-screen widgets. They turn the widget size reported by
 * AppWidgetManager, plus the system font scale, into a Fit layout plan. They keep per-account
 * tokens and cached data in one private SharedPreferences file. They build the PendingIntents used
 * for taps and format the money and status lines. Per-widget account choice goes through
 * accountKeyForWidget, and most readers call it first so that data, timestamps and failure flags
 * come from that account's scoped keys. updateAll and renderMyCard push the finished RemoteViews
 * back to AppWidgetManager.
 */
package ru.valtanor.crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Widgets {

    /**
     * Name of the single preferences file that holds the account registry, per-widget selections
     * and the scoped cache keys built by scopedKey.
     */
    static final String PREFS = "vo_widget";

    /**
     * Base URL written into prefs on every saveAccount call, whatever account is saved.
     */
    static final String DEFAULT_BASE = "https://portal.example";

    static final int COLOR_TEXT = 0xFFFFFFFF;
    static final int COLOR_GOOD = 0xFF4ADE80;
    static final int COLOR_BAD = 0xFFF87171;
    static final int COLOR_DIM = 0xFF9AA4B2;

    static final String ACTION_REFRESH = "ru.valtanor.crm.WIDGET_REFRESH";
    static final String ACTION_CASH_NEXT_PAGE = "ru.valtanor.crm.WIDGET_CASH_NEXT_PAGE";
    /**
     * Sentinel stored as a widget's account to pin it to the disconnected state. resolveAccountKey
     * returns it unchanged, so the widget does not fall back to the active account.
     */
    static final String DISCONNECTED_ACCOUNT = "__widget_disconnected__";

    /**
     * Layout budget in dp at font scale 1: a fixed part outside the rows, the height of each row,
     * and the most extra padding a row gets on each side.
     */
    private static final int FIT_FIXED_DP = 108;
    private static final int FIT_ROW_DP = 48;
    private static final int FIT_PAD_CAP_DP = 4;

    private Widgets() {}

    /**
     * Takes the preferred bound when the launcher reported it, otherwise the other bound clamped
     * to 0. An example: positive(0, 180) gives 180, and positive(0, -1) gives 0.
     */
    private static int positive(int preferred, int other) {
        if (preferred > 0) return preferred;
        return Math.max(0, other);
    }

    // Landscape takes the max width and min height, portrait the min width and max height.
    public static int[] sizeForBounds(int minW, int maxW, int minH, int maxH, boolean landscape) {
        int w = landscape ? positive(maxW, minW) : positive(minW, maxW);
        int h = landscape ? positive(minH, maxH) : positive(maxH, minH);
        return new int[]{w, h};
    }

    /**
     * Reads the four size options the launcher reports. A missing key counts as 0, and a null
     * bundle yields {0, 0}, which fit treats as unknown size.
     */
    public static int[] sizeForOptions(Bundle options, boolean landscape) {
        if (options == null) return new int[]{0, 0};
        return sizeForBounds(
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0),
                landscape);
    }

    /**
     * Layout plan for one widget instance. wDp and hDp stay 0 when the size is unknown. compact is
     * true when not even one row fits. rowDp and fixedDp are the font-scaled budgets, which
     * rowPadPxFor reuses so that its padding matches applySize.
     */
    static final class Fit {
        int wDp;
        int hDp;
        int rows;
        float rowSp;
        float totalSp;
        boolean showPct;
        boolean compact;
        int rowDp;
        int fixedDp;
        int rowPadPx;
    }

    /**
     * Font scale is clamped to 1..2, and each extra 1.0 of scale adds 16dp per row. At scale 1.5 a
     * row is 48 + 8 = 56dp.
     */
    private static int rowDpForFontScale(float fontScale) {
        float s = Math.max(1f, Math.min(2f, fontScale));
        return FIT_ROW_DP + Math.round((s - 1f) * 16f);
    }

    /**
     * Same clamping as the row budget, but the fixed part grows by 40dp per extra 1.0 of scale. At
     * scale 1.5 it is 108 + 20 = 128dp.
     */
    private static int fixedDpForFontScale(float fontScale) {
        float s = Math.max(1f, Math.min(2f, fontScale));
        return FIT_FIXED_DP + Math.round((s - 1f) * 40f);
    }

    /**
     * Caps how far text grows with the system font scale. sp units are already multiplied by
     * fontScale, so dividing by s and multiplying by min(s, 1.35) keeps the effective growth at no
     * more than 1.35x. At scale 1.5, 13sp becomes 13 * 1.35 / 1.5 = 11.7sp. At scale 1.35 or lower
     * the value is returned unchanged.
     */
    public static float scaledSp(float baseSp, float fontScale) {
        float s = Math.max(1f, fontScale);
        return baseSp * Math.min(s, 1.35f) / s;
    }

    /**
     * Counts how many whole rows fit below the fixed part, up to 12. At scale 1, 250dp gives (250
     * - 108) / 48 = 2 rows. Anything under 156dp gives 0, which marks the widget as compact.
     */
    public static int rowCountForHeight(int hDp, float fontScale) {
        int fixed = fixedDpForFontScale(fontScale);
        int row = rowDpForFontScale(fontScale);
        if (hDp < fixed + row) return 0;
        return Math.max(0, Math.min(12, (hDp - fixed) / row));
    }

    public static int rowCountForHeight(int hDp) {
        return rowCountForHeight(hDp, 1f);
    }

    /**
     * Spreads the leftover height evenly above and below each visible row, adding at most 4dp to
     * the 16dp base. At hDp 250 with 2 rows, leftover = 250 - 108 - 96 = 46, and 46 / 4 = 11 is
     * capped to 4, so the padding is 20dp. With no rows, or an unknown height, it keeps the
     * padding already stored in f.
     */
    public static int rowPadPxFor(Context c, Fit f, int rowCount) {
        int n = Math.max(0, rowCount);
        if (n <= 0 || f.hDp <= 0) return f.rowPadPx;
        int fixed = f.fixedDp > 0 ? f.fixedDp : FIT_FIXED_DP;
        int row = f.rowDp > 0 ? f.rowDp : FIT_ROW_DP;
        int leftover = Math.max(0, f.hDp - fixed - row * n);
        int gapDp = Math.min(FIT_PAD_CAP_DP, leftover / (n * 2));
        return dp2px(c, 16 + gapDp);
    }

    /**
     * Starts from defaults of 3 rows and unscaled-size text that is then font-scaled. It refines
     * them with applySize only when the launcher reports a positive width and height. Any
     * exception while reading options leaves the defaults in place, so callers always receive a
     * usable Fit.
     */
    public static Fit fit(Context c, AppWidgetManager mgr, int widgetId) {
        Fit f = new Fit();
        f.rows = 3;
        f.rowSp = 13;
        f.totalSp = 28;
        f.showPct = true;
        f.compact = false;
        float fs = c.getResources().getConfiguration().fontScale;
        fs = Math.max(1f, fs);
        f.fixedDp = fixedDpForFontScale(fs);
        f.rowDp = rowDpForFontScale(fs);
        f.rowSp = scaledSp(13f, fs);
        f.totalSp = scaledSp(28f, fs);
        try {
            f.rowPadPx = dp2px(c, 16f);
            Bundle o = mgr.getAppWidgetOptions(widgetId);
            if (o != null) {
                // Orientation picks which of the min/max bounds match what the launcher is
                // actually showing (see sizeForBounds).
                boolean land = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] size = sizeForOptions(o, land);
                int wDp = size[0];
                int hDp = size[1];
                if (wDp > 0 && hDp > 0) applySize(c, f, wDp, hDp);
            }
        } catch (Exception ignored) {}
        return f;
    }

    /**
     * Derives the rows, the padding and the text sizes from the real size. The same
     * leftover-per-row formula as rowPadPxFor is used, so both produce the same padding for the
     * same row count.
     */
    private static void applySize(Context c, Fit f, int wDp, int hDp) {
        f.wDp = wDp;
        f.hDp = hDp;
        float fs = c.getResources().getConfiguration().fontScale;
        fs = Math.max(1f, fs);
        f.fixedDp = fixedDpForFontScale(fs);
        f.rowDp = rowDpForFontScale(fs);
        f.rows = rowCountForHeight(hDp, fs);
        f.compact = (f.rows == 0);
        int gapDp = 0;
        if (f.rows > 0) {
            int leftover = Math.max(0, hDp - f.fixedDp - f.rows * f.rowDp);
            gapDp = Math.min(FIT_PAD_CAP_DP, leftover / (f.rows * 2));
        }
        f.rowPadPx = dp2px(c, 16 + gapDp);
        float rowSpBase = 13f;
        // When rows get at least 3dp of spare padding, the row text is bumped slightly, since
        // there is room for it.
        if (gapDp >= 3) rowSpBase = 13.5f;
        f.rowSp = scaledSp(rowSpBase, fs);
        float totalSpBase;
        // The total text size steps with height and is capped at 27 on narrow widgets. For
        // example, hDp 180 and wDp 240 pick 30, which the cap lowers to 27 before font scaling.
        if (hDp >= 260) totalSpBase = 34f;
        else if (hDp >= 170) totalSpBase = 30f;
        else totalSpBase = 26f;
        if (wDp < 250) totalSpBase = Math.min(totalSpBase, 27f);
        f.totalSp = scaledSp(totalSpBase, fs);
        // The percentage column is shown only from 210dp of width.
        f.showPct = wDp >= 210;
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
     * FLAG_IMMUTABLE is added from API 23, where the flag exists.
     */
    public static int piFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    /**
     * Three bands: 100 and above, 60 to 99, and below 60, including negative values.
     */
    public static int pctColor(int pct) {
        if (pct >= 100) return COLOR_GOOD;
        if (pct >= 60) return COLOR_DIM;
        return COLOR_BAD;
    }

    /**
     * Groups digits in threes from the right using non-breaking spaces, so the number never wraps
     * inside a widget row. 1234567 becomes "1 234 567", and -1500 becomes "-1 500".
     */
    public static String formatMoney(long value) {
        String s = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder(s.length() + 4);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            out.append(s.charAt(i));
            int rem = len - 1 - i;
            if (rem > 0 && rem % 3 == 0) out.append('\u00A0');
        }
        return (value < 0 ? "-" : "") + out.toString();
    }

    public static int dp2px(Context c, float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()));
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Joins a status text and an account label with a middle dot. If either is null or blank after
     * trimming, only the other one is returned.
     */
    public static String statusWithAccount(String text, String account) {
        String status = text == null ? "" : text.trim();
        String acc = account == null ? "" : account.trim();
        if (status.isEmpty()) return acc;
        if (acc.isEmpty()) return status;
        return status + " \u00B7 " + acc;
    }

    /**
     * Registry JSON maps each account key to an object with token and label. Malformed JSON yields
     * an empty object instead of an exception.
     */
    public static JSONObject accountRegistry(Context c) {
        try {
            String raw = prefs(c).getString("accounts", "{}");
            return new JSONObject(raw != null ? raw : "{}");
        } catch (JSONException ignored) {}
        return new JSONObject();
    }

    /**
     * Account keys with non-empty tokens, kept in registry order so that the first entry is a
     * stable fallback for resolveAccountKey. If the registry holds none, a single-token setup is
     * exposed under the key "legacy".
     */
    public static Map<String, String> accountTokens(Context c) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject registry = accountRegistry(c);
        Iterator<String> keys = registry.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject acc = registry.optJSONObject(key);
            String token = acc != null ? acc.optString("token", "") : "";
            if (!token.isEmpty()) out.put(key, token);
        }
        if (out.isEmpty()) {
            String legacy = prefs(c).getString("token", "");
            if (legacy != null && !legacy.isEmpty()) out.put("legacy", legacy);
        }
        return out;
    }

    /**
     * Resolution order: the disconnected sentinel first, then an explicit saved choice. A saved
     * key whose token has gone becomes disconnected rather than silently switching account. After
     * that comes the active account, and last the first known token. For example, saved "a" with
     * tokens {b} gives the sentinel, while saved "" with active "b" gives "b". With no tokens the
     * result is "".
     */
    public static String resolveAccountKey(String saved, String active, Map<String, String> tokens) {
        if (DISCONNECTED_ACCOUNT.equals(saved)) return DISCONNECTED_ACCOUNT;
        if (saved != null && !saved.isEmpty()) {
            if (tokens.containsKey(saved)) return saved;
            return DISCONNECTED_ACCOUNT;
        }
        if (active != null && tokens.containsKey(active)) return active;
        if (tokens.isEmpty()) return "";
        return tokens.keySet().iterator().next();
    }

    /**
     * Mirrors accountTokens, so that labels exist only for accounts that have a token. An entry
     * without a label falls back to its key.
     */
    public static Map<String, String> accountLabels(Context c) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject registry = accountRegistry(c);
        Iterator<String> keys = registry.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject acc = registry.optJSONObject(key);
            if (acc == null || acc.optString("token", "").isEmpty()) continue;
            out.put(key, acc.optString("label", key));
        }
        if (out.isEmpty()) {
            String token = prefs(c).getString("token", "");
            if (token != null && !token.isEmpty()) out.put("legacy", "Visual CRM");
        }
        return out;
    }

    /**
     * Widget ids of 0 or below skip the per-widget selection. The plain readData and pendingLine
     * overloads pass 0, so they resolve to the active or first account.
     */
    public static String accountKeyForWidget(Context c, int widgetId) {
        String saved = widgetId > 0 ? prefs(c).getString("account." + widgetId, "") : "";
        return resolveAccountKey(saved != null ? saved : "",
                prefs(c).getString("activeAccount", ""), accountTokens(c));
    }

    public static String accountLabelForWidget(Context c, int widgetId) {
        String key = accountKeyForWidget(c, widgetId);
        if (key.isEmpty() || DISCONNECTED_ACCOUNT.equals(key)) return "";
        String label = accountLabels(c).get(key);
        return label != null && !label.trim().isEmpty() ? label.trim() : key;
    }

    public static String tokenForWidget(Context c, int widgetId) {
        String key = accountKeyForWidget(c, widgetId);
        String token = accountTokens(c).get(key);
        return token != null ? token : "";
    }

    /**
     * Drops every per-widget key for the given ids, so a reused id starts from the default
     * account.
     */
    public static void clearWidgetSelection(Context c, int[] ids) {
        SharedPreferences.Editor ed = prefs(c).edit();
        for (int id : ids) {
            ed.remove("account." + id);
            ed.remove("type." + id);
            ed.remove("cashPage." + id);
        }
        ed.apply();
    }

    /**
     * Writes the sentinel instead of removing the key, because an empty selection would fall back
     * to the active account in resolveAccountKey.
     */
    public static void disconnectWidget(Context c, int widgetId) {
        if (widgetId <= 0) return;
        prefs(c).edit().putString("account." + widgetId, DISCONNECTED_ACCOUNT)
                .remove("cashPage." + widgetId)
                .apply();
    }

    /**
     * The legacy or empty account uses the unsuffixed key, which keeps single-account data where
     * it was. Otherwise "data" with account "a1" becomes "data.a1".
     */
    public static String scopedKey(String base, String account) {
        if (account == null || account.isEmpty() || "legacy".equals(account)) return base;
        return base + "." + account;
    }

    /**
     * Synchronized so that concurrent saves in this process do not lose registry entries between
     * reading and writing the prefs. The saved account also becomes the active one and the
     * unscoped token.
     */
    public static synchronized void saveAccount(Context c, String rawId, String label, String token) {
        if (token == null || token.isEmpty()) return;
        String id = normalizeAccountKey(rawId, token);
        String oldToken = accountTokens(c).get(id);
        JSONObject registry = accountRegistry(c);
        try {
            JSONObject acc = new JSONObject();
            acc.put("token", token);
            acc.put("label", label != null && !label.trim().isEmpty() ? label.trim() : id);
            registry.put(id, acc);
        } catch (JSONException ignored) {}
        SharedPreferences.Editor ed = prefs(c).edit()
                .putString("accounts", registry.toString())
                .putString("activeAccount", id)
                .putString("token", token)
                .putString("base", DEFAULT_BASE);
        // A changed or new token invalidates that account's cached data, timestamps and failure
        // state, so the widgets do not show results fetched with the previous credentials.
        if (!token.equals(oldToken)) {
            ed.remove(scopedKey("data", id));
            ed.remove(scopedKey("ts", id));
            ed.remove(scopedKey("lastTry", id));
            ed.remove(scopedKey("lastFail", id));
            ed.remove(scopedKey("lastErr", id));
            ed.remove(scopedKey("lastBase", id));
        }
        ed.apply();
    }

    /**
     * Ids outside 1 to 160 letters, digits, colon, underscore or hyphen are replaced with a key
     * derived from the token's hash. The same token therefore maps to the same key, and the dot
     * used by scopedKey never appears inside an account key.
     */
    private static String normalizeAccountKey(String rawId, String token) {
        String id = rawId == null ? "" : rawId.trim();
        if (!id.matches("[A-Za-z0-9:_-]{1,160}")) {
            id = "account:" + Integer.toHexString(token == null ? 0 : token.hashCode());
        }
        return id;
    }

    public static boolean isPhotographer(JSONObject data) {
        return data != null && "photographer".equals(data.optString("role", ""));
    }

    public static JSONObject readData(Context c) {
        return readData(c, 0);
    }

    /**
     * Returns cached data only for a connected account and only when the payload parses and has ok
     * set to true. Otherwise it returns null, which callers treat as having no data.
     */
    public static JSONObject readData(Context c, int widgetId) {
        String account = accountKeyForWidget(c, widgetId);
        if (DISCONNECTED_ACCOUNT.equals(account)) return null;
        String raw = prefs(c).getString(scopedKey("data", account), null);
        if ((raw == null || raw.isEmpty()) && "legacy".equals(account)) {
            raw = prefs(c).getString("data", null);
        }
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject data = new JSONObject(raw);
            if (data.optBoolean("ok", false)) return data;
        } catch (JSONException ignored) {}
        return null;
    }

    public static String statusWithAccount(Context c, int widgetId, String text) {
        return statusWithAccount(text, accountLabelForWidget(c, widgetId));
    }

    /**
     * The request code separates PendingIntents that share the same action, because extras alone
     * do not make them distinct.
     */
    public static PendingIntent refreshIntent(Context c, Class<?> provider, int reqCode) {
        Intent i = new Intent(c, provider);
        i.setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(c, reqCode, i, piFlags());
    }

    /**
     * The offset of 400000 plus the widget id gives each cash widget its own PendingIntent.
     * Without it, FLAG_UPDATE_CURRENT would let every widget share the last widget id put in the
     * extra.
     */
    public static PendingIntent cashNextPageIntent(Context c, int widgetId) {
        Intent i = new Intent(c, CashWidgetProvider.class);
        i.setAction(ACTION_CASH_NEXT_PAGE);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return PendingIntent.getBroadcast(c, 400000 + widgetId, i, piFlags());
    }

    /**
     * Uses the package's launcher entry when there is one, otherwise ConnectionActivity. NEW_TASK
     * is needed because the widget starts the activity from outside any task.
     */
    public static PendingIntent openAppIntent(Context c) {
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (launch == null) launch = new Intent(c, ConnectionActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, 10, launch, piFlags());
    }

    /**
     * Accepts only https URLs on the portal host, with no user info and with the default port or
     * 443. Any other URL throws IllegalArgumentException instead of returning an intent.
     */
    public static PendingIntent openUrlIntent(Context c, String url, int reqCode) {
        Uri uri = Uri.parse(url);
        boolean allowed = "https".equalsIgnoreCase(uri.getScheme())
                && "portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        if (!allowed) throw new IllegalArgumentException("Only the Visual CRM origin is allowed");
        Intent i = new Intent(c, WidgetActionActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri);
        return PendingIntent.getActivity(c, reqCode, i, piFlags());
    }

    /**
     * Redraws every placed instance of the four widget providers. A missing AppWidgetManager is
     * skipped without doing anything.
     */
    public static void updateAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        if (mgr == null) return;
        int[] cash = mgr.getAppWidgetIds(new ComponentName(c, CashWidgetProvider.class));
        for (int id : cash) CashWidgetProvider.updateWidget(c, mgr, id);
        int[] city = mgr.getAppWidgetIds(new ComponentName(c, CityWidgetProvider.class));
        for (int id : city) CityWidgetProvider.updateWidget(c, mgr, id);
        int[] universal = mgr.getAppWidgetIds(new ComponentName(c, UniversalWidgetProvider.class));
        for (int id : universal) UniversalWidgetProvider.updateWidget(c, mgr, id);
        int[] tasks = mgr.getAppWidgetIds(new ComponentName(c, TasksWidgetProvider.class));
        for (int id : tasks) TasksWidgetProvider.renderWidget(c, mgr, id);
    }

    /**
     * Draws the personal card. The sum comes from my.sum, or from the overall total when my or its
     * sum is absent. Optional rows are filled in a fixed order (checks, quest, rank, streak) until
     * fit.rows is used up. Padding is computed from the number of rows that will actually show.
     * For example, with fit.rows 2 and all four fields present, checks and quest are shown while
     * rank and streak are hidden.
     */
    public static void renderMyCard(Context c, AppWidgetManager mgr, int widgetId, JSONObject d,
                             Class<?> provider, int reqCode) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_my);
        v.setOnClickPendingIntent(R.id.root, openAppIntent(c));
        v.setOnClickPendingIntent(R.id.refresh_btn, refreshIntent(c, provider, reqCode));

        String city = c.getString(R.string.cash_label);
        String day = d.optString("date", "");
        v.setTextViewText(R.id.city_name, !day.isEmpty() ? city + " \u00B7 " + day : city);

        Fit fit = fit(c, mgr, widgetId);
        JSONObject m = d.optJSONObject("my");
        long mine = (m != null && !m.isNull("sum")) ? m.optLong("sum", 0L) : d.optLong("total", 0L);
        v.setTextViewText(R.id.my_sum, formatMoney(mine) + " \u20BD");
        v.setTextViewTextSize(R.id.my_sum, TypedValue.COMPLEX_UNIT_SP, fit.totalSp);

        boolean hasChecks = m != null && !m.isNull("checks");
        String quest = (m != null && !m.isNull("quest")) ? m.optString("quest", "") : "";
        String rank = (m != null && !m.isNull("rank")) ? m.optString("rank", "") : "";
        boolean hasStreak = m != null && !m.isNull("streak");

        int totalRows = (hasChecks ? 1 : 0) + (rank.isEmpty() ? 0 : 1)
                + (hasStreak ? 1 : 0) + (quest.isEmpty() ? 0 : 1);
        int visibleRows = Math.min(Math.max(0, fit.rows), totalRows);
        int pad = rowPadPxFor(c, fit, visibleRows);

        int shown = 0;
        if (hasChecks && shown < Math.max(0, fit.rows)) {
            v.setViewVisibility(R.id.my_checks, View.VISIBLE);
            v.setTextViewText(R.id.my_checks, c.getString(R.string.my_checks, m.optInt("checks", 0)));
            v.setViewPadding(R.id.my_checks, 0, pad, 0, pad);
            shown++;
        } else v.setViewVisibility(R.id.my_checks, View.GONE);

        if (!quest.isEmpty() && shown < Math.max(0, fit.rows)) {
            v.setViewVisibility(R.id.my_quest, View.VISIBLE);
            v.setTextViewText(R.id.my_quest, quest);
            v.setViewPadding(R.id.my_quest, 0, pad, 0, pad);
            shown++;
        } else v.setViewVisibility(R.id.my_quest, View.GONE);

        if (!rank.isEmpty() && shown < Math.max(0, fit.rows)) {
            v.setViewVisibility(R.id.my_rank, View.VISIBLE);
            v.setTextViewText(R.id.my_rank, c.getString(R.string.my_rank, rank));
            v.setViewPadding(R.id.my_rank, 0, pad, 0, pad);
            shown++;
        } else v.setViewVisibility(R.id.my_rank, View.GONE);

        if (hasStreak && shown < Math.max(0, fit.rows)) {
            v.setViewVisibility(R.id.my_streak, View.VISIBLE);
            v.setTextViewText(R.id.my_streak, c.getString(R.string.my_streak, m.optInt("streak", 0)));
            v.setViewPadding(R.id.my_streak, 0, pad, 0, pad);
        } else v.setViewVisibility(R.id.my_streak, View.GONE);

        v.setViewVisibility(R.id.city_order, View.VISIBLE);
        v.setTextViewText(R.id.city_order, updatedLine(c, d, widgetId));

        mgr.updateAppWidget(widgetId, v);
    }

    /**
     * Prefers the server-supplied updated text. Otherwise it formats the account's stored fetch
     * timestamp as HH:mm, or returns "" if nothing was ever stored.
     */
    public static String updatedTime(Context c, JSONObject d, int widgetId) {
        String time = d != null ? d.optString("updated", "") : "";
        if (time.isEmpty()) {
            String account = accountKeyForWidget(c, widgetId);
            long ts = prefs(c).getLong(scopedKey("ts", account), 0L);
            if (ts <= 0) return "";
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts));
        }
        return time;
    }

    public static String pendingLine(Context c) {
        return pendingLine(c, 0);
    }

    /**
     * The generic pending text is shown while a refresh runs or when no failure is recorded.
     * Otherwise the stored error is mapped to a login, permission, server or generic failure
     * message.
     */
    public static String pendingLine(Context c, int widgetId) {
        SharedPreferences prefs = prefs(c);
        String account = accountKeyForWidget(c, widgetId);
        boolean refreshing = prefs.getBoolean("refreshing", false);
        boolean failed = prefs.getBoolean(scopedKey("lastFail", account), false);
        // The refreshing flag is not scoped by account, so one refresh in progress affects this
        // line for every widget.
        if (refreshing || !failed) return statusWithAccount(c, widgetId, c.getString(R.string.cash_pending));
        String err = prefs.getString(scopedKey("lastErr", account), "");
        int code = errorKind(err != null ? err : "");
        String text = code == 401 ? c.getString(R.string.cash_needs_login)
                : code == 403 ? c.getString(R.string.permission_denied)
                : code == 500 ? c.getString(R.string.server_busy) : c.getString(R.string.update_failed);
        return statusWithAccount(c, widgetId, text);
    }

    /**
     * Matches case-insensitively, so "http 503" maps to 500. A response carrying ok=false also
     * counts as a server problem. Anything else is 0, the generic failure.
     */
    public static int errorKind(String err) {
        String safe = err == null ? "" : err.toUpperCase(Locale.ROOT);
        if (safe.contains("HTTP 401")) return 401;
        if (safe.contains("HTTP 403")) return 403;
        if (safe.matches(".*HTTP 5\\d\\d.*") || safe.contains("OK=FALSE")) return 500;
        return 0;
    }

    public static String needsLoginLine(Context c, int widgetId) {
        return statusWithAccount(c, widgetId, c.getString(R.string.cash_needs_login));
    }

    public static String updatedLine(Context c, JSONObject d) {
        return updatedLine(c, d, 0);
    }

    /**
     * Returns "" when no time is known. Otherwise it picks a state: refreshing (2) wins, then a
     * recorded failure (3), then data 30 minutes old or more (4), else fresh (5). Without data and
     * without refresh or failure, state 1 falls through to the plain updated text.
     */
    public static String updatedLine(Context c, JSONObject d, int widgetId) {
        String time = updatedTime(c, d, widgetId);
        if (time.isEmpty()) return "";
        SharedPreferences prefs = prefs(c);
        String account = accountKeyForWidget(c, widgetId);
        long ts = prefs.getLong(scopedKey("ts", account), 0L);
        // A missing timestamp counts as infinitely old, so cached data without a ts shows as old
        // rather than fresh.
        long age = ts <= 0 ? Long.MAX_VALUE : Math.max(0L, System.currentTimeMillis() - ts);
        boolean hasData = d != null;
        boolean refreshing = prefs.getBoolean("refreshing", false);
        boolean failed = prefs.getBoolean(scopedKey("lastFail", account), false);
        int state;
        if (!hasData) state = refreshing ? 2 : (failed ? 3 : 1);
        else if (refreshing) state = 2;
        else if (failed) state = 3;
        else if (age >= 30 * 60_000L) state = 4;
        else state = 5;
        if (state == 2) return statusWithAccount(c, widgetId, c.getString(R.string.updating_from, time));
        if (state == 3) {
            int code = errorKind(prefs.getString(scopedKey("lastErr", account), ""));
            // Unlike pendingLine, an unrecognised error keeps the last time visible through the
            // stale-cache text.
            String text = code == 401 ? c.getString(R.string.cash_needs_login)
                    : code == 403 ? c.getString(R.string.permission_denied)
                    : code == 500 ? c.getString(R.string.server_busy) : c.getString(R.string.stale_cache, time);
            return statusWithAccount(c, widgetId, text);
        }
        if (state == 4) return statusWithAccount(c, widgetId, c.getString(R.string.cache_old, time));
        return statusWithAccount(c, widgetId, c.getString(R.string.updated, time));
    }
}

/*
 * Draws one home-screen widget whose view (weekly money summary, first city's metrics, interviews,
 * exits, plan percentages, attention counters or a placeholder text) is chosen by a per-widget
 * setting and filled from JSON cached in Widgets. updateWidget builds a fresh RemoteViews, wires
 * the tap targets, hides every optional area, and then shows only the parts its chosen branch
 * fills, pushing the result to AppWidgetManager in a single call. All branches share fillRow,
 * applyRowPadding and bindCityClick, which address rows through the four parallel id arrays. The
 * lifecycle callbacks redraw on update or resize, start or reconcile FetchWorker's periodic job,
 * clear stored selections of deleted widgets, and queue an immediate fetch on refresh broadcasts.
 */
package ru.valtanor.crm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Универсальный провайдер виджета: тип (cash, city, interviews, exits, plan, my, attention)
 * хранится в настройках виджета, данные берутся из {@link Widgets}.
 */
public class UniversalWidgetProvider extends AppWidgetProvider {

    /**
     * The four arrays are parallel: index i names the row container, title, subtitle and value
     * views of the same row. Their length of 12 is why every branch caps its row count with
     * Math.min(12, ...), and fillRow would throw for an index outside 0..11.
     */
    public static final int[] rowIds   = {R.id.wrow0,   R.id.wrow1,   R.id.wrow2,   R.id.wrow3,   R.id.wrow4,   R.id.wrow5,   R.id.wrow6,   R.id.wrow7,   R.id.wrow8,   R.id.wrow9,   R.id.wrow10,  R.id.wrow11};
    public static final int[] titleIds = {R.id.wtitle0, R.id.wtitle1, R.id.wtitle2, R.id.wtitle3, R.id.wtitle4, R.id.wtitle5, R.id.wtitle6, R.id.wtitle7, R.id.wtitle8, R.id.wtitle9, R.id.wtitle10, R.id.wtitle11};
    public static final int[] subtitleIds={R.id.wsub0,   R.id.wsub1,   R.id.wsub2,   R.id.wsub3,   R.id.wsub4,   R.id.wsub5,   R.id.wsub6,   R.id.wsub7,   R.id.wsub8,   R.id.wsub9,   R.id.wsub10,  R.id.wsub11};
    public static final int[] valueIds = {R.id.wval0,   R.id.wval1,   R.id.wval2,   R.id.wval3,   R.id.wval4,   R.id.wval5,   R.id.wval6,   R.id.wval7,   R.id.wval8,   R.id.wval9,   R.id.wval10,  R.id.wval11};

    /**
     * Одинаковый вертикальный отступ (сверху и снизу) для каждой видимой строки.
     */
    public static void applyRowPadding(Context c, RemoteViews v, Widgets.Fit f, int visible) {
        // One padding value from the Fit and the visible count is applied as both top and bottom
        // padding, so every shown row gets the same vertical spacing.
        int p = Widgets.rowPadPxFor(c, f, visible);
        // Bounded by both the visible count and the array length, so a count above 12 pads only
        // the existing rows.
        for (int i = 0; i < visible && i < rowIds.length; i++) {
            v.setViewPadding(rowIds[i], 0, p, 0, p);
        }
    }

    /**
     * Rebuilds the whole widget from scratch on every call, reading the type from prefs and the
     * token and data from Widgets, and ends with one updateAppWidget call (except for the
     * photographer card, which returns early).
     */
    public static void updateWidget(Context c, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_universal);
        // Тап по шапке/фону -> открыть приложение, по значку -> принудительное обновление
        v.setOnClickPendingIntent(R.id.wroot, Widgets.openAppIntent(c));
        // The same provider class and code 23 are passed to renderMyCard below, so the
        // photographer card and this layout share the same refresh wiring.
        v.setOnClickPendingIntent(R.id.wrefresh, Widgets.refreshIntent(c, UniversalWidgetProvider.class, 23));

        // The type is stored per widget under "type.<id>" and defaults to "cash"; "cash" and any
        // unknown value fall through to the weekly summary branch at the end.
        String type = Widgets.prefs(c).getString("type." + id, "cash");
        // Кнопка + показывается только для типа cash; на остальных скрыта.
        if ("cash".equals(type)) {
            v.setViewVisibility(R.id.wadd, View.VISIBLE);
            // The request code 24 is fixed, unlike the per-row codes built from the widget id
            // below.
            v.setOnClickPendingIntent(R.id.wadd,
                Widgets.openUrlIntent(c, "https://portal.example/?wopen=expense", 24));
        } else {
            v.setViewVisibility(R.id.wadd, View.GONE);
        }

        String token = Widgets.tokenForWidget(c, id);
        // Token and data are both read before any branching, since the photographer check and the
        // state choice further down depend on them.
        JSONObject data = Widgets.readData(c, id);

        // Фотограф -> своя карточка.
        if (Widgets.isPhotographer(data)) {
            // This check runs before the token check, so a photographer's data gets its own card
            // even without a token, and this method returns without touching the views built
            // above.
            Widgets.renderMyCard(c, mgr, id, data, UniversalWidgetProvider.class, 23);
            return;
        }

        // Заголовок: название типа и дата данных.
        String date = data != null ? data.optString("date", "") : "";
        // Chained ternaries map the type to a caption string; "cash" and unknown types get
        // wm_type_managers. The date is appended only when present, for example "caption · date".
        String caption = "city".equals(type)          ? c.getString(R.string.wm_type_city)
                       : "interviews".equals(type) ? c.getString(R.string.wm_type_interviews)
                       : "exits".equals(type)      ? c.getString(R.string.wm_type_exits)
                       : "plan".equals(type)       ? c.getString(R.string.wm_type_plan)
                       : "attention".equals(type)  ? c.getString(R.string.wm_type_attention)
                       : "my".equals(type)         ? c.getString(R.string.wm_type_my)
                       : c.getString(R.string.wm_type_managers);
        if (!date.isEmpty()) caption += " · " + date;
        v.setTextViewText(R.id.wtitle, caption);

        // The Fit supplies the row budget (rows), text sizes (totalSp, rowSp) and the compact and
        // showPct flags used by every branch below.
        Widgets.Fit f = Widgets.fit(c, mgr, id);
        v.setTextViewTextSize(R.id.wtotal, TypedValue.COMPLEX_UNIT_SP, f.totalSp);

        // мягко очищаем строки
        for (int rid : rowIds) { v.setViewVisibility(rid, View.GONE); v.setOnClickPendingIntent(rid, null); }
        // The list stack, the empty text and the big total all start hidden, and rows lose their
        // click intents. Each branch then shows only what it fills, whatever the layout declares
        // by default.
        v.setViewVisibility(R.id.wempty, View.GONE);
        v.setViewVisibility(R.id.wliststack, View.GONE);
        v.setViewVisibility(R.id.wtotal, View.GONE);

        // Precedence: a missing or empty token always shows the login prompt, even if cached data
        // exists; a token with no data shows "…" as a pending state; only a token with data
        // reaches the type branches.
        if (token == null || token.isEmpty()) {
            v.setViewVisibility(R.id.wtotal, View.VISIBLE); v.setTextViewText(R.id.wtotal, "—");
            v.setTextViewText(R.id.wupdated, Widgets.needsLoginLine(c, id));
            v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_login));
        } else if (data == null) {
            v.setViewVisibility(R.id.wtotal, View.VISIBLE); v.setTextViewText(R.id.wtotal, "…");
            v.setTextViewText(R.id.wupdated, Widgets.pendingLine(c, id));
        } else {
            v.setTextViewText(R.id.wupdated, Widgets.updatedLine(c, data, id));
            if ("city".equals(type)) {
                // «Показатели города»: первый город, метрики строками.
                JSONArray cities = data.optJSONArray("cities");
                // Only the first element of "cities" is shown in this view; any other cities are
                // ignored.
                JSONObject firstCity = (cities != null && cities.length() > 0) ? cities.optJSONObject(0) : null;
                if (firstCity == null) {
                    v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_city));
                } else {
                    // The name falls back from "title" to "code" to an empty string, and it
                    // replaces the caption set earlier with an upper-cased city heading.
                    String cityName = firstCity.optString("title", firstCity.optString("code", ""));
                    String dpart = data.optString("date", "");
                    String head = cityName.toUpperCase(Locale.getDefault());
                    if (!dpart.isEmpty()) head += " · " + dpart;
                    v.setTextViewText(R.id.wtitle, head);          // заголовок = "ГОРОД · неделя"
                    v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                    v.setTextViewText(R.id.wtotal, Widgets.formatMoney(firstCity.optLong("sum", 0L)) + " ₽");

                    int rows = Math.min(12, f.rows);
                    if (rows > 0) {
                        v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                        int n = 0;
                        // Up to three rows: plan (only when planPct is present and not null,
                        // coloured by pctColor), exits (only when non-empty) and checks (always,
                        // defaulting to 0). The plan row needs no n < rows test because n is 0 and
                        // rows is positive here.
                        if (!firstCity.isNull("planPct")) { int plan = firstCity.optInt("planPct", 0); fillRow(v, f, n, c.getString(R.string.wm_plan), "", plan + "%", Widgets.pctColor(plan)); n++; }
                        String exits = firstCity.optString("exits", "");
                        if (!exits.isEmpty() && n < rows) { fillRow(v, f, n, c.getString(R.string.wm_exits), "", exits, Widgets.COLOR_TEXT); n++; }
                        if (n < rows) { fillRow(v, f, n, c.getString(R.string.wm_checks), "", Integer.toString(firstCity.optInt("checks", 0)), Widgets.COLOR_TEXT); n++; }
                        applyRowPadding(c, v, f, n);
                    }
                }
            } else if ("interviews".equals(type)) {
                JSONArray interviews = data.optJSONArray("interviews");
                // With no interviews, a compact widget shows only a big "0" while a larger one
                // shows the wm_no_interviews text.
                if (interviews == null || interviews.length() == 0) {
                    // На совсем маленьком виджете — только счётчик, без надписи «нет собеседований».
                    if (f.compact) { v.setViewVisibility(R.id.wtotal, View.VISIBLE); v.setTextViewText(R.id.wtotal, "0"); }
                    else { v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_interviews)); }
                } else {
                    int rows = Math.min(12, f.rows);
                    // With no row budget, the big total shows how many interviews there are
                    // instead of a list.
                    if (rows <= 0) {
                        v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                        v.setTextViewText(R.id.wtotal, Integer.toString(interviews.length()));
                    } else {
                        v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                        int n = 0;
                        for (int i = 0; i < interviews.length() && n < rows; i++) {
                            // Null entries are skipped without using up a row, so row n always
                            // stays packed to the next free slot.
                            JSONObject interview = interviews.optJSONObject(i); if (interview == null) continue;
                            String time = interview.optString("time", "");
                            String name = interview.optString("name", "");
                            String city = interview.optString("city", "");
                            String left = time.isEmpty() ? name : (time + " · " + name);
                            fillRow(v, f, n, left, "", city, Widgets.COLOR_DIM);
                            // fillRow painted the value (city) grey; this overrides the title to
                            // white so the time and name stand out.
                            v.setTextColor(titleIds[n], Widgets.COLOR_TEXT);
                            if (!interview.isNull("id")) {
                                // The id may be a number or a string in the JSON; String.valueOf
                                // turns either into the URL parameter.
                                String interviewId = String.valueOf(interview.opt("id"));
                                if (!interviewId.isEmpty()) {
                                    // The request code is widgetId * 100 + row, for example widget
                                    // 7 row 2 gives 702, so each row of each widget gets its own
                                    // PendingIntent instead of replacing another's.
                                    v.setOnClickPendingIntent(rowIds[n], Widgets.openUrlIntent(c,
                                        "https://portal.example/?wiv=" + Uri.encode(interviewId), id * 100 + n));
                                }
                            }
                            n++;
                        }
                        // n stays 0 only when every entry was null, in which case the list is
                        // hidden again in favour of the empty text.
                        if (n == 0) {
                            v.setViewVisibility(R.id.wliststack, View.GONE);
                            v.setViewVisibility(R.id.wempty, View.VISIBLE);
                            v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_interviews));
                        } else {
                            applyRowPadding(c, v, f, n);
                        }
                    }
                }
            } else if ("exits".equals(type)) {
                JSONArray cities = data.optJSONArray("cities");
                int rows = Math.min(12, f.rows);
                int n = 0, exitCities = 0;
                // The loop keeps going after the row budget is full so that exitCities counts
                // every city with a non-empty exits value; that count is shown only when rows <=
                // 0.
                if (cities != null) for (int i = 0; i < cities.length(); i++) {
                    JSONObject ct = cities.optJSONObject(i); if (ct == null) continue;
                    String ex = ct.optString("exits", "");
                    if (ex.isEmpty()) continue;
                    exitCities++;
                    if (n >= rows) continue;
                    String name = ct.optString("title", ct.optString("code", ""));
                    fillRow(v, f, n, name, "", ex, Widgets.COLOR_TEXT);
                    bindCityClick(c, v, n, ct.optString("code", ""), id);
                    n++;
                }
                // Three outcomes: no row budget gives the count, filled rows give the list, and no
                // matching city gives the wm_no_city text.
                if (rows <= 0) {
                    v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                    v.setTextViewText(R.id.wtotal, Integer.toString(exitCities));
                } else if (n > 0) {
                    v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                    applyRowPadding(c, v, f, n);
                }
                else if (rows > 0) { v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_city)); }
            } else if ("plan".equals(type)) {
                JSONArray cities = data.optJSONArray("cities");
                int rows = Math.min(12, f.rows);
                int n = 0, sum = 0, cnt = 0;
                // Cities whose planPct is missing or null are skipped entirely and do not count
                // toward the average; every other city adds to sum and cnt even past the row
                // budget.
                if (cities != null) for (int i = 0; i < cities.length(); i++) {
                    JSONObject ct = cities.optJSONObject(i); if (ct == null || ct.isNull("planPct")) continue;
                    int plan = ct.optInt("planPct", 0); sum += plan; cnt++;
                    if (n >= rows) continue;
                    fillRow(v, f, n, ct.optString("title", ct.optString("code", "")), "", plan + "%", Widgets.pctColor(plan));
                    bindCityClick(c, v, n, ct.optString("code", ""), id);
                    n++;
                }
                if (rows <= 0) {
                    v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                    if (cnt > 0) {
                        // The float division is rounded, for example plans 80, 90 and 80 give 250
                        // / 3 = 83.33 and thus "83%"; with no plans the total shows "—".
                        int avg = Math.round(sum / (float) cnt);
                        v.setTextViewText(R.id.wtotal, avg + "%");
                        v.setTextColor(R.id.wtotal, Widgets.pctColor(avg));
                    } else v.setTextViewText(R.id.wtotal, "—");
                } else if (n > 0) {
                    v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                    applyRowPadding(c, v, f, n);
                }
                else if (rows > 0) { v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_city)); }
            } else if ("attention".equals(type)) {
                JSONObject attention = data.optJSONObject("attention");
                if (attention == null) { v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_no_city)); }
                else {
                    String[] labels = { c.getString(R.string.wm_att_tasks), c.getString(R.string.wm_att_approvals), c.getString(R.string.wm_att_open_shifts), c.getString(R.string.wm_att_leads), c.getString(R.string.wm_att_risk) };
                    String[] keys = { "tasks", "approvals", "openShifts", "leads", "citiesAtRisk" };
                    // Negative counters are clamped to 0 before summing, for example tasks 3 and
                    // leads -2 give a total of 3.
                    int total = 0; for (String k : keys) total += Math.max(0, attention.optInt(k, 0));
                    int rows = Math.min(12, f.rows);
                    v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                    v.setTextViewText(R.id.wtotal, Integer.toString(total));
                    int n = 0;
                    // Only non-zero counters get a row, in the fixed order of keys, and all are
                    // painted red; labels and keys must stay index-aligned.
                    for (int i = 0; i < keys.length && n < rows; i++) {
                        int cnt = Math.max(0, attention.optInt(keys[i], 0));
                        if (cnt == 0) continue;
                        fillRow(v, f, n, labels[i], "", Integer.toString(cnt), Widgets.COLOR_BAD);
                        n++;
                    }
                    // When every counter is zero the big total shows 0, and if rows are available
                    // the wm_all_clear text appears beneath it.
                    if (n > 0) {
                        v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                        applyRowPadding(c, v, f, n);
                    }
                    else if (rows > 0) { v.setViewVisibility(R.id.wempty, View.VISIBLE); v.setTextViewText(R.id.wempty, c.getString(R.string.wm_all_clear)); }
                }
            } else if ("my".equals(type)) {
                // Режим «my»: только поясняющий текст.
                v.setViewVisibility(R.id.wempty, View.VISIBLE);
                // This branch shows only a text and no total or rows, even when data is present.
                v.setTextViewText(R.id.wempty, c.getString(R.string.wm_my_soon));
            } else {
                // Сводка недели. Большая строка — сумма недели.
                v.setViewVisibility(R.id.wtotal, View.VISIBLE);
                v.setTextViewText(R.id.wtotal, Widgets.formatMoney(data.optLong("total", 0L)) + " ₽");
                JSONArray cities = data.optJSONArray("cities");
                if (cities == null || cities.length() == 0) {
                    // Пустую неделю оставляем максимально тихой: одна большая сумма и короткая шапка.
                } else {
                    // cap is the smallest of the Fit's rows, 12 and the number of cities.
                    int cap = Math.min(f.rows, Math.min(12, cities.length()));
                    if (cap > 0) {
                        v.setViewVisibility(R.id.wliststack, View.VISIBLE);
                        for (int i = 0; i < cap; i++) {
                            // Here the row index equals the array index, so a null entry leaves
                            // its row hidden while later cities keep their own positions.
                            JSONObject ct = cities.optJSONObject(i); if (ct == null) continue;
                            String pct = ""; int pc = Widgets.COLOR_DIM;
                            if (!ct.isNull("planPct")) { int p = ct.optInt("planPct", 0); pct = p + "%"; pc = Widgets.pctColor(p); }
                            fillRow(v, f, i, ct.optString("title", ct.optString("code", "")), Widgets.formatMoney(ct.optLong("sum", 0L)) + " ₽", pct, pc);
                            // When the Fit says percentages don't fit, the value column is hidden
                            // after fillRow has already set it, leaving the name and the sum.
                            if (!f.showPct) v.setViewVisibility(valueIds[i], View.GONE);
                            bindCityClick(c, v, i, ct.optString("code", ""), id);
                        }
                        applyRowPadding(c, v, f, cap);
                    }
                }
            }
        }
        // Every branch except the photographer card arrives here, so all visibility and text
        // changes above reach the widget in one update.
        mgr.updateAppWidget(id, v);
    }

    /**
     * Shows row i and sets its three texts (null becomes ""), the value colour and one shared text
     * size. It also builds an accessibility description from the parts that are not empty.
     */
    public static void fillRow(RemoteViews v, Widgets.Fit f, int i, String title, String subtitle, String value, int valCol) {
        v.setViewVisibility(rowIds[i], View.VISIBLE);
        v.setTextViewText(titleIds[i], title != null ? title : "");
        v.setTextViewText(subtitleIds[i], subtitle != null ? subtitle : "");
        v.setTextViewText(valueIds[i], value != null ? value : "");
        v.setTextColor(valueIds[i], valCol);
        v.setTextViewTextSize(titleIds[i], TypedValue.COMPLEX_UNIT_SP, f.rowSp);
        v.setTextViewTextSize(subtitleIds[i], TypedValue.COMPLEX_UNIT_SP, f.rowSp);
        v.setTextViewTextSize(valueIds[i], TypedValue.COMPLEX_UNIT_SP, f.rowSp);
        // Non-empty parts are joined with ", ", for example title "Kazan", empty subtitle and
        // value "85%" give "Kazan, 85%".
        StringBuilder label = new StringBuilder();
        if (title != null && !title.isEmpty()) label.append(title);
        if (subtitle != null && !subtitle.isEmpty()) {
            if (label.length() > 0) label.append(", ");
            label.append(subtitle);
        }
        if (value != null && !value.isEmpty()) {
            if (label.length() > 0) label.append(", ");
            label.append(value);
        }
        v.setContentDescription(rowIds[i], label.toString());
    }

    /** Клик по строке города -> /?wcity=CODE. Для экранов с городами. */
    public static void bindCityClick(Context c, RemoteViews v, int row, String code, int widgetId) {
        // With an empty or null code the row keeps the null click intent set during the reset in
        // updateWidget.
        if (code == null || code.isEmpty()) return;
        // Uses the same widgetId * 100 + row request code scheme as the interview rows.
        v.setOnClickPendingIntent(rowIds[row], Widgets.openUrlIntent(c, "https://portal.example/?wcity=" + Uri.encode(code), widgetId * 100 + row));
    }

    @Override public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is redrawn on its own from the data already cached; this does not fetch
        // anything.
        for (int id : appWidgetIds) updateWidget(context, appWidgetManager, id);
    }

    @Override public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOptions) {
        // A resize changes the Fit (row budget, text sizes), so the widget is redrawn with the new
        // options.
        updateWidget(context, mgr, id);
    }

    @Override public final void onEnabled(Context context) {
        super.onEnabled(context);
        // Called by the framework when the first instance of this provider is placed, which makes
        // sure FetchWorker's periodic job is scheduled.
        FetchWorker.ensurePeriodic(context);
    }

    @Override public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Called when the last instance of this provider is removed; the periodic job is
        // reconciled rather than cancelled outright.
        FetchWorker.reconcilePeriodic(context);
    }

    @Override public final void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
        // Removes the stored per-widget selection for each deleted id.
        Widgets.clearWidgetSelection(context, ids);
    }

    @Override public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions to onUpdate, onEnabled and the
        // other callbacks, so an update broadcast both redraws from cache and continues below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // The custom refresh action, an update or an enable broadcast also queues an immediate
        // fetch, so the redraw from cache is followed by fresh data.
        if (Widgets.ACTION_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) FetchWorker.enqueueImmediate(context);
    }
}

/*
 * Keeps the home-screen city widget in step with stored data. The system callbacks for update,
 * resize, enable, disable and delete, plus a custom refresh broadcast, lead either to updateWidget
 * or to the FetchWorker schedule. updateWidget builds one RemoteViews from the widget's token and
 * stored JSON and picks one of four states: a photographer card, a sign-in prompt, a pending or
 * empty placeholder, or the full city card, whose rows are cut to the space that Widgets.fit
 * reports. Every path that does not return early ends by pushing the views to AppWidgetManager.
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

public class CityWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id is redrawn on its own from data already stored; no fetch starts here, and an
        // empty array does nothing.
        for (int id : ids) updateWidget(context, manager, id);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                                int appWidgetId, Bundle newOptions) {
        // The new size feeds Widgets.fit, which sets the sum's text size and how many rows the
        // card can show, so the whole view is rebuilt rather than patched.
        updateWidget(context, manager, appWidgetId);   // redraw on resize
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // The first widget placed makes sure the periodic pull is scheduled.
        FetchWorker.ensurePeriodic(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // the last widget of this class is gone: let the worker decide whether
        // the periodic pull is still needed
        FetchWorker.reconcilePeriodic(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass hands the standard broadcasts on to onUpdate, onEnabled and the other
        // callbacks, so an update broadcast first redraws from stored data and then also queues a
        // fetch below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (Widgets.ACTION_REFRESH.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            // A one-off fetch is queued on top of the periodic one, so a header tap or a system
            // update asks for fresh data right away.
            FetchWorker.enqueueImmediate(context);
        }
    }

    @Override
    public final void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
        // Removed ids have their per-widget selection cleared, so their entries do not outlive the
        // widgets.
        Widgets.clearWidgetSelection(context, ids);
    }

    /**
     * Builds the complete view for one widget id and pushes it. It is static and public so it can
     * be called without a provider instance.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_city);
        // header tap refreshes; card tap opens the app
        v.setOnClickPendingIntent(R.id.w_header, Widgets.refreshIntent(context, CityWidgetProvider.class, 22));
        String token = Widgets.tokenForWidget(context, appWidgetId);
        JSONObject data = Widgets.readData(context, appWidgetId);
        // a photographer account gets its own card layout
        if (Widgets.isPhotographer(data)) {
            // renderMyCard pushes its own views, so v is dropped and the method returns before the
            // final update.
            Widgets.renderMyCard(context, manager, appWidgetId, data,
                    CityWidgetProvider.class, 22);
            return;
        }
        // card tap opens the app on the first city: /?wcity=CODE
        JSONArray cities = data == null ? null : data.optJSONArray("cities");
        // Only the first city row is used. A missing or empty array leaves cityRow null, which
        // sends a signed-in user to the placeholder branch.
        JSONObject cityRow = cities != null && cities.length() > 0 ? cities.optJSONObject(0) : null;
        String cityCode = cityRow == null ? "" : cityRow.optString("code", "");
        if (!cityCode.isEmpty()) {
            // The request code always ends in 99, so it never equals the refresh code 22. For
            // example, id 3 gives 3 * 100 + 99 = 399.
            v.setOnClickPendingIntent(R.id.w_card, Widgets.openUrlIntent(context,
                    "https://portal.example/?wcity=" + Uri.encode(cityCode),
                    appWidgetId * 100 + 99));   // request code apart from the refresh one
        } else {
            // Without a city code the card tap just opens the app, with no city parameter.
            v.setOnClickPendingIntent(R.id.w_card, Widgets.openAppIntent(context));
        }
        // A missing token shows the sign-in state even when cached data exists.
        if (token == null || token.isEmpty()) {
            v.setTextViewText(R.id.w_title, context.getString(R.string.widget_title));
            v.setTextViewText(R.id.w_city, "—");
            v.setContentDescription(R.id.w_card, context.getString(R.string.widget_title)
                    + ", " + context.getString(R.string.widget_network_needed));
            // The w_drop view is visible only in this signed-out state.
            v.setViewVisibility(R.id.w_drop, View.VISIBLE);
            v.setViewVisibility(R.id.w_plan_bar, View.GONE);
            v.setViewVisibility(R.id.w_plan_text, View.GONE);
            v.setViewVisibility(R.id.w_exits, View.GONE);
            v.setViewVisibility(R.id.w_live, View.VISIBLE);
            v.setTextViewText(R.id.w_live, Widgets.needsLoginLine(context, appWidgetId));
        } else if (cityRow == null) {
            // signed in, but no city row to show
            v.setTextViewText(R.id.w_title, context.getString(R.string.widget_title));
            v.setTextViewText(R.id.w_city, "…");
            v.setViewVisibility(R.id.w_drop, View.GONE);
            v.setViewVisibility(R.id.w_plan_bar, View.GONE);
            v.setViewVisibility(R.id.w_plan_text, View.GONE);
            v.setViewVisibility(R.id.w_exits, View.GONE);
            v.setViewVisibility(R.id.w_live, View.VISIBLE);
            // A null data object means nothing has been stored for this widget yet. Data with no
            // city row shows the empty message instead.
            v.setTextViewText(R.id.w_live, data == null
                    ? Widgets.pendingLine(context, appWidgetId)   // nothing fetched yet
                    : context.getString(R.string.widget_empty));
            v.setContentDescription(R.id.w_card,
                    context.getString(R.string.widget_title) + ", "
                            + (data == null ? Widgets.pendingLine(context, appWidgetId)
                                    : context.getString(R.string.widget_empty)));
        } else {
            // the reference date rides with the city name in the title
            String dateLabel = data.optString("date", "");
            // The title falls back to the code when the row has no title.
            String cityName = cityRow.optString("title", cityRow.optString("code", ""));
            // A title of "Kazan" with no date label gives "KAZAN". With a label, the two parts are
            // joined by a middle dot.
            v.setTextViewText(R.id.w_title, dateLabel.isEmpty()
                    ? cityName.toUpperCase(Locale.getDefault())
                    : cityName.toUpperCase(Locale.getDefault()) + " \u00b7 " + dateLabel);
            // A missing sum prints as 0.
            v.setTextViewText(R.id.w_city, Widgets.formatMoney(cityRow.optLong("sum", 0)) + " ₽");
            v.setViewVisibility(R.id.w_drop, View.GONE);
            // rows appear in data order (plan, exits, stats) while the size allows
            Widgets.Fit fit = Widgets.fit(context, manager, appWidgetId);
            v.setTextViewTextSize(R.id.w_city, TypedValue.COMPLEX_UNIT_SP, fit.totalSp);
            // A negative row count from fit is treated as zero free slots.
            int slotsLeft = Math.max(0, fit.rows);
            // padding is spread over the rows that are actually printed
            int rowsToShow = Math.min(slotsLeft,
                    (cityRow.isNull("planPct") ? 0 : 1) + 1
                    + (cityRow.optString("exits", "").isEmpty() ? 0 : 1));   // plan + stats + exits, at most
            int rowPad = Widgets.rowPadPxFor(context, fit, rowsToShow);
            int shown = 0;
            if (!cityRow.isNull("planPct") && slotsLeft > 0) {
                int pct = cityRow.optInt("planPct", 0);
                v.setViewVisibility(R.id.w_plan_bar, View.VISIBLE);
                // Only the bar is clamped to 0–100. With pct = 130 the bar is full while the text
                // still reads 130.
                v.setProgressBar(R.id.w_plan_bar, 100, Math.max(0, Math.min(100, pct)), false);
                v.setViewVisibility(R.id.w_plan_text, View.VISIBLE);
                v.setTextViewText(R.id.w_plan_text, context.getString(R.string.widget_plan_fmt, pct));
                v.setTextColor(R.id.w_plan_text, Widgets.pctColor(pct));
                v.setViewPadding(R.id.w_plan_text, 0, rowPad, 0, rowPad);
                shown++; slotsLeft--;
            } else {
                v.setViewVisibility(R.id.w_plan_bar, View.GONE);
                v.setViewVisibility(R.id.w_plan_text, View.GONE);
            }
            String exits = cityRow.optString("exits", "");
            // The exits row prints only if the plan row left a slot free.
            if (!exits.isEmpty() && slotsLeft > 0) {
                v.setViewVisibility(R.id.w_exits, View.VISIBLE);
                v.setTextViewText(R.id.w_exits, exits);
                v.setViewPadding(R.id.w_exits, 0, rowPad, 0, rowPad);
                shown++; slotsLeft--;
            } else {
                v.setViewVisibility(R.id.w_exits, View.GONE);
            }
            // stats line carries the freshness suffix
            String updatedSuffix = Widgets.updatedLine(context, data, appWidgetId);
            int checks = cityRow.optInt("checks", 0);
            String stats = context.getString(R.string.widget_stats_fmt, checks);
            if (!updatedSuffix.isEmpty()) stats = stats + " · " + updatedSuffix;
            // The stats row is checked against fit.rows, not slotsLeft. With fit.rows = 2 and both
            // plan and exits shown, shown is 2 and stats are hidden.
            if (shown < fit.rows) {
                v.setViewVisibility(R.id.w_live, View.VISIBLE);
                v.setTextViewText(R.id.w_live, stats);
                v.setViewPadding(R.id.w_live, 0, rowPad, 0, rowPad);
            } else {
                v.setViewVisibility(R.id.w_live, View.GONE);
            }
            // spoken summary: city, sum, plan state, stats
            v.setContentDescription(R.id.w_card,
                    cityName + ", " + Widgets.formatMoney(cityRow.optLong("sum", 0)) + " ₽"
                    + (cityRow.isNull("planPct") ? ""
                            : ", " + context.getString(R.string.widget_plan_fmt, cityRow.optInt("planPct", 0)))
                    + ", " + stats);
        }
        // This is the only push for the city layout, so every visibility, text and padding above
        // must be set before it.
        manager.updateAppWidget(appWidgetId, v);
    }
}

/*
 * Renders a home-screen list of cached tasks into RemoteViews and starts background fetches.
 * Lifecycle callbacks schedule or reconcile the periodic FetchWorker, and refresh, update and
 * enable broadcasts enqueue a one-shot fetch. onUpdate and size changes call renderWidget for each
 * instance, which reads that widget's token and cached data through Widgets. It then shows one of
 * four states: login needed, data pending, empty list, or rows sized by Widgets.fit.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks home-screen widget: a list of tasks from the cached data.
 *
 * <p>Reads the cached {@code "tasks"} section ({@code count}, {@code overdue},
 * {@code items}) written by {@link FetchWorker}. The ↻ button enqueues a one-shot
 * {@link FetchWorker}. Layout capped at 8 rows: item <i>i</i> lives in
 * {@code row_container_i} with a {@code row_done_i} marker, the title and a
 * {@code row_due_i} date (red when overdue). Tapping a row opens that task.
 * Text sizes scale with the widget via {@link Widgets#fit}.
 */
public class TasksWidgetProvider extends AppWidgetProvider {

    /** Max list rows shown (must match the {@code row_container_*}/{@code row_done_*}/{@code row_title_*} ids in the layout). */
    private static final int MAX = 8;

    /**
     * The four slot arrays are indexed by the same row number n in renderWidget. Each must hold
     * MAX ids in matching order.
     */
    public static final int[] rowContainerIds = {
            R.id.row_container_0, R.id.row_container_1, R.id.row_container_2,
            R.id.row_container_3, R.id.row_container_4, R.id.row_container_5,
            R.id.row_container_6, R.id.row_container_7};
    public static final int[] rowDoneIds = {
            R.id.row_done_0, R.id.row_done_1, R.id.row_done_2,
            R.id.row_done_3, R.id.row_done_4, R.id.row_done_5,
            R.id.row_done_6, R.id.row_done_7};
    public static final int[] rowTitleIds = {
            R.id.row_title_0, R.id.row_title_1, R.id.row_title_2,
            R.id.row_title_3, R.id.row_title_4, R.id.row_title_5,
            R.id.row_title_6, R.id.row_title_7};
    public static final int[] rowDueIds = {
            R.id.row_due_0, R.id.row_due_1, R.id.row_due_2,
            R.id.row_due_3, R.id.row_due_4, R.id.row_due_5,
            R.id.row_due_6, R.id.row_due_7};

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // First instance placed → make sure the periodic fetch is scheduled.
        FetchWorker.ensurePeriodic(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Last instance removed → let the worker reconcile its periodic schedule.
        FetchWorker.reconcilePeriodic(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches to onUpdate and the other callbacks. An update broadcast
        // therefore renders from cache first and also enqueues a fresh fetch.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // The ↻, updates and first placement all refresh via a one-shot FetchWorker.
        if (Widgets.ACTION_REFRESH.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            FetchWorker.enqueueImmediate(context);
        }
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops the per-widget selection Widgets keeps for the removed ids.
        Widgets.clearWidgetSelection(context, appWidgetIds);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // Renders only from the current cache; any fetching is started from onReceive.
        for (int id : appWidgetIds) renderWidget(context, mgr, id);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
        // A resize changes what Widgets.fit returns, so the rows and text sizes must be
        // recomputed.
        renderWidget(context, mgr, appWidgetId);
    }

    public static void renderWidget(Context context, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.tasks_widget);

        // Uses a fixed request code 25, unlike the header and rows, whose codes depend on the
        // widget id.
        views.setOnClickPendingIntent(R.id.refresh,
                Widgets.refreshIntent(context, TasksWidgetProvider.class, 25));
        // Tapping the header opens the tasks page.
        int base = widgetId * 100;
        // Codes come from base = widgetId * 100: the header uses base + 99 and rows use base + 0
        // to base + 7. For widget 3 this gives 399 for the header and 300–307 for the rows, so
        // each widget gets its own PendingIntents.
        views.setOnClickPendingIntent(R.id.header_body,
                Widgets.openUrlIntent(context, "https://portal.example/?wopen=tasks", base + 99));

        // fit supplies totalSp for the header count, rowSp for row text and rows, the number of
        // rows that fit.
        Widgets.Fit fit = Widgets.fit(context, mgr, widgetId);
        views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, fit.totalSp);

        // The token is checked before the data. With no token, the login state wins even when
        // cached data exists.
        String token = Widgets.tokenForWidget(context, widgetId);
        JSONObject data = Widgets.readData(context, widgetId);

        // Reset every row slot, then re-fill the ones we need — a re-render must
        // not leave stale click-intents/visibility from the last pass.
        for (int slot = 0; slot < MAX; slot++) {
            views.setViewVisibility(rowContainerIds[slot], View.GONE);
            views.setOnClickPendingIntent(rowContainerIds[slot], null);
        }
        // Both the list and the message start hidden. Each branch below turns on only what it
        // needs.
        views.setViewVisibility(R.id.rows, View.GONE);
        views.setViewVisibility(R.id.message, View.GONE);

        if (token == null || token.isEmpty()) {
            views.setTextViewText(R.id.sub, context.getString(R.string.widget_tasks_sub));
            views.setTextViewText(R.id.total, "—");
            views.setTextViewText(R.id.msg_line, Widgets.needsLoginLine(context, widgetId));
            views.setViewVisibility(R.id.message, View.VISIBLE);
            views.setTextViewText(R.id.message, context.getString(R.string.widget_setup));
            mgr.updateAppWidget(widgetId, views);
            return;
        }

        // The token exists but nothing is cached yet. The count shows an ellipsis and neither
        // message nor rows appear.
        if (data == null) {
            views.setTextViewText(R.id.sub, context.getString(R.string.widget_tasks_sub));
            views.setTextViewText(R.id.total, "…");
            views.setTextViewText(R.id.msg_line, Widgets.pendingLine(context, widgetId));
            mgr.updateAppWidget(widgetId, views);
            return;
        }

        // A missing "tasks" section yields count 0 and no items, which leads to the empty state
        // below.
        JSONObject sec = data.optJSONObject("tasks");
        int count = sec != null ? sec.optInt("count", 0) : 0;
        int overdue = sec != null ? sec.optInt("overdue", 0) : 0;
        JSONArray items = sec != null ? sec.optJSONArray("items") : null;

        String date = data.optString("date", "");
        String sub = context.getString(R.string.widget_tasks_sub);
        views.setTextViewText(R.id.sub, date.isEmpty() ? sub : sub + " · " + date);
        views.setTextViewText(R.id.total, Integer.toString(count));
        String line = Widgets.updatedLine(context, data, widgetId);
        // For example, overdue = 2 gives the formatted overdue string plus " · " and the updated
        // line, in red. Otherwise only the updated line is shown, in grey.
        if (overdue > 0) {
            String od = context.getString(R.string.widget_tasks_overdue, overdue);
            String updated = Widgets.updatedLine(context, data, widgetId);
            if (!updated.isEmpty()) {
                od += " · " + updated;
            }
            views.setTextViewText(R.id.msg_line, od);
            views.setTextColor(R.id.msg_line, Widgets.COLOR_BAD);
        } else {
            views.setTextViewText(R.id.msg_line, line);
            views.setTextColor(R.id.msg_line, 0xFF6B7280);
        }

        // count comes from the section, not the array. If count is 0 the empty message shows even
        // when items is non-empty.
        if (count == 0 || items == null || items.length() == 0) {
            views.setViewVisibility(R.id.message, View.VISIBLE);
            views.setTextViewText(R.id.message, context.getString(R.string.widget_tasks_empty));
            mgr.updateAppWidget(widgetId, views);
            return;
        }

        // For example, fit.rows = 5 with 12 items gives 5 rows. If fit.rows is 0 or less, only the
        // header is drawn.
        int filled = Math.min(fit.rows, Math.min(MAX, items.length()));
        if (filled <= 0) {
            mgr.updateAppWidget(widgetId, views);
            return;
        }
        views.setViewVisibility(R.id.rows, View.VISIBLE);
        // Padding depends on the number of rows being drawn.
        int padPx = Widgets.rowPadPxFor(context, fit, filled);
        int n = 0;
        // n counts filled slots and i counts items. Null entries are skipped without using a slot,
        // so slots stay contiguous, but fewer than filled rows may appear.
        for (int i = 0; i < items.length() && n < filled; i++) {
            JSONObject t = items.optJSONObject(i);
            if (t == null) continue;
            boolean over = t.optBoolean("overdue", false);

            views.setViewVisibility(rowContainerIds[n], View.VISIBLE);
            views.setViewPadding(rowContainerIds[n], 0, padPx, 0, padPx);
            // The done marker is green for normal tasks and red for overdue ones.
            views.setTextColor(rowDoneIds[n], over ? Widgets.COLOR_BAD : Widgets.COLOR_GOOD);
            String title = t.optString("title", "");
            String due = t.optString("due", "");
            views.setTextViewText(rowTitleIds[n], title);
            views.setTextViewText(rowDueIds[n], due);
            views.setTextColor(rowDueIds[n], over ? Widgets.COLOR_BAD : Widgets.COLOR_DIM);
            views.setTextViewTextSize(rowTitleIds[n], TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
            views.setTextViewTextSize(rowDueIds[n], TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
            views.setTextViewTextSize(rowDoneIds[n], TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
            // isNull covers both a missing id and a JSON null, giving "". A numeric id such as 42
            // becomes "42".
            String tid = t.isNull("id") ? "" : String.valueOf(t.opt("id"));
            // Tapping the row opens the tasks page with ?wtask=<id>.
            if (!tid.isEmpty()) {
                // A row without an id keeps the null click intent set during the reset.
                views.setOnClickPendingIntent(rowContainerIds[n],
                        Widgets.openUrlIntent(context,
                                "https://portal.example/?wtask=" + Uri.encode(tid),
                                base + n));
            }
            // Gives a spoken label such as "title, due" and appends the overdue string formatted
            // with 1 when the task is overdue.
            views.setContentDescription(rowContainerIds[n], title + (due.isEmpty() ? "" : ", " + due)
                    + (over ? ", " + context.getString(R.string.widget_tasks_overdue, 1) : ""));
            n++;
        }

        // All row changes reach the widget only through this single update.
        mgr.updateAppWidget(widgetId, views);
    }
}

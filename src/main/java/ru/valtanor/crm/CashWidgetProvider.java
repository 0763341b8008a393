/*
 * Home-screen widget showing a cash total and a paged list of per-city sums. Broadcasts drive it:
 * enable and disable manage the periodic fetch, refresh and update actions queue an immediate
 * fetch, and the next-page action bumps a per-widget page counter in preferences and redraws.
 * updateWidget rebuilds every view from the widget's stored token and data plus the size fit,
 * choosing among login-needed, pending, photographer card, compact and full-row layouts. The page
 * counter is stored unbounded and folded into range only at draw time.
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
 * Cash-by-city widget: a total plus per-city sums, paged over the
 * twelve row slots of the layout.
 */
public class CashWidgetProvider extends AppWidgetProvider {

	// 12 row slots. Index i of each array belongs to the same row; the
	// ordering has to match the layout file.
	public static final int[] ROW_IDS = {
		R.id.widget_cash_row_1,  R.id.widget_cash_row_2,  R.id.widget_cash_row_3,
		R.id.widget_cash_row_4,  R.id.widget_cash_row_5,  R.id.widget_cash_row_6,
		R.id.widget_cash_row_7,  R.id.widget_cash_row_8,  R.id.widget_cash_row_9,
		R.id.widget_cash_row_10, R.id.widget_cash_row_11, R.id.widget_cash_row_12
	};
	/**
	 * Title, sum and percent arrays share the ROW_IDS indexing, twelve entries each.
	 */
	public static final int[] ROW_TITLE_IDS = {
		R.id.widget_cash_row_1_title,  R.id.widget_cash_row_2_title,  R.id.widget_cash_row_3_title,
		R.id.widget_cash_row_4_title,  R.id.widget_cash_row_5_title,  R.id.widget_cash_row_6_title,
		R.id.widget_cash_row_7_title,  R.id.widget_cash_row_8_title,  R.id.widget_cash_row_9_title,
		R.id.widget_cash_row_10_title, R.id.widget_cash_row_11_title, R.id.widget_cash_row_12_title
	};
	public static final int[] ROW_SUM_IDS = {
		R.id.widget_cash_row_1_sum,  R.id.widget_cash_row_2_sum,  R.id.widget_cash_row_3_sum,
		R.id.widget_cash_row_4_sum,  R.id.widget_cash_row_5_sum,  R.id.widget_cash_row_6_sum,
		R.id.widget_cash_row_7_sum,  R.id.widget_cash_row_8_sum,  R.id.widget_cash_row_9_sum,
		R.id.widget_cash_row_10_sum, R.id.widget_cash_row_11_sum, R.id.widget_cash_row_12_sum
	};
	public static final int[] ROW_PCT_IDS = {
		R.id.widget_cash_row_1_pct,  R.id.widget_cash_row_2_pct,  R.id.widget_cash_row_3_pct,
		R.id.widget_cash_row_4_pct,  R.id.widget_cash_row_5_pct,  R.id.widget_cash_row_6_pct,
		R.id.widget_cash_row_7_pct,  R.id.widget_cash_row_8_pct,  R.id.widget_cash_row_9_pct,
		R.id.widget_cash_row_10_pct, R.id.widget_cash_row_11_pct, R.id.widget_cash_row_12_pct
	};

	@Override public final void onEnabled(Context context) {
		super.onEnabled(context);
		// Called when the first instance is added, to start the periodic fetch.
		FetchWorker.ensurePeriodic(context);
	}

	@Override public final void onDisabled(Context context) {
		super.onDisabled(context);
		// Called when the last instance is removed.
		FetchWorker.reconcilePeriodic(context);
	}

	@Override public final void onReceive(Context context, Intent intent) {
		// super.onReceive runs first, so the standard actions still reach onUpdate, onDeleted and
		// the other callbacks before the handling below.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (Widgets.ACTION_CASH_NEXT_PAGE.equals(action)) {
			int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// An intent without a widget id is ignored.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				int current = Widgets.prefs(context).getInt(
					"cashPage." + appWidgetId, 0);
				// No wrapping here; updateWidget folds it back. Example: with 3 pages, counter 2
				// becomes 3 and the widget draws page 0.
				int nextIndex = current + 1;
				Widgets.prefs(context).edit()
					.putInt("cashPage." + appWidgetId,
						nextIndex)
					.apply();
				AppWidgetManager wm = AppWidgetManager.getInstance(context);
				updateWidget(context, wm, appWidgetId);
			}
			// Returns so that flipping a page never queues a fetch.
			return;
		}
		if (Widgets.ACTION_REFRESH.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			// An update broadcast both queues a fetch here and, through super.onReceive, redraws
			// from the stored data.
			FetchWorker.enqueueImmediate(context);
		}
	}

	@Override public final void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			updateWidget(context, appWidgetManager, id);
		}
	}

	@Override public final void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
		// A resize changes the fit, so rows and text sizes are recomputed.
		updateWidget(context, manager, appWidgetId);
	}

	@Override public final void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Per-widget selection is cleared for each removed id.
		Widgets.clearWidgetSelection(context, appWidgetIds);
	}

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(
			context.getPackageName(), R.layout.widget_cash);
		views.setOnClickPendingIntent(R.id.widget_cash_root,
			Widgets.openAppIntent(context));
		views.setOnClickPendingIntent(R.id.widget_cash_refresh,
			Widgets.refreshIntent(context, CashWidgetProvider.class, 21));
		// Tapping the paginator advances this widget instance to the
		// next page of cities.
		views.setOnClickPendingIntent(R.id.widget_cash_next_page,
			Widgets.cashNextPageIntent(context, appWidgetId));
		// Hidden on every render; only the data branch with more than one page shows it again.
		views.setViewVisibility(R.id.widget_cash_next_page, View.GONE);
		// The expense button opens the expense page.
		views.setOnClickPendingIntent(R.id.widget_cash_expense,
			Widgets.openUrlIntent(context, "https://portal.example/?wopen=expense", 24));

		// Hide all rows; the visible ones are shown again below.
		for (int i = 0; i < ROW_IDS.length; i++) {
			views.setViewVisibility(ROW_IDS[i], View.GONE);
			// Clearing each row's click intent means a row shown below gets a link only if its
			// city has a code.
			views.setOnClickPendingIntent(ROW_IDS[i], null);
		}

		// fit, token and data are read fresh on every render; data is null until a fetch has
		// stored some.
		Widgets.Fit fit = Widgets.fit(context, appWidgetManager, appWidgetId);
		String token = Widgets.tokenForWidget(context, appWidgetId);
		JSONObject data = Widgets.readData(context, appWidgetId);

		// Photographers get their own card instead.
		if (Widgets.isPhotographer(data)) {
			// Returns before updateAppWidget, so the views built above are never sent for this
			// instance.
			Widgets.renderMyCard(context, appWidgetManager, appWidgetId, data,
				CashWidgetProvider.class, 21);
			return;
		}

		// The total text size is set in every state.
		views.setTextViewTextSize(R.id.widget_cash_total, TypedValue.COMPLEX_UNIT_SP, fit.totalSp);

		// No token shows a dash and the login line; a token without data shows an ellipsis and the
		// pending line; otherwise the stored data is drawn.
		if (token == null || token.isEmpty()) {
			views.setTextViewText(R.id.widget_cash_week,
				context.getString(R.string.cash_widget_header));
			views.setTextViewText(R.id.widget_cash_total, "—");
			views.setTextViewText(R.id.widget_cash_updated,
				Widgets.needsLoginLine(context, appWidgetId));
			views.setViewVisibility(R.id.widget_cash_subtitle, View.VISIBLE);
			views.setViewVisibility(R.id.widget_cash_rows, View.GONE);
		} else if (data == null) {
			views.setTextViewText(R.id.widget_cash_week,
				context.getString(R.string.cash_widget_header));
			views.setTextViewText(R.id.widget_cash_total, "…");
			views.setTextViewText(R.id.widget_cash_updated,
				Widgets.pendingLine(context, appWidgetId));
			views.setViewVisibility(R.id.widget_cash_subtitle, View.GONE);
			views.setViewVisibility(R.id.widget_cash_rows, View.GONE);
		} else {
			String week = data.optString("date", "");
			String headerText = context.getString(R.string.cash_widget_header);
			// Example: a date value of W1 gives the header followed by " · W1"; an empty or
			// missing date leaves the header alone.
			if (!week.isEmpty()) headerText = headerText + " · " + week;
			views.setTextViewText(R.id.widget_cash_week, headerText);

			long total = data.optLong("total", 0L);
			views.setTextViewText(R.id.widget_cash_total,
				Widgets.formatMoney(total) + " ₽");
			views.setViewVisibility(R.id.widget_cash_subtitle, View.GONE);

			JSONArray cities = data.optJSONArray("cities");
			// Kept so the compact branch can append the city to this same line.
			String updatedLine = Widgets.updatedLine(context, data, appWidgetId);
			views.setTextViewText(R.id.widget_cash_updated, updatedLine);

			int cityCount = cities == null ? 0 : cities.length();
			boolean compact = fit.compact;
			// Compact mode shows one city per page; otherwise fit.rows is clamped to 0..12.
			// Example: 7 cities and fit.rows 3 give perPage 3 and pageCount (7 + 2) / 3 = 3.
			int perPage = cityCount <= 0
				? 0
				: (compact ? 1 : Math.max(0, Math.min(fit.rows, ROW_IDS.length)));
			int pageCount = cityCount <= 0 || perPage <= 0
				? 0
				: ((cityCount + perPage - 1) / perPage);
			int cashPage = Widgets.prefs(context).getInt(
				"cashPage." + appWidgetId, 0);
			// The double modulo keeps the page in range even for a negative value: counter 4 with
			// 3 pages gives 1, counter -1 gives 2.
			int currentPage = pageCount <= 0
				? 0
				: ((cashPage % pageCount) + pageCount) % pageCount;
			// Written back only when wrapping changed it, so the next tap continues from the page
			// on screen.
			if (currentPage != cashPage) {
				Widgets.prefs(context).edit()
					.putInt("cashPage." + appWidgetId,
						currentPage).apply();
			}
			// Example: page 2 with perPage 3 starts at city 6.
			int currentPageStartIndex = currentPage > 0 && perPage > 0
				? currentPage * perPage
				: 0;
			if (pageCount > 1) {
				views.setViewVisibility(R.id.widget_cash_next_page, View.VISIBLE);
				// Page numbers are shown 1-based.
				views.setTextViewText(R.id.widget_cash_next_page,
					context.getString(R.string.cash_widget_page, currentPage + 1, pageCount));
				views.setContentDescription(R.id.widget_cash_next_page,
					context.getString(R.string.cash_widget_page_description,
						currentPage + 1, pageCount));
			}

			// Compact widgets show one city, appended to the status line,
			// and keep the rows container hidden.
			if (fit.compact && cityCount > 0) {
				// optJSONObject gives null for a missing or non-object entry, which skips the city
				// text and link.
				JSONObject row = cities.optJSONObject(currentPageStartIndex);
				if (row != null) {
					String cityCode  = row.optString("code", "");
					String cityTitle = row.optString("title", cityCode);
					String cityTotal = Widgets.formatMoney(row.optLong("sum", 0L)) + " ₽";
					views.setTextViewText(R.id.widget_cash_updated,
						updatedLine + " · " + cityTitle + " · " + cityTotal);
					if (!cityCode.isEmpty()) {
						// Request code appWidgetId * 100 + city index keeps each city link's
						// PendingIntent distinct from the others.
						views.setOnClickPendingIntent(R.id.widget_cash_root,
							Widgets.openUrlIntent(context, "https://portal.example/?wcity=" + Uri.encode(cityCode),
								appWidgetId * 100 + currentPageStartIndex));
					}
				}
				views.setViewVisibility(R.id.widget_cash_rows, View.GONE);
			} else if (fit.rows == 0 || cityCount == 0) {
				views.setViewVisibility(R.id.widget_cash_rows, View.GONE);
			} else {
				views.setViewVisibility(R.id.widget_cash_rows, View.VISIBLE);
				int pageStart = Math.max(0, currentPageStartIndex);
				// The last page may be short: 7 cities, perPage 3 and start 6 give one visible
				// row.
				int visibleRows = cityCount <= 0 || perPage <= 0 || pageStart >= cityCount
					? 0
					: Math.min(perPage, cityCount - pageStart);
				// Padding depends on how many rows are actually filled, not on the page size.
				int rowPadPx = Widgets.rowPadPxFor(context, fit, visibleRows);
				for (int i = 0; i < ROW_IDS.length; i++) {
					if (i >= visibleRows) {
						views.setViewVisibility(ROW_IDS[i], View.GONE);
						continue;
					}
					int cityIndex = pageStart + i;
					JSONObject row = cities.optJSONObject(cityIndex);
					// A non-object entry leaves its slot hidden instead of showing blanks.
					if (row == null) {
						views.setViewVisibility(ROW_IDS[i], View.GONE);
						continue;
					}
					views.setViewVisibility(ROW_IDS[i], View.VISIBLE);
					views.setViewPadding(ROW_IDS[i], 0, rowPadPx, 0, rowPadPx);
					views.setTextViewTextSize(ROW_TITLE_IDS[i],
						TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
					views.setTextViewTextSize(ROW_SUM_IDS[i],
						TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
					views.setTextViewTextSize(ROW_PCT_IDS[i],
						TypedValue.COMPLEX_UNIT_SP, fit.rowSp);
					String cityCode = row.optString("code", "");
					if (!cityCode.isEmpty()) {
						views.setOnClickPendingIntent(ROW_IDS[i],
							Widgets.openUrlIntent(context, "https://portal.example/?wcity=" + Uri.encode(cityCode),
								appWidgetId * 100 + cityIndex));
					}
					// The title falls back to the code, then to an empty string.
					String title = row.optString("title", row.optString("code", ""));
					String sumText = Widgets.formatMoney(row.optLong("sum", 0L)) + " ₽";
					views.setTextViewText(ROW_TITLE_IDS[i], title);
					views.setTextViewText(ROW_SUM_IDS[i], sumText);
					// The percent column shows only when the fit allows it,
					// and stays empty when the row has no plan.
					views.setViewVisibility(ROW_PCT_IDS[i],
						fit.showPct ? View.VISIBLE : View.GONE);
					// isNull is true for both a missing key and an explicit JSON null; the colour
					// is set only when a percent is shown.
					if (row.isNull("planPct")) {
						views.setTextViewText(ROW_PCT_IDS[i], "");
					} else {
						int pct = row.optInt("planPct", 0);
						views.setTextViewText(ROW_PCT_IDS[i], pct + "%");
						views.setTextColor(ROW_PCT_IDS[i],
							Widgets.pctColor(pct));
					}
					// The spoken description repeats title and sum and adds the formatted percent
					// only when a plan value exists.
					String cd = title + ", " + sumText
						+ (row.isNull("planPct") ? "" : ", " + context.getString(
							R.string.cash_widget_plan_description, row.optInt("planPct", 0)));
					views.setContentDescription(ROW_IDS[i], cd);
				}
			}
		}

		// Single push at the end; every path except the photographer card reaches it.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}

/*
 * Builds and refreshes the quick-actions home-screen widget. onUpdate, for each id, and
 * size-option changes both go through updateWidget. It reads the widget's current size, chooses a
 * compact or regular layout, and wires the open-CRM button and four section buttons through
 * addQuickAction. It then scales the label text and pushes the views to AppWidgetManager.
 */
package ru.valtanor.crm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class QuickActionsWidgetProvider extends AppWidgetProvider {
    /**
     * Links one button to a portal URL that opens the given CRM section. The request code differs
     * per widget and action, so each button gets its own PendingIntent; for example, widget 7 and
     * action 2 give 7*31+4100+2 = 4319. A path outside CrmSections.sections throws before the URL
     * is built, since the path is appended without encoding.
     */
    public static void addQuickAction(
            Context context,
            RemoteViews views,
            int viewId,
            int appWidgetId,
            int actionIndex,
            String path) {
        int requestCode = appWidgetId * 31 + 4100 + actionIndex;
        if (!CrmSections.sections.contains(path)) {
            throw new IllegalArgumentException("Unsupported quick action");
        }
        String url = "https://portal.example/?source=android-widget&appv=48&wopen="
                + path;
        views.setOnClickPendingIntent(viewId, Widgets.openUrlIntent(context, url, requestCode));
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, manager, appWidgetId);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
        updateWidget(context, manager, appWidgetId);
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        Bundle options = manager.getAppWidgetOptions(appWidgetId);

        int[] widgetSize = Widgets.sizeForOptions(
                options,
                context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE);

        // Low widgets get the compact layout.
        boolean compact = widgetSize[1] == 0 || widgetSize[1] < 122;
        // A height of 0 (size not reported) also selects the compact layout, as does any height
        // under 122.
        int layout = compact
                ? R.layout.widget_quick_buttons_wide
                : R.layout.widget_quick_buttons;

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // Open the CRM
        views.setOnClickPendingIntent(R.id.btn_crm, Widgets.openAppIntent(context));

        // Open CRM sections through links
        addQuickAction(context, views, R.id.btn_interview, appWidgetId, 1, "interview");
        addQuickAction(context, views, R.id.btn_expense, appWidgetId, 2, "expense");
        addQuickAction(context, views, R.id.btn_ad_expense, appWidgetId, 3, "ad-expense");
        addQuickAction(context, views, R.id.btn_exit, appWidgetId, 4, "exit");

        Configuration configuration = context.getResources().getConfiguration();
        // Labels are 12 or 14 sp when the smallest screen width is at least 600 dp. Otherwise they
        // are 13 sp only for a regular layout whose width is unknown or at least 230, and 11 sp in
        // every other case; for example, a phone widget 200 wide and 150 high gets 11 sp.
        float textSize = configuration.smallestScreenWidthDp >= 600
                ? (compact ? 12f : 14f)
                : !compact
                        && (widgetSize[0] <= 0 || widgetSize[0] >= 230)
                        ? 13f : 11f;

        views.setTextViewTextSize(R.id.btn_interview_label, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.btn_expense_label, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.btn_ad_expense_label, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.btn_exit_label, TypedValue.COMPLEX_UNIT_SP, textSize);

        manager.updateAppWidget(appWidgetId, views);
    }
}

/*
 * Draws each widget provider on Robolectric's widget host and checks text and visibility through
 * every state: no account, an account with no cached summary, and a cached summary. Tests write
 * the accounts and "data." entries straight into Widgets.prefs, call Widgets.updateAll, then read
 * the views the shadow host holds for the widget id. The quick-actions tests also click drawn
 * buttons and follow the started intents into WidgetActionActivity. place and S are static, and
 * WidgetConfigActivityTest reuses them.
 */
package ru.valtanor.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetDrawTest {
    /**
     * One summary that fills every widget: a week label W12, update time 10:42, a 125000 total,
     * one city with sum, checks, exit text and planPct 85, one interview, one task and attention
     * counts. Other cases are derived from it by string replacement.
     */
    static final String S = "{\"ok\":true,\"role\":\"manager\",\"date\":\"W12\",\"updated\":\"10:42\",\"total\":125000,\"cityCount\":1,"
            + "\"cities\":[{\"code\":\"kzn\",\"title\":\"Казань\",\"exits\":\"2 выхода\",\"sum\":80000,\"checks\":12,\"planPct\":85}],"
            + "\"interviews\":[{\"id\":\"iv1\",\"time\":\"12:00\",\"name\":\"Иван\",\"city\":\"Казань\"}],"
            + "\"tasks\":{\"count\":1,\"overdue\":0,\"items\":[{\"id\":\"t1\",\"title\":\"Позвонить\",\"due\":\"сегодня\",\"overdue\":false}]},"
            + "\"attention\":{\"tasks\":1,\"approvals\":0,\"openShifts\":0,\"leads\":0,\"citiesAtRisk\":0}}";
    final Context c = RuntimeEnvironment.getApplication();
    final AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    final ShadowAppWidgetManager sm = shadowOf(mgr);

    {
        // The host applies views on the calling thread, and a fetch may still redraw from its own.
        sm.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Stores account a1 (token t1, label Anna) as WidgetTokenActivity does, and optionally its summary as FetchNow.saveIfOk does, then redraws. */
    void store(String summary) {
        android.content.SharedPreferences.Editor e = Widgets.prefs(c).edit()
                .putString("accounts", "{\"a1\":{\"token\":\"t1\",\"label\":\"Anna\"}}").putString("activeAccount", "a1");
        // The summary and its stamp use the same account suffix. The stamp is the current time, so
        // the data reads as fresh.
        if (summary != null) e.putString("data.a1", summary).putLong("ts.a1", System.currentTimeMillis());
        e.commit();
        Widgets.updateAll(c);
    }

    /** Places a widget right after a fetch has run, so the fetches placement queues drop as repeats (FetchNow's 2.5 s throttle). */
    static int place(Class<? extends android.appwidget.AppWidgetProvider> cls, int layout) throws InterruptedException {
        Context c = RuntimeEnvironment.getApplication();
        // The loop ends only once some fetch has stamped lastTry, so the first placement in a
        // process pays for at least one blocking fetch.
        while (!Widgets.prefs(c).contains("lastTry")) { FetchNow.fetchBlocking(c); Thread.sleep(50); }
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(c));
        // Set here as well, because callers from other test classes do not run this class's
        // instance initializer.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        return host.createWidget(cls, layout);
    }

    String text(int widget, int id) {
        View v = sm.getViewFor(widget).findViewById(id);
        // The failure message names the view's resource entry, so a hidden view is reported by
        // name rather than as a text mismatch.
        assertEquals("visible " + c.getResources().getResourceEntryName(id), View.VISIBLE, v.getVisibility());
        return ((TextView) v).getText().toString();
    }

    /**
     * Amounts are grouped with no-break spaces and end with the ruble sign: "125 000" becomes 125,
     * a no-break space, 000, a plain space and ₽.
     */
    static String rub(String s) { return s.replace(' ', '\u00A0') + " ₽"; }

    @Test
    public void cashWidgetDrawsStatesAndPages() throws Exception {
        int w = place(CashWidgetProvider.class, R.layout.widget_cash);
        // With no account stored, the widget shows a dash and a sign-in prompt.
        assertEquals("—", text(w, R.id.widget_cash_total));
        assertEquals("Нужен вход в CRM", text(w, R.id.widget_cash_updated));
        store(null);
        // An account without a cached summary draws an ellipsis and a loading line that ends with
        // the account label.
        assertEquals("…", text(w, R.id.widget_cash_total));
        assertEquals("Загрузка данных… · Anna", text(w, R.id.widget_cash_updated));
        store(S);
        assertEquals(rub("125 000"), text(w, R.id.widget_cash_total));
        assertEquals("Касса недели · W12", text(w, R.id.widget_cash_week));
        assertEquals("Обновлено в 10:42 · Anna", text(w, R.id.widget_cash_updated));
        assertEquals("Казань", text(w, R.id.widget_cash_row_1_title));
        assertEquals(rub("80 000"), text(w, R.id.widget_cash_row_1_sum));
        assertEquals("85%", text(w, R.id.widget_cash_row_1_pct));
        // One city fits on one page, so the pager stays hidden.
        assertEquals(View.GONE, sm.getViewFor(w).findViewById(R.id.widget_cash_next_page).getVisibility());
        String city = "{\"code\":\"c%d\",\"title\":\"City%d\",\"exits\":\"\",\"sum\":%d,\"checks\":1}";
        StringBuilder cities = new StringBuilder();
        for (int i = 1; i <= 4; i++) cities.append(i > 1 ? "," : "").append(String.format(city, i, i, i * 1000));
        // The lazy regex swaps the whole one-city array for four cities, City1 to City4, with sums
        // 1000 to 4000.
        store(S.replaceFirst("\\[\\{\"code\":\"kzn\".*?\\}\\]", "[" + cities + "]"));
        // Four cities split into pages of three: page 1 ends with City3 on row 3, and a second
        // page holds the rest.
        assertEquals("Стр. 1 из 2", text(w, R.id.widget_cash_next_page));
        assertEquals("City3", text(w, R.id.widget_cash_row_3_title));
        sm.getViewFor(w).findViewById(R.id.widget_cash_next_page).performClick();
        // The pager click is handled on the main looper, which must be idled before the redraw
        // shows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Стр. 2 из 2", text(w, R.id.widget_cash_next_page));
        assertEquals("City4", text(w, R.id.widget_cash_row_1_title));
        // Page 2 holds only City4, so row 2 is hidden.
        assertEquals(View.GONE, sm.getViewFor(w).findViewById(R.id.widget_cash_row_2).getVisibility());
        // A photographer summary with a "my" object in place of cityCount switches the cash widget
        // to a personal card with its own sum and check count.
        store(S.replace("\"manager\"", "\"photographer\"").replace("\"cityCount\":1", "\"my\":{\"name\":\"Оля\",\"sum\":50000,\"checks\":7}"));
        assertEquals(rub("50 000"), text(w, R.id.my_sum));
        assertEquals("Чеков: 7", text(w, R.id.my_checks));
    }

    @Test
    public void cityWidgetDrawsStates() throws Exception {
        int w = place(CityWidgetProvider.class, R.layout.widget_city);
        assertEquals("—", text(w, R.id.w_city));
        assertEquals("Нужен вход в CRM", text(w, R.id.w_live));
        store(null);
        assertEquals("…", text(w, R.id.w_city));
        assertEquals("Загрузка данных… · Anna", text(w, R.id.w_live));
        store(S);
        // The city widget upper-cases the first city's title and adds the week. The check count
        // and the update line share one status line.
        assertEquals("КАЗАНЬ · W12", text(w, R.id.w_title));
        assertEquals(rub("80 000"), text(w, R.id.w_city));
        assertEquals("План: 85%", text(w, R.id.w_plan_text));
        assertEquals("2 выхода", text(w, R.id.w_exits));
        assertEquals("Чеков: 12 · Обновлено в 10:42 · Anna", text(w, R.id.w_live));
    }

    @Test
    public void universalWidgetDrawsEachType() throws Exception {
        int w = place(UniversalWidgetProvider.class, R.layout.widget_universal);
        assertEquals("—", text(w, R.id.wtotal));
        // With no account, the universal widget puts its prompt in the empty-state view rather
        // than the update line.
        assertEquals("Войдите в CRM", text(w, R.id.wempty));
        store(null);
        assertEquals("…", text(w, R.id.wtotal));
        assertEquals("Загрузка данных… · Anna", text(w, R.id.wupdated));
        store(S);
        assertEquals(rub("125 000"), text(w, R.id.wtotal));
        assertEquals("Сводка недели · W12", text(w, R.id.wtitle));
        // In the default summary view, the first row's value is the first city's sum.
        assertEquals(rub("80 000"), text(w, R.id.wsub0));
        // Each row lists the type value, the expected title, the first row label and the first row
        // value. For example, interviews joins time and name with the city as value, and attention
        // shows the task count 1.
        String[][] types = {
                {"city", "КАЗАНЬ · W12", "План", "85%"},
                {"interviews", "Собеседования · W12", "12:00 · Иван", "Казань"},
                {"exits", "Выходы · W12", "Казань", "2 выхода"},
                {"plan", "План · W12", "Казань", "85%"},
                {"attention", "Внимание · W12", "Задачи", "1"}};
        for (String[] t : types) {
            // The type is read per widget from "type.<id>", so rewriting it and redrawing switches
            // the view without creating a new widget.
            Widgets.prefs(c).edit().putString("type." + w, t[0]).commit();
            Widgets.updateAll(c);
            assertEquals(t[1], text(w, R.id.wtitle));
            assertEquals(t[2], text(w, R.id.wtitle0));
            assertEquals(t[3], text(w, R.id.wval0));
        }
        Widgets.prefs(c).edit().putString("type." + w, "my").commit();
        Widgets.updateAll(c);
        // Type "my" has no card yet and shows a placeholder in the empty-state view.
        assertEquals("Личная карточка скоро появится", text(w, R.id.wempty));
    }

    @Test
    public void tasksWidgetDrawsStates() throws Exception {
        int w = place(TasksWidgetProvider.class, R.layout.tasks_widget);
        assertEquals("—", text(w, R.id.total));
        // The tasks widget puts its no-account message and its loading line in two different
        // views.
        assertEquals("Откройте CRM, чтобы подключить виджет", text(w, R.id.message));
        store(null);
        assertEquals("…", text(w, R.id.total));
        assertEquals("Загрузка данных… · Anna", text(w, R.id.msg_line));
        store(S);
        // The total comes from tasks.count. Row 0 shows the single task's title and due text, and
        // row 1 stays hidden.
        assertEquals("1", text(w, R.id.total));
        assertEquals("Открытые задачи · W12", text(w, R.id.sub));
        assertEquals("Позвонить", text(w, R.id.row_title_0));
        assertEquals("сегодня", text(w, R.id.row_due_0));
        assertEquals(View.GONE, sm.getViewFor(w).findViewById(R.id.row_container_1).getVisibility());
    }

    @Test
    public void quickActionsWidgetPicksLayoutAndLinks() {
        // Created straight on the host, skipping place's fetch wait.
        int w = sm.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quick_buttons_wide);
        // With no size options, the wide layout draws button labels at 11. After a minimum width
        // of 250 and a maximum height of 200, they grow to 13.
        assertEquals(11f, ((TextView) sm.getViewFor(w).findViewById(R.id.btn_interview_label)).getTextSize(), 0.01);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        mgr.updateAppWidgetOptions(w, o);
        assertEquals(13f, ((TextView) sm.getViewFor(w).findViewById(R.id.btn_interview_label)).getTextSize(), 0.01);
        // Each button's intent targets WidgetActionActivity with a portal link whose wopen
        // parameter names the action.
        assertEquals("https://portal.example/?source=android-widget&appv=48&wopen=expense", tap(w, R.id.btn_expense).getDataString());
    }

    Intent tap(int w, int id) {
        sm.getViewFor(w).findViewById(id).performClick();
        // Clicks on widget views start activities from the application, so the started intent is
        // read from the application's shadow.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetActionActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void widgetTapIsForwardedOnceAndRepeatDropped() {
        int w = sm.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quick_buttons_wide);
        Intent tap = tap(w, R.id.btn_interview);
        // The first launch forwards the same link to ConnectionActivity and finishes.
        WidgetActionActivity a = Robolectric.buildActivity(WidgetActionActivity.class, tap).setup().get();
        Intent fwd = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals(tap.getData(), fwd.getData());
        assertTrue(a.isFinishing());
        // Replaying the identical intent starts nothing, so a repeated tap opens the action once.
        a = Robolectric.buildActivity(WidgetActionActivity.class, tap).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A view link to a host other than the portal starts nothing, even though it carries a
        // wopen parameter.
        a = Robolectric.buildActivity(WidgetActionActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://evil.example/?wopen=exit"))).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

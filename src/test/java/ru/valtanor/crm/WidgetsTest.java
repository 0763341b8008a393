/*
 * Tests the static helpers of Widgets: fitting a widget's size to rows and text sizes, sorting
 * fetch errors and building status lines, and resolving accounts across the legacy and
 * multi-account preference layouts. fitAt binds a fresh id to the cash provider and sets the
 * host's size options so that fit reads them. Preferences persist within a test, so later
 * assertions build on earlier writes.
 */
package ru.valtanor.crm;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    final Context c = RuntimeEnvironment.getApplication();
    final AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    /**
     * Incremented on each fitAt call, so each size gets its own widget id and no options carry
     * over.
     */
    int lastId;

    Widgets.Fit fitAt(int w, int h) {
        int id = ++lastId;
        org.robolectric.Shadows.shadowOf(mgr).bindAppWidgetId(id, new android.content.ComponentName(c, CashWidgetProvider.class));
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        mgr.updateAppWidgetOptions(id, o);
        return Widgets.fit(c, mgr, id);
    }

    @Test
    public void fitRowCountAndPadding() {
        // The arguments are min width, max width, min height, max height and a landscape flag.
        // Portrait takes min width and max height; landscape takes max width and min height.
        assertArrayEquals(new int[]{100, 300}, Widgets.sizeForBounds(100, 200, 150, 300, false));
        assertArrayEquals(new int[]{200, 150}, Widgets.sizeForBounds(100, 200, 150, 300, true));
        // A zero min width falls back to the max width of 180, while the height stays 0.
        assertArrayEquals(new int[]{180, 0}, Widgets.sizeForBounds(0, 180, -1, 0, false));
        assertArrayEquals(new int[]{0, 0}, Widgets.sizeForOptions(null, false));
        // An id with no options gets the defaults: three rows, not compact, height 0.
        Widgets.Fit f = Widgets.fit(c, mgr, 12345);
        assertEquals(3, f.rows);
        assertFalse(f.compact);
        assertEquals(0, f.hDp);
        // 240 by 180 dp gives one row, a 27 sp total, percentages shown, 20 dp row padding and
        // 13.5 sp rows.
        f = fitAt(240, 180);
        assertEquals(1, f.rows);
        assertEquals(27f, f.totalSp, 0.01);
        assertTrue(f.showPct);
        assertEquals(Widgets.dp2px(c, 20), f.rowPadPx);
        assertEquals(13.5f, f.rowSp, 0.01);
        // At 200 by 150 the layout turns compact, hides percentages and shrinks the total to 26
        // sp; 300 by 400 raises it to 34 sp.
        f = fitAt(200, 150);
        assertTrue(f.compact);
        assertFalse(f.showPct);
        assertEquals(26f, f.totalSp, 0.01);
        assertEquals(34f, fitAt(300, 400).totalSp, 0.01);
        // Rows by height: 155 dp fits none, 156 fits one, 250 fits two, and the count caps at 12.
        // At font scale 1.5, 183 dp fits none.
        assertEquals(2, Widgets.rowCountForHeight(250));
        assertEquals(0, Widgets.rowCountForHeight(155));
        assertEquals(1, Widgets.rowCountForHeight(156));
        assertEquals(12, Widgets.rowCountForHeight(5000));
        assertEquals(0, Widgets.rowCountForHeight(183, 1.5f));
        // A 1.2 font scale leaves a 13 sp size unchanged.
        assertEquals(13f, Widgets.scaledSp(13f, 1.2f), 0.001);
        f = fitAt(300, 250);
        // For two rows, 250 dp of height gets 20 dp padding and 204 dp gets 16 dp. A rowPadPx
        // already set on the fit is returned as is.
        assertEquals(Widgets.dp2px(c, 20), Widgets.rowPadPxFor(c, f, 2));
        assertEquals(Widgets.dp2px(c, 16), Widgets.rowPadPxFor(c, fitAt(300, 204), 2));
        f.rowPadPx = 7;
        assertEquals(7, Widgets.rowPadPxFor(c, f, 0));
        // A 1.5 font scale at 300 by 250 keeps two rows but shrinks row text to 11.7 sp.
        RuntimeEnvironment.setFontScale(1.5f);
        f = fitAt(300, 250);
        assertEquals(2, f.rows);
        assertEquals(11.7f, f.rowSp, 0.01);
    }

    @Test
    public void errorKindsPickTheStatusLine() throws Exception {
        // errorKind reads the HTTP code after any prefix, in either case. Any 5xx and ok=false map
        // to 500; a timeout and null map to 0.
        assertEquals(401, Widgets.errorKind("primary:HTTP 401"));
        assertEquals(403, Widgets.errorKind("HTTP 403"));
        assertEquals(500, Widgets.errorKind("yandex:http 503"));
        assertEquals(500, Widgets.errorKind("primary:ok=false"));
        assertEquals(0, Widgets.errorKind("primary:Timeout"));
        assertEquals(0, Widgets.errorKind(null));
        SharedPreferences p = Widgets.prefs(c);
        // A legacy token plus lastFail makes pendingLine choose its message by the kind of
        // lastErr, followed by the default account label.
        p.edit().putString("token", "t").putBoolean("lastFail", true).putString("lastErr", "HTTP 401").commit();
        assertEquals("Нужен вход в CRM · Visual CRM", Widgets.pendingLine(c));
        p.edit().putString("lastErr", "HTTP 403").commit();
        assertEquals("Нет доступа · Visual CRM", Widgets.pendingLine(c));
        p.edit().putString("lastErr", "HTTP 502").commit();
        assertEquals("Сервер занят, повторим позже · Visual CRM", Widgets.pendingLine(c));
        p.edit().putString("lastErr", "Timeout").commit();
        assertEquals("Не удалось обновить · Visual CRM", Widgets.pendingLine(c));
        JSONObject d = new JSONObject("{\"updated\":\"10:42\"}");
        // After a failure, updatedLine presents the cached data as offline data from its update
        // time.
        assertEquals("Нет связи, данные от 10:42 · Visual CRM", Widgets.updatedLine(c, d));
        // refreshing takes priority over the failure in both lines.
        p.edit().putBoolean("refreshing", true).commit();
        assertEquals("Загрузка данных… · Visual CRM", Widgets.pendingLine(c));
        assertEquals("Обновление… (данные от 10:42) · Visual CRM", Widgets.updatedLine(c, d));
        p.edit().putBoolean("refreshing", false).putBoolean("lastFail", false).commit();
        // With no failure and no ts stamp, the data reads as stale; a stamp 29 minutes old still
        // reads as fresh.
        assertEquals("Данные устарели: 10:42 · Visual CRM", Widgets.updatedLine(c, d));
        p.edit().putLong("ts", System.currentTimeMillis() - 29 * 60_000L).commit();
        assertEquals("Обновлено в 10:42 · Visual CRM", Widgets.updatedLine(c, d));
        p.edit().remove("ts").commit();
        // Data with no updated field and no stamp gives an empty line.
        assertEquals("", Widgets.updatedLine(c, new JSONObject("{}")));
    }

    @Test
    public void accountResolution() {
        Map<String, String> t = new LinkedHashMap<>();
        // The arguments are the widget's stored key, the active account and the token map. With no
        // accounts, the stored key comes back as is.
        assertEquals("", Widgets.resolveAccountKey("", "a", t));
        t.put("b", "tb");
        t.put("c", "tc");
        // The marker stays, and a stored key still in the map stays. A stored key no longer
        // present becomes the marker. An empty stored key takes the active account if present,
        // otherwise the first key in map order.
        assertEquals(Widgets.DISCONNECTED_ACCOUNT, Widgets.resolveAccountKey(Widgets.DISCONNECTED_ACCOUNT, "b", t));
        assertEquals("c", Widgets.resolveAccountKey("c", "b", t));
        assertEquals(Widgets.DISCONNECTED_ACCOUNT, Widgets.resolveAccountKey("a", "b", t));
        assertEquals("c", Widgets.resolveAccountKey("", "c", t));
        assertEquals("b", Widgets.resolveAccountKey("", "a", t));
        SharedPreferences p = Widgets.prefs(c);
        // Only the old single-account keys exist here: the token maps to account "legacy", and
        // data is read unscoped.
        p.edit().putString("token", "tl").putString("data", "{\"ok\":true}").commit();
        assertEquals("{legacy=tl}", Widgets.accountTokens(c).toString());
        assertEquals("tl", Widgets.tokenForWidget(c, 5));
        assertNotNull(Widgets.readData(c, 5));
        p.edit().putString("accounts", "{\"x\":{\"token\":\"\"},\"b\":{\"token\":\"tb\"},\"c\":{\"token\":\"tc\",\"label\":\"Cee\"}}")
                .putString("account.5", "c").putString("account.6", "gone")
                .putString("data.c", "{\"ok\":false}").putString("data.b", "{\"ok\":true}").commit();
        // Account x has an empty token and is dropped, leaving b and c in JSON order.
        assertEquals(t, Widgets.accountTokens(c));
        assertEquals("c", Widgets.accountKeyForWidget(c, 5));
        assertEquals("Cee", Widgets.accountLabelForWidget(c, 5));
        // readData gives null for widget 5 because account c's summary has ok false.
        assertNull(Widgets.readData(c, 5));
        // Widget 0 has no stored key and there is no active account, so it takes the first
        // account, b.
        assertEquals("b", Widgets.accountKeyForWidget(c, 0));
        assertNotNull(Widgets.readData(c, 0));
        assertEquals(Widgets.DISCONNECTED_ACCOUNT, Widgets.accountKeyForWidget(c, 6));
        assertEquals("", Widgets.tokenForWidget(c, 6));
        // The legacy account keeps unscoped keys; any other account gets a dot and its key.
        assertEquals("data", Widgets.scopedKey("data", "legacy"));
        assertEquals("data.b", Widgets.scopedKey("data", "b"));
        // After disconnecting, widget 5 reads no data. Clearing the selection drops the stored
        // keys, so widget 6 falls back to b.
        Widgets.disconnectWidget(c, 5);
        assertNull(Widgets.readData(c, 5));
        Widgets.clearWidgetSelection(c, new int[]{5, 6});
        assertEquals("b", Widgets.accountKeyForWidget(c, 6));
    }
}

/*
 * Opens WidgetTokenActivity with widget token deep links and checks what lands in the widget
 * preferences. A well-formed link saves one account, keyed by its k parameter, with the path token
 * and a trimmed label; it then shows a toast and redraws the widgets. Malformed links store
 * nothing.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTokenActivityTest {
    static final String LINK = "visualcrm://widget/token/abcdefghijklmnopqrstuvwxyz_-0123";
    final Context c = RuntimeEnvironment.getApplication();

    private void open(String link) {
        Robolectric.buildActivity(WidgetTokenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    private String total(AppWidgetManager m, int id) {
        return ((TextView) shadowOf(m).getViewFor(id).findViewById(R.id.widget_cash_total)).getText().toString();
    }

    @Test public void tokenLinkStoresAccountAndRefreshesWidgets() throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // The host applies views on the calling thread, and the link's fetch redraws from its own.
        shadowOf(m).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(m).createWidget(CashWidgetProvider.class, R.layout.widget_cash);
        assertEquals("—", total(m, id));
        // The n parameter decodes to " Office " and is stored trimmed.
        open(LINK + "?k=acc1&n=%20Office%20");
        // Let the fetch the link started (no server here) end within this test.
        for (int i = 0; i < 200 && FetchNow.asyncRunning; i++) Thread.sleep(50);
        assertEquals(Collections.singletonMap("acc1", LINK.substring(25)), Widgets.accountTokens(c));
        assertEquals("Office", Widgets.accountLabels(c).get("acc1"));
        assertEquals(c.getString(R.string.reauth_widget), ShadowToast.getTextOfLatestToast());
        // The account now exists but has no data yet, so the cash total changes from a dash to an
        // ellipsis.
        assertEquals("…", total(m, id));
    }

    @Test public void malformedLinksAreRefused() {
        // Each link breaks one rule: a short token, a wrong path, a dot in the key, a control
        // character in the label, or a fragment.
        for (String link : new String[] {"visualcrm://widget/token/tooShort", LINK.replace("widget", "widgets"),
                LINK + "?k=a.b", LINK + "?n=a%07b", LINK + "#f"}) {
            open(link);
        }
        assertTrue(Widgets.accountTokens(c).isEmpty());
        // A label that is blank after trimming falls back to the account key.
        open(LINK + "?k=acc2&n=%20");
        assertEquals("acc2", Widgets.accountLabels(c).get("acc2"));
    }
}

/*
 * Tests the widget configuration screen under Robolectric. Each test places a widget through
 * WidgetDrawTest.place, records its provider on the shadow widget host and seeds the accounts JSON
 * in the widget preferences. It then launches the screen with a configure intent for that widget
 * id. Assertions read back the per-widget "account." and "type." preferences, the activity result
 * and the views the host redrew. All tests share the application's preference store, so the save
 * test waits for the fetch it started before it returns.
 */
package ru.valtanor.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    final Context c = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(c));
    /**
     * The same preference store that the activity and Widgets read, so entries written here are
     * what the screen sees.
     */
    final SharedPreferences p = Widgets.prefs(c);

    WidgetConfigActivity configure(int widgetId) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before a test touches them.
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, i).setup().get();
    }

    /** Places the widget and records its provider the way a launcher binds it. */
    int place(Class<? extends android.appwidget.AppWidgetProvider> cls, int layout) throws Exception {
        int w = WidgetDrawTest.place(cls, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(c, cls);
        sm.putWidgetInfo(w, info);
        // Redraws the new widget from whatever preferences already exist, before the screen is
        // opened.
        Widgets.updateAll(c);
        return w;
    }

    void accounts(String json) {
        // Only account a2 gets a cached summary, so a redraw after choosing a2 shows real figures.
        p.edit().putString("accounts", json).putString("data.a2", WidgetDrawTest.S).commit();
    }

    @Test
    public void saveStoresAccountAndType() throws Exception {
        int w = place(UniversalWidgetProvider.class, R.layout.widget_universal);
        // The spinner keeps JSON order: index 0 is a1 (Anna) and index 1 is a2 (Boris).
        accounts("{\"a1\":{\"token\":\"t1\",\"label\":\"Anna\"},\"a2\":{\"token\":\"t2\",\"label\":\"Boris\"}}");
        WidgetConfigActivity a = configure(w);
        Spinner s = a.findViewById(R.id.config_account);
        assertEquals(2, s.getCount());
        // The type group is shown for the universal widget; the cash widget test below finds it
        // gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.config_type).getVisibility());
        s.setSelection(1);
        ((RadioGroup) a.findViewById(R.id.config_type)).check(R.id.config_type_plan);
        a.findViewById(R.id.config_save).performClick();
        // Saving writes both per-widget keys, each suffixed with the widget id.
        assertEquals("plan", p.getString("type." + w, null));
        assertEquals("a2", p.getString("account." + w, null));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result intent carries the widget id back to the host.
        assertEquals(w, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
        View v = sm.getViewFor(w);
        // The redraw uses a2's cached summary: the plan type titles with the week value W12 and
        // shows planPct 85 as "85%".
        assertEquals("План · W12", ((TextView) v.findViewById(R.id.wtitle)).getText().toString());
        assertEquals("85%", ((TextView) v.findViewById(R.id.wval0)).getText().toString());
        // Save started a background fetch; wait for it so it cannot write into later tests.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        FetchNow.fetchAsync(c, done::countDown);
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void disconnectPinsWidgetSignedOut() throws Exception {
        int w = place(CashWidgetProvider.class, R.layout.widget_cash);
        accounts("{\"a2\":{\"token\":\"t2\"}}");
        WidgetConfigActivity a = configure(w);
        assertEquals(View.GONE, a.findViewById(R.id.config_type).getVisibility());
        // The connect button asks through a dialog. Pressing its positive button and idling the
        // main looper runs the queued work before the checks.
        a.findViewById(R.id.config_connect).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Disconnecting stores the DISCONNECTED_ACCOUNT marker rather than removing the key, so
        // the widget stays signed out and its total shows a dash.
        assertEquals(Widgets.DISCONNECTED_ACCOUNT, p.getString("account." + w, null));
        assertEquals("—", ((TextView) sm.getViewFor(w).findViewById(R.id.widget_cash_total)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingAccountsAndBadIds() throws Exception {
        // Widget id 0 is refused at once with a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure(0)).getResultCode());
        int w = place(CityWidgetProvider.class, R.layout.widget_city);
        accounts("{\"a1\":{\"token\":\"t1\"}}");
        WidgetConfigActivity a = configure(w);
        // The accounts vanish after the screen has opened, so save must read them again and
        // refuse. The activity stays open, nothing is stored, save is disabled and a connect
        // prompt appears.
        p.edit().remove("accounts").commit();
        a.findViewById(R.id.config_save).performClick();
        assertFalse(a.isFinishing());
        assertNull(p.getString("account." + w, null));
        assertFalse(a.findViewById(R.id.config_save).isEnabled());
        View missing = a.findViewById(R.id.config_connect_missing);
        assertEquals(View.VISIBLE, missing.getVisibility());
        missing.performClick();
        // The prompt opens ConnectionActivity with a portal link whose query marks a widget setup.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://portal.example/?source=android&appv=48&widgetSetup=1", i.getDataString());
    }
}

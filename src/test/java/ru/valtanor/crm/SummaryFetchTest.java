/*
 * Tests FetchNow, the summary fetcher behind the cash widget. A full periodic run against a local
 * HTTPS SummaryServer stores per-account results in the Widgets preferences, keyed by account id
 * suffix. Summary validation rules, the guard against saving a summary for a token no longer on
 * the account, and the body size cap are tested directly.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import summaryserver.SummaryServer;

@RunWith(RobolectricTestRunner.class)
public class SummaryFetchTest {
    /**
     * A summary that passes validation. Tests copy it and change one key.
     */
    static final String SUMMARY = "{\"ok\":true,\"role\":\"manager\",\"date\":\"W12\",\"updated\":\"10:42\",\"total\":125000,"
            + "\"cityCount\":1,\"cities\":[{\"code\":\"kzn\",\"title\":\"Kazan\",\"exits\":\"2\",\"sum\":80000,\"checks\":12,"
            + "\"planPct\":85}],\"interviews\":[{\"id\":\"iv1\",\"time\":\"12:00\",\"name\":\"Ivan\",\"city\":\"Kazan\"}],"
            + "\"tasks\":{\"count\":1,\"overdue\":0,\"items\":[]},\"attention\":{\"tasks\":1,\"approvals\":0}}";
    static final String TOKEN_A = "tokenAAAAAAAAAAAAAAAAAAAAAAA";
    final Context c = RuntimeEnvironment.getApplication();
    /**
     * Holds every key the fetch writes, such as data.a, lastFail.b and the global lastTry and
     * refreshing.
     */
    final SharedPreferences sp = Widgets.prefs(c);

    @Test public void scheduledFetchStoresSummaryAndUnknownTokenError() throws Exception {
        Path summaries = Files.createTempFile("summaries", ".json");
        Files.write(summaries, ("{\"" + TOKEN_A + "\":" + SUMMARY + "}").getBytes(StandardCharsets.UTF_8));
        // The server answers only tokens listed in the temporary file, so account a gets SUMMARY
        // and account b is unknown.
        HttpsServer server = SummaryServer.start(summaries,
                Paths.get(System.getProperty("javax.net.ssl.trustStore")), "changeit", 443);
        try {
            // A run left by an earlier test would drop this one: wait for it, then lift the 2.5 s throttle.
            Field inFlight = FetchNow.class.getDeclaredField("inFlight");
            Field lastStart = FetchNow.class.getDeclaredField("lastStart");
            inFlight.setAccessible(true);
            lastStart.setAccessible(true);
            // Waits up to 200 × 50 ms, about 10 s, for an earlier run to clear the static flag.
            for (int i = 0; i < 200 && inFlight.getBoolean(null); i++) Thread.sleep(50);
            lastStart.setLong(null, 0L);
            // Two accounts: b's token is missing from the server file, and a's is present.
            Widgets.saveAccount(c, "b", "B", "tokenBBBBBBBBBBBBBBBBBBBBBBB");
            Widgets.saveAccount(c, "a", "A", TOKEN_A);
            shadowOf(AppWidgetManager.getInstance(c)).setAlwaysRecreateViewsDuringUpdate(true);
            shadowOf(AppWidgetManager.getInstance(c)).createWidget(CashWidgetProvider.class, R.layout.widget_cash);
            FetchWorker.ensurePeriodic(c);
            // Polls up to 300 × 50 ms, about 15 s. A missing refreshing key reads as true, so only
            // a finished run ends the loop.
            for (int i = 0; i < 300 && !(sp.contains("lastTry") && !sp.getBoolean("refreshing", true)); i++) {
                Thread.sleep(50);
            }
            assertEquals(SUMMARY, sp.getString("data.a", null));
            // lastBase records the origin that served the stored summary.
            assertEquals("https://portal.example", sp.getString("lastBase.a", null));
            assertFalse(sp.getBoolean("lastFail.a", true));
            assertFalse(sp.contains("lastErr.a"));
            assertTrue(sp.getBoolean("lastFail.b", false));
            assertTrue(sp.getString("lastErr.b", ""), sp.getString("lastErr.b", "").startsWith("yandex:HTTP 401"));
            assertFalse(sp.contains("data.b"));
            // The global lastFail stays false even though account b failed, yet the global lastErr
            // carries b's error text.
            assertFalse(sp.getBoolean("lastFail", true));
            assertEquals(sp.getString("lastErr.b", ""), sp.getString("lastErr", null));
        } finally {
            // Runs even when an assertion fails, so the server and temporary file do not outlive
            // the test.
            server.stop(0);
            Files.delete(summaries);
        }
    }

    private static boolean valid(String key, Object value) throws Exception {
        // org.json's put with a null value removes the key, so valid("date", null) tests a missing
        // field.
        return FetchNow.validSummary(new JSONObject(SUMMARY).put(key, value));
    }

    @Test public void summaryRulesAndBodyCap() throws Exception {
        assertTrue(valid("ok", true));
        assertFalse(valid("ok", false));
        // A numeric field given as a string, or a whole-number field given as 1.5, is refused.
        assertFalse(valid("total", "5"));
        assertFalse(valid("date", null));
        assertFalse(valid("cityCount", 1.5));
        assertFalse(valid("tasks", new JSONObject("{\"count\":1,\"overdue\":0}")));
        assertFalse(valid("attention", null));
        // A city entry with a fractional sum and no planPct is refused, and so is an interview
        // without an id.
        assertFalse(valid("cities", new org.json.JSONArray("[{\"code\":\"k\",\"title\":\"K\",\"exits\":\"1\",\"sum\":5.5,\"checks\":1}]")));
        assertFalse(valid("interviews", new org.json.JSONArray("[{\"time\":\"1\",\"name\":\"N\",\"city\":\"C\"}]")));
        // A photographer summary without cityCount is refused until a "my" object with name, sum
        // and checks is added.
        JSONObject photographer = new JSONObject(SUMMARY).put("role", "photographer").put("cityCount", null);
        assertFalse(FetchNow.validSummary(photographer));
        photographer.put("my", new JSONObject("{\"name\":\"P\",\"sum\":1,\"checks\":2}"));
        assertTrue(FetchNow.validSummary(photographer));

        Widgets.saveAccount(c, "a", "A", TOKEN_A);
        // The saved token for account a is TOKEN_A, so a result fetched with another token is not
        // written.
        assertFalse(FetchNow.saveIfOk(c, SUMMARY, "a", "staleToken", "https://portal.example"));
        assertFalse(sp.contains("data.a"));

        // Exactly MAX_BODY_BYTES is read in full. One byte more makes readAll throw instead of
        // cutting the body short.
        assertEquals(FetchNow.MAX_BODY_BYTES,
                FetchNow.readAll(new ByteArrayInputStream(new byte[FetchNow.MAX_BODY_BYTES])).length());
        assertThrows(IOException.class,
                () -> FetchNow.readAll(new ByteArrayInputStream(new byte[FetchNow.MAX_BODY_BYTES + 1])));
    }
}

/*
 * Drives ConnectionActivity and the screens it hands on to through launcher starts and link taps,
 * checking what it stores in shared preferences, which activity it starts next and with what data.
 * Stored state (shell mode, route, sync times, offline action queue) decides each branch, so tests
 * seed preferences before starting a screen.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * Start page the retry buttons hand on; the reserve route uses the same query on the fallback
     * host.
     */
    static final String BASE = "https://portal.example/?source=android&appv=48";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume, so its start-up branching has
     * already run when it is returned.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // null: the launcher intent; otherwise a tap on the link
    static ConnectionActivity start(String uri) {
        return start(ConnectionActivity.class, uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    // a deep link with a port the app does not allow: the screen falls back to offline
    static ConnectionActivity offline() {
        return start("https://portal.example:8443/");
    }

    static void click(View v) {
        v.performClick();
        // Idling the main looper runs whatever the click posted, so preference writes and started
        // activities are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int which) {
        // Acts on the most recent AlertDialog, so it must follow the step that opened the wanted
        // dialog.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
    }

    static Intent next(Activity a, Class<?> target) {
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was started, i is null and the next line throws a NullPointerException,
        // failing the test.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    static String mode() {
        return prefs("vo_shell_mode").getString("mode", null);
    }

    static List<ConnectionEntry> queue() {
        return ShellUrls.loadOfflineActions(app(), System.currentTimeMillis());
    }

    @Test
    public void newInstallAsksAndRememberOpensEmbedded() throws Exception {
        // Equal first-install and last-update times are asserted so that the dialog below is seen
        // on a fresh install.
        PackageInfo pi = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        assertEquals(pi.firstInstallTime, pi.lastUpdateTime);
        ConnectionActivity a = start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The positive button stores EMBEDDED and hands the launcher intent on to
        // NativeCrmActivity, finishing this screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("EMBEDDED", mode());
        assertTrue(next(a, NativeCrmActivity.class).hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(a.isFinishing());
        // stored embedded mode: straight on, no second dialog
        next(start(null), NativeCrmActivity.class);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void crmDeepLinkIsHandedOnAndChromeModeAsks() {
        prefs("vo_shell_mode").edit().putString("mode", "EMBEDDED").apply();
        Intent i = next(start("https://portal.example/tasks?id=7"), NativeCrmActivity.class);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://portal.example/tasks?id=7", i.getDataString());
        prefs("vo_shell_mode").edit().putString("mode", "CHROME").apply();
        ConnectionActivity a = start(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelling the dialog, without picking a button, is enough to finish the screen under
        // CHROME.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void connectionLinkShowsRouteChoiceAndStoresThePick() {
        ConnectionActivity a = start("visualcrm://connection");
        assertEquals(app().getString(R.string.connection_title), a.statusText.getText().toString());
        assertTrue(a.routeGroup.isShown());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Each radio click writes its route at once under key mode of vo_connection_route, with no
        // confirm step.
        click(a.findViewById(R.id.route_reserve));
        assertEquals("RESERVE", prefs("vo_connection_route").getString("mode", null));
        click(a.findViewById(R.id.route_primary));
        assertEquals("PRIMARY", prefs("vo_connection_route").getString("mode", null));
        // the retry button of this screen drops the link and starts the primary route
        click(a.primaryButton);
        assertEquals(BASE, next(a, NativeCrmActivity.class).getDataString());
        // a restart restores the stored pick
        assertEquals(R.id.route_primary, start("visualcrm://connection").routeGroup.getCheckedRadioButtonId());
    }

    @Test
    public void offlineScreenReportsSyncAndRoutesStart() {
        prefs("vo_shell_mode").edit().putString("mode", "EMBEDDED").apply();
        // Last success at 1000 and last try at 2000 with its error; the try is later than the
        // success, so the error is shown.
        Widgets.prefs(app()).edit().putLong("ts", 1000).putLong("lastTry", 2000)
                .putString("lastErr", "HTTP 502").apply();
        ConnectionActivity a = offline();
        String details = a.detailsText.getText().toString();
        assertEquals(app().getString(R.string.connection_offline_title), a.statusText.getText().toString());
        // Formatting the label with an empty argument matches its fixed text without depending on
        // how the time 1000 is rendered.
        assertTrue(details.contains(app().getString(R.string.connection_last_success, "")));
        assertTrue(details.contains(app().getString(R.string.connection_last_error, "HTTP 502")));
        assertEquals(View.GONE, a.offlineActionsButton.getVisibility());
        // the retry button ignores the link and opens the CRM start page
        click(a.retryButton);
        assertEquals(BASE, next(a, NativeCrmActivity.class).getDataString());
        // an error older than the last success is not shown
        Widgets.prefs(app()).edit().putLong("lastTry", 900).apply();
        assertTrue(!offline().detailsText.getText().toString().contains("HTTP 502"));
    }

    @Test
    public void quickActionIsQueuedOfferedReconnectedLeftAndCleared() {
        prefs("vo_shell_mode").edit().putString("mode", "EMBEDDED").apply();
        // A wopen=interview link is queued and handed on; the handed-on URL carries the client
        // operation id of its queue entry.
        String interview = next(start("https://portal.example/?wopen=interview"), NativeCrmActivity.class)
                .getDataString();
        String id = ShellUrls.extractClientOperationId(interview);
        assertTrue(id.startsWith("android-"));
        next(start("https://portal.example/?wopen=exit"), NativeCrmActivity.class);
        // Both quick actions are queued, oldest first, so the interview entry sits at index 0.
        assertEquals(2, queue().size());
        assertEquals(id, queue().get(0).operationId);

        ConnectionActivity a = offline();
        // The details report the queue size through the connection_revalidate plural, here 2.
        assertTrue(a.detailsText.getText().toString().contains(
                app().getResources().getQuantityString(R.plurals.connection_revalidate, 2, 2)));
        assertTrue(a.offlineActionsButton.isShown());
        click(a.offlineActionsButton);
        // The neutral button of the offline-actions dialog drops one entry, leaving the one whose
        // action URL is kept as exit.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, queue().size());
        String exit = queue().get(0).actionUrl;
        click(a.offlineActionsButton);
        // The positive button hands that URL on but leaves the entry queued, since the reserve
        // step below still finds it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(exit, next(a, NativeCrmActivity.class).getDataString());
        // without a link, the reserve route continues the oldest queued action in the browser and drops it
        ConnectionActivity r = offline();
        // A plain MAIN intent carries no link, so the tertiary button takes the oldest queued
        // action instead.
        r.setIntent(new Intent(Intent.ACTION_MAIN));
        click(r.tertiaryButton);
        assertEquals(exit, next(r, LauncherActivity.class).getDataString());
        assertTrue(queue().isEmpty());
        next(start("https://portal.example/?wopen=exit"), NativeCrmActivity.class);

        ConnectionActivity b = offline();
        assertTrue(b.chooseButton.isShown());
        // The choose button clears the queue as well as the link, which hides the offline-actions
        // button.
        click(b.chooseButton);
        assertTrue(queue().isEmpty());
        assertEquals(View.GONE, b.offlineActionsButton.getVisibility());
        // with the link dropped, the reserve route opens the fallback host in the browser
        click(b.tertiaryButton);
        assertEquals("https://fallback-gateway.example/?source=android&appv=48",
                next(b, LauncherActivity.class).getDataString());
    }

    @Test
    public void shellChoiceStoresAndHandsOn() {
        ConnectionActivity a = start("visualcrm://connection");
        // The shell choice opens from the last child of the retry button's panel, so reordering
        // that panel changes what is clicked.
        ViewGroup panel = (ViewGroup) a.retryButton.getParent();
        click(panel.getChildAt(panel.getChildCount() - 1));
        ShellChoiceActivity s = start(ShellChoiceActivity.class, next(a, ShellChoiceActivity.class));
        // Option 3 stores CHROME and sends the remote-state URL to LauncherActivity.
        click(choice(s, 3));
        assertEquals("CHROME", mode());
        Intent browser = next(s, LauncherActivity.class);
        assertEquals(app().getString(R.string.shell_remote_state_url), browser.getDataString());
        // LauncherActivity passes the same URI on with a selector in the APP_BROWSER category, so
        // a browser app receives it.
        Intent out = shadowOf(start(LauncherActivity.class, browser)).getNextStartedActivity();
        assertEquals(browser.getData(), out.getData());
        assertTrue(out.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

        // chrome mode asks again; "in the browser" leads to the choice, embedded back to the launcher screen
        ConnectionActivity b = start(null);
        press(AlertDialog.BUTTON_NEUTRAL);
        s = start(ShellChoiceActivity.class, next(b, ShellChoiceActivity.class));
        click(choice(s, 2));
        assertEquals("EMBEDDED", mode());
        assertTrue(next(s, ConnectionActivity.class).hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Walks content, its first child, that child's first child, then the option at index; a layout
     * change breaks the indexes.
     */
    static View choice(ShellChoiceActivity s, int index) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }
}

/*
 * Checks the diagnostics screen: its content padding takes the status and navigation bar insets,
 * its report hides secret values in the text view, clipboard and share text, its buttons copy,
 * share and return to the connection screen, and the redaction rules on their own.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    private static void assertMasked(CharSequence text) {
        assertTrue(text.toString().contains("ошибка token=[redacted]"));
        assertFalse(text.toString().contains("s3cr3t"));
    }

    @Test
    public void contentPaddingFollowsSystemInsets() {
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        android.view.View content = a.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 50, 0, 0))
                .setInsets(android.view.WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, 30))
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 400)).build());
        // Padding follows the bars, 50 top and 30 bottom; the 400 keyboard inset does not raise
        // the bottom.
        assertEquals(50, content.getPaddingTop());
        assertEquals(30, content.getPaddingBottom());
    }

    @Test
    public void reportIsMaskedCopiedAndShared() {
        Context app = RuntimeEnvironment.getApplication();
        // A stored error with a token value; every output must show the key with [redacted] in
        // place of s3cr3t.
        app.getSharedPreferences("vo_connection_diagnostics", 0).edit()
                .putLong("checkedAt", 1L).putString("error", "ошибка token=s3cr3t").commit();
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("visualcrm://diagnostics"))).setup().get();
        assertMasked(((TextView) a.findViewById(R.id.diagnostics_info)).getText());

        // diagnostics_home copies the report to the clipboard and confirms with a toast.
        a.findViewById(R.id.diagnostics_home).performClick();
        assertMasked(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.diag_copied), ShadowToast.getTextOfLatestToast());

        // diagnostics_copy shares through a chooser wrapping an ACTION_SEND with the report as
        // text.
        a.findViewById(R.id.diagnostics_copy).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertMasked(send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.diagnostics_back).performClick();
        Intent connection = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), connection.getComponent().getClassName());
        assertEquals("visualcrm://connection", connection.getDataString());
    }

    @Test
    public void redactSecrets() {
        // null yields an empty string rather than null.
        assertEquals("", DiagnosticsActivity.redactSecrets(null));
        // Key names match in any case, followed by = or : with spaces; a value ends at & or ·, and
        // for Authorization the whole Bearer abc.def is replaced. The tab becomes a space, and k
        // followed by a carriage return and a space leaves one space.
        assertEquals("a b?Token=[redacted]&x=1 · API-KEY: [redacted] Authorization = [redacted]·c",
                DiagnosticsActivity.redactSecrets(
                        "a\tb?Token=t1&x=1 · API-KEY: k\r Authorization = Bearer abc.def·c"));
        // apikey, secret, cookie and password are masked too, while user is left as is.
        assertEquals("apikey=[redacted] secret:[redacted] cookie=[redacted] password=[redacted] user=u",
                DiagnosticsActivity.redactSecrets("apikey=1 secret:2 cookie=3 password=4 user=u"));
    }
}

/*
 * Checks an incoming deep link and, if every check passes, stores a widget account and refreshes
 * the widgets. onCreate parses the view intent's URI with java.net.URI and checks the scheme,
 * host, path, token, query key and display name in nested steps. It builds the account only when
 * all of them pass, then saves it, updates the widgets, may fetch at once and schedules periodic
 * work.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

/**
 * Accepts visualcrm://widget/token/&lt;token&gt;?k=&lt;key&gt;&amp;n=&lt;name&gt; links and stores the widget account.
 */
public class WidgetTokenActivity extends Activity {
    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent i = getIntent();
        Uri uri = i == null ? null : i.getData();
        String action = i == null ? null : i.getAction();
        String data = uri == null ? null : uri.toString();
        Models.WidgetAccount account = null;
        // Only ACTION_VIEW intents with data of at most 2048 characters are parsed; anything else
        // leaves account null.
        if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() <= 2048) {
            try {
                URI parsed = new URI(data);
                // getPort() is -1 when no port is given, so an explicit port, user info or
                // fragment rejects the link.
                if ("visualcrm".equals(parsed.getScheme()) && "widget".equals(parsed.getHost()) && parsed.getPort() == -1
                        && parsed.getUserInfo() == null && parsed.getFragment() == null) {
                    String rawPath = parsed.getRawPath();
                    if (rawPath != null && rawPath.startsWith("/token/")) {
                        // Seven is the length of "/token/"; the token regex then rejects any
                        // further slash or escape.
                        String token = rawPath.substring(7);
                        if (token.matches("[A-Za-z0-9_-]{24,128}")) {
                            // A null result rejects the link, while a missing k or n is still
                            // allowed.
                            LinkedHashMap<String, String> q = ShellUrls.parseAllowedQuery(parsed.getRawQuery());
                            if (q != null) {
                                String key = q.get("k");
                                if (key == null || key.matches("[A-Za-z0-9:_-]{1,160}")) {
                                    String name = q.get("n");
                                    if (name != null) name = name.trim();
                                    if (name == null || printableDisplay(name)) {
                                        // A blank display name counts as absent
                                        if (name != null && name.isEmpty()) name = null;
                                        account = new Models.WidgetAccount(token, key, name);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (URISyntaxException ignored) {}
        }
        if (account != null) {
            Widgets.saveAccount(this, account.key, account.name, account.token);
            Toast.makeText(this, getString(R.string.reauth_widget), Toast.LENGTH_LONG).show();
            Widgets.updateAll(this);
            // An immediate fetch runs only when at least one widget needs the network.
            if (FetchWorker.networkWidgetCount(this) > 0) FetchNow.fetchAsync(this, null);
            FetchWorker.ensurePeriodic(this);
        }
        // Reached on every path, including rejected links and a URISyntaxException.
        finish();
    }
    /**
     * Rejects names over 120 characters or with any ISO control character; the caller trims first.
     */
    private static boolean printableDisplay(String v) {
        if (v.length() > 120) return false;
        for (int i = 0; i < v.length(); i++) if (Character.isISOControl(v.charAt(i))) return false;
        return true;
    }
}

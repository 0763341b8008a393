/*
 * Shows a plain-text diagnostics report and rebuilds it on every resume, so connectivity and
 * pending offline actions are fresh whenever the screen returns. buildDiagnosticsReport gathers
 * version, screen, network, permission, sync and queue values into one formatted string resource.
 * redactSecrets then masks credential-like pairs before the text reaches infoView. The connection,
 * copy and share buttons share DiagnosticsClickListener, told apart by modes 0, 1 and 2.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import status.StatusCheck;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Diagnostics activity.
 */
public final class DiagnosticsActivity extends Activity {
    public static final int DEFAULT_ID = 0;
    public TextView infoView;

    /** Masks credential-like values in the report text. */
    public static String redactSecrets(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\r", "")
                .replace('\t', ' ')
                .replaceAll(
                        "(?i)((?:token|cookie|password|authorization|api[_-]?key|secret)\\s*[:=]\\s*)(?:bearer\\s+)?[^\\s&·]+",
                        "$1[redacted]"
                );
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        ShellUrls.applyEdgeInsets(this);
        infoView = findViewById(R.id.diagnostics_info);
        final Button copyButton = findViewById(R.id.diagnostics_home);
        final Button shareButton = findViewById(R.id.diagnostics_copy);
        findViewById(R.id.diagnostics_back).setOnClickListener(new DiagnosticsClickListener(this, 0));
        copyButton.setOnClickListener(new DiagnosticsClickListener(this, 1));
        shareButton.setOnClickListener(new DiagnosticsClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redaction runs over the whole finished report, including the connection description and
        // any other free text in it.
        infoView.setText(redactSecrets(buildDiagnosticsReport()));
    }

    public final String buildDiagnosticsReport() {
        String version = getString(R.string.diagnostics_value_unknown);
        long code = -1L;
        // If the package lookup throws, version stays the unknown string and code stays -1.
        // getLongVersionCode is used only on API 28 and above.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Throwable ignored) {
        }
        Configuration config = getResources().getConfiguration();
        // A smallest width of 600dp or more selects the tablet label.
        String layout = getString(config.smallestScreenWidthDp >= 600
                ? R.string.diagnostics_layout_tablet : R.string.diagnostics_layout_phone);
        String orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getString(R.string.diagnostics_orientation_landscape)
                : getString(R.string.diagnostics_orientation_portrait);
        // Reads the last sync time from the "ts" key scoped to widget 0's account; 0 means never
        // synced.
        long lastSync = Widgets.prefs(this).getLong(Widgets.scopedKey("ts", Widgets.accountKeyForWidget(this, 0)), 0L);
        String synced = lastSync > 0
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSync))
                : getString(R.string.diagnostics_value_never);
        String connection = ShellUrls.describeConnectionStatus(this);
        if (connection.isEmpty()) {
            connection = getString(R.string.diagnostics_value_connection_unknown);
        }
        // The list loaded for the current time is saved straight back before its size is reported.
        ArrayList actions = ShellUrls.loadOfflineActions(
                this, System.currentTimeMillis());
        ShellUrls.saveOfflineActions(this, actions);
        int pendingActions = actions.size();

        // The arguments are positional and must stay in the template's placeholder order.
        return getString(R.string.diagnostics_report_template,
                version,
                code,
                Build.VERSION.SDK_INT,
                Build.MODEL,
                layout,
                orientation,
                config.smallestScreenWidthDp,
                transportName(),
                isStatusEnabled() ? getString(R.string.diagnostics_value_yes) : getString(R.string.diagnostics_value_no),
                canInstallPackages() ? getString(R.string.diagnostics_value_yes) : getString(R.string.diagnostics_value_no),
                pendingActions,
                synced,
                connection);
    }

    private String transportName() {
        try {
            final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                return getString(R.string.diagnostics_value_no_connectivity);
            }
            // On API 23 and above, no active network or no internet capability reads as offline, a
            // validated network as full, and anything else as partial. Older versions check only
            // the connected flag, and any exception gives unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return getString(R.string.diagnostics_value_offline);
                }
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ? getString(R.string.diagnostics_transport_full)
                        : getString(R.string.diagnostics_transport_partial);
            }
            NetworkInfo network = manager.getActiveNetworkInfo();
            return getString(network != null && network.isConnected()
                    ? R.string.diagnostics_transport_connected : R.string.diagnostics_value_offline);
        } catch (Throwable ignored) {
            return getString(R.string.diagnostics_value_unknown);
        }
    }

    private boolean isStatusEnabled() {
        try {
            // Any failure building or querying StatusCheck is reported as no.
            return new StatusCheck(this).isEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean canInstallPackages() {
        // Below API 26 there is no per-app install permission to query, so the answer is always
        // yes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            return getPackageManager().canRequestPackageInstalls();
        } catch (Throwable ignored) {
            return false;
        }
    }
}

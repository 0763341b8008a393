/*
 * Decides where an app start goes. It may hand the incoming or derived URL to NativeCrmActivity
 * (primary route) or LauncherActivity and finish. It may instead ask once how the app should open,
 * show a route-choice screen for the connection URI, or fall back to an offline screen with the
 * queued offline actions and the last sync result. onCreate wires the views and then runs
 * fetchWhenOnline and handleLaunchIntent, and onNewIntent repeats both for a new intent. The
 * launching, dialogShown and connectionUrlMode flags decide whether onResume may start the default
 * route, and cancelPending resets pending work before each new attempt.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import callbacks.NetworkStateCallback;

public class ConnectionActivity extends Activity {
    public static final int DEFAULT_STATE = 0;

    /**
     * Posts timeoutTask to the main thread; cancelPending and showOfflineState remove it again.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so submitted work runs in order. onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ActionRunnable timeoutTask = new ActionRunnable(1, this);

    /**
     * Guards startRoute against a second start. It goes back to false when a route cannot
     * resolve, when startActivity throws, or when a new intent arrives.
     */
    public boolean launching;
    /**
     * True while the intent data is exactly the connection URI; that screen waits for a button
     * instead of launching itself.
     */
    public boolean connectionUrlMode;
    public boolean visible;
    /**
     * Tracks whether networkCallback is currently registered, so onStart registers it only once
     * and onStop unregisters only what was registered.
     */
    public boolean networkCallbackRegistered;
    public boolean dialogShown;
    public boolean autoRouteDone;
    public boolean freshInstall;
    /**
     * Incremented by every cancelPending call.
     */
    public int attemptGeneration;
    public Future pendingTask;
    public NetworkStateCallback networkCallback;
    public ConnectivityManager connectivityManager;

    public View contentPanel;
    public View progressView;
    public TextView statusText;
    public TextView detailsText;
    public Button primaryButton;
    public Button secondaryButton;
    public Button tertiaryButton;
    public Button retryButton;
    /**
     * Created in code rather than taken from the layout.
     */
    public Button offlineActionsButton;   // offline queue list; visible while actions wait
    public Button chooseButton;
    public RadioGroup routeGroup;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // True on a new install (equal times), when the last update time is later than the
            // first install time, or when the package info cannot be read.
            freshInstall = pi.firstInstallTime <= pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            freshInstall = true;
        }

        setContentView(R.layout.activity_connection);
        ShellUrls.applyEdgeInsets(this);
        contentPanel = findViewById(R.id.connection_content);
        statusText = findViewById(R.id.connection_status);
        detailsText = findViewById(R.id.connection_details);
        primaryButton = findViewById(R.id.button_connection_primary);
        secondaryButton = findViewById(R.id.button_connection_secondary);
        tertiaryButton = findViewById(R.id.button_connection_tertiary);
        retryButton = findViewById(R.id.button_connection_retry);
        offlineActionsButton = new Button(this);
        offlineActionsButton.setText(R.string.connection_offline_actions);
        // A minimum height of 48 dp converted to pixels; at density 2.75 this is 132 px.
        offlineActionsButton.setMinHeight((int) (48f * getResources().getDisplayMetrics().density));
        offlineActionsButton.setVisibility(View.GONE);
        ((ViewGroup) retryButton.getParent()).addView(offlineActionsButton);
        offlineActionsButton.setOnClickListener(new ConnectionClickListener(this, 0));
        Button chooseElsewhere = new Button(this);
        chooseElsewhere.setText(R.string.connection_open_elsewhere);
        chooseElsewhere.setMinHeight((int) (48f * getResources().getDisplayMetrics().density));
        ((ViewGroup) retryButton.getParent()).addView(chooseElsewhere);
        chooseElsewhere.setOnClickListener(new ConnectionClickListener(this, 1));
        chooseButton = findViewById(R.id.button_connection_choose);
        routeGroup = findViewById(R.id.route_selector);
        routeGroup.setVisibility(View.GONE);
        progressView = findViewById(R.id.connection_progress);

        String storedRoute = getSharedPreferences("vo_connection_route", MODE_PRIVATE)
                .getString("mode", RouteMode.AUTO.name());
        RouteMode initialMode;
        try {
            // An unknown stored name falls back to AUTO instead of crashing.
            initialMode = RouteMode.valueOf(storedRoute);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            initialMode = RouteMode.AUTO;
        }
        // PRIMARY and RESERVE map to their own radio buttons; any other mode checks the auto
        // button.
        routeGroup.check(initialMode == RouteMode.PRIMARY
                ? R.id.route_primary
                : initialMode == RouteMode.RESERVE ? R.id.route_reserve : R.id.route_auto);
        // The listener is attached after the initial check, so restoring the stored mode does not
        // fire it.
        routeGroup.setOnCheckedChangeListener(new RouteModeListener(this));
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        primaryButton.setOnClickListener(new ConnectionButtonListener(this, 0));
        secondaryButton.setOnClickListener(new ConnectionButtonListener(this, 1));
        tertiaryButton.setOnClickListener(new ConnectionButtonListener(this, 2));
        retryButton.setOnClickListener(new ConnectionClickListener(this, 2));
        chooseButton.setOnClickListener(new ConnectionButtonListener(this, 3));
        // republish the launcher shortcuts of the stored role
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            SharedPreferences shortcutPrefs = getSharedPreferences("vo_role_shortcuts", MODE_PRIVATE);
            String role = null;
            String storedRole = shortcutPrefs.getString("role", null);
            if (storedRole != null) {
                // The stored role is trimmed and lower-cased before the lookup, so " Admin "
                // becomes "admin". Shortcuts are published only if that value is in
                // RoleShortcuts.ROLES.
                String normalized = storedRole.trim().toLowerCase(Locale.ROOT);
                if (RoleShortcuts.ROLES.contains(normalized)) {
                    role = normalized;
                }
            }
            if (role != null) {
                ArrayList<String> items = RoleShortcuts.parseItems(shortcutPrefs.getString("items", ""));
                // An empty stored item list falls back to the role's default items.
                RoleShortcuts.publishShortcuts(this,
                        items.isEmpty() ? RoleShortcuts.ROLE_ITEMS.get(role) : items);
            }
        }
        // fetchWhenOnline runs before handleLaunchIntent, because the launch may call finish right
        // away.
        fetchWhenOnline();
        handleLaunchIntent();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent in later helpers sees it rather than the old
        // one.
        setIntent(intent);
        // Old pending work is dropped and launching is cleared, so the new intent can start its
        // own route.
        cancelPending();
        launching = false;
        fetchWhenOnline();
        handleLaunchIntent();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Nothing starts while the connection screen is shown, a launch is under way, or
        // autoRouteDone is set.
        if (!connectionUrlMode && !launching && !autoRouteDone) startDefaultRoute();
    }

    @Override
    public final void onStart() {
        super.onStart();
        visible = true;
        if (!networkCallbackRegistered && connectivityManager != null) {
            networkCallback = new NetworkStateCallback(1, this);
            try {
                // API 24 and newer can follow the default network. Older versions register a
                // request for any network with internet capability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connectivityManager.registerDefaultNetworkCallback(networkCallback);
                else connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
                networkCallbackRegistered = true;
            } catch (Throwable ignored) {
                // On failure the registered flag stays false, so the next onStart tries again.
                networkCallback = null;
            }
        }
    }

    @Override
    public final void onStop() {
        visible = false;
        // Pending work is cancelled before the callback is unregistered, so nothing queued runs
        // while the screen is hidden.
        cancelPending();
        if (networkCallbackRegistered && connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
            networkCallbackRegistered = false;
            networkCallback = null;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        cancelPending();
        // shutdownNow also interrupts a task that is still running.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Resets all in-flight work: it bumps the generation, drops the timeout, cancels the future
     * with interruption, and clears autoRouteDone.
     */
    public final void cancelPending() {
        attemptGeneration++;
        mainHandler.removeCallbacks(timeoutTask);
        Future task = pendingTask;
        if (task != null) {
            task.cancel(true);
        }
        pendingTask = null;
        autoRouteDone = false;
    }

    public final void startDefaultRoute() {
        // Blocked while a launch is already running, in connection mode, or after the
        // launch-choice dialog has been shown.
        if (!launching && !connectionUrlMode && !dialogShown) {
            startRoute(ConnectionRoute.PRIMARY, false);
        }
    }

    public final void startRoute(ConnectionRoute route, boolean fromButton) {
        if (launching) return;
        // a button press only launches the primary route
        if (fromButton && route != ConnectionRoute.PRIMARY) return;
        cancelPending();
        launching = true;
        mainHandler.removeCallbacks(timeoutTask);
        Intent incoming = getIntent();
        boolean primary = route == ConnectionRoute.PRIMARY;
        // For the primary route, a pending web action in the incoming intent is first moved into
        // the offline queue, and the intent data is swapped for the queued URL.
        if (primary) applyResolvedData();
        Intent launch = new Intent(this, primary ? NativeCrmActivity.class : LauncherActivity.class);
        // Incoming VIEW data counts as an external target only for automatic starts, never for
        // button presses.
        boolean external = !fromButton && incoming != null
                && Intent.ACTION_VIEW.equals(incoming.getAction())
                && incoming.getData() != null;
        ConnectionEntry oldestAction = null;
        String start = ShellUrls.resolveRouteUrl(
                external ? incoming.getData().toString() : null, route, getString(R.string.base_url));
        // No resolvable URL means there is nothing to open, so the offline screen is shown and
        // launching is released for another try.
        if (start == null) {
            launching = false;
            applyResolvedData();
            showOfflineState();
            return;
        }
        Uri targetUri = Uri.parse(start);
        String operationId = fromButton ? null
                : ShellUrls.extractClientOperationId(targetUri.toString());
        // A web action without a client operation id gets a new one appended before the handoff.
        if (!fromButton && ShellUrls.getWopenTarget(targetUri.toString()) != null && operationId == null) {
            operationId = ShellUrls.newClientOperationId();
            targetUri = Uri.parse(ShellUrls.appendClientOperationId(
                    targetUri.toString(), operationId));
        } else if (!primary && !external && !fromButton) {
            // continue with the oldest queued offline action
            ArrayList<ConnectionEntry> actions =
                    ShellUrls.loadOfflineActions(this, System.currentTimeMillis());
            ShellUrls.saveOfflineActions(this, actions);
            if (!actions.isEmpty()) {
                oldestAction = actions.get(0);
            }
            if (oldestAction != null) {
                targetUri = Uri.parse(oldestAction.actionUrl);
                operationId = oldestAction.operationId;
            }
        }
        if (!fromButton && incoming != null) {
            String action = incoming.getAction();
            String dataString = incoming.getDataString();
            boolean launcherCategory = incoming.hasCategory(Intent.CATEGORY_LAUNCHER);
            boolean hasExtras = incoming.getExtras() != null && !incoming.getExtras().isEmpty();
            int pending;
            // The primary route skips the queue count; other routes count the queued offline
            // actions.
            if (primary) {
                pending = 0;
            } else {
                ArrayList<ConnectionEntry> actions =
                        ShellUrls.loadOfflineActions(this, System.currentTimeMillis());
                ShellUrls.saveOfflineActions(this, actions);
                pending = actions.size();
            }
            // a plain launcher start is passed on as such
            boolean fresh = Intent.ACTION_MAIN.equals(action)
                    && dataString == null
                    && launcherCategory
                    && !hasExtras
                    && route == ConnectionRoute.PRIMARY
                    && pending == 0
                    && operationId == null;
            if (fresh) {
                launch.setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else launch.setAction(Intent.ACTION_VIEW).setData(targetUri)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else launch.setAction(Intent.ACTION_VIEW).setData(targetUri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // This screen finishes only after a successful start. A RuntimeException, such as
            // ActivityNotFoundException, releases launching and shows the offline screen.
            startActivity(launch);
            if (!primary && !fromButton && operationId != null) {
                ShellUrls.removeOfflineAction(this, operationId, System.currentTimeMillis());
            }
            finish();
        } catch (RuntimeException launchProblem) {
            launching = false;
            primaryButton.setEnabled(true);
            showOfflineState();
        }
    }

    // moves a pending web action from the incoming intent into the offline queue
    public final void applyResolvedData() {
        Intent incoming = getIntent();
        Uri data = incoming == null ? null : incoming.getData();
        // Only URLs with a wopen target are queued; everything else is left untouched.
        if (data == null || ShellUrls.getWopenTarget(data.toString()) == null) return;
        try {
            incoming.setData(Uri.parse(ShellUrls.enqueueOfflineAction(
                    this, data.toString(), System.currentTimeMillis()).actionUrl));
        } catch (IllegalArgumentException ignored) {
        }
    }

    public final void showOfflineState() {
        mainHandler.removeCallbacks(timeoutTask);
        progressView.setVisibility(View.GONE); contentPanel.setVisibility(View.VISIBLE);
        statusText.setText(R.string.connection_offline_title);
        SharedPreferences prefs = Widgets.prefs(this);
        // Sync status is read for the account of widget id 0, under that account's scoped keys.
        String key = Widgets.accountKeyForWidget(this, 0);
        long lastSuccessAt = prefs.getLong(Widgets.scopedKey("ts", key), 0);
        long lastTryAt = prefs.getLong(Widgets.scopedKey("lastTry", key), 0);
        String lastError = prefs.getString(Widgets.scopedKey("lastErr", key), "");
        StringBuilder details = new StringBuilder(getString(R.string.connection_offline_body));
        details.append("\n\n");
        if (lastSuccessAt > 0) {
            details.append(getString(R.string.connection_last_success,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSuccessAt))));
        } else {
            details.append(getString(R.string.widget_pending_sync));
        }
        // An error shows only if the last attempt came after the last success. With success at
        // 1000 and an attempt at 2000, the error is shown; with the attempt at 900, it is hidden.
        if (lastTryAt > lastSuccessAt && lastError != null && !lastError.isEmpty()) {
            details.append("\n").append(getString(R.string.connection_last_error, lastError));
        }
        ArrayList<ConnectionEntry> offlineActions = ShellUrls.loadOfflineActions(
                this, System.currentTimeMillis());
        // The queue loaded for the current time is stored back before it is counted, so the saved
        // list matches the number shown.
        ShellUrls.saveOfflineActions(this, offlineActions);
        int pending = offlineActions.size();
        if (pending > 0) {
            details.append("\n\n").append(getResources().getQuantityString(
                    R.plurals.connection_revalidate, pending, pending));
        }
        // The choose and queue buttons appear only while actions are waiting.
        chooseButton.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
        offlineActionsButton.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
        String status = ShellUrls.describeConnectionStatus(this);
        if (!status.isEmpty()) details.append("\n").append(status);
        ConnectivityManager manager = connectivityManager;
        NetworkCapabilities capabilities = null;
        // getActiveNetwork exists from API 23 on, so older versions get no VPN note.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Network network = manager.getActiveNetwork();
                capabilities = network == null
                        ? null : manager.getNetworkCapabilities(network);
            } catch (Throwable ignored) {
            }
            // note when the traffic goes through a VPN
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                details.append("\n\n").append(getString(R.string.connection_vpn_note));
            }
        }
        detailsText.setText(details.toString());
        // Every control is re-enabled, so the user can retry or pick another route from the
        // offline screen.
        primaryButton.setEnabled(true);
        for (int i = 0; i < routeGroup.getChildCount(); i++) {
            routeGroup.getChildAt(i).setEnabled(true);
        }
        retryButton.setEnabled(true);
        secondaryButton.setEnabled(true);
        tertiaryButton.setEnabled(true);
        secondaryButton.setVisibility(View.VISIBLE); tertiaryButton.setVisibility(View.VISIBLE);
    }

    public final void handleLaunchIntent() {
        Intent incoming = getIntent();
        Uri data = incoming == null ? null : incoming.getData();
        // Only the exact connection URI switches to the route-choice screen; returning here skips
        // the dialog and the automatic launch.
        connectionUrlMode = data != null && "visualcrm://connection".equals(data.toString());
        if (connectionUrlMode) {
            progressView.setVisibility(View.GONE);
            routeGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < routeGroup.getChildCount(); i++) {
                routeGroup.getChildAt(i).setEnabled(true);
            }
            contentPanel.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connection_title);
            detailsText.setText(R.string.connection_choice_mode);
            primaryButton.setText(R.string.connection_retry_primary);
            primaryButton.setEnabled(true);
            secondaryButton.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            ArrayList<ConnectionEntry> actions = ShellUrls.loadOfflineActions(
                    this, System.currentTimeMillis());
            ShellUrls.saveOfflineActions(this, actions);
            // The queue button shows only when the freshly loaded queue is not empty.
            offlineActionsButton.setVisibility(actions.size() <= 0 ? View.GONE : View.VISIBLE);
            return;
        }
        primaryButton.setText(R.string.connection_retry);
        if (data != null && Intent.ACTION_VIEW.equals(incoming.getAction())) {
            String inbound = data.toString();
            // Only allowed URLs that are CRM HTTPS or quick-action links are rewritten. Other VIEW
            // data is written back unchanged.
            if (ShellUrls.isAllowedUrl(inbound)
                    && (ShellUrls.isCrmHttpsUrl(inbound)
                        || ShellUrls.isQuickActionUrl(inbound))) {
                String resolvedUrl = ShellUrls.resolveRouteUrl(inbound, ConnectionRoute.PRIMARY, "https://portal.example/");
                if (ShellUrls.getWopenTarget(resolvedUrl) != null
                        && ShellUrls.extractClientOperationId(resolvedUrl) == null) {
                    // an action link without an operation id gets a new one
                    inbound = ShellUrls.resolveRouteUrl(
                            ShellUrls.appendClientOperationId(resolvedUrl, ShellUrls.newClientOperationId()),
                            !ShellUrls.isCrmHttpsUrl(inbound) ? ConnectionRoute.YANDEX : ConnectionRoute.PRIMARY,
                            "https://portal.example/");
                }
            }
            incoming.setData(Uri.parse(inbound));
        }
        // Once the dialog has been shown, neither the dialog nor the automatic route is started
        // again for this activity.
        if (dialogShown) return;
        String storedMode = getSharedPreferences("vo_shell_mode", MODE_PRIVATE).getString("mode", "");
        String modeName = storedMode != null ? storedMode : "";
        LaunchMode launchMode;
        try {
            // An empty or unknown stored name throws and falls back to CHOOSE.
            launchMode = LaunchMode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            launchMode = LaunchMode.CHOOSE;
        }
        // True when the primary health check has succeeded before, or when freshInstall is set.
        boolean askChoice = getSharedPreferences("vo_connection_route", MODE_PRIVATE)
                .getBoolean("primary_health_succeeded", false) || freshInstall;
        // unless embedded mode is stored, ask how to open the app
        if (launchMode != LaunchMode.EMBEDDED && (launchMode == LaunchMode.CHROME || askChoice)) {
            // A pending action is queued before the dialog, so it is kept whichever way the user
            // answers.
            applyResolvedData();
            dialogShown = true;
            new AlertDialog.Builder(this).setTitle(R.string.launch_choice_title)
                    .setMessage(R.string.launch_choice_body)
                    .setPositiveButton(R.string.launch_remember, new ChoiceDialogListener(0, this))
                    .setNeutralButton(R.string.launch_open_in_browser, new ChoiceDialogListener(1, this))
                    .setOnCancelListener(new CancelFinishListener(this))
                    .show();
            return;
        }
        // Storing EMBEDDED here means later starts skip the dialog and go straight to the default
        // route.
        getSharedPreferences("vo_shell_mode", MODE_PRIVATE)
                .edit().putString("mode", LaunchMode.EMBEDDED.name()).apply();
        startDefaultRoute();
    }

    public final void fetchWhenOnline() {
        // Without any account token there is nothing to fetch, and even the periodic schedule is
        // left alone.
        if (Widgets.accountTokens(this).isEmpty()) return;
        FetchWorker.ensurePeriodic(this);
        // An immediate fetch is worth doing only if at least one widget uses the network.
        if (FetchWorker.networkWidgetCount(this) <= 0 || connectivityManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = network == null ? null
                        : connectivityManager.getNetworkCapabilities(network);
                // API 23 and newer check the active network's internet capability. Older versions
                // use the deprecated connected flag. Any exception counts as offline.
                if (capabilities == null
                        || !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
            } else {
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                if (active == null || !active.isConnected()) return;
            }
        } catch (Throwable ignored) {
            return;
        }
        FetchNow.fetchAsync(this, null);
    }
}

/*
 * Hosts the CRM web app in a WebView with file and content access, popups, geolocation and
 * third-party cookies turned off, and wires in ShellWebViewClient, CrmChromeClient and a download
 * listener. onCreate loads the asset catalog, installs a service-worker client on Android N and
 * later, styles the window, then picks a start URL from an app link, the restored history or the
 * home URL. On Android N and later that URL is opened through an inline bootstrap page. Each
 * lifecycle callback tolerates a null webView, which happens when the catalog fails to load.
 * handleUri decides whether a URI stays in the WebView or is handled by the app through a fixed
 * set of visualcrm hosts or a confirmation dialog.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import compat.ViewInsetsListeners;
import compat.ViewInsetsRequests;
import compat.WindowApi29;
import compat.WindowController;
import compat.WindowControllerApi20;
import compat.WindowControllerApi23;
import compat.WindowControllerApi26;
import compat.WindowControllerApi30;
import compat.WindowControllerApi35;
import platform.BackDispatchers;
import web.ShellWebViewClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Shows the CRM in a system WebView and keeps the session across process
 * death through WebView state.
 */
public class NativeCrmActivity extends Activity {
    /**
     * Stays null when the asset catalog cannot be read, so every lifecycle method checks it before
     * use; onDestroy sets it back to null after destroying it.
     */
    public WebView webView;
    public ShellInterceptor shellInterceptor;
    /**
     * Run once in onDestroy and then cleared; on Android N and later it is built around the
     * service-worker client, otherwise it does nothing.
     */
    public Runnable cleanup;
    /**
     * Set only on Android 13 and later, where the back callback is registered; onDestroy runs it
     * if present.
     */
    public UnregisterBackCallbackTask unregisterBackCallback;
    public static final int NONE = 0;

    /**
     * Pending callback from the WebView's file chooser; both cancelAttachmentPick and
     * onActivityResult clear it before invoking it, so one pick gets at most one result.
     */
    public ValueCallback filePathCallback;
    /**
     * Request code compared in onActivityResult to recognise the chooser's result.
     */
    public int fileRequest = 0x51;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 13 and later, back presses go through an OnBackInvokedDispatcher callback,
        // and the matching unregister task is kept for onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActionRunnable backAction = new ActionRunnable(2, this);
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            BackCallbackAdapter callback = new BackCallbackAdapter(backAction);
            BackDispatchers.register(dispatcher, callback);
            unregisterBackCallback = new UnregisterBackCallbackTask(8, dispatcher, callback);
        }
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(0x0b, 0x0d, 0x0f));

        ShellCatalog catalog;
        // If the catalog cannot be read, only an error text is shown and onCreate returns before
        // the WebView exists, leaving webView, shellInterceptor and cleanup null.
        try {
            catalog = new ShellCatalog(getAssets());
        } catch (IOException e) {
            TextView error = new TextView(this);
            error.setText(R.string.package_error);
            error.setTextColor(Color.WHITE);
            container.addView(error);
            setContentView(container);
            ShellUrls.applyEdgeInsets(this);
            return;
        }

        shellInterceptor = new ShellInterceptor(catalog);
        // The service-worker client wraps the same interceptor, is registered process-wide through
        // ServiceWorkerController, is also stored in ShellUrls, and is tied to cleanup for
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ShellRequestClient client = new ShellRequestClient(shellInterceptor);
            ShellUrls.serviceWorkerClient = client;
            ServiceWorkerController.getInstance().setServiceWorkerClient(client);
            cleanup = new ActionRunnable(3, client);
        } else {
            cleanup = new NoOpRunnable();
        }

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(0x0b, 0x0d, 0x0f));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on; file and content access, file-URL access, mixed
        // content, script-opened and multiple windows, and geolocation are all off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are accepted and third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new ShellWebViewClient(this, 1));
        webView.setWebChromeClient(new CrmChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        // A height of 0 with weight 1 makes the WebView take all space left in the vertical
        // container.
        container.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(container);
        // The same dark colour is set on the content root, the window and the decor view, so no
        // other colour shows around the page or before it draws.
        int rgb = Color.rgb(0x0b, 0x0d, 0x0f);
        final View root = findViewById(android.R.id.content);
        root.setBackgroundColor(rgb);
        getWindow().setBackgroundDrawable(new ColorDrawable(rgb));
        getWindow().getDecorView().setBackgroundColor(rgb);

        Window window = getWindow();
        WindowController controller;
        // Picks the newest window controller the running API level supports; clearing the
        // light-bar flags keeps the status and navigation bar icons light against the dark
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controller = new WindowControllerApi35(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            controller = new WindowControllerApi30(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            controller = new WindowControllerApi26(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            controller = new WindowControllerApi23(window);
        } else {
            controller = new WindowControllerApi20(window);
        }
        controller.clearLightStatusBars();
        controller.clearLightNavigationBars();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowApi29.configureNavigationBar(getWindow());
            WindowApi29.configureStatusBar(getWindow());
        }

        // The root's starting padding is captured and handed to the insets listener as its base
        // values.
        final int leftPadding = root.getPaddingLeft();
        final int topPadding = root.getPaddingTop();
        final int rightPadding = root.getPaddingRight();
        final int bottomPadding = root.getPaddingBottom();
        WindowInsetsPaddingListener insetsListener = new WindowInsetsPaddingListener(
                leftPadding,
                topPadding,
                rightPadding,
                bottomPadding,
                true);
        ViewInsetsListeners.attach(root, insetsListener);
        ViewInsetsRequests.request(root);

        Log.i("VisualNativeDelivery", savedInstanceState == null ? "create=FRESH" : "create=HAS_STATE");
        Intent intent = getIntent();
        String action = intent.getAction();
        String dataString = intent.getDataString();
        String homeUrl = getString(R.string.crm_home_url);
        // Only an ACTION_VIEW intent whose data parses as a CRM URI counts as a requested link;
        // any other intent falls back to the restored page or the home URL.
        boolean appLinkAction = Intent.ACTION_VIEW.equals(action)
                && ShellUrls.parseCrmUri(dataString) != null;
        String requested = appLinkAction
                ? dataString
                : null;

        // restoreState returns null when nothing could be restored, which is treated as a fresh
        // start.
        WebBackForwardList restored = savedInstanceState == null ? null : webView.restoreState(savedInstanceState);
        WebHistoryItem current = restored == null ? null : restored.getCurrentItem();
        // Priority is the requested link, then the restored current page if it is a CRM URL, then
        // the home URL; for example, a plain launcher intent after process death reopens the
        // restored CRM page.
        String startUrl = requested != null
                ? requested
                : homeUrl;
        // Without a requested link, continue from the restored page.
        if (requested == null && current != null && ShellUrls.parseCrmUri(current.getUrl()) != null) {
            startUrl = current.getUrl();
        }
        Log.i("VisualNativeDelivery", restored == null ? "branch=FRESH" : "branch=RESTORED");
        String bootstrapUrl = startUrl;
        URI startUri = ShellUrls.parseCrmUri(bootstrapUrl);
        // Anything that is not a CRM URL, or that is the bootstrap path itself, is replaced by the
        // portal root, so the bootstrap page never targets itself.
        if (startUri == null || "/native-delivery-bootstrap".equals(startUri.getRawPath())) {
            bootstrapUrl = "https://portal.example/";
        }
        // Before Android N there is no service-worker client, so the start URL is loaded directly
        // without the bootstrap page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            webView.loadUrl(bootstrapUrl);
        } else {
            // The bootstrap page unregisters the site's own service workers, then opens the target.
            shellInterceptor.bootstrapHtml = ("<!doctype html><meta charset=utf-8><style>html{background:#0b0d0f;color:#fff}</style><script>"
                    + "(function () {\n  var target = __TARGET__;\n  var origin = \"https://portal.example\";\n  var finished = false;\n  function finish(code) {\n    if (finished) return;\n    finished = true;\n    console.info(\"VISUAL_NATIVE_SW_MIGRATION:\" + code);\n    window.location.replace(target);\n  }\n  setTimeout(function () { finish(\"TIMEOUT\"); }, 2500);\n  function owned(registration) {\n    if (registration.scope !== origin + \"/\") return false;\n    var workers = [registration.active, registration.waiting, registration.installing];\n    var found = false;\n    for (var i = 0; i < workers.length; i++) {\n      if (!workers[i]) continue;\n      found = true;\n      var script;\n      try { script = new URL(workers[i].scriptURL); } catch (error) { return false; }\n      if (script.origin !== origin || script.pathname !== \"/sw.js\"\n          || script.username || script.password || script.hash) return false;\n    }\n    return found;\n  }\n  try {\n    if (!navigator.serviceWorker || !navigator.serviceWorker.getRegistrations) {\n      finish(\"UNSUPPORTED\");\n      return;\n    }\n    navigator.serviceWorker.getRegistrations().then(function (registrations) {\n      if (finished) return;\n      var jobs = [];\n      registrations.forEach(function (registration) {\n        if (owned(registration)) jobs.push(registration.unregister());\n      });\n      Promise.all(jobs).then(function () { finish(jobs.length ? \"SETTLED\" : \"NO_MATCH\"); },\n        function () { finish(\"ERROR\"); });\n    }, function () { finish(\"ERROR\"); });\n  } catch (error) { finish(\"ERROR\"); }\n}());\n"
                    .replace("__TARGET__", JSONObject.quote(bootstrapUrl).replace("<", "\\u003c")) + "</script>")
                    .getBytes(StandardCharsets.UTF_8);
            webView.loadUrl("https://portal.example/native-delivery-bootstrap");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest intent; only a CRM app link reloads the
        // page, and nothing loads when the WebView was never created.
        setIntent(intent);
        String action = intent.getAction();
        String dataString = intent.getDataString();
        boolean appLinkAction = Intent.ACTION_VIEW.equals(action)
                && ShellUrls.parseCrmUri(dataString) != null;
        String requested = appLinkAction
                ? dataString
                : null;
        if (webView != null && requested != null) {
            webView.loadUrl(requested);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Writing the WebView history into the bundle is what lets onCreate restore the last
            // page after process death.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        // Cookies are flushed to persistent storage on every pause, so the session survives if the
        // process is killed afterwards.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Teardown order: remove the back callback, release the service-worker client once, answer
        // any pending file chooser, then stop and destroy the WebView.
        if (unregisterBackCallback != null) {
            unregisterBackCallback.run();
        }
        if (cleanup != null) {
            cleanup.run();
            cleanup = null;
        }
        cancelAttachmentPick();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public final void cancelAttachmentPick() {
        // Resolve a pending chooser callback with no result.
        if (filePathCallback != null) {
            // The field is cleared before the call, so a nested call cannot deliver a second
            // result.
            ValueCallback callback = filePathCallback;
            filePathCallback = null;
            callback.onReceiveValue(null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileRequest && filePathCallback != null) {
            // Convert the chooser result into WebView's typed result. It may
            // carry either a single URI or several ClipData items.
            ArrayList<Uri> result = new ArrayList<>();
            // Only a successful result with data yields URIs; a cancel or missing data leaves the
            // list empty, and an empty list is reported as null.
            if (resultCode == RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // Reads at most 20 ClipData items, keeps only content URIs and drops
                    // duplicates; for example, three picks where one is a file URI and one repeats
                    // the first yield a single URI.
                    for (int i = 0; i < Math.min(clipData.getItemCount(), 20); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (uri != null && "content".equals(uri.getScheme())
                                && !result.contains(uri)) {
                            result.add(uri);
                        }
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri != null && "content".equals(uri.getScheme())
                            && !result.contains(uri)) {
                        result.add(uri);
                    }
                }
            }
            // Cleared before delivery, as in cancelAttachmentPick, so the WebView gets exactly one
            // value per pick.
            ValueCallback callback = filePathCallback;
            filePathCallback = null;
            callback.onReceiveValue(
                    result.isEmpty() ? null : result.toArray(new Uri[0]));
        }
    }

    public static boolean handleUri(NativeCrmActivity activity, Uri uri) {
        if (ShellUrls.parseCrmUri(uri.toString()) != null) {
            return false;
        }
        Class<?> targetActivity = null;
        Uri target = null;
        String intentDestination = intentDestinationFor(uri.toString());
        if (intentDestination != null) {
            target = Uri.parse(intentDestination);
            targetActivity = activityFor(target);
        }
        // Reached only when no visualcrm destination matched; an https URL with a host and no user
        // info gets a confirmation dialog that shows just the host.
        if (target == null && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null && uri.getHost() != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.open_external_title)
                    .setMessage(uri.getHost())
                    .setPositiveButton(R.string.open_external_confirm,
                            new DialogActionListener(activity, uri, 2))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        // Anything else, such as another scheme or a hostless URL, is consumed with nothing
        // opened.
        if (target == null) {
            return true;
        }
        // Shortcut links are applied immediately with their role and items query values, without a
        // dialog.
        if (targetActivity == ShortcutSyncActivity.class) {
            RoleShortcuts.saveRoleShortcuts(
                    activity,
                    target.getQueryParameter("role"),
                    target.getQueryParameter("items"));
            return true;
        }
        if (targetActivity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.open_external_title)
                    .setPositiveButton(R.string.open_external_confirm,
                            new ViewIntentClickListener(activity, targetActivity, target))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return true;
    }

    private static String intentDestinationFor(String raw) {
        if (raw == null || raw.length() > 16384) {
            return null;
        }
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isISOControl(raw.charAt(i))) {
                return null;
            }
        }
        if (raw.startsWith("intent://")) {
            int fragment = raw.indexOf("#Intent;");
            int headerStart = fragment + 8;
            int headerEnd = raw.length() - 4;
            // The marker's ";" must not be the one of ";end" as well.
            if (fragment < 0 || !raw.endsWith(";end") || headerStart > headerEnd) {
                return null;
            }
            HashSet<String> keys = new HashSet<>();
            // Limit -1 keeps empty segments, so a doubled or trailing separator yields an empty
            // header that matches no rule and rejects the link.
            String[] headers = raw.substring(headerStart, headerEnd).split(";", -1);
            for (String header : headers) {
                String key;
                if (header.equals("scheme=visualcrm")) {
                    key = "scheme";
                } else if (header.equals("package=ru.valtanor.crm")) {
                    key = "package";
                } else if (header.startsWith("S.browser_fallback_url=")) {
                    key = "fallback";
                } else {
                    return null;
                }
                // Each allowed header may appear only once; scheme and package are required, and
                // the fallback URL is accepted but not used.
                if (!keys.add(key)) {
                    return null;
                }
            }
            if (!keys.contains("scheme") || !keys.contains("package")) {
                return null;
            }
            raw = "visualcrm://" + raw.substring(9, fragment);
        }
        final URI uri;
        try {
            uri = new URI(raw);
        } catch (URISyntaxException e) {
            return null;
        }
        // The parsed URI must use visualcrm with no user info, port or fragment, and its host must
        // be one of the six hosts that activityFor maps.
        if (!"visualcrm".equals(uri.getScheme())
                || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null) {
            return null;
        }
        if (!Arrays.asList(new String[]{"external", "shortcuts", "widget", "update",
                "diagnostics", "connection"}).contains(uri.getHost())) {
            return null;
        }
        return raw;
    }

    /**
     * Maps the six allowed visualcrm hosts to their activities. It repeats the scheme, user-info
     * and port checks on the Android Uri and returns null for anything else.
     */
    private static Class<?> activityFor(Uri uri) {
        if (!"visualcrm".equals(uri.getScheme())
                || uri.getUserInfo() != null || uri.getPort() != -1) {
            return null;
        }
        String host = uri.getHost();
        if ("external".equals(host)) {
            return ExternalLinkActivity.class;
        }
        if ("shortcuts".equals(host)) {
            return ShortcutSyncActivity.class;
        }
        if ("widget".equals(host)) {
            return WidgetTokenActivity.class;
        }
        if ("update".equals(host)) {
            return UpdateActivity.class;
        }
        if ("diagnostics".equals(host)) {
            return DiagnosticsActivity.class;
        }
        if ("connection".equals(host)) {
            return ConnectionActivity.class;
        }
        return null;
    }
}

package ru.valtanor.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NativeCrmActivityTest {
    static final String BOOT = "https://portal.example/native-delivery-bootstrap";
    Uri[][] picked = {{Uri.EMPTY}};

    static ActivityController<NativeCrmActivity> build(String action, String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NativeCrmActivity.class).setAction(action);
        return Robolectric.buildActivity(NativeCrmActivity.class, url == null ? i : i.setData(Uri.parse(url))).setup();
    }

    static WebResourceRequest req(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes());
    }

    static String target(String page) throws Exception {
        return new JSONArray("[" + page.replaceAll("(?s).*var target = (\"[^\"]*\").*", "$1") + "]").getString(0);
    }

    boolean pick(NativeCrmActivity a, String... types) {
        return shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, v -> picked[0] = v, new FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    static Intent confirm(NativeCrmActivity a) {
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsCrmThroughShell() throws Exception {
        NativeCrmActivity a = build(Intent.ACTION_VIEW, "https://portal.example/tasks").get();
        ShadowWebView web = shadowOf(a.webView);
        assertEquals(BOOT, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        assertEquals("https://portal.example/tasks", target(body(client.shouldInterceptRequest(a.webView, req("GET", BOOT)))));
        WebResourceResponse js = ShadowServiceWorkerController.client.shouldInterceptRequest(req("GET", "https://portal.example/native-shell.js"));
        assertEquals("text/javascript", js.getMimeType());
        assertArrayEquals(a.getAssets().open("crm-shell/native-shell.js").readAllBytes(), js.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(a.webView, req("GET", "https://portal.example/other.js")));

        assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://example.org/doc"));
        Intent out = confirm(a);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/doc", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "visualcrm://diagnostics"));
        out = confirm(a);
        assertEquals(DiagnosticsActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("visualcrm://diagnostics", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "visualcrm://shortcuts?role=chief&items=dir"));
        assertEquals("dir", a.getSharedPreferences("vo_role_shortcuts", 0).getString("items", null));

        assertTrue(pick(a));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri doc = Uri.parse("content://docs/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[] {doc}, picked[0]);

        web.getDownloadListener().onDownloadStart("https://portal.example/f.pdf", "", "", "application/pdf", 1);
        assertEquals(a.getString(R.string.download_not_supported), ShadowToast.getTextOfLatestToast());

        web.setCanGoBack(true);
        back(a);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        web.setCanGoBack(false);
        back(a);
        assertTrue(a.isFinishing());
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void intentLinkRules() throws Exception {
        for (String[] c : new String[][] {{Intent.ACTION_MAIN, null}, {Intent.ACTION_VIEW, "https://evil.example/x"}, {Intent.ACTION_VIEW, BOOT}}) {
            assertEquals("https://portal.example/", target(new String(build(c[0], c[1]).get().shellInterceptor.bootstrapHtml)));
        }
        ActivityController<NativeCrmActivity> c = build(Intent.ACTION_MAIN, null);
        shadowOf(c.get().webView).pushEntryToHistory("https://portal.example/deals");
        assertEquals("https://portal.example/deals", target(new String(c.recreate().get().shellInterceptor.bootstrapHtml)));
        NativeCrmActivity a = c.get();
        a.webView.loadUrl("https://evil.example/");
        assertTrue(pick(a));
        assertNull(picked[0]);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/deals")));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")));
        assertEquals("https://portal.example/deals", shadowOf(a.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://portal.example/deals?x=1"));
        assertTrue(client.shouldOverrideUrlLoading(a.webView,
                "intent://external?u=tel%3A1#Intent;scheme=visualcrm;package=ru.valtanor.crm;S.browser_fallback_url=x;end"));
        Intent out = confirm(a);
        assertEquals(ExternalLinkActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("visualcrm://external?u=tel%3A1", out.getDataString());
        ShadowAlertDialog.reset();
        for (String bad : new String[] {"intent://external#Intent;scheme=visualcrm;end", "intent://external#Intent;end",
                "intent://external#Intent;scheme=visualcrm;scheme=visualcrm;package=ru.valtanor.crm;end",
                "intent://external#Intent;scheme=visualcrm;package=ru.valtanor.crm;component=x;end",
                "intent://external#Intent;scheme=visualcrm;package=ru.valtanor.crm", "visualcrm://evil",
                "visualcrm://diagnostics:80", "visualcrm://diagnostics#x", "visualcrm://u@diagnostics",
                "visualcrm://diagnostics\u0007", "https://u@example.org/", "http://example.org/"}) {
            assertTrue(bad, client.shouldOverrideUrlLoading(a.webView, bad));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pick(a);
        shadowOf(a).getNextStartedActivityForResult();
        assertTrue(pick(a, "image/*", "bad type", ".pdf"));
        assertNull(picked[0]);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[] {"image/*"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri doc = Uri.parse("content://docs/1");
        Intent result = new Intent();
        result.setClipData(new ClipData("d", new String[0], new ClipData.Item(doc)));
        result.getClipData().addItem(new ClipData.Item(doc));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("file:///x")));
        for (int i = 2; i < 20; i++) result.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(18, picked[0].length);
        assertEquals(doc, picked[0][0]);
        a.fileRequest = 65535;
        pick(a);
        assertEquals(81, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        pick(a);
        shadowOf(a).getNextStartedActivityForResult();
        c.destroy();
        assertNull(picked[0]);
        assertNull(ShadowServiceWorkerController.client);
    }

    static ShellCatalog catalog(String json, String... assets) throws IOException {
        File f = File.createTempFile("shell", ".zip");
        f.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("assets/crm-shell/manifest.json"));
            z.write(json.getBytes());
            for (String name : assets) z.putNextEntry(new ZipEntry("assets/crm-shell/" + name));
        }
        AssetManager am = new AssetManager();
        am.addAssetPath(f.getPath());
        return new ShellCatalog(am);
    }

    static String entry(String path, String mime) {
        return "{'path':'" + path + "','asset':'" + path.substring(1) + "','sha256':'" + "a".repeat(64) + "','bytes':1,'mime':'" + mime + "'},";
    }

    static String manifest(String files) {
        return ("{'schema':1,'webVersion':1209,'files':[" + entry("/index.html", "text/html") + entry("/native-shell.js", "text/javascript") + files + "]}").replace(",]", "]").replace('\'', '"');
    }

    @Test
    public void catalogAndInterceptorRules() throws Exception {
        ShellInterceptor shell = new ShellInterceptor(catalog(manifest(entry("/logo.png", "image/png")), "index.html", "logo.png"));
        WebResourceResponse r = shell.resolveResponse("GET", "https://portal.example/");
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertNull(shell.resolveResponse("GET", "https://portal.example/logo.png").getEncoding());
        assertEquals(503, shell.resolveResponse("GET", "https://portal.example/native-shell.js").getStatusCode());
        assertNull(shell.resolveResponse("POST", "https://portal.example/logo.png"));
        assertNull(shell.resolveResponse("GET", "https://evil.example/logo.png"));
        assertNull(shell.resolveResponse("GET", BOOT));

        String ok = manifest("");
        String many = "";
        for (int i = 0; i < 255; i++) many += entry("/f" + i, "text/plain");
        for (String bad : new String[] {ok.replace("\"schema\":1", "\"schema\":2"), ok.replace("1209", "1208"),
                "{\"schema\":1,\"webVersion\":1209,\"files\":[]}", manifest(many), manifest(entry("/api/x", "text/plain")),
                ok.replace("\"asset\":\"index.html\"", "\"asset\":\"other.html\""), ok.replace("\"sha256\":\"a", "\"sha256\":\"A"),
                ok.replace("\"bytes\":1", "\"bytes\":-1"), ok.replace("text/html", "text html"),
                manifest(entry("/index.html", "text/html")), ok.replace("native-shell", "shell"), "{", ok + " ".repeat(262144)}) {
            try {
                catalog(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        assertEquals(2, catalog(ok).files.size());
    }
}

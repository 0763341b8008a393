/*
 * The CRM WebView's client. Requests are answered through the activity's ShellInterceptor (the
 * bootstrap page and the bundled shell assets); a null answer leaves the request to the network.
 * Navigations go to NativeCrmActivity.handleUri: false lets the WebView load a CRM URL itself,
 * true means the activity dealt with the link (a dialog, the shortcuts, or nothing).
 */
package web;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.valtanor.crm.NativeCrmActivity;

public final class ShellWebViewClient extends WebViewClient {
    public final NativeCrmActivity activity;
    public final int action; // 1=NativeCrm shell client, the only code used

    public ShellWebViewClient(NativeCrmActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return activity.shellInterceptor.resolveResponse(request.getMethod(), request.getUrl().toString());
    }

    // The WebResourceRequest form of this callback (API 24) hands on to this one, so one override
    // covers every API level.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return NativeCrmActivity.handleUri(activity, Uri.parse(url));
    }
}

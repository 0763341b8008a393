/*
 * Routes service-worker requests through ShellInterceptor, passing the method and the full URL. A
 * null result leaves the request unintercepted.
 */
package ru.valtanor.crm;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public final class ShellRequestClient extends ServiceWorkerClient {
    public final ShellInterceptor interceptor;

    public ShellRequestClient(ShellInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return interceptor.resolveResponse(request.getMethod(), request.getUrl().toString());
    }
}

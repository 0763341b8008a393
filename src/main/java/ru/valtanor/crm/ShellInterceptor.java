/*
 * Serves WebView requests from two sources: an in-memory bootstrap page, and files bundled under
 * the crm-shell asset folder and listed in ShellCatalog. resolveResponse first checks for the
 * bootstrap URL. Otherwise it maps a GET CRM URL to an asset path that must pass
 * ShellUrls.isSafeShellPath and appear in the catalog. It returns null when neither applies, so
 * the request is not handled here.
 */
package ru.valtanor.crm;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ShellInterceptor {
    /**
     * Volatile so a page assigned from another thread is seen by request threads; while it is
     * null, the bootstrap URL falls through to asset lookup.
     */
    public volatile byte[] bootstrapHtml;
    public final ShellCatalog catalog;

    public ShellInterceptor(ShellCatalog catalog) {
        this.catalog = catalog;
    }

    public WebResourceResponse resolveResponse(String method, String rawUrl) {
        // Read once into a local so that the null check and the response use the same array.
        byte[] bootstrap = bootstrapHtml;
        if ("GET".equals(method)
                && "https://portal.example/native-delivery-bootstrap".equals(rawUrl)
                && bootstrap != null) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");

            return new WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    headers,
                    new ByteArrayInputStream(bootstrap));
        }

        // Maps an asset path such as "/index.html" to its MIME type. Its keys also act as the list
        // of servable paths.
        Map<String, String> files = catalog.files;
        Set<String> names = files.keySet();
        String path;
        if ("GET".equals(method)) {
            URI uri = ShellUrls.parseCrmUri(rawUrl);
            if (uri != null) {
                path = uri.getRawPath();
                // A missing or root path serves the shell entry page, so "/" becomes
                // "/index.html".
                if (path == null || path.isEmpty() || "/".equals(path)) {
                    path = "/index.html";
                }
                // Only safe paths that exist in the bundled shell are served
                if (!ShellUrls.isSafeShellPath(path) || !names.contains(path)) {
                    path = null;
                }
            } else {
                path = null;
            }
        } else {
            path = null;
        }

        if (path == null) {
            return null;
        }

        try {
            // The path keeps its leading slash, so "/index.html" opens "crm-shell/index.html".
            InputStream body = catalog.assets.open("crm-shell" + path, AssetManager.ACCESS_STREAMING);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");

            // A charset is given only for text, JSON, manifest and SVG types; binary types get
            // null.
            String mimeType = files.get(path);
            return new WebResourceResponse(
                    mimeType,
                    mimeType.startsWith("text/")
                            || mimeType.equals("application/json")
                            || mimeType.equals("application/manifest+json")
                            || mimeType.equals("image/svg+xml") ? "UTF-8" : null,
                    200,
                    "OK",
                    headers,
                    body);
        } catch (IOException e) {
            // If the asset cannot be opened, an empty 503 response is returned rather than null,
            // so the request is still answered here.
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    503,
                    "Shell unavailable",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}

/*
 * Handles WebView browser callbacks for the CRM shell. It logs migration status messages from the
 * bootstrap page, denies geolocation and other permission requests, and turns file-chooser
 * requests into a system document picker. The chooser shares state with the activity: filePathCallback
 * holds the pending WebView callback and fileRequest holds the current request code. A picker is
 * launched only for pages whose URL parses as a CRM URI.
 */
package ru.valtanor.crm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

public final class CrmChromeClient extends WebChromeClient {
    public final NativeCrmActivity activity;

    public CrmChromeClient(NativeCrmActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        String text = message.message();
        // Only messages from the bootstrap source that match one of five statuses are handled
        // here. For example, "VISUAL_NATIVE_SW_MIGRATION:TIMEOUT" is logged as
        // "migration=TIMEOUT", and returning true keeps the default handler from also printing it.
        if ("https://portal.example/native-delivery-bootstrap".equals(message.sourceId())
                && text != null
                && text.matches("VISUAL_NATIVE_SW_MIGRATION:(SETTLED|NO_MATCH|TIMEOUT|ERROR|UNSUPPORTED)")) {
            Log.i(
                    "VisualNativeDelivery",
                    text.replace("VISUAL_NATIVE_SW_MIGRATION:", "migration="));
            return true;
        }
        return super.onConsoleMessage(message);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin, GeolocationPermissions.Callback callback) {
        // Geolocation is denied with retain set to false, so the answer is not remembered for the
        // origin.
        callback.invoke(origin, false, false);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Clears any earlier pick that is still pending before the new callback is stored.
        activity.cancelAttachmentPick();
        activity.filePathCallback = callback;
        if (ShellUrls.parseCrmUri(view.getUrl()) == null) {
            // On non-CRM pages the callback that was just stored is passed to
            // cancelAttachmentPick. Returning true tells WebView the request was handled.
            activity.cancelAttachmentPick();
            return true;
        }

        // Request codes wrap back to 81 after 65535
        int requestCode = activity.fileRequest;
        // The stored next value, not requestCode, is passed to startActivityForResult, so result
        // handling must compare against the field.
        activity.fileRequest = requestCode == 65535 ? 81 : requestCode + 1;
        Intent content = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ArrayList<String> mimeTypes = new ArrayList<>();
        String[] requested = params.getAcceptTypes();
        for (String mimeType : requested) {
            if (mimeType != null && mimeType.matches("[a-zA-Z0-9.+*-]+/[a-zA-Z0-9.+*-]+")) {
                mimeTypes.add(mimeType);
            }
        }
        if (!mimeTypes.isEmpty()) {
            content.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
            activity.startActivityForResult(
                    Intent.createChooser(content, activity.getString(R.string.attachment_picker)),
                    activity.fileRequest);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // If no picker can be started, the pending pick is cancelled, but true is still
            // returned.
            activity.cancelAttachmentPick();
        }
        return true;
    }
}

/*
 * Answers every WebView download request by showing a long toast from a string resource. It
 * ignores the URL, type and size, and starts no download.
 */
package ru.valtanor.crm;

import android.webkit.DownloadListener;
import android.widget.Toast;

public final class DownloadStartListener implements DownloadListener {

    public final NativeCrmActivity activity;

    public DownloadStartListener(NativeCrmActivity activity) { this.activity = activity; }

    @Override

    public void onDownloadStart(
            String downloadUrl,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength
    ) {

        Toast.makeText(activity, R.string.download_not_supported, Toast.LENGTH_LONG).show();

    }

}

/*
 * Broadcast receivers for DownloadManager jobs. DownloadCompleteReceiver acts by code: code 1
 * passes the completion of UpdateActivity's own download, the one whose id it holds in downloadId,
 * to onDownloadFinished; completions of other jobs are ignored. The target must match the type its
 * code expects, or the cast fails when a broadcast arrives.
 */
package ru.valtanor.crm;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadReceivers {
    private DownloadReceivers() {
    }

    public static final class DownloadCompleteReceiver extends BroadcastReceiver {
        public final int action; // 1=downloadFinished(UpdateActivity)
        public final Object target;

        public DownloadCompleteReceiver(int action, Object target) {
            this.action = action;
            this.target = target;
        }

        @Override public void onReceive(Context context, Intent intent) {
            switch (action) {
                case 1: {
                    final UpdateActivity activity = (UpdateActivity) target;
                    // -1 is both "no id in the broadcast" and "no job" in the activity, so it
                    // never matches.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    if (id != -1L && id == activity.downloadId) {
                        activity.onDownloadFinished();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}

/*
 * Handles DiagnosticsActivity buttons by action code. Code 0 opens ConnectionActivity through a
 * connection link, code 1 copies the diagnostics report to the clipboard, and any other code
 * shares it through the system chooser. Both report paths build the report fresh at click time and
 * pass it through redactSecrets before it leaves the app.
 */
package ru.valtanor.crm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class DiagnosticsClickListener implements View.OnClickListener {
    public final int action; // 0=openConnection 1=copyReport default=shareReport
    public final DiagnosticsActivity activity;

    public DiagnosticsClickListener(DiagnosticsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0: {
                // The explicit component, together with the VIEW action and the data, makes
                // ConnectionActivity receive a link launch rather than a plain start.
                activity.startActivity(
                        new Intent(activity, ConnectionActivity.class)
                                .setAction(Intent.ACTION_VIEW)
                                .setData(Uri.parse("visualcrm://connection"))
                );
                break;
            }
            case 1: {
                final ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // If getSystemService returns null, nothing is copied and no toast appears.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Visual CRM diagnostics",
                            DiagnosticsActivity.redactSecrets(activity.buildDiagnosticsReport())));
                    Toast.makeText(activity, R.string.diag_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // createChooser lets the user pick the receiving app each time, and the subject
                // and chooser title come from string resources.
                activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.diag_share_subject))
                        .putExtra(Intent.EXTRA_TEXT, DiagnosticsActivity.redactSecrets(activity.buildDiagnosticsReport())), activity.getString(R.string.diag_share_title)));
                break;
            }
        }
    }
}

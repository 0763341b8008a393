/*
 * Handles clicks on ConnectionActivity buttons by action code. Code 0 offers a choice for the
 * first stored offline action. Code 1 leaves for the shell choice screen with a fixed state URL as
 * data. Any other code retries the primary route. Codes 1 and the default both call cancelPending
 * before leaving or restarting.
 */
package ru.valtanor.crm;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

public final class ConnectionClickListener implements View.OnClickListener {
    public final ConnectionActivity activity;
    public final int action; // 0=openPendingEntry 1=openShellChoice default=retryPrimary

    public ConnectionClickListener(ConnectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0: {
                final long now = System.currentTimeMillis();
                // The freshly loaded list is written straight back, so storage ends up holding
                // exactly what loadOfflineActions returned for this moment.
                final ArrayList<ConnectionEntry> actions = ShellUrls.loadOfflineActions(activity, now);
                ShellUrls.saveOfflineActions(activity, actions);
                // Only the first entry is offered, and an empty list shows no dialog, so the click
                // does nothing. Example: with three stored actions one dialog appears for the
                // first, where Reconnect uses DialogActionListener code 1 and Leave uses code 0.
                final ConnectionEntry entry = actions.isEmpty() ? null : actions.get(0);
                if (entry != null) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.offline_has_pending)
                            .setPositiveButton(R.string.offline_reconnect,
                                    new DialogActionListener(activity, entry, 1))
                            .setNeutralButton(R.string.offline_leave_pending,
                                    new DialogActionListener(activity, entry, 0))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                break;
            }
            case 1: {
                activity.cancelPending();
                // launching is set before finishing, and ActionRunnable code 1 checks it, keeping
                // the content panel hidden while it is true.
                activity.launching = true;
                activity.startActivity(
                        new Intent(activity, ShellChoiceActivity.class)
                                .setData(Uri.parse(activity.getString(R.string.shell_remote_state_url)))
                );
                activity.finish();
                break;
            }
            default: {
                // Resolved data is applied before pending work is cancelled and the primary route
                // starts with true as the flag, unlike the false that the single-route buttons
                // pass.
                activity.applyResolvedData();
                activity.cancelPending();
                activity.startRoute(ConnectionRoute.PRIMARY, true);
                break;
            }
        }
    }
}

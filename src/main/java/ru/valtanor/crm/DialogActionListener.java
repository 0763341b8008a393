/*
 * Handles a button press in an alert dialog according to the action code fixed at construction.
 * Codes 0 and 1 act on a ConnectionActivity with a ConnectionEntry payload. Any other code opens a
 * Uri payload from a NativeCrmActivity. The activity and payload fields are untyped, so whoever
 * builds the listener must pair each code with the matching activity and payload, or the casts
 * throw ClassCastException on the press. ConnectionClickListener builds codes 0 and 1 for its
 * pending offline action dialog.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object payload;
    public final int action; // ConnectionActivity: 0=abandonOffline 1=reconnectOffline; NativeCrm: default=openLink

    public DialogActionListener(Activity activity, Object payload, int action) {
        this.activity = activity;
        this.payload = payload;
        this.action = action;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                final ConnectionActivity cActivity = (ConnectionActivity) activity;
                final ConnectionEntry cEntry = (ConnectionEntry) payload;
                // Drops this one entry from the stored offline actions by its id, passing the
                // current time, then redraws the offline screen so the dropped entry is no longer
                // offered.
                ShellUrls.removeOfflineAction(cActivity, cEntry.operationId, System.currentTimeMillis());
                cActivity.showOfflineState();
                break;
            }
            case 1: {
                final ConnectionActivity cActivity = (ConnectionActivity) activity;
                final ConnectionEntry cEntry = (ConnectionEntry) payload;
                // The activity's intent is replaced with a VIEW intent for the entry URL before
                // the primary route starts, with false as the flag, where the retry button passes
                // true.
                cActivity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(cEntry.actionUrl)));
                cActivity.startRoute(ConnectionRoute.PRIMARY, false);
                break;
            }
            default: {
                final NativeCrmActivity nativeActivity = (NativeCrmActivity) activity;
                final Uri uri = (Uri) payload;
                try {
                    nativeActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    // Нет обработчика ссылки — предупреждение вместо падения.
                    Toast.makeText(nativeActivity, R.string.native_no_handler, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}

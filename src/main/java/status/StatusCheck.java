/*
 * Answers whether the app's notifications are enabled, for the diagnostics report. Before API 24
 * the platform has no such switch to read, and notifications count as enabled.
 */
package status;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class StatusCheck {
    private final Context context;

    public StatusCheck(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }
}

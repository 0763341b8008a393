/*
 * Sets the channel of a Notification.Builder; Notification.Builder.setChannelId exists from API 26,
 * so callers run this only there.
 */
package compat;

import android.app.Notification;

public final class NotificationBuilderCompat {
    private NotificationBuilderCompat() {
    }

    public static void setChannelId(Notification.Builder builder, String channelId) {
        builder.setChannelId(channelId);
    }
}

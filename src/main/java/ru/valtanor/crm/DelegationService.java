/*
 * Rebuilds notifications handed to this bound service and posts them on one of three app channels,
 * dropping recent duplicates. onBind hands every client the same DelegationBinder built around
 * this instance. compose does the work: it reads title and body from the source notification and
 * picks the arena, actions or general channel by keyword. It then derives a delivery key and, on
 * API 24 and above, rebuilds the notification with that channel's group, category and style.
 * Posting and the duplicate check both run inside ShellUrls.notificationDeliveryLock against the
 * "vo_notification_delivery" preferences, so two compose calls in this process cannot both pass
 * the check for the same key.
 */
package ru.valtanor.crm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import compat.NotificationBuilderCompat;
import handlers.DefaultInterceptor;
import ipc.DelegationBinder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Service that re-posts delegated notifications on the app's channels
 * and suppresses recent duplicates.
 */
public class DelegationService extends Service {

    /**
     * Manifest meta-data key; readSmallIconMetadata reads its integer value from this service's
     * own component entry.
     */
    private static final String TRUSTED_SMALL_ICON_META =
            "android.support.customtabs.trusted.SMALL_ICON";

    /**
     * Assigned in initServices, which onCreate runs first.
     */
    public NotificationManager notificationManager;
    public androidx.emoji2.text.l_2 textHelper;
    /**
     * -1 means no icon id is held; onUnbind puts it back to -1.
     */
    public int smallIconResId = -1;

    public final DelegationBinder binder = new DelegationBinder(this);
    public final ArrayList interceptors = new ArrayList<>();

    public DelegationService() {
        // Every instance starts with a DefaultInterceptor as the first entry of interceptors.
        interceptors.add(new DefaultInterceptor());
    }

    /**
     * Runs the base Service onCreate and caches the NotificationManager; onCreate calls this
     * before creating channels.
     */
    public final void initServices() {
        super.onCreate();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the meta-data integer, or -1 when the service entry has no meta-data bundle, the key
     * is absent, or the package manager cannot find this component.
     */
    public final int readSmallIconMetadata() {
        try {
            android.content.pm.PackageManager packageManager = getPackageManager();
            android.content.ComponentName component =
                    new android.content.ComponentName(this, getClass());
            android.content.pm.ServiceInfo info = packageManager.getServiceInfo(
                    component,
                    android.content.pm.PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return -1;
            }
            return info.metaData.getInt(TRUSTED_SMALL_ICON_META, -1);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * platformTag becomes the notify tag and is parsed for a stable event id, and notificationId is
     * passed as the notify id. Returns false only when no NotificationManager is available; a
     * suppressed duplicate still returns true.
     */
    public final boolean compose(
        String platformTag,
        int notificationId,
        Notification source,
        String channelName
    ) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return false;
            }
            String title = ShellUrls.getNotificationText(
                    source, Notification.EXTRA_TITLE);
            String bigText = ShellUrls.getNotificationText(
                    source, Notification.EXTRA_BIG_TEXT);
            // Big text is preferred, and the plain text extra is read only when big text is empty.
            String body = bigText.isEmpty()
                    ? ShellUrls.getNotificationText(
                            source, Notification.EXTRA_TEXT)
                    : bigText;
            // Keyword matching runs over normalized title, body and channel name joined by
            // spaces, so a word found in any of the three counts.
            String haystack = ShellUrls.normalizeText(title) + " "
                    + ShellUrls.normalizeText(body) + " "
                    + ShellUrls.normalizeText(channelName);

            // Channel 3 is general. Arena words are checked first and win, so a haystack holding
            // both "battle" and "task" lands on channel 1, and one holding only "task" lands on
            // channel 2.
            int channel = 3;
            String[] arenaWords = {"арен", "заруб", "дуэл", "arena", "battle"};
            for (int i = 0; i < arenaWords.length; i++) {
                if (haystack.contains(arenaWords[i])) {
                    channel = 1;
                    break;
                }
            }
            if (channel == 3) {
                String[] actionWords = {"одобр", "задач", "собесед", "смен",
                        "расход", "approval", "task", "interview",
                        "shift", "expense"};
                for (int i = 0; i < actionWords.length; i++) {
                    if (haystack.contains(actionWords[i])) {
                        channel = 2;
                        break;
                    }
                }
            }

            // Empty when the source or its content intent is missing; this value only feeds the
            // fallback signature.
            String target = source == null || source.contentIntent == null
                    ? ""
                    : source.contentIntent.toString();
            // Tag format: "p#<origin>#vo-delivery:<64 hex chars>"
            String stableEventId = null;
            if (platformTag != null) {
                // Limit -1 keeps trailing empty pieces, so "p#origin#" still splits into exactly
                // three parts and the length check stays exact.
                String[] parts = platformTag.split("#", -1);
                if (parts.length == 3 && "p".equals(parts[0])) {
                    // One trailing slash is dropped from the origin before it is compared with the
                    // two accepted origins.
                    String origin = parts[1].endsWith("/")
                            ? parts[1].substring(0, parts[1].length() - 1)
                            : parts[1];
                    if ("https://portal.example".equals(origin)
                            || "https://fallback-gateway.example".equals(origin)) {
                        String marker = parts[2];
                        // A marker with a single extra leading "1" is accepted by stripping that
                        // character before the pattern check.
                        if (marker.startsWith("1vo-delivery:")) {
                            marker = marker.substring(1);
                        }
                        if (marker.matches("vo-delivery:[a-f0-9]{64}")) {
                            // "vo-delivery:" is 12 characters long, so this keeps only the 64 hex
                            // digits, and the key becomes "event:" followed by them.
                            stableEventId = marker.substring(12);
                        }
                    }
                }
            }
            String deliveryKey;
            if (stableEventId != null) {
                deliveryKey = "event:" + stableEventId;
            } else {
                // The fallback signature joins channel name, title, body, platformTag, notificationId
                // and target with newlines. platformTag and target are written as length:value, or
                // "-1:" for null, so "ab" becomes "2:ab" and shifting characters between fields
                // changes the signature.
                StringBuilder signature = new StringBuilder();
                signature
                        .append(channel == 1 ? "ARENA" : channel == 2 ? "ACTIONS"
                                : "GENERAL")
                        .append('\n')
                        .append(ShellUrls.normalizeText(title))
                        .append('\n')
                        .append(ShellUrls.normalizeText(body))
                        .append('\n');
                if (platformTag == null) {
                    signature.append("-1:");
                } else {
                    signature.append(platformTag.length())
                            .append(':')
                            .append(platformTag);
                }
                signature.append('\n').append(notificationId).append('\n');
                if (target == null) {
                    signature.append("-1:");
                } else {
                    signature.append(target.length())
                            .append(':')
                            .append(target);
                }
                try {
                    // Takes the first 12 bytes of the SHA-256 digest as two-digit lowercase hex,
                    // giving a 24-character key. If the digest throws, the hex of String.hashCode
                    // is used instead.
                    byte[] hash = MessageDigest.getInstance("SHA-256")
                            .digest(signature.toString().getBytes(StandardCharsets.UTF_8));
                    StringBuilder shortHash = new StringBuilder(24);
                    for (int i = 0; i < 12; i++) {
                        shortHash.append(String.format(
                                java.util.Locale.US, "%02x", hash[i]));
                    }
                    deliveryKey = shortHash.toString();
                } catch (Exception ignored) {
                    deliveryKey = Integer.toHexString(signature.toString().hashCode());
                }
            }

            // Channels are created here on every compose, as well as once in onCreate.
            ShellUrls.createNotificationChannels(this);

            String channelId = channel == 1
                    ? "visual_arena"
                    : channel == 2 ? "visual_actions" : "visual_updates";
            Notification notification = source;
            // Below API 24 the source notification is posted unchanged, without channel, group,
            // style or the arena content intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // recoverBuilder starts from the source's own content. Each channel gets its own
                // group key, and arena posts use the event category while the others use msg.
                Notification.Builder builder = Notification.Builder
                        .recoverBuilder(this, source)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setCategory(channel == 1 ? Notification.CATEGORY_EVENT : Notification.CATEGORY_MESSAGE)
                        .setGroup(channel == 1
                                ? "ru.valtanor.crm.notifications.ARENA"
                                : channel == 2
                                        ? "ru.valtanor.crm.notifications.ACTIONS"
                                        : "ru.valtanor.crm.notifications.GENERAL")
                        .setVisibility(Notification.VISIBILITY_PRIVATE);
                // The channel id is set only on API 26 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationBuilderCompat.setChannelId(builder, channelId);
                }
                // A non-blank body is set as BigTextStyle so the whole text can be expanded.
                if (body != null
                        && !body.trim().isEmpty()) {
                    builder.setStyle(
                            new Notification.BigTextStyle()
                                    .bigText(body));
                }
                if (channel == 1) {
                    builder.setSubText(getString(R.string.onboarding_arena_title));
                    // Only arena notifications without their own content intent get one that opens
                    // the duels page. deliveryKey.hashCode() % 900 lies in -899..899, so the
                    // request code falls in 7000–7899; a remainder of -123 gives 7123.
                    if (source.contentIntent == null) {
                        // Request code is derived from the delivery key.
                        builder.setContentIntent(Widgets.openUrlIntent(
                                this,
                                "https://portal.example/?source=android-notification&appv=48#duels",
                                Math.abs(deliveryKey.hashCode() % 900) + 7000));
                    }
                }
                notification = builder.build();
            }

            // Read once before the lock and used both for the window checks and as the stored
            // timestamp.
            long now = System.currentTimeMillis();
            synchronized (ShellUrls.notificationDeliveryLock) {
                android.content.SharedPreferences prefs =
                        getSharedPreferences(
                                "vo_notification_delivery", Context.MODE_PRIVATE);
                // Event ids keep their own timestamp for 24 hours (86,400,000 ms), and the same id
                // posted again inside that window is skipped. A stored time later than now does
                // not suppress the post.
                if (deliveryKey.startsWith("event:")) {
                    String key = "event:" + deliveryKey.substring(6);
                    long previous = prefs.getLong(key, -1L);
                    if (previous >= 0L && now >= previous
                            && now - previous < 86_400_000L) {
                        return true;
                    }
                    notificationManager.notify(platformTag, notificationId, notification);
                    android.content.SharedPreferences.Editor editor =
                            prefs.edit();
                    int events = 0;
                    long oldestTime = Long.MAX_VALUE;
                    String oldestKey = null;
                    // Sweeps the store while adding: event entries with a future time or aged 24
                    // hours or more are removed, and the rest are counted while the oldest is
                    // tracked.
                    for (java.util.Map.Entry<String, ?> entry
                            : prefs.getAll().entrySet()) {
                        String entryKey = entry.getKey();
                        Object value = entry.getValue();
                        if (!entryKey.startsWith("event:")
                                || !(value instanceof Long)) {
                            continue;
                        }
                        long time = ((Long) value).longValue();
                        if (now < time || now - time >= 86_400_000L) {
                            editor.remove(entryKey);
                            continue;
                        }
                        events++;
                        if (time < oldestTime) {
                            oldestTime = time;
                            oldestKey = entryKey;
                        }
                    }
                    // With 512 or more live entries the oldest is dropped so the store stays near
                    // 512. The new time is then written with commit, synchronously, before the
                    // lock is released.
                    if (events >= 512 && oldestKey != null) {
                        editor.remove(oldestKey);
                    }
                    editor.putLong(key, now).commit();
                    return true;
                }

                // Non-event keys keep only the last posted key and its time. An identical key
                // within 90 seconds is skipped, but any different key in between resets it, so A,
                // B, A all post.
                String previousKey = prefs.getString("lastKey", "");
                long previousMillis = prefs.getLong("lastAt", 0L);
                if (deliveryKey.equals(previousKey)
                        && now - previousMillis >= 0L
                        && now - previousMillis < 90_000L) {
                    return true;
                }
                notificationManager.notify(platformTag, notificationId, notification);
                prefs.edit()
                        .putString("lastKey", deliveryKey)
                        .putLong("lastAt", now)
                        .apply();
            }
            return true;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        initServices();
        ShellUrls.createNotificationChannels(this);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Clears the held icon id, so the next bind starts without one.
        smallIconResId = -1;
        return super.onUnbind(intent);
    }

}
